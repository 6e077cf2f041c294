// Stand-in for the chat SDK's (com.easemob) GroupChangeListener: told when the signed-in user is
// taken out of a group or a group is dissolved.
package com.easemob.chat;

public interface GroupChangeListener {

    void onUserRemoved(String groupId, String groupName);

    void onGroupDestroy(String groupId, String groupName);
}
