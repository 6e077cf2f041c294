package com.vellanex.sobrr.base.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.constants.VibingFragmentUsedConstants;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.widget.VibingCard;

import java.util.ArrayList;

/**
 * The member's own vibes on the profile tab, one card a row. Each row is a feed_cell layout whose
 * first child is the divider and whose second child (index 1) is the flavour's VibingCard, which
 * the profile list's scroll handling relies on to play and stop videos.
 */
public class MyVibesAdapter extends BaseAdapter {

    private Context context;
    private VibingCardShowingType type;
    private ArrayList<DBFreeFeed> myFeeds = new ArrayList<DBFreeFeed>();
    private int vibingImageSize = VibingFragmentUsedConstants.IMAGE_VIEW_SIZE;
    private int dividerViewHeight;

    public MyVibesAdapter(Context context, VibingCardShowingType type) {
        this.context = context;
        this.type = type;
        // The gap above each card equals the side margin left by a centred card.
        dividerViewHeight = (SobrrConstants.getDeviceWidth() - vibingImageSize) / 2;
    }

    /**
     * Keeps the list by reference and redraws the rows.
     */
    public void setMyFeeds(ArrayList<DBFreeFeed> feeds) {
        this.myFeeds = feeds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return myFeeds.size();
    }

    @Override
    public Object getItem(int position) {
        return myFeeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VibingCard vibingCard;
        if (convertView != null && convertView.getTag() instanceof VibingCard) {
            vibingCard = (VibingCard) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.feed_cell, parent, false);
            vibingCard = SobrrActionUtil.getSobrrAppInstance().getVibingCard((Activity) context);
            vibingCard.setShowingType(type);
            // The card is image-sized in width and 45dp taller than the image.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vibingImageSize,
                    (int) (vibingImageSize + SobrrConstants.dpToPixels(45)));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout) convertView).addView(vibingCard, 1, lp);
            ((LinearLayout) convertView).getChildAt(0).getLayoutParams().height = dividerViewHeight;
            convertView.setTag(vibingCard);
        }

        vibingCard.initNormalFeedCard();
        vibingCard.initViewsOnRecentVibingType();
        vibingCard.fillWithFeed(myFeeds.get(position));
        return convertView;
    }
}
