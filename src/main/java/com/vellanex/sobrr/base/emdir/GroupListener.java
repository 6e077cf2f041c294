package com.vellanex.sobrr.base.emdir;

import com.easemob.chat.GroupChangeListener;

/**
 * A group listener that ignores every change; subclasses override the ones they follow.
 */
public class GroupListener implements GroupChangeListener {

	@Override
	public void onUserRemoved(String groupId, String groupName) {
	}

	@Override
	public void onGroupDestroy(String groupId, String groupName) {
	}
}
