/*
 * Binds the indicator's circle image into the fragment and nulls it on reset; a layout without
 * that id fails at the required lookup.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

public class SobrrIndicatorFragment$$ViewInjector {
  public static void inject(Finder finder, final com.vellanex.sobrr.view.SobrrIndicatorFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.circle, "field 'circle'");
    target.circle = (ImageView) view;
  }

  public static void reset(com.vellanex.sobrr.view.SobrrIndicatorFragment target) {
    target.circle = null;
  }
}
