/*
 * Fills a grid with the avatars of a member list, recycling each cell through a
 * CheeredMemberHolder stored as the view tag. Tapping an avatar starts ProfileCardActivity and
 * posts a sticky ProfileCardEvent carrying that member. Because the event is sticky, a subscriber
 * that registers after the activity starts can still receive it.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CheeredMemberGridViewAdapter extends BaseAdapter {

    private List<DBFreeMember> cheeredMembers = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public CheeredMemberGridViewAdapter(Context context){
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return cheeredMembers.size();
    }

    @Override
    public DBFreeMember getItem(int i) {
        return cheeredMembers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final CheeredMemberHolder holder;
        // A view without a tag has no holder yet, so it is inflated and tagged again instead of
        // being cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.cheered_member_item, null);

            holder = new CheeredMemberHolder();
            holder.avatar = (RoundedImageView) convertView
                    .findViewById(R.id.cheered_member_item_avatar);
            convertView.setTag(holder);
        } else {
            holder = (CheeredMemberHolder) convertView.getTag();
        }

        final DBFreeMember m = cheeredMembers.get(i);
        if(m==null){
            // A null entry clears the image and the click listener, so a recycled cell does not
            // keep the previous member.
            holder.avatar.setImageDrawable(null);
            holder.avatar.setOnClickListener(null);
        } else {
            UIUtil.setMemberAvatarImageView(holder.avatar, m);

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context != null) {

                        Intent i = new Intent(context, ProfileCardActivity.class);
                        // NEW_TASK lets the launch work from a context that is not an Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                        EventBus.getDefault().postSticky(new ProfileCardEvent(m));
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * The list is stored by reference and no change notification is sent, so callers must call
     * notifyDataSetChanged themselves.
     */
    public void setData(List<DBFreeMember> list) {
        this.cheeredMembers = list;
    }

    public void clearData() {
        // After setData this empties the caller's own list, because the adapter holds that same
        // list object.
        this.cheeredMembers.clear();
        this.notifyDataSetChanged();
    }
}
