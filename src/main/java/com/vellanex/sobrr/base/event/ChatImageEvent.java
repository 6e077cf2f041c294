/*
 * Pairs an image path with a second string, both stored exactly as the constructor receives them.
 */
package com.vellanex.sobrr.base.event;

public class ChatImageEvent {
    public String imagePath;
    public String string;

    public ChatImageEvent(String imagePath, String string) {
        this.imagePath = imagePath;
        this.string = string;
    }
}
