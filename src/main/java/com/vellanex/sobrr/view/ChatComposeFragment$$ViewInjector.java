/*
 * Binds the views of a ChatComposeFragment's inflated layout to its seven fields and wires the
 * cancel and send controls to listeners that hold the fragment; reset nulls those fields again.
 * inject has to run on an already inflated view, because each lookup goes through
 * findRequiredView.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;
import com.makeramen.RoundedImageView;

import unnamed.ChatCancelClickListener;
import unnamed.ChatSendClickListener;

public class ChatComposeFragment$$ViewInjector {
  /**
   * A missing id fails the lookup with its quoted description and leaves every later field unset.
   */
  public static void inject(Finder finder, final com.vellanex.sobrr.view.ChatComposeFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chat_compose_backgroud_layout, "field 'backgroudLayout'");
    target.backgroudLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.chat_compose_frame, "field 'chatComposeFrame'");
    target.chatComposeFrame = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.chat_chosen_image, "field 'chatChosenImage'");
    target.chatChosenImage = (RoundedImageView) view;
    // The cancel control is a RoundedImageView rather than a button, yet it still gets a click
    // listener that reaches close.
    view = finder.findRequiredView(source, R.id.chat_cancel, "field 'cancelButton' and method 'close'");
    target.cancelButton = (RoundedImageView) view;
    view.setOnClickListener(new ChatCancelClickListener(target));
    view = finder.findRequiredView(source, R.id.chat_send_button, "field 'sendButton' and method 'send'");
    target.sendButton = (Button) view;
    view.setOnClickListener(new ChatSendClickListener(target));
    view = finder.findRequiredView(source, R.id.chat_edit_text, "field 'chatEditText'");
    target.chatEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.chat_add_text, "field 'chatAddText'");
    target.chatAddText = (ImageView) view;
  }
  /**
   * Clears every injected field so the fragment holds no views once its view is gone.
   */
  public static void reset(com.vellanex.sobrr.view.ChatComposeFragment target) {
    target.backgroudLayout = null;
    target.chatComposeFrame = null;
    target.chatChosenImage = null;
    target.cancelButton = null;
    target.sendButton = null;
    target.chatEditText = null;
    target.chatAddText = null;
  }
}
