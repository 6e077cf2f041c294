/*
 * Reports an upload: the file URL on success, or a bare failure.
 */
package com.vellanex.sobrr.base.callback;

public interface UploadFileListener {
	public void onSuccess(String fileUrl);
	public void onFailed();
}
