/*
 * Generic result callback: onSuccess carries an untyped object, onFailed carries nothing.
 */
package com.vellanex.sobrr.base.callback;

public interface SobrrBaseCallback {
	public void onSuccess(Object object);
	public void onFailed();
}
