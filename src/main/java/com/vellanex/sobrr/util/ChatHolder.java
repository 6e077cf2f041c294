/*
 * Keeps references to the avatar, sender, status, icon and loading indicator of one chat list
 * cell, filled by ButterKnife when the holder is built from the cell's view.
 */
package com.vellanex.sobrr.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.R;
import com.makeramen.RoundedImageView;

/** View holder for a chat list cell */
public class ChatHolder {
    @InjectView(R.id.chat_avatar_view) public RoundedImageView avatarView;
    @InjectView(R.id.chat_sender) public TextView senderTextView;
    @InjectView(R.id.chat_status) public TextView statusTextView;
    @InjectView(R.id.chat_icon) public ImageView iconView;
    /**
     * Package-private, unlike the other four, so only code in this package can reach the progress
     * bar.
     */
    @InjectView(R.id.chat_loading_progressbar) ProgressBar loadingProgressBar;

    public ChatHolder(View view) {
        ButterKnife.inject(this,view);
    }
}
