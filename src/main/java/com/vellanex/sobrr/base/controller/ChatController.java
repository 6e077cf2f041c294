/*
 * Keeps a process-wide record of chats marked read, at most one per sender, and of chats that
 * failed to send. readChatList and readChatMemberIdSet change together: setRead adds to both, and
 * the delete methods remove a sender's id along with that sender's chats. All collections are
 * synchronized wrappers, and the getters return the live lists, so callers that iterate them must
 * lock on the list.
 */
package com.vellanex.sobrr.base.controller;

import com.vellanex.sobrr.base.component.SendChat;
import com.vellanex.sobrr.base.component.db_free.DBFreeChat;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChatController {

    private static ChatController instance;

    public static ChatController getInstance() {
        if (instance == null) {
            instance = new ChatController();
        }
        return instance;
    }

    private List<DBFreeChat> readChatList;
    private List<SendChat> failChatList;

    /**
     * Sender ids present in readChatList; checked first so each sender is recorded once.
     */
    private Set<Long> readChatMemberIdSet;

    public ChatController() {
        readChatList = Collections.synchronizedList(new ArrayList<DBFreeChat>());
        failChatList = Collections.synchronizedList(new ArrayList<SendChat>());

        readChatMemberIdSet= Collections.synchronizedSet(new HashSet<Long>());
    }

    /**
     * Clears only read-chat state; failChatList is left unchanged.
     */
    public void deleteAll(){
        readChatMemberIdSet.clear();
        readChatList.clear();
    }

    public void deleteChat(DBFreeChat chat){
        if(readChatMemberIdSet.contains(chat.getSender_remote_id())){
            readChatMemberIdSet.remove(chat.getSender_remote_id());
            // Removes by equals on the given chat, not by sender id.
            readChatList.remove(chat);
        }
    }

    public void deleteChat(DBFreeMember dbFreeMember){
        if(dbFreeMember != null) {
            Long id = dbFreeMember.getRemote_id();

            if (readChatMemberIdSet.contains(id)) {
                readChatMemberIdSet.remove(id);

                // Iterating a synchronizedList requires holding its lock by hand, or a concurrent
                // add could break the iterator.
                synchronized (readChatList) {
                    Iterator<DBFreeChat> iterator = readChatList.iterator();
                    while (iterator.hasNext()) {
                        if (id.equals(iterator.next().getSender_remote_id())) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public Boolean isRead(DBFreeChat chat){
        return chat.getIs_read();
    }

    public void setRead(DBFreeChat chat){
        // Only the first chat per sender is recorded, inserted at index 0 so the newest sender
        // comes first; later chats from a known sender are ignored.
        if(chat != null && !readChatMemberIdSet.contains(chat.getSender_remote_id())){
            update(chat);
            readChatList.add(0,chat);
            readChatMemberIdSet.add(chat.getSender_remote_id());
        }
    }

    public void addFailChat(SendChat sendChat){
        // Duplicates by equals are skipped; new failures go to the front.
        if(sendChat != null && !failChatList.contains(sendChat)){
            failChatList.add(0,sendChat);
        }
    }

    public void deleteFailChat(DBFreeChat chat){
        // Removal happens only when a stored SendChat equals the given DBFreeChat.
        if(failChatList.contains(chat)){
            failChatList.remove(chat);
        }
    }

    public void update(DBFreeChat chat){
        chat.setIs_read(true);
    }

    public List<DBFreeChat> getReadChats() {
        return readChatList;
    }

    public List<SendChat> getFailChatList(){
        return failChatList;
    }
}
