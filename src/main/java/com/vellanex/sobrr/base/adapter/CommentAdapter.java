/*
 * Lists comments in reverse of the order they were added, with an optional tap-to-refresh hint row
 * at position 0. Each comment row shows the sender's avatar, name, relative time and text. In the
 * text, "@name" tokens become clickable spans only when the name appears among the comment's
 * tagged members. Tapping a tag looks the member up in a local cache, then among the loaded
 * comment senders, and finally through MemberController. It then opens ProfileCardActivity with a
 * sticky ProfileCardEvent.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.callback.SobrrBaseCallback;
import com.vellanex.sobrr.base.component.db_free.DBFreeComment;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.UIUtil;
import com.vellanex.sobrr.base.widget.ClickableTagText;
import com.vellanex.sobrr.base.widget.SobrrLinkMovementMethod;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentAdapter extends BaseAdapter {

    ArrayList<DBFreeComment> mData = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    /**
     * Caches members resolved by tag taps, keyed by username. clearData does not empty it, so
     * entries last as long as the adapter.
     */
    private HashMap<String, DBFreeMember> alreadyQueriedMember = new HashMap<>();

    private boolean showRefreshHintView = false;

    public CommentAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        // The hint row adds one position ahead of every comment.
        if (showRefreshHintView) return mData.size() + 1;
        return mData.size();
    }

    @Override
    public DBFreeComment getItem(int i) {
        // Reverses the order and skips the hint slot. With 3 comments and the hint shown, i=1 maps
        // to index 2 and i=3 to index 0. Position 0 with the hint shown is not a comment and would
        // fall past the end.
        return mData.get(mData.size() - 1 - i + (showRefreshHintView ? 1 : 0));
    }

    @Override
    public long getItemId(int i) {
        // Every comment row reports id 1, and only the hint row reports 0.
        if (showRefreshHintView && i == 0) return 0;
        else return 1;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View returnView;
        // The hint TextView is built anew each time and carries no tag. When it comes back as
        // convertView, the tag check below inflates a comment cell instead.
        if (i == 0 && showRefreshHintView) {
            TextView hintView = new TextView(context);
            returnView = hintView;
            hintView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    (int) SobrrConstants.dpToPixels(40.0F)));
            hintView.setText(SobrrConstants
                    .getSobrrString(R.string.refresh_comments));
            hintView.setGravity(Gravity.CENTER);
            hintView.setTypeface(FontUtil.getRegularTypeFace());
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            final CommentHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.comment_cell, null);

                holder = new CommentHolder();
                holder.avatarView = (RoundedImageView) convertView
                        .findViewById(R.id.comment_avatar_view);
                holder.userNameTextView = (TextView) convertView.findViewById(R.id.comment_cell_username);
                holder.userNameTextView.setTypeface(FontUtil.getBoldTypeFace());
                holder.timeTextView = (TextView) convertView.findViewById(R.id.comment_cell_time);
                holder.timeTextView.setTypeface(FontUtil.getLightTypeFace());

                holder.commentTextView = (TextView) convertView.findViewById(R.id.comment_text_view);
                holder.commentTextView.setTextColor(context.getResources().getColor(R.color.light_theme));
                holder.commentTextView.setTypeface(FontUtil.getRegularTypeFace());
                // The one-argument setTextSize uses scaled pixels, so this is 12sp.
                holder.commentTextView.setTextSize(12);
                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            DBFreeComment comment = this.getItem(i);
            final DBFreeMember sender = comment.getMember();
            final String commentText = comment.getText();
            final String timeText = SobrrConstants.getTimeIntervalLabelSince(comment.getCreated_at());
            final String username = sender.getShowingName();

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, ProfileCardActivity.class);
                    context.startActivity(i);
                    EventBus.getDefault().postSticky(new ProfileCardEvent(sender));
                }
            });

            UIUtil.setMemberAvatarImageView(holder.avatarView, sender);
            holder.userNameTextView.setText(username);
            holder.timeTextView.setText(timeText);
            holder.commentTextView.setText((getSpanText(commentText, getTaggedMember(comment.getTaggedMembers()))));
            // The movement method is set so that taps on the tag spans reach their click handlers.
            holder.commentTextView.setMovementMethod(SobrrLinkMovementMethod.getInstance());
            returnView = convertView;
        }
        return returnView;
    }

    /**
     * Parses a JSON array of member objects and keeps each non-empty username. On malformed JSON
     * it returns the names collected before the error.
     */
    private List<String> getTaggedMember(String taggedMembers) {
        List<String> memberNameList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(taggedMembers);
            for (int i = 0; i < array.length(); i++) {
                DBFreeMember member = MemberController.createMember(array.getJSONObject(i));
                if (member != null && !TextUtils.isEmpty(member.getUsername()))
                    memberNameList.add(member.getUsername());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return memberNameList;
    }

    private void openProfileByName(final String query) {
        // The callback is used for both remote and local hits. Each success caches the member
        // under the queried name and opens the profile card.
        SobrrBaseCallback queryMemberCallback = new SobrrBaseCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof DBFreeMember) {
                    DBFreeMember queryMember = (DBFreeMember) object;
                    alreadyQueriedMember.put(query, queryMember);

                    Intent i = new Intent(context, ProfileCardActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    EventBus.getDefault().postSticky(new ProfileCardEvent(queryMember));
                }
            }

            @Override
            public void onFailed() {

            }
        };

        DBFreeMember queryMember = alreadyQueriedMember.get(query);

        // With no cache entry, falls back to the first loaded comment whose sender has the same
        // username.
        if (queryMember == null) {
            for (DBFreeComment member : mData) {
                if (query.equals(member.getMember().getUsername()) && context != null) {
                    queryMember = member.getMember();
                    break;
                }
            }
        }

        if (queryMember != null) {
            queryMemberCallback.onSuccess(queryMember);
        } else {
            // The remote lookup runs only when neither the cache nor the loaded comments hold the
            // name. A failure is ignored, so the tap simply does nothing.
            MemberController.getInstance().queryMemberByUserName(query, queryMemberCallback);
        }


    }

    private Spannable getSpanText(final String commentText, List<String> taggedlist) {
        final Spannable spanText = new SpannableString(commentText);
        // Matches "@" followed by non-whitespace. "hi @ann!" yields "@ann!" and the name "ann!",
        // so attached punctuation must match the tagged name exactly.
        Pattern p = Pattern.compile("@\\S+");
        Matcher matcher = p.matcher(commentText);
        while (matcher.find()) {
            final int start = matcher.start();
            final int end = matcher.end();
            final String atUserName = commentText.substring(start + 1, end);


            // Untagged "@" tokens stay plain text. For tagged ones the span covers the "@" as well
            // as the name.
            if(taggedlist.contains(atUserName)){
                ClickableTagText tagText = new ClickableTagText(SobrrConstants.getSobrrColor(R.color.theme));
                tagText.setOnClickLister(new ClickableTagText.OnClickLister() {
                    @Override
                    public void OnClick(View widget) {
                        openProfileByName(atUserName);
                    }
                });
                if (start < end) {
                    spanText.setSpan(tagText, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }

        return spanText;
    }

    public void addComments(List<DBFreeComment> list) {
        // Appends without notifying. Newly appended comments appear at the top, because getItem
        // reverses the order.
        for (DBFreeComment c : list)
            mData.add(c);
    }

    public void clearData() {
        if (mData.size() > 0)
            mData.clear();
    }

    /**
     * Toggling this shifts every comment position by one, so call notifyDataSetChanged afterwards.
     */
    public void setShowRefreshHintView(boolean val) {
        this.showRefreshHintView = val;
    }
}
