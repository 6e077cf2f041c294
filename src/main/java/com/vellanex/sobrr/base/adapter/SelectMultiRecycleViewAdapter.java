/*
 * Shows each selected member's avatar in a RecyclerView, with a tap on an avatar removing that
 * member. The list passed to the constructor is changed in place, and SelectMultiMemberActivity is
 * asked to refresh after each removal.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.SelectMultiMemberActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class SelectMultiRecycleViewAdapter extends
        RecyclerView.Adapter<SelectMultiRecycleViewAdapter.SelectMultiRecycleViewHolder> {

    /**
     * Held by reference and read on every getItemCount call; a null list gives zero items.
     */
    private List<DBFreeMember> selectMembers;
    private LayoutInflater mInflater;

    private Context context;

    public SelectMultiRecycleViewAdapter(Context context,
            ArrayList<DBFreeMember> mSelectMembers) {
        this.context = context;
        this.selectMembers = mSelectMembers;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public SelectMultiRecycleViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // Inflating with the parent but without attaching gives the item its parent's layout
        // params, while leaving attachment to RecyclerView.
        return new SelectMultiRecycleViewHolder(mInflater.inflate(
                R.layout.select_multi_recycle_view_item, parent, false));

    }

    public static class SelectMultiRecycleViewHolder extends
            RecyclerView.ViewHolder {
        public RoundedImageView avatar;

        public SelectMultiRecycleViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundedImageView) itemView
                    .findViewById(R.id.select_multi_item_image);
        }
    }

    @Override
    public void onBindViewHolder(SelectMultiRecycleViewHolder viewHolder,
            int position) {
        DBFreeMember m = selectMembers.get(position);
        if (m == null) {
            // A null entry is drawn as an empty cell.
            viewHolder.avatar.setImageDrawable(null);
            // Clearing the listener stops a recycled holder from keeping the remove action of the
            // member it showed before.
            viewHolder.avatar.setOnClickListener(null);
        } else {
            UIUtil.setMemberAvatarImageView(viewHolder.avatar, m);
            // The listener captures the member rather than the position, so remove(m) drops the
            // first equal entry even if positions have shifted since binding.
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectMembers.remove(m);
                    ((SelectMultiMemberActivity) context)
                            .notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        if (selectMembers == null) {
            return 0;
        }
        return selectMembers.size();
    }
}
