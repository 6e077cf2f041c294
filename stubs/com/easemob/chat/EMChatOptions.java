// Stand-in for the chat SDK's (com.easemob) EMChatOptions: the chat settings, here the groups whose
// messages raise no notification.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMChatOptions {

    private List<String> groupsOfNotificationDisabled = new ArrayList<String>();

    EMChatOptions() {
    }

    public synchronized List<String> getGroupsOfNotificationDisabled() {
        return groupsOfNotificationDisabled;
    }

    public List<String> getReceiveNoNotifyGroup() {
        return getGroupsOfNotificationDisabled();
    }

    public synchronized void setGroupsOfNotificationDisabled(List<String> groups) {
        groupsOfNotificationDisabled = groups == null ? new ArrayList<String>() : groups;
    }
}
