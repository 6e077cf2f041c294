/*
 * Fills one trending-hashtag row's grid with thumbnails of up to six TrendingHashtagFeed items,
 * each a square one third of the device width, with a play icon on video feeds.
 * TrendingHashTagAdapter swaps the list through setmFeedList when binding rows and when feeds
 * arrive, which refreshes the grid.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.TrendingHashtagFeed;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

import java.util.ArrayList;

public class TrendingHashTagGridAdapter extends BaseAdapter {

    LayoutInflater mInflater;

    Context mContext;
    
    protected ArrayList<TrendingHashtagFeed> mFeedList;

    public TrendingHashTagGridAdapter(Context context,
            ArrayList<TrendingHashtagFeed> feedList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFeedList = feedList;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to it show on the next
     * refresh.
     */
    public void setmFeedList(ArrayList<TrendingHashtagFeed> mFeedList) {
        this.mFeedList = mFeedList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Caps the grid at six cells: 10 feeds give 6, 4 give 4, and a null list gives 0.
        int size = 0;
        if (mFeedList == null) {
            size = 0;
        } else if (mFeedList.size() <= 6) {
            size = mFeedList.size();
        } else {
            size = 6;
        }

        return size;

    }

    @Override
    public Object getItem(int position) {
        return (mFeedList == null) ? null : mFeedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        final ViewHolder holder;

        // Views without a tag are treated as fresh, so a new cell is inflated and its holder
        // attached.
        if (v == null || v.getTag() == null) {
            v = mInflater.inflate(R.layout.trending_hashtag_grid_item, null, false);
            holder = new ViewHolder();

            holder.imageVibe = (ImageView) v.findViewById(R.id.grid_item_image_view);
            holder.videoPlayBtn = (ImageView) v.findViewById(R.id.grid_item_video_play_btn);
            holder.progressBar = (ProgressBar) v.findViewById(R.id.loading_progressbar);

            // Square cells of a third of the device width with 1-pixel padding; a width of 1080
            // gives 360 by 360.
            int deviceWidth = SobrrConstants.getDeviceWidth();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(deviceWidth / 3,
                    deviceWidth / 3);

            holder.imageVibe.setLayoutParams(layoutParams);
            holder.imageVibe.setPadding(1, 1, 1, 1);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();

        }

        final TrendingHashtagFeed feed = mFeedList.get(position);
        // On a cache hit any pending Picasso load into this view is cancelled so it cannot replace
        // the cached bitmap; on a miss Picasso loads directly into the view.
        Bitmap feedBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(
                feed.getThumbnail());

        if (feedBitmap == null) {

            SobrrActionUtil.getPicassoInstance().load(feed.getThumbnail())
                    .into(holder.imageVibe);

        } else {
            SobrrActionUtil.getPicassoInstance().cancelRequest(holder.imageVibe);
            holder.imageVibe.setImageBitmap(feedBitmap);
        }

        if (feed.isVideoFeed()) {
            holder.videoPlayBtn.setVisibility(View.VISIBLE);
        } else {
            holder.videoPlayBtn.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @SuppressWarnings("synthetic-access")
    static private class ViewHolder {

        ImageView imageVibe;

        ImageView videoPlayBtn;

        ProgressBar progressBar;
        
    }
}
