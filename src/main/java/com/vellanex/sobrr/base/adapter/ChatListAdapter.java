/*
 * Holds a list of conversations filled through clearData and addItems. Neither call notifies the
 * list, so callers must call notifyDataSetChanged themselves. A row shows a group icon and group
 * name, or the member's avatar and name. It also shows the last message's digest and time, an "@ "
 * mark read from the conversation's ext field, and an unread badge.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ConversationExtFieldData;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMChatUtil;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.UIUtil;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The chat tab's rows: who the conversation is with, its last message and time, and the count of
 * unread messages. A group conversation that named the signed-in member shows "@" before its last
 * message.
 */
public class ChatListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<EMConversation> conversations = new ArrayList<EMConversation>();

    public ChatListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Does not redraw; callers notify after refilling.
     */
    public void clearData() {
        conversations.clear();
    }

    public void addItems(List<EMConversation> items) {
        conversations.addAll(items);
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public EMConversation getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatListHolder holder;
        // A view without a holder tag is not reused; a new row is inflated instead.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChatListHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.chat_list_item, parent, false);
            holder = new ChatListHolder(convertView);
            convertView.setTag(holder);
        }
        EMConversation conversation = conversations.get(position);

        if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            holder.avatarView.setImageResource(R.drawable.chat_group_icon);
            holder.nameText.setText(getGroupName(conversation.getUserName()));
        } else {
            // For a one-to-one chat the conversation's user name must be a numeric member id, or
            // Long.valueOf throws NumberFormatException.
            DBFreeMember member = MemberController.getInstance().createMember(Long.valueOf(conversation.getUserName()));
            UIUtil.setMemberAvatarImageView(holder.avatarView, member);
            String name = member.getShowingName();
            // A member without a showing name is labelled as a stranger.
            holder.nameText.setText(TextUtils.isEmpty(name) ? SobrrConstants.getSobrrString(R.string.chat_stranger) : name);
        }

        EMMessage lastMessage = conversation.getLastMessage();
        // A conversation with no messages gets an empty digest and an empty time.
        String digest = lastMessage == null ? "" : EMChatUtil.getMessageDigest(lastMessage);
        // The ext field is parsed as JSON; a null result leaves the digest unmarked. Example: a
        // tagged conversation whose last message is "hi" shows "@ hi".
        ConversationExtFieldData extFieldData = FastJsonTool.getSingle(conversation.getExtField(), ConversationExtFieldData.class);
        if (extFieldData != null && extFieldData.isTagged()) {
            digest = "@ " + digest;
        }
        holder.messageText.setText(digest);
        // The message time is in milliseconds, so it converts straight into a Date.
        holder.timeText.setText(lastMessage == null ? "" : EMChatUtil.getTimestampString(new Date(lastMessage.getMsgTime())));

        int unread = conversation.getUnreadMsgCount();
        // The badge is hidden at zero, so a recycled row does not keep an old count.
        if (unread > 0) {
            holder.unreadText.setText(String.valueOf(unread));
            holder.unreadText.setVisibility(View.VISIBLE);
        } else {
            holder.unreadText.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The group's name, else its members' names, else "Group chat".
     */
    private static String getGroupName(String groupId) {
        EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
        // A group id that the group manager cannot resolve falls back to the generic group label.
        if (group == null) {
            return SobrrConstants.getSobrrString(R.string.group_chat);
        }
        if (!TextUtils.isEmpty(group.getGroupName())) {
            return group.getGroupName();
        }
        StringBuilder sb = new StringBuilder();
        // Member ids must parse as longs. Members without a username are skipped, so "Ann", "" and
        // "Bo" give "Ann, Bo", and if no names remain the generic label is used.
        for (String memberId : group.getMembers()) {
            DBFreeMember member = MemberController.getInstance().createMember(Long.parseLong(memberId));
            if (!TextUtils.isEmpty(member.getUsername())) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(member.getUsername());
            }
        }
        return sb.length() > 0 ? sb.toString() : SobrrConstants.getSobrrString(R.string.group_chat);
    }

    /**
     * Looks up a row's views once, when the row is inflated, and then rides on the view's tag.
     */
    class ChatListHolder {
        RoundedImageView avatarView;
        TextView nameText;
        TextView messageText;
        TextView timeText;
        TextView unreadText;

        public ChatListHolder(View view) {
            avatarView = (RoundedImageView) view.findViewById(R.id.chat_list_item_avatar);
            nameText = (TextView) view.findViewById(R.id.chat_list_item_name);
            messageText = (TextView) view.findViewById(R.id.chat_list_item_message);
            timeText = (TextView) view.findViewById(R.id.chat_list_item_time);
            unreadText = (TextView) view.findViewById(R.id.chat_list_item_unread);
        }
    }
}
