/*
 * Shows a filterable list of members, each row with a toggle, so the user can pick several members
 * at once. Rows read from mData, which starts as the full list and is replaced whenever the Filter
 * publishes results. A row click flips that row's toggle, adds or removes the member in the
 * caller's selectMembers list, then asks SelectMultiMemberActivity to refresh. Members in
 * hasSelectMembers are drawn checked and disabled, and the user's own row hides its toggle, so
 * neither can be changed by a click. Avatars come from the LRU cache when present; otherwise
 * Picasso fetches them, and the row updates only if it still expects that URL.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.SelectMultiMemberActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class SelectMultiListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list, held by reference, so adding and removing here changes it in place; its
     * contains() result decides the checked state of every enabled toggle.
     */
    private ArrayList<DBFreeMember> selectMembers;
    /**
     * Members chosen earlier, drawn checked but disabled; may be null, which getView treats as an
     * empty list.
     */
    private List<DBFreeMember> hasSelectMembers;
    private Context context;
    /**
     * The list currently shown; getCount and getItem read it, so positions refer to the filtered
     * view, not to allData.
     */
    private List<DBFreeMember> mData = new ArrayList<DBFreeMember>();
    /**
     * Unfiltered source list; performFiltering always searches this, so a new constraint starts
     * from every member instead of narrowing the previous result.
     */
    public List<DBFreeMember> allData;
    private Filter filter;

    public SelectMultiListAdapter(Context context, List<DBFreeMember> data,
            ArrayList<DBFreeMember> selectMembers,
            ArrayList<DBFreeMember> hasSelectMembers) {
        this.context = context;
        this.allData = data;
        this.selectMembers = selectMembers;
        this.hasSelectMembers = hasSelectMembers;
        // mData and allData start as the same list object, so until a filter publishes results
        // both name the same entries.
        mData = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (mData == null)
            return 0;
        return mData.size();
    }

    @Override
    public DBFreeMember getItem(int position) {
        if (mData == null)
            return null;
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.share_vibe_to_friend_item_layout, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener belongs to the holder and travels with the recycled view, so its position
        // must be reset on every bind or a click would act on the member this row showed earlier.
        holder.listener.setPosition(position);
        convertView.setOnClickListener(holder.listener);

        DBFreeMember member = getItem(position);
        if (member == null) {
            holder.avatar.setImageDrawable(SobrrConstants
                    .getSobrrDrawerable(R.drawable.profile_male));
        } else {
            if (TextUtils.isEmpty(member.getAvatar_url())) {
                // Clearing the tag makes a pending download callback for an earlier URL fail its
                // tag check, so it cannot overwrite the placeholder.
                holder.avatar.setTag(null);
                holder.avatar.setImageResource(SobrrConstants
                        .getAvatarPlaceholder(member.getGender()));
            } else {
                String thumbnailUrl = UrlUtil.transformToSmallPicUrl(member
                        .getAvatar_url());
                // The tag records which URL this image view now expects; the download callback
                // compares against it before drawing.
                holder.avatar.setTag(thumbnailUrl);
                // On a cache hit the bitmap is set at once; on a miss fetch() downloads with no
                // target, and onSuccess reads the bitmap back from the same LRU cache by URL.
                final Bitmap cacheBitmap = SobrrActionUtil.getLruCacheInstance()
                        .getValueByUri(thumbnailUrl);
                if (cacheBitmap == null) {
                    final ViewHolder avatarHolder = holder;
                    SobrrActionUtil.getPicassoInstance().load(thumbnailUrl)
                            .fetch(new Callback() {
                                @Override
                                public void onSuccess() {
                                    // only update the avatar if the view still
                                    // shows this url
                                    if (avatarHolder.avatar.getTag() != null
                                            && avatarHolder.avatar.getTag().equals(
                                                    thumbnailUrl)) {
                                        avatarHolder.avatar.setImageBitmap(SobrrActionUtil
                                                .getLruCacheInstance()
                                                .getValueByUri(thumbnailUrl));
                                    }
                                }

                                // On a failed download the image view is left as it is.
                                @Override
                                public void onError() {
                                }
                            });
                } else {
                    holder.avatar.setImageBitmap(cacheBitmap);
                }
            }
        }

        // A gender value of 0 gets the male icon; any other value gets the female one.
        if (member.getGender().shortValue() == 0) {
            holder.gender.setImageDrawable(SobrrConstants
                    .getSobrrDrawerable(R.drawable.feed_gender_male));
        } else {
            holder.gender.setImageDrawable(SobrrConstants
                    .getSobrrDrawerable(R.drawable.feed_gender_female));
        }

        holder.name.setText(member.getShowingName());
        holder.name.setTypeface(FontUtil.getRegularTypeFace());

        // The user's own row hides its toggle; the click listener ignores hidden toggles, so the
        // user cannot select themselves.
        if (member.getRemoteIdString().equals(
                MemberController.getMyMemberIdStr())) {
            holder.checkButton.setVisibility(View.INVISIBLE);
        } else {
            holder.checkButton.setVisibility(View.VISIBLE);
        }
        // Preselected members are forced checked and disabled; any other row takes its checked
        // state from selectMembers, which restores the right state when a recycled view is
        // rebound.
        if (hasSelectMembers != null && hasSelectMembers.contains(member)) {
            holder.checkButton.setEnabled(false);
            holder.checkButton.setChecked(true);
        } else {
            holder.checkButton.setEnabled(true);
            holder.checkButton.setChecked(selectMembers.contains(member));
        }

        return convertView;
    }

    /**
     * Handles a click anywhere on a row by toggling that row's button and updating selectMembers
     * to match.
     */
    public class SelectMultiOnItemClickListener implements View.OnClickListener {

        private int mPosition;
        private ViewHolder holder;

        public SelectMultiOnItemClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Skipping disabled or hidden toggles keeps preselected members and the user's own
            // entry out of selectMembers.
            if (!holder.checkButton.isEnabled()
                    || holder.checkButton.getVisibility() != View.VISIBLE) {
                return;
            }
            // The toggle is flipped first and its new state decides between add and remove;
            // getItem reads mData, so the position refers to the list as filtered when the row was
            // bound.
            holder.checkButton.setChecked(!holder.checkButton.isChecked());
            if (holder.checkButton.isChecked()) {
                selectMembers.add(getItem(mPosition));
            } else {
                selectMembers.remove(getItem(mPosition));
            }
            ((SelectMultiMemberActivity) context).notifyDataSetChanged();
        }

    }
    
    /**
     * Caches the row's views and creates one listener bound to this holder, so the listener always
     * reads the toggle of the row it is attached to.
     */
    private class ViewHolder {
        private RoundedImageView avatar;
        private ImageView gender;
        private TextView name;
        private ToggleButton checkButton;
        private SelectMultiOnItemClickListener listener;

        public ViewHolder(View view) {
            avatar = (RoundedImageView) view
                    .findViewById(R.id.share_to_friend_avatar);
            gender = (ImageView) view
                    .findViewById(R.id.share_to_friend_avatar_gender);
            name = (TextView) view.findViewById(R.id.share_to_friend_name);
            checkButton = (ToggleButton) view
                    .findViewById(R.id.check_to_share_button);
            listener = new SelectMultiOnItemClickListener(this);
        }
    }
    
    /**
     * Creates the Filter once and returns the same instance on later calls.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    // If there's nothing to filter on, return the original data
                    // for your list
                    if (constraint == null || constraint.length() == 0) {
                        results.values = allData;
                        results.count = allData.size();
                    } else {
                        ArrayList<DBFreeMember> filterList = new ArrayList<DBFreeMember>();
                        // Matching is a case-insensitive substring test on username or alias; for
                        // example the constraint "an" matches username "Dana" because "DANA"
                        // contains "AN".
                        for (DBFreeMember friend : allData) {
                            if (friend.getUsername().toUpperCase()
                                    .contains(constraint.toString().toUpperCase())
                                || friend.getAlias().toUpperCase()
                                        .contains(constraint.toString().toUpperCase())) {
                                filterList.add(friend);
                            }
                        }
                        results.values = filterList;
                        results.count = filterList.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                        FilterResults results) {
                    // Filter runs publishResults on the UI thread; an empty constraint puts the
                    // allData object itself back into mData.
                    mData = (ArrayList<DBFreeMember>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;

    }
}
