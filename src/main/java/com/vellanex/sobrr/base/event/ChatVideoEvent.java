/*
 * Holds a video path and a second string set by the constructor; video_camera is not set there and
 * stays null until assigned directly.
 */
package com.vellanex.sobrr.base.event;

public class ChatVideoEvent {
    public String videoPath;
    public String string;
    public String video_camera;

    public ChatVideoEvent(String videoPath, String string) {
        this.videoPath = videoPath;
        this.string = string;
    }
}
