/*
 * RecyclerView counterpart of the cheered-member grid adapter. The holder looks up the avatar view
 * once when it is created, and each bind either shows the member's avatar with a tap handler or
 * clears it for a null entry. A tap starts ProfileCardActivity and then posts a sticky
 * ProfileCardEvent with the member. The event stays available to subscribers that register later.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CheeredMemberScrollViewAdapter  extends RecyclerView.Adapter<CheeredMemberScrollViewAdapter.CheeredMemberHolder> {

    private List<DBFreeMember> cheeredMembers = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public CheeredMemberScrollViewAdapter(Context context){
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public CheeredMemberHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final CheeredMemberHolder holder;
        // Passing the parent with attachToRoot false lets the item use the parent's layout params
        // without being added to it.
        View view = mInflater.inflate(R.layout.cheered_member_item, viewGroup, false);

        holder = new CheeredMemberHolder(view);
        return holder;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(final CheeredMemberHolder viewHolder, int i) {
        final DBFreeMember m = cheeredMembers.get(i);
        if(m==null){
            // Clearing both the image and the listener stops a recycled holder from showing or
            // opening the member it was last bound to.
            viewHolder.avatar.setImageDrawable(null);
            viewHolder.avatar.setOnClickListener(null);
        } else {
            UIUtil.setMemberAvatarImageView(viewHolder.avatar, m);

            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context != null) {

                        // Unlike the grid adapter, this intent adds no NEW_TASK flag.
                        Intent i = new Intent(context, ProfileCardActivity.class);
                        context.startActivity(i);

                        EventBus.getDefault().postSticky(new ProfileCardEvent(m));
                    }
                }
            });
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return cheeredMembers.size();
    }

    /**
     * The list is stored by reference with no notification. After this call, clearData empties the
     * caller's list too.
     */
    public void setData(List<DBFreeMember> list) {
        this.cheeredMembers = list;
    }

    public void clearData() {
        this.cheeredMembers.clear();
        this.notifyDataSetChanged();
    }

    /**
     * The avatar is found once per holder here, so binds only set its contents.
     */
    public static class CheeredMemberHolder extends RecyclerView.ViewHolder {
        public RoundedImageView avatar;

        public CheeredMemberHolder(View itemView) {
            super(itemView);

            avatar = (RoundedImageView) itemView
                    .findViewById(R.id.cheered_member_item_avatar);

        }
    }
}
