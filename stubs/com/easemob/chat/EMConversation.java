// Stand-in for the chat SDK's (com.easemob) EMConversation: the messages exchanged with one member
// or in one group. Every message stays in the device store (EMChatManager writes it to a file);
// the conversation holds the latest ones in memory and loads older ones page by page.
package com.easemob.chat;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    public enum EMConversationType {
        Chat,
        GroupChat,
        ChatRoom
    }

    /** How many of the latest stored messages a conversation holds in memory when it is loaded. */
    static final int INITIAL_LOAD = 20;

    private final String userName;
    private EMConversationType type;
    private String extField = "";
    private int unreadMsgCount;
    /** Every message of the conversation, oldest first: the device store. */
    private final List<EMMessage> stored = new ArrayList<EMMessage>();
    /** The newest messages, oldest first, as far as they were loaded. */
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    /**
     * A one-to-one conversation with userName that holds nothing yet.
     */
    public EMConversation(String userName) {
        this(userName, EMConversationType.Chat);
    }

    EMConversation(String userName, EMConversationType type) {
        this.userName = userName;
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public EMConversationType getType() {
        return type;
    }

    void setType(EMConversationType type) {
        this.type = type;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat;
    }

    public synchronized String getExtField() {
        return extField;
    }

    public void setExtField(String extField) {
        synchronized (this) {
            this.extField = extField == null ? "" : extField;
        }
        EMChatManager.getInstance().saveConversation(this);
    }

    /**
     * The messages loaded into memory, oldest first.
     */
    public synchronized List<EMMessage> getAllMessages() {
        return messages;
    }

    /**
     * How many messages the conversation has in the store.
     */
    public synchronized int getAllMsgCount() {
        return stored.size();
    }

    /**
     * How many messages are loaded into memory.
     */
    public synchronized int getMsgCount() {
        return messages.size();
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * The loaded message at position; as it is now shown, it counts as read.
     */
    public EMMessage getMessage(int position) {
        EMMessage message;
        boolean changed = false;
        synchronized (this) {
            message = messages.get(position);
            if (message.isUnread()) {
                message.setUnread(false);
                if (unreadMsgCount > 0) {
                    unreadMsgCount--;
                }
                changed = true;
            }
        }
        if (changed) {
            EMChatManager.getInstance().saveConversation(this);
        }
        return message;
    }

    /**
     * Every message counts as read.
     */
    public void markAllMessagesAsRead() {
        synchronized (this) {
            for (EMMessage message : stored) {
                message.setUnread(false);
            }
            unreadMsgCount = 0;
        }
        EMChatManager.getInstance().saveConversation(this);
    }

    /**
     * Adds the message to the conversation and to the store; a message already there is only
     * written again.
     */
    public void addMessage(EMMessage message) {
        synchronized (this) {
            if (findStored(message.getMsgId()) == null) {
                insertByTime(stored, message);
                insertByTime(messages, message);
                if (message.direct == EMMessage.Direct.RECEIVE && message.isUnread()) {
                    unreadMsgCount++;
                }
            }
        }
        EMChatManager.getInstance().saveConversation(this);
    }

    public void removeMessage(String msgId) {
        synchronized (this) {
            EMMessage message = findStored(msgId);
            if (message == null) {
                return;
            }
            stored.remove(message);
            messages.remove(message);
            if (message.isUnread() && unreadMsgCount > 0) {
                unreadMsgCount--;
            }
        }
        EMChatManager.getInstance().saveConversation(this);
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId (the newest ones when it is null)
     * into memory, and returns them, oldest first.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = stored.size();
        if (startMsgId != null) {
            EMMessage start = findStored(startMsgId);
            end = start == null ? 0 : stored.indexOf(start);
        }
        int begin = Math.max(0, end - pageSize);
        List<EMMessage> loaded = new ArrayList<EMMessage>();
        for (EMMessage message : stored.subList(begin, end)) {
            if (!messages.contains(message)) {
                loaded.add(message);
            }
        }
        messages.addAll(0, loaded);
        return loaded;
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return loadMoreMsgFromDB(startMsgId, pageSize);
    }

    // ---------------------------------------------------------------- used by EMChatManager

    synchronized EMMessage findStored(String msgId) {
        for (EMMessage message : stored) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    synchronized List<EMMessage> getStoredMessages() {
        return new ArrayList<EMMessage>(stored);
    }

    synchronized void clear() {
        stored.clear();
        messages.clear();
        unreadMsgCount = 0;
    }

    /**
     * Fills the conversation from the store: every message, of which the newest are loaded.
     */
    synchronized void restore(List<EMMessage> all, int unread, String ext) {
        stored.clear();
        stored.addAll(all);
        messages.clear();
        messages.addAll(stored.subList(Math.max(0, stored.size() - INITIAL_LOAD), stored.size()));
        unreadMsgCount = unread;
        extField = ext;
    }

    /**
     * Takes in the messages of the stored copy that this conversation lacks, with its unread
     * count and ext field.
     */
    void takeStored(EMConversation storedCopy) {
        synchronized (this) {
            for (EMMessage message : storedCopy.getStoredMessages()) {
                if (findStored(message.getMsgId()) == null) {
                    insertByTime(stored, message);
                }
            }
            messages.clear();
            messages.addAll(stored.subList(Math.max(0, stored.size() - INITIAL_LOAD), stored.size()));
            type = storedCopy.getType();
            unreadMsgCount += storedCopy.getUnreadMsgCount();
            if (TextUtils.isEmpty(extField)) {
                extField = storedCopy.getExtField();
            }
        }
        EMChatManager.getInstance().saveConversation(this);
    }

    private static void insertByTime(List<EMMessage> list, EMMessage message) {
        int i = list.size();
        while (i > 0 && list.get(i - 1).getMsgTime() > message.getMsgTime()) {
            i--;
        }
        list.add(i, message);
    }
}
