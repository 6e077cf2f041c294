/*
 * Backs a pickable list of members to share with, drawing each row with an avatar, a gender icon,
 * a name and a toggle that shows whether the member is in shareFriendList. A row click flips the
 * toggle, adds or removes that member, then syncs the hosting ComposeFeedActivity's select-all
 * button and share text. The filter narrows the shown list mData by name prefix, while select-all
 * checks compare against the full allData. The context must be a ComposeFeedActivity, because
 * clicks, selectAll and notifyDataSetChanged cast it.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ComposeFeedActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ComposeFeedListAdapter extends BaseAdapter {

    /**
     * The list currently shown and indexed by position; it starts as the same list as allData and
     * is replaced whenever the filter publishes results.
     */
    private List<DBFreeMember> mData = new ArrayList<DBFreeMember>();

    private LayoutInflater inflater;

    /**
     * Members picked for sharing; contains and remove use DBFreeMember equality to find entries.
     */
    public ArrayList<DBFreeMember> shareFriendList;

    private Context context;

    /**
     * The full unfiltered list, used as the filter source and as the total for select-all checks.
     */
    public List<DBFreeMember> allData;

    public ComposeFeedListAdapter(Context context, List<DBFreeMember> data) {
        this.context = context;
        allData = data;
        mData = data;
        shareFriendList = new ArrayList<DBFreeMember>();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int item) {
        // The id is just the position within the current filtered list, so the same member can get
        // a different id after filtering.
        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.share_vibe_to_friend_item_layout, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled row keeps its holder and listener, so the position must be reset on every
        // bind or a click would act on the row the view showed before.
        holder.listener.setPosition(position);
        convertView.setOnClickListener(holder.listener);
        DBFreeMember dbFreeMember = (DBFreeMember) getItem(position);
        UIUtil.setMemberAvatarImageView(holder.avatar, dbFreeMember);
        // Gender 0 shows the male icon; any other value shows the female icon.
        if (dbFreeMember.getGender() == 0) {
            holder.gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_male));
        } else {
            holder.gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_female));
        }
        holder.name.setText(dbFreeMember.getShowingName());
        holder.name.setTypeface(FontUtil.getRegularTypeFace());
        // The toggle state is rebuilt from shareFriendList on each bind, since a recycled toggle
        // still carries the previous row's state.
        holder.checkButton.setChecked(shareFriendList.contains(dbFreeMember));
        return convertView;
    }

    private class ViewHolder {
        private RoundedImageView avatar;

        private ImageView gender;

        private TextView name;

        private ToggleButton checkButton;

        private ComposeFeedListOnItemClickListener listener;

        public ViewHolder(View view) {
            avatar = (RoundedImageView) view.findViewById(R.id.share_to_friend_avatar);
            gender = (ImageView) view.findViewById(R.id.share_to_friend_avatar_gender);
            name = (TextView) view.findViewById(R.id.share_to_friend_name);
            checkButton = (ToggleButton) view.findViewById(R.id.check_to_share_button);
            listener = new ComposeFeedListOnItemClickListener(this);
        }
    }

    public class ComposeFeedListOnItemClickListener implements View.OnClickListener {
        private int mPosition;

        private ViewHolder holder;

        public ComposeFeedListOnItemClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Flips the toggle first and then reads it to choose add or remove. The member comes
            // from mData, so it is the filtered row at the bound position. Afterwards select-all
            // is checked only when the selection size equals allData's size.
            holder.checkButton.setChecked(!holder.checkButton.isChecked());
            if (holder.checkButton.isChecked()) {
                shareFriendList.add((DBFreeMember) getItem(mPosition));
            } else {
                shareFriendList.remove((DBFreeMember) getItem(mPosition));
            }
            ((ComposeFeedActivity) context).selectAllFriendButton.setChecked(shareFriendList.size() == allData.size() ? true : false);
            ((ComposeFeedActivity) context).updateShareFriendText();
        }
    }

    private Filter filter;

    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    // A null or empty constraint yields a copy of the full list. Otherwise the
                    // match is a case-insensitive prefix on username or alias, so "al" matches
                    // "Alice" or "ALBERT" but not "Val".
                    if (constraint != null && constraint.length() != 0) {
                        ArrayList<DBFreeMember> filteredTagList = new ArrayList<DBFreeMember>();
                        for (DBFreeMember item : allData) {
                            if (item.getUsername().toUpperCase().startsWith(constraint.toString().toUpperCase())
                                    || item.getAlias().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                                filteredTagList.add(item);
                            }
                        }
                        results.values = filteredTagList;
                        results.count = filteredTagList.size();
                    } else {
                        results.values = new ArrayList<DBFreeMember>(allData);
                        results.count = allData.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Swapping mData and notifying redraws the rows, and the overridden notify
                    // also resyncs the select-all button.
                    mData = (ArrayList<DBFreeMember>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    /**
     * True replaces the selection with every member. False clears it only when every member is
     * selected, so a partial selection is kept.
     */
    public void selectAll(boolean selectAll) {
        if (selectAll) {
            shareFriendList.clear();
            shareFriendList.addAll(allData);
        } else {
            if (shareFriendList.size() == allData.size()) {
                shareFriendList.clear();
            }
        }
        notifyDataSetChanged();
        ((ComposeFeedActivity) context).updateShareFriendText();
    }

    @Override
    public void notifyDataSetChanged() {
        // After the redraw, the select-all button is checked only when the selection size equals
        // the full list size, for example 5 selected of 5.
        super.notifyDataSetChanged();
        ((ComposeFeedActivity) context).selectAllFriendButton.setChecked(shareFriendList.size() == allData.size() ? true : false);
    }
}
