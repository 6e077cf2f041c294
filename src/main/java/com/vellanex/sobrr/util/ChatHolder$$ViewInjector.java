/*
 * Binds the five views of a chat list cell into a ChatHolder through static methods. inject finds
 * each required id in source via the finder, casts it to the field's type and fails with the
 * quoted field description when one is missing. reset clears the same five fields to null.
 */
package com.vellanex.sobrr.util;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vellanex.sobrr.R;
import com.makeramen.RoundedImageView;

public class ChatHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ChatHolder target, Object source) {
    target.avatarView = (RoundedImageView) finder.findRequiredView(source, R.id.chat_avatar_view, "field 'avatarView'");
    target.senderTextView = (TextView) finder.findRequiredView(source, R.id.chat_sender, "field 'senderTextView'");
    target.statusTextView = (TextView) finder.findRequiredView(source, R.id.chat_status, "field 'statusTextView'");
    target.iconView = (ImageView) finder.findRequiredView(source, R.id.chat_icon, "field 'iconView'");
    target.loadingProgressBar = (ProgressBar) finder.findRequiredView(source, R.id.chat_loading_progressbar, "field 'loadingProgressBar'");
  }

  public static void reset(ChatHolder target) {
    target.avatarView = null;
    target.senderTextView = null;
    target.statusTextView = null;
    target.iconView = null;
    target.loadingProgressBar = null;
  }
}
