/*
 * Pairs a page number with a title string, both stored by the constructor without checks.
 */
package com.vellanex.sobrr.base.event;

public class UpdateActionBarTitleEvent {
    public int pageNumber;
    public String title;

    public UpdateActionBarTitleEvent(int pageNumber, String title) {
        this.pageNumber = pageNumber;
        this.title = title;
    }
}
