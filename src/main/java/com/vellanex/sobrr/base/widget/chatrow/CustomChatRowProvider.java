/*
 * Lets an app add its own chat row kinds by reporting how many custom types exist, which type a
 * message uses, and building that row's view.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

public interface CustomChatRowProvider {
    
    /**
     * ChatRow resource count
     */
    public int getCustomChatRowTypeCount();
    
    /**
     * ChatRow resource type
     */
    public int getCustomChatRowType(EMMessage message);
    
    /**
     * ChatRow view
     */
    public ChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter  adapter);
    

}
