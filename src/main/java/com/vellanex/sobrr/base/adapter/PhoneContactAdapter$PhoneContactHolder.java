/*
 * Holds the views of one phone contact row plus the owning adapter. The constructor keeps the
 * adapter, then has ButterKnife fill the four annotated fields from the row view, so they are set
 * once construction returns.
 */
package com.vellanex.sobrr.base.adapter;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.base.R;
import com.makeramen.RoundedImageView;

class PhoneContactAdapter$PhoneContactHolder {
  @InjectView(R.id.avatar) RoundedImageView avatarView;
  @InjectView(R.id.name) TextView nameView;
  @InjectView(R.id.subtitle) TextView subtitleView;
  @InjectView(R.id.keepbutton) ToggleButton checkBox;
  final PhoneContactAdapter adapter;

  public PhoneContactAdapter$PhoneContactHolder(PhoneContactAdapter adapter, View view)
  {
    this.adapter = adapter;
    ButterKnife.inject(this, view);
  }
}
