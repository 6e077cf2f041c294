/*
 * Binds the chat screen's views to ChatViewFragment fields, wires click listeners on four of its
 * buttons, and later clears those fields again. inject looks up each view by id in source through
 * the Finder, casts it to the field's type and stores it on the target. reset nulls the same
 * sixteen fields so the fragment keeps no view references after its view is gone.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;
import com.makeramen.RoundedImageView;

import unnamed.CameraClickListener;
import unnamed.KeyboardClickListener;
import unnamed.RecorderClickListener;
import unnamed.CancelClickListener;

public class ChatViewFragment$$ViewInjector {
  /**
   * Call only after the layout holding these ids has been inflated. Every lookup is required: a
   * missing id makes findRequiredView throw, and the quoted description names the field in that
   * error. A view of another class fails at the cast instead.
   */
  public static void inject(Finder finder, final ChatViewFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chat_view_backgroud_layout, "field 'backgroudLayout'");
    target.backgroudLayout = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.chat_content_frame, "field 'chatContentFrame'");
    target.chatContentFrame = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.chat_text_content, "field 'textContentView'");
    target.textContentView = (TextView) view;
    view = finder.findRequiredView(source, R.id.chat_image_content, "field 'imageContentView'");
    target.imageContentView = (RoundedImageView) view;
    view = finder.findRequiredView(source, R.id.chat_image_description, "field 'imageChatDescription'");
    target.imageChatDescription = (TextView) view;
    view = finder.findRequiredView(source, R.id.chat_text_countdown, "field 'chatCountDownView'");
    target.chatCountDownView = (TextView) view;
    view = finder.findRequiredView(source, R.id.chat_image_edit_text, "field 'imageChatEditText'");
    target.imageChatEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.chat_edit_text, "field 'chatEditText'");
    target.chatEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.chat_view_tap_to_add_view, "field 'tapToAddView'");
    target.tapToAddView = (ImageView) view;
    // The four button lookups also attach a click listener built around the target. Their
    // description names both the field and the fragment method that the click is meant to run.
    view = finder.findRequiredView(source, R.id.button_chat_view_camera, "field 'cameraButton' and method 'startComposeImageChat'");
    target.cameraButton = (ImageView) view;
    view.setOnClickListener(
      new CameraClickListener(target));
    view = finder.findRequiredView(source, R.id.button_chat_view_keyboard, "field 'keyboardButton' and method 'startComposeTextChat'");
    target.keyboardButton = (ImageView) view;
    view.setOnClickListener(
      new KeyboardClickListener(target));
    view = finder.findRequiredView(source, R.id.button_chat_view_recorder, "field 'recorderButton' and method 'startComposeVoiceChat'");
    target.recorderButton = (ImageView) view;
    view.setOnClickListener(
      new RecorderClickListener(target));
    view = finder.findRequiredView(source, R.id.button_chat_cancel, "field 'cancelButton' and method 'cancelChat'");
    target.cancelButton = (ImageView) view;
    view.setOnClickListener(
      new CancelClickListener(target));
    view = finder.findRequiredView(source, R.id.voice_chat_visual, "field 'chatVisualView'");
    target.chatVisualView = (SobrrVisualizerView) view;
    view = finder.findRequiredView(source, R.id.receiver_avatar, "field 'receiverAvatar'");
    target.receiverAvatar = (RoundedImageView) view;
    view = finder.findRequiredView(source, R.id.chat_avatar_layout, "field 'avatarLayout'");
    target.avatarLayout = (FrameLayout) view;
  }

  /**
   * Mirror of inject: it nulls the same fields once the view hierarchy is discarded. Click
   * listeners are not removed here; they stay on the old views.
   */
  public static void reset(ChatViewFragment target) {
    target.backgroudLayout = null;
    target.chatContentFrame = null;
    target.textContentView = null;
    target.imageContentView = null;
    target.imageChatDescription = null;
    target.chatCountDownView = null;
    target.imageChatEditText = null;
    target.chatEditText = null;
    target.tapToAddView = null;
    target.cameraButton = null;
    target.keyboardButton = null;
    target.recorderButton = null;
    target.cancelButton = null;
    target.chatVisualView = null;
    target.receiverAvatar = null;
    target.avatarLayout = null;
  }
}
