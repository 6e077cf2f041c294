/*
 * Turns a list of ComboNotification entries into three kinds of list rows, chosen by each entry's
 * special type: group headers, notification rows, and plain text rows such as the show/hide-read
 * toggle. getView picks a builder through getItemViewType. Each builder inflates its layout only
 * when handed no recycled view and keeps its child views in the view's tag, so rebinding skips
 * findViewById. The page sets the held list, the showRead flag and the three per-group all-read
 * flags, and the builders read them at bind time. None of these setters refreshes the list by
 * itself. A header's "mark all as read" tap does not change anything here; it only posts a
 * MarkAllNotificationsAsReadEvent on the default EventBus.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ComboNotification;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.component.db_free.DBFreeNotification;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.ComboNotificationCategory;
import com.vellanex.sobrr.base.event.MarkAllNotificationsAsReadEvent;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.UIUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the notification page: a header per group (tagged me, commented on my vibes, my crew's
 * vibes) with "mark all as read", then one row per combined notification. Row positions are the
 * positions of the list given to addItems, so read rows are collapsed rather than left out while
 * they are hidden.
 */
public class NotificationAdapter extends BaseAdapter {

    /**
     * These values are the view types returned by getItemViewType, so they must stay distinct and
     * within 0 to getViewTypeCount() - 1.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NOTIFICATION = 1;
    private static final int TYPE_TEXT = 2;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 until addItems supplies the page's list.
     */
    private List<ComboNotification> items = new ArrayList<ComboNotification>();
    /**
     * While false, read notification rows are bound with their content GONE.
     */
    private boolean showRead = false;

    /**
     * One flag per header group; true hides that group's mark-all link. allFollowByMeRead serves
     * every category other than Tag and Comment.
     */
    private boolean allTagMeRead = false;
    private boolean allCommentMeRead = false;
    private boolean allFollowByMeRead = false;

    public NotificationAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept, not copied: the page refills it and then calls notifyDataSetChanged.
     */
    public void addItems(List<ComboNotification> items) {
        // The list must not be null, because getCount, getItem and getView read it directly.
        this.items = items;
    }

    /**
     * Takes effect only when rows are next bound, for example after notifyDataSetChanged.
     */
    public void showReadNotifications() {
        showRead = true;
    }

    public void hideReadNotifications() {
        showRead = false;
    }

