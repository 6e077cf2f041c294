/*
 * Lists trending hashtags, each row showing the tag, a vibe count and a grid of up to six feed
 * thumbnails, followed by a 10-pixel spacer view after the last row. The first time a row whose
 * hashtag has no feeds is bound, it requests related feeds, stores them and the cursor on the
 * TrendingHashtag, and shows them only if the row still shows that position. Tapping a thumbnail
 * or the row's list button requests the hashtag's related feeds again, starts the vibe list
 * activity and posts a sticky VibeListEvent with the feeds, the hashtag and the index of the
 * tapped feed. Each row's holder owns one click listener whose hashtag position is reset on every
 * bind.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.TrendingHashtag;
import com.vellanex.sobrr.base.component.TrendingHashtagFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.VibeListEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingHashTagAdapter extends BaseAdapter {

    LayoutInflater mInflater;

    Context mContext;

    /**
     * Starts empty so getCount works when the constructor gets null; only non-null lists ever
     * replace it.
     */
    protected ArrayList<TrendingHashtag> mTrendingHashtags = new ArrayList<TrendingHashtag>();

    public TrendingHashTagAdapter(Context context,
            ArrayList<TrendingHashtag> hashTagList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        if (hashTagList != null) {
            mTrendingHashtags = hashTagList;
        }
    }

    @Override
    public int getCount() {
        return mTrendingHashtags.size() + 1; // add one empty view to make
                                             // bottom empty space
    }

    @Override
    public Object getItem(int position) {
        // The spacer position maps to the last hashtag so it does not read past the end; with 3
        // hashtags, position 3 returns index 2.
        if (position == mTrendingHashtags.size())
            position--;

        return mTrendingHashtags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        // The spacer is built fresh each time and carries no tag, so if it is later offered back
        // as a recycled view the tag check below discards it and inflates a real row.
        if (position == mTrendingHashtags.size()) {
            View extraView = new View(mContext);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, 10);
            extraView.setLayoutParams(lp);
            return extraView;
        }

        final ViewHolder holder;

        if (v == null || v.getTag() == null) {
            v = mInflater.inflate(R.layout.trending_hashtag_item, parent, false);
            holder = new ViewHolder();

            holder.tvHashTag = (TextView) v.findViewById(R.id.hash_tag_text);
            holder.tvVibes = (TextView) v.findViewById(R.id.vibes_num);
            holder.btnVibeList = (ImageButton) v.findViewById(R.id.btnVibeList);
            holder.gvImageVibes = (GridView) v.findViewById(R.id.gridVibes);
            // Every row gets its own grid adapter, starting with an empty feed list.
            holder.gridAdapter = new TrendingHashTagGridAdapter(mContext,
                    new ArrayList<TrendingHashtagFeed>());

            // One listener object serves both the grid's item clicks and the list button's click.
            holder.gridItemClickListener = new TrendingHashtagOnItemClickListener();

            holder.btnVibeList.setOnClickListener(holder.gridItemClickListener);
            holder.gvImageVibes.setAdapter(holder.gridAdapter);
            holder.gvImageVibes.setOnItemClickListener(holder.gridItemClickListener);
            
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        
        final TrendingHashtag hashtagItem = mTrendingHashtags.get(position);
        holder.tvHashTag.setText(hashtagItem.hashtags);
        String str_vibes = String.format(
                SobrrConstants.getSobrrString(R.string.trending_vibe_nums),
                hashtagItem.vibenums);
        holder.tvVibes.setText(str_vibes);

        // Set before any request starts, because the response handler compares against it to tell
        // whether this row still shows the same hashtag.
        holder.gridItemClickListener.setmHashtagPosition(position);
        
        // Feeds are requested only while the hashtag has none; an empty response returns early and
        // stores nothing, so the request repeats on the next bind.
        if (hashtagItem.feed_list == null || hashtagItem.feed_list.size() == 0) {
            SobrrResponseHandler handler = new SobrrResponseHandler() {
                @Override
                public void handle(int code, JSONArray errors,
                        JSONObject response) throws JSONException {
                    if (SobrrErrorUtil
                            .isErrorFree(code, errors, response)) {

                        final JSONArray feedDictArr = response
                                .getJSONArray(NetworkConstants.BACKEND_FEEDS);

                        if (feedDictArr.length() == 0) {
                            return;
                        }

                        String cursor = response
                                .getString(NetworkConstants.BACKEND_CURSOR);

                        ArrayList<TrendingHashtagFeed> feeds = new ArrayList<TrendingHashtagFeed>();
                        TrendingHashtagFeed f;
                        for (int i = 0; i < feedDictArr.length(); i++) {
                            f = new TrendingHashtagFeed(
                                    feedDictArr.getJSONObject(i));
                            
                            // Thumbnails are prefetched through Picasso except when
                            // UrlUtil.isS3Url accepts the picture URL.
                            if (!UrlUtil.isS3Url(f.getPicture())) {
                                SobrrActionUtil.getPicassoInstance()
                                .load(f.getThumbnail())
                                .fetch();
                            }

                            feeds.add(f);
                        }
                        // Keeping the feeds on the model lets later binds of this hashtag skip the
                        // request.
                        hashtagItem.feed_list = new ArrayList<TrendingHashtagFeed>();
                        hashtagItem.feed_list.addAll(feeds);
                        hashtagItem.cursor = cursor;

                        // The row may have been recycled for another hashtag while the request
                        // ran; for example a row bound to 2 and rebound to 7 has position 7, so
                        // feeds for 2 are stored but not shown there.
                        if (holder.gridItemClickListener.mHashtagPosition == position) {
                            holder.gridAdapter.setmFeedList(hashtagItem.feed_list);
                        }
                    } else {
                        SobrrErrorUtil.showNetworkOrBackendError(
                                code, errors, response);
                    }
                }
            };

            // Emptying the grid stops a recycled row from showing the previous hashtag's
            // thumbnails while the request runs.
            holder.gridAdapter.setmFeedList(new ArrayList<TrendingHashtagFeed>());

            // The last request value is "6", the most cells TrendingHashTagGridAdapter shows.
            NetworkUtil.getRelatedFeedWithHashTag(mTrendingHashtags.get(position).hashtags,
                    null, String.valueOf(6), handler);
        } else {
            holder.gridAdapter.setmFeedList(hashtagItem.feed_list);
        }
        

        return v;
    }

    public void setTrendingHashtags(ArrayList<TrendingHashtag> hashtags) {
        if (hashtags != null) {
            mTrendingHashtags = hashtags;
            notifyDataSetChanged();
        }

    }

    /**
     * Requests the hashtag's related feeds with null for both middle arguments, then shows a
     * banner or opens the vibe list; afterwards it restores the loading indicator and the button
     * or play icon that the click handlers hid.
     */
    private void startVibeListActivity(final int hashtagPosition,
            final TrendingHashtagFeed hashtagFeed, final View view) {

        final String hashtag = mTrendingHashtags.get(hashtagPosition).hashtags;

        SobrrResponseHandler handler = new SobrrResponseHandler() {

            @Override
            public void handle(int code, JSONArray errors, JSONObject response) {
                try {
                    if (SobrrErrorUtil.isErrorFree(code, errors, response)) {

                        JSONArray feedDictArr = response
                                .getJSONArray(NetworkConstants.BACKEND_FEEDS);

                        // With one feed or none there is nothing further to browse, so a banner is
                        // shown instead of opening the list.
                        if (feedDictArr.length() <= 1) {
                            SobrrMessageBanner.showErrorBanner(
                                    SobrrErrorType.No_More_Vibing_With_This_Hashtag_Error);
                        } else {
                            String cursor = response
                                    .getString(NetworkConstants.BACKEND_CURSOR);

                            ArrayList<DBFreeFeed> feeds = new ArrayList<DBFreeFeed>();
                            DBFreeFeed f;
                            int vibePosition = 0;
                            for (int i = 0; i < feedDictArr.length(); i++) {
                                f = new DBFreeFeed(
                                        feedDictArr.getJSONObject(i));

                                if (!UrlUtil.isS3Url(f.getPicture())) {
                                    SobrrActionUtil.getPicassoInstance()
                                    .load(f.getThumbnail())
                                    .fetch();
                                }

                                if (FileCacheUtil.isFeedVideoNeedCache(f)) {
                                    FileCacheUtil.fetchFeedVideo(f);
                                }

                                feeds.add(f);

                                // vibePosition becomes the index of the feed whose remote id
                                // matches the tapped one; the list button passes null and a
                                // missing match leaves it at 0, opening at the first feed.
                                if (hashtagFeed != null
                                        && f.getRemote_id().equals(
                                                hashtagFeed.getRemote_id())) {
                                    vibePosition = i;
                                }
                            }

                            // Because the event is posted sticky, EventBus keeps it, so a
                            // subscriber that registers after the activity starts still receives
                            // it.
                            SobrrActionUtil.getSobrrAppInstance()
                                    .startVibeListActivity();
                            List<String> parameter = new ArrayList<String>();

                            parameter.add(hashtag);
                            // The parameter list holds the hashtag first, then the start index as
                            // a string.
                            parameter.add(Integer.toString(vibePosition));

                            VibeListEvent vibeListEvent = new VibeListEvent(
                                    feeds, parameter,
                                    VibingCardShowingType.HASHTAG_VIBING, cursor);
                            // feedsCount takes the hashtag's vibenums, not the number of feeds
                            // just fetched.
                            vibeListEvent.feedsCount = mTrendingHashtags.get(hashtagPosition).vibenums;

                            EventBus.getDefault().postSticky(vibeListEvent);
                        }
                    } else {
                        SobrrErrorUtil.showNetworkOrBackendError(
                                 code, errors, response);
                    }
                } catch (JSONException e) {
                    // JSON parsing failures are reported the same way as network or backend
                    // errors.
                    SobrrErrorUtil.showNetworkOrBackendError(
                            code, errors, response);
                }
                
                
                // Runs after every outcome: for the list button the progress bar is found in its
                // parent and the button is shown again; for a grid cell the cell's own progress
                // bar is hidden and the play icon returns on video feeds.
                if (view.getId() == R.id.btnVibeList) {
                    View header = (View) view.getParent();
                    ((ProgressBar) header.findViewById(R.id.loading_progressbar))
                            .setVisibility(View.INVISIBLE);
                    view.setVisibility(View.VISIBLE);
                } else {
                    ((ProgressBar) view.findViewById(R.id.loading_progressbar))
                            .setVisibility(View.INVISIBLE);
                    if (hashtagFeed.isVideoFeed()) {
                        ((ImageView) view
                                .findViewById(R.id.grid_item_video_play_btn))
                                .setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        NetworkUtil.getRelatedFeedWithHashTag(hashtag, null, null, handler);
                
    }

    public class TrendingHashtagOnItemClickListener implements
            AdapterView.OnItemClickListener, View.OnClickListener {

        /**
         * Position of the hashtag the owning row currently shows; getView resets it on each bind.
         */
        private int mHashtagPosition;

        public void setmHashtagPosition(int hashtagPosition) {
            mHashtagPosition = hashtagPosition;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            ((ProgressBar) view.findViewById(R.id.loading_progressbar))
                    .setVisibility(View.VISIBLE);

            if (mTrendingHashtags == null) {
                return;
            }
            // The grid index also indexes feed_list, since the grid adapter shows the list's first
            // entries in order.
            final TrendingHashtagFeed hashtagFeed = mTrendingHashtags.get(
                    mHashtagPosition).feed_list.get(position);

            if (hashtagFeed == null) {
                return;
            }

            // The play icon is hidden while loading and restored by the response handler.
            if (hashtagFeed.isVideoFeed()) {

                ((ImageView) view.findViewById(R.id.grid_item_video_play_btn))
                        .setVisibility(View.INVISIBLE);
            }
            // open the vibe list at the clicked feed
            startVibeListActivity(mHashtagPosition, hashtagFeed, view);
        }

        @Override
        public void onClick(View v) {
            // The button's parent holds the progress bar; hiding the button while loading stops
            // further taps until the handler shows it again.
            View header = (View) v.getParent();
            ((ProgressBar) header.findViewById(R.id.loading_progressbar))
                    .setVisibility(View.VISIBLE);
            v.setVisibility(View.INVISIBLE);
            startVibeListActivity(mHashtagPosition, null, v);
        }
    }

    @SuppressWarnings("synthetic-access")
    static private class ViewHolder {

        TextView tvHashTag;

        TextView tvVibes;

        GridView gvImageVibes;

        ImageButton btnVibeList;

        TrendingHashTagGridAdapter gridAdapter;

        TrendingHashtagOnItemClickListener gridItemClickListener;
    }
}
