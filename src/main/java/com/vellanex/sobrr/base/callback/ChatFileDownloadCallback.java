/*
 * No-op hooks for download success, failure and progress, overridden as needed.
 */
package com.vellanex.sobrr.base.callback;

public class ChatFileDownloadCallback {
    public void success() {
    }

    public void failed() {
    }

    public void onProgress(int progress) {
    }
}