    /**
     * Header rows read these flags only when they are bound, so the page must refresh the list for
     * a change to show.
     */
    public void updateAllReadStatus(boolean allTagMeRead, boolean allCommentMeRead, boolean allFollowByMeRead) {
        this.allTagMeRead = allTagMeRead;
        this.allCommentMeRead = allCommentMeRead;
        this.allFollowByMeRead = allFollowByMeRead;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ComboNotification getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so a given id may point to a different notification after
        // the list is refilled.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the count of distinct values getItemViewType can return, which is three.
        // The ListView recycles views per type and relies on that count.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // A null special type fails both comparisons and falls to TYPE_TEXT, as ExpandType does.
        ComboNotification.ComboSpecialType type = items.get(position).getSpecialType();
        if (type == ComboNotification.ComboSpecialType.HeaderType) {
            return TYPE_HEADER;
        } else if (type == ComboNotification.ComboSpecialType.NotifType) {
            return TYPE_NOTIFICATION;
        }
        return TYPE_TEXT;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows take no row clicks; only their mark-all link responds, through its own
        // listener.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ComboNotification combo = items.get(position);
        // Recycled views are handed back only to rows of the same view type. That is what lets
        // each builder cast the tag to its own holder.
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                return getHeaderView(combo, convertView, parent);
            case TYPE_NOTIFICATION:
                return getNotificationView(combo, convertView, parent);
            default:
                return getTextView(combo, convertView, parent);
        }
    }

    private View getHeaderView(ComboNotification combo, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        // Inflating, finding children and setting fonts happen once per new view, because none of
        // them depends on the row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_header_item, parent, false);
            holder = new HeaderHolder();
            holder.title = (TextView) convertView.findViewById(R.id.notification_header_title);
            holder.title.setTypeface(FontUtil.getBoldTypeFace());
            holder.markAllRead = (TextView) convertView.findViewById(R.id.notification_header_mark_all_read);
            holder.markAllRead.setTypeface(FontUtil.getRegularTypeFace());
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // category is final so the click listener can capture it. Any category other than Tag or
        // Comment gets the follow title and flag.
        final ComboNotificationCategory category = combo.getCategory();
        boolean allRead;
        if (category == ComboNotificationCategory.Tag) {
            holder.title.setText(SobrrConstants.getSobrrString(R.string.notification_group_tag));
            allRead = allTagMeRead;
        } else if (category == ComboNotificationCategory.Comment) {
            holder.title.setText(SobrrConstants.getSobrrString(R.string.notification_group_comment));
            allRead = allCommentMeRead;
        } else {
            holder.title.setText(SobrrConstants.getSobrrString(R.string.notification_group_follow));
            allRead = allFollowByMeRead;
        }
        // GONE rather than INVISIBLE, so a fully read group's header has no empty space where the
        // link was.
        holder.markAllRead.setVisibility(allRead ? View.GONE : View.VISIBLE);
        // The listener is replaced on every bind, so a recycled header posts the category of the
        // row it now shows, not the one it showed before.
        holder.markAllRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MarkAllNotificationsAsReadEvent(category));
            }
        });
        return convertView;
    }

    private View getNotificationView(ComboNotification combo, View convertView, ViewGroup parent) {
        NotificationHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item, parent, false);
            holder = new NotificationHolder();
            holder.content = convertView.findViewById(R.id.notification_item_content);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.notification_avatar);
            holder.text = (TextView) convertView.findViewById(R.id.notification_text);
            holder.text.setTypeface(FontUtil.getRegularTypeFace());
            holder.time = (TextView) convertView.findViewById(R.id.notification_time);
            holder.time.setTypeface(FontUtil.getLightTypeFace());
            holder.feedPicture = (RoundedImageView) convertView.findViewById(R.id.notification_feed_picture);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.notification_loading_progressbar);
            convertView.setTag(holder);
        } else {
            holder = (NotificationHolder) convertView.getTag();
        }

        DBFreeNotification n = combo.getLastNotification();
        // A null is_read counts as unread.
        boolean read = n.getIs_read() != null && n.getIs_read();
        // A hidden read row keeps its position but takes no room.
        holder.content.setVisibility(read && !showRead ? View.GONE : View.VISIBLE);
        // Read rows that are shown are dimmed to half opacity, and unread rows get full opacity
        // back. This matters because a recycled view may come from either.
        holder.content.setAlpha(read ? 0.5f : 1f);
        // Resets state a recycled view may carry: the progress bar is hidden and the feed picture
        // is visible again.
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.feedPicture.setVisibility(View.VISIBLE);

        DBFreeMember sender = n.getSender();
        UIUtil.setMemberAvatarImageView(holder.avatar, sender);
        holder.text.setText(getNotificationText(combo, n));
        holder.time.setText(SobrrConstants.getTimeIntervalLabelSince(n.getCreated_at()));

        // The pending Picasso load for this ImageView is cancelled first, so a slow load for the
        // row this view showed before cannot land after it is rebound. The image is then cleared.
        SobrrActionUtil.getPicassoInstance().cancelRequest(holder.feedPicture);
        holder.feedPicture.setImageDrawable(null);
        String picture = n.getFeed_picture_url();
        // A null or empty URL leaves the picture empty rather than starting a load.
        if (picture != null && !picture.equals("")) {
            SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(picture)).into(holder.feedPicture);
        }
        return convertView;
    }

    private View getTextView(ComboNotification combo, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_text_item, parent, false);
            textView = (TextView) convertView.findViewById(R.id.notification_text_item_text);
            textView.setTypeface(FontUtil.getRegularTypeFace());
            // For this row type the tag is the TextView itself, not a holder object.
            convertView.setTag(textView);
        } else {
            textView = (TextView) convertView.getTag();
        }
        // The toggle's label follows the expanded state: "hide" while expanded, "show" while
        // collapsed. Other text rows show the combo's title.
        if (combo.getSpecialType() == ComboNotification.ComboSpecialType.ExpandType) {
            textView.setText(SobrrConstants.getSobrrString(combo.getExpanded()
                    ? R.string.hide_read_notif : R.string.show_read_notif));
        } else {
            textView.setText(combo.getTitle());
        }
        return convertView;
    }

    /**
     * "name commented on your vibe", "name and 2 others commented on your vibe", "name posted
     * 3 vibes"...
     */
    private String getNotificationText(ComboNotification combo, DBFreeNotification n) {
        // Uses the sender's showing name when the sender object is present, else the bare
        // sender_user_name.
        String name = n.getSender() != null ? n.getSender().getShowingName() : n.getSender_user_name();
        // For example, 3 distinct senders gives others = 2, so the name becomes the "and others"
        // format filled with the name and 2. One sender, or none, gives 0 or less and leaves the
        // name unchanged.
        int others = combo.numberOfDistinctSenders() - 1;
        if (others > 0) {
            name = String.format(SobrrConstants.getSobrrString(R.string.notification_and_others), name, others);
        }

        // A null type becomes 0, which falls to the default "commented" text, as any unlisted type
        // does.
        short type = n.getType() == null ? 0 : n.getType().shortValue();
        switch (type) {
            case 1:
                // With count 3 the plural string is filled with the name and 3; with count 1 or
                // less the singular string takes only the name.
                return combo.count > 1
                        ? String.format(SobrrConstants.getSobrrString(R.string.notification_posted_vibes), name, combo.count)
                        : String.format(SobrrConstants.getSobrrString(R.string.notification_posted_vibe), name);
            case 2:
                return String.format(SobrrConstants.getSobrrString(R.string.notification_tagged_in_vibe), name);
            case 3:
                return String.format(SobrrConstants.getSobrrString(R.string.notification_tagged_in_comment), name);
            default:
                return String.format(SobrrConstants.getSobrrString(R.string.notification_commented), name);
        }
    }

    /**
     * Stored as a header view's tag, so a recycled header reuses its two TextViews.
     */
    static class HeaderHolder {
        TextView title;
        TextView markAllRead;
    }

    static class NotificationHolder {
        View content;
        RoundedImageView avatar;
        TextView text;
        TextView time;
        RoundedImageView feedPicture;
        ProgressBar progressBar;
    }
}
