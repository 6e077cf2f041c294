/*
 * Binds the four views of a phone contact row into a PhoneContactHolder. inject looks each id up
 * in source through the finder and casts it to the field's type, failing with the quoted field
 * description when a view is missing. reset sets the same four fields back to null so the holder
 * stops referring to them.
 */
package com.vellanex.sobrr.base.adapter;

import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.vellanex.sobrr.base.R;
import com.makeramen.RoundedImageView;

public class PhoneContactAdapter$PhoneContactHolder$$ViewInjector
    implements ButterKnife.Injector<PhoneContactAdapter$PhoneContactHolder> {
  @Override
  public void inject(ButterKnife.Finder finder, final PhoneContactAdapter$PhoneContactHolder target, Object source) {
    target.avatarView = (RoundedImageView) finder.findRequiredView(source, R.id.avatar, "field 'avatarView'");
    target.nameView = (TextView) finder.findRequiredView(source, R.id.name, "field 'nameView'");
    target.subtitleView = (TextView) finder.findRequiredView(source, R.id.subtitle, "field 'subtitleView'");
    target.checkBox = (ToggleButton) finder.findRequiredView(source, R.id.keepbutton, "field 'checkBox'");
  }

  @Override
  public void reset(PhoneContactAdapter$PhoneContactHolder target) {
    target.avatarView = null;
    target.nameView = null;
    target.subtitleView = null;
    target.checkBox = null;
  }
}
