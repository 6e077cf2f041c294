/*
 * Holds a comment cell's avatar and three text views, so recycled cells skip lookups.
 */
package com.vellanex.sobrr.base.adapter;

import android.widget.TextView;

import com.makeramen.RoundedImageView;

class CommentHolder {
    RoundedImageView avatarView;
    TextView userNameTextView;
    TextView timeTextView;
    TextView commentTextView;
}
