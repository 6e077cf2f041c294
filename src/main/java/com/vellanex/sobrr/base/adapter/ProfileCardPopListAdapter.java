package com.vellanex.sobrr.base.adapter;

import android.content.Context;

/**
 * Rows of the profile card's options popup: icon and text rows, as the full-screen vibe's popup has.
 */
public class ProfileCardPopListAdapter extends FeedShowPopListAdapter {

    public ProfileCardPopListAdapter(Context context) {
        super(context);
    }
}
