/*
 * Lists chat groups by name, one cell per EMGroup; a null group list shows as empty, and
 * updateGroups swaps in a new list and redraws.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.easemob.chat.EMGroup;

import java.util.List;

public class ChatGroupListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<EMGroup> groups;

    public ChatGroupListAdapter(Context context, List<EMGroup> groups) {
        inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty rather than failing.
        return groups == null ? 0: groups.size();
    }

    @Override
    public EMGroup getItem(int position) {
        return groups == null ? null: groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatGroupHolder holder;
        // A recycled view is reused only if it carries a holder tag; otherwise a new one is
        // inflated against the parent without being attached to it.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChatGroupHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.chat_group_cell, parent, false);
            holder = new ChatGroupHolder(convertView);
            convertView.setTag(holder);
        }
        // Only the name is bound here; avatarView is looked up by the holder but is not set in
        // this method.
        holder.nameText.setText(groups.get(position).getGroupName());
        return convertView;
    }

    public void updateGroups(List<EMGroup> groups) {
        // Stores the caller's list reference as given, then redraws the list.
        this.groups = groups;
        notifyDataSetChanged();
    }

    class ChatGroupHolder {
        ImageView avatarView;
        TextView nameText;

        public ChatGroupHolder(View view) {
            avatarView = (ImageView) view.findViewById(R.id.chat_group_avatar);
            nameText = (TextView) view.findViewById(R.id.chat_group_name);
        }
    }
}
