/*
 * Backs a grid of group chat members followed by action cells: an "add" cell always, and a
 * "delete" cell when the group has more than one member. Member cells resolve each ID in order:
 * the current user, then the friend cache, then MemberController.tempMembers, and finally a
 * network fetch. A fetched member is stored in tempMembers and the grid is redrawn so the cell is
 * filled from that cache. The add and delete cells start SelectMultiMemberActivity for a result on
 * the hosting Activity, and refreshMembers reloads the ID list from the group afterwards.
 */
package com.vellanex.sobrr.base.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ChatGroupDetailActivity;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.activity.SelectMultiMemberActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.UIUtil;
import com.easemob.chat.EMGroup;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGroupDetailGridAdapter extends BaseAdapter {

    private Context context;
    private EMGroup group;
    /**
     * Member IDs as strings, in the group's order; each cell parses its own ID to a long.
     */
    private List<String> members;

    public ChatGroupDetailGridAdapter(Context context, EMGroup group) {
        this.context = context;
        this.group = group;
        members = group.getMembers();
    }


    @Override
    public int getCount() {
        int count = members.size();
        // Example: 1 member gives 2 cells (member, add); 3 members give 5 cells (3 members, add,
        // delete).
        count += members.size() > 1? 2: 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a member; callers cannot use it to get member data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Views are recycled across cell kinds, so each branch below sets visibility and listeners
        // itself; otherwise a reused view could stay hidden or keep another cell's click handler.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.chat_group_detail_grid_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The delete cell is the last position and exists only with more than one member.
        // Non-owners get INVISIBLE, which keeps the grid slot but hides the cell.
        if (members.size() > 1 && position == getCount() - 1) {
            viewHolder.nameView.setText("");
            viewHolder.avatarView.setImageResource(R.drawable.chat_group_delete);
            if (!group.getOwner().equals(MemberController.getMyMemberIdStr())) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
                viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every member must have a loaded username; the first one without a
                        // username aborts the whole click through the return, so nothing opens.
                        ArrayList<DBFreeMember> alreadyInMembers = new ArrayList<>();
                        for (int i = 0; i < members.size(); i++) {
                            DBFreeMember member = MemberController.getInstance()
                                    .createMember(Long.valueOf(members.get(i)));
                            if (!TextUtils.isEmpty(member.getUsername())) {
                                alreadyInMembers.add(member);
                            } else {
                                return;
                            }
                        }
                        Intent intent = new Intent(context, SelectMultiMemberActivity.class);
                        intent.putExtra("titleText", SobrrConstants.getSobrrString(R.string.delete));
                        // The context must be an Activity, which receives the result.
                        intent.putExtra("show_members", alreadyInMembers);
                        ((Activity) context).startActivityForResult(intent, ChatGroupDetailActivity.REQUEST_DELETE_MEMBERS);
                    }
                });
            }
        } else if (members.size() <= 1 && position == getCount() - 1 ||
                members.size() > 1 && position == getCount() - 2) {
            // The add cell is the last position with 0 or 1 member, and otherwise the second to
            // last. Example: 3 members give a count of 5, so the add cell is at position 3.
            viewHolder.nameView.setText("");
            viewHolder.avatarView.setImageResource(R.drawable.chat_group_add);
            // Shown to the owner, or to anyone when the group allows invites.
            if (!group.getOwner().equals(MemberController.getMyMemberIdStr())
                    && !group.isAllowInvites()) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
                viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<DBFreeMember> alreadyInMembers = new ArrayList<>();
                        for (int i = 0; i < members.size(); i++) {
                            DBFreeMember member = MemberController.getInstance()
                                    .createMember(Long.valueOf(members.get(i)));
                            if (!TextUtils.isEmpty(member.getUsername())) {
                                alreadyInMembers.add(member);
                            } else {
                                return;
                            }
                        }
                        Intent intent = new Intent(context, SelectMultiMemberActivity.class);
                        intent.putExtra("titleText", SobrrConstants.getSobrrString(R.string.add));
                        // The add flow passes its list as "has_select_members", while the delete
                        // flow uses "show_members"; the two are different extras for
                        // SelectMultiMemberActivity.
                        intent.putExtra("has_select_members", alreadyInMembers);
                        ((Activity) context).startActivityForResult(intent, ChatGroupDetailActivity.REQUEST_ADD_MEMBERS);
                    }
                });
            }
        } else {
            // Member cells come before the action cells, so the position indexes straight into
            // members.
            long memberId = Long.parseLong(members.get(position));
            convertView.setVisibility(View.VISIBLE);
            DBFreeMember member = null;
            // Compares as strings because getMyMemberIdStr returns the current user's ID as a
            // string.
            if (MemberController.getMyMemberIdStr().equals("" + memberId)) {
                member = MemberController.getMe();
            } else {
                if (MemberController.getInstance().getFriendRelatedMembers()
                        .containsKey(memberId)) {
                    member = MemberController.getInstance().getFriendRelatedMemberByRemoteId(memberId);
                } else if (MemberController.getInstance().tempMembers.containsKey(memberId)) {
                    member = MemberController.getInstance().tempMembers.get(memberId);
                } else {
                    // On a cache miss the cell is drawn now with a null member and an empty name.
                    // The response caches the member in tempMembers and calls
                    // notifyDataSetChanged, so the next getView finds it in the cache.
                    NetworkUtil.getMember("" + memberId, new SobrrResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONArray errors, JSONObject response) {
                            if (SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
                                try {
                                    JSONArray members = response
                                            .getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                                    // Only the first entry of the returned members array is used.
                                    JSONObject memberJsonObject = members.getJSONObject(0);
                                    if (memberJsonObject != null && memberJsonObject.length() > 0) {
                                        DBFreeMember member = MemberController.createMember(memberJsonObject);
                                        if (member != null) {
                                            MemberController.getInstance().tempMembers.put(member.getRemote_id(), member);
                                            ChatGroupDetailGridAdapter.this.notifyDataSetChanged();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, response);
                            }
                        }
                    });
                }
            }
            UIUtil.setMemberAvatarImageView(viewHolder.avatarView, member);
            if (member != null) {
                viewHolder.nameView.setText(member.getShowingName());
            } else {
                viewHolder.nameView.setText("");
            }
            viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the member again at tap time. With a username present, the profile
                    // screen starts at once; otherwise the member is fetched, cached, and the
                    // screen starts on success. The event is posted sticky so ProfileCardActivity
                    // can still receive it after it registers, even though it was posted after
                    // startActivity.
                    DBFreeMember member = MemberController.getInstance()
                            .createMember(Long.valueOf(members.get(position)));
                    if (!TextUtils.isEmpty(member.getUsername())) {
                        Intent intent = new Intent(context, ProfileCardActivity.class);
                        context.startActivity(intent);
                        EventBus.getDefault().postSticky(new ProfileCardEvent(member));
                    } else {
                        NetworkUtil.getMember(members.get(position), new SobrrResponseHandler() {
                            @Override
                            public void handle(int statusCode, JSONArray errors,
                                               JSONObject response) {
                                if (SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
                                    try {
                                        JSONArray members = response
                                                .getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                                        JSONObject memberJsonObject = members.getJSONObject(0);
                                        if (memberJsonObject != null && memberJsonObject.length() > 0) {
                                            DBFreeMember member = MemberController.createMember(memberJsonObject);
                                            if (member != null) {
                                                MemberController.getInstance().tempMembers.put(member.getRemote_id(), member);
                                                Intent intent = new Intent(context, ProfileCardActivity.class);
                                                context.startActivity(intent);
                                                EventBus.getDefault().postSticky(new ProfileCardEvent(member));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, response);
                                }
                            }
                        });
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Rereads the ID list from the group, so add and delete results appear only after this is
     * called.
     */
    public void refreshMembers() {
        members = group.getMembers();
        notifyDataSetChanged();
    }

    /**
     * Caches the avatar and name views so a recycled cell skips findViewById.
     */
    private static class ViewHolder {
        RoundedImageView avatarView;
        TextView nameView;

        public ViewHolder(View view) {
            avatarView = (RoundedImageView) view.findViewById(R.id.chat_group_detail_grid_item_image);
            nameView = (TextView) view.findViewById(R.id.chat_group_detail_grid_item_text);
        }

    }
}
