/*
 * Holds one success flag; the constructor always overwrites its false initializer.
 */
package com.vellanex.sobrr.base.event;

public class PostVibingEvent {
    public boolean postSuccessfully = false;

    public PostVibingEvent(boolean postSuccessfully) {
        this.postSuccessfully = postSuccessfully;
    }
}
