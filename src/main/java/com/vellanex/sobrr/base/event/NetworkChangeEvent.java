/*
 * Wraps an Android NetworkInfo supplied to the constructor; a null argument is stored as is.
 */
package com.vellanex.sobrr.base.event;

import android.net.NetworkInfo;

public class NetworkChangeEvent {
    public NetworkInfo networkInfo;

    public NetworkChangeEvent(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }
}
