/*
 * Binds TwoOptionsFragment's two option rows, their labels and their tick images from a source
 * view through ButterKnife's Finder, and clears those same fields again on reset.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

public class TwoOptionsFragment$$ViewInjector
{
  /**
   * Each lookup uses findRequiredView, whose description string names the field for the error
   * raised when the id is absent; the result is then cast to the field's declared type.
   */
  public static void inject(final Finder finder, final com.vellanex.sobrr.view.TwoOptionsFragment target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.first_linear_layout, "field 'firstLayout'");
    target.firstLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.second_linear_layout, "field 'secondLayout'");
    target.secondLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.first_text_view, "field 'firstTextView'");
    target.firstTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.second_text_view, "field 'secondTextView'");
    target.secondTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.first_tick_view, "field 'firstTickView'");
    target.firstTickView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.second_tick_view, "field 'secondTickView'");
    target.secondTickView = (ImageView) view;
  }

  /**
   * Nulls the same six fields that inject sets, so after reset the fragment holds none of those
   * views.
   */
  public static void reset(com.vellanex.sobrr.view.TwoOptionsFragment target)
  {
    target.firstLayout = null;
    target.secondLayout = null;
    target.firstTextView = null;
    target.secondTextView = null;
    target.firstTickView = null;
    target.secondTickView = null;
  }
}
