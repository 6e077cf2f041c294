/*
 * Binds FeedImageShowActivity's layout, image view and body text from the source, and gives the
 * image view a FeedClickListener holding the activity, with the binding description naming
 * finishActivity as the click method; reset clears all three fields.
 */
package com.vellanex.sobrr.view;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

import unnamed.FeedClickListener;

public class FeedImageShowActivity$$ViewInjector {
  public static void inject(Finder finder, final com.vellanex.sobrr.view.FeedImageShowActivity target, Object source) {
    target.showLayout = (android.widget.RelativeLayout) finder.findRequiredView(source, R.id.feed_image_view_show_layout, "field 'showLayout'");
    android.view.View view;
    // One lookup fills the field and is reused for the listener, so the image is found only once.
    view = finder.findRequiredView(source, R.id.popup_window_feed_image_view, "field 'feedImageView' and method 'finishActivity'");
    target.feedImageView = (android.widget.ImageView) view;
    view.setOnClickListener(new FeedClickListener(target));
    target.feedBody = (android.widget.TextView) finder.findRequiredView(source, R.id.popup_window_feed_body, "field 'feedBody'");
  }

  public static void reset(com.vellanex.sobrr.view.FeedImageShowActivity target) {
    target.showLayout = null;
    target.feedImageView = null;
    target.feedBody = null;
  }
}
