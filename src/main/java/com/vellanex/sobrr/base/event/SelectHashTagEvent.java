/*
 * Holds one hashtag string supplied to the constructor, stored without validation.
 */
package com.vellanex.sobrr.base.event;

public class SelectHashTagEvent {
    public String selectedHashTag;

    public SelectHashTagEvent(String selectedHashTag) {
        this.selectedHashTag = selectedHashTag;
    }
}
