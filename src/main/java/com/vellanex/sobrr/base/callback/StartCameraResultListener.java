/*
 * Receives the camera result: cancelled, or OK with the returned Intent.
 */
package com.vellanex.sobrr.base.callback;

import android.content.Intent;

public interface StartCameraResultListener {
	public void onResultCancel();
	public void onResultOk(Intent data);
}
