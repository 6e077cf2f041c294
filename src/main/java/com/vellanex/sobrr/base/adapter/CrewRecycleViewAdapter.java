/*
 * Feeds a RecyclerView with the avatars and usernames of at most 20 members. Tapping an avatar
 * starts ProfileCardActivity and posts a sticky ProfileCardEvent carrying that member, so the
 * event stays on the bus after the activity starts. The item count is zero until setData receives
 * a non-null list.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CrewRecycleViewAdapter extends RecyclerView.Adapter<CrewRecycleViewAdapter.CrewRecycleViewHolder> {
    private List<DBFreeMember> members;
    private Context context;
    private LayoutInflater mInflater;

    public CrewRecycleViewAdapter(final Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CrewRecycleViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        final View itemView = mInflater.inflate(R.layout.crew_recycle_view_item, viewGroup, false);
        return new CrewRecycleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CrewRecycleViewHolder viewHolder, final int position) {

        final DBFreeMember m = members.get(position);
        // A null entry blanks the avatar and name and drops the click listener, so a recycled
        // holder keeps nothing from a member it showed before.
        if (m == null) {
            viewHolder.avatar.setImageDrawable(null);
            viewHolder.userNameText.setText(null);
            viewHolder.avatar.setOnClickListener(null);
        } else {
            UIUtil.setMemberAvatarImageView(viewHolder.avatar, m);
            viewHolder.userNameText.setText(m.getUsername());
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context != null) {
                        final Intent intent = new Intent(context, ProfileCardActivity.class);
                        context.startActivity(intent);
                        // Posted sticky after startActivity, so the event remains available to
                        // subscribers that register later.
                        EventBus.getDefault().postSticky(new ProfileCardEvent(m));
                    }
                }
            });
        }
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setData has supplied a list.
        return members == null ? 0 : members.size();
    }

    public void setData(final List<DBFreeMember> members) {

        if (members != null) {
            // Caps the list at 20; for example, 25 members show the first 20. subList returns a
            // view backed by the caller's list, not a copy, and a null argument is ignored,
            // keeping the previous data.
            this.members = members.size() > 20 ? members.subList(0, 20) : members;
            notifyDataSetChanged();
        }
    }

    public static class CrewRecycleViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView avatar;
        private TextView userNameText;

        public CrewRecycleViewHolder(View view) {
            super(view);
            avatar = (RoundedImageView) view.findViewById(R.id.crew_item_image);
            userNameText = (TextView) view.findViewById(R.id.crew_item_text);
        }


    }


}
