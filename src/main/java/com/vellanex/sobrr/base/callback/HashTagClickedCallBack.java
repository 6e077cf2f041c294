/*
 * Receives clicked hashtag names and requests to show or hide loading progress.
 */
package com.vellanex.sobrr.base.callback;

public interface HashTagClickedCallBack {
	abstract public void showLoadingProgress();
	abstract public void hideLoadingProgress();
	abstract public void onHashTagClicked(String hashTagName);

}
