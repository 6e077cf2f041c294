/*
 * Connects a ComposeFeedFragment's views to its fields once its layout is inflated. inject looks
 * up seven required views by id in source, casts each to its field's widget type and stores it,
 * and reset nulls the same seven fields. The two buttons also get click listeners built around the
 * target.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

import unnamed.ComposeHashTagClick;
import unnamed.ComposeTagPeopleClick;

public class ComposeFeedFragment$$ViewInjector {
  public static void inject(Finder finder, final ComposeFeedFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.compose_feed_image_view, "field 'composeFeedImageView'");
    target.composeFeedImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.compose_feed_edit_text, "field 'composeFeedEditText'");
    target.composeFeedEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.compose_feed_frame, "field 'composeFeedFrameLayout'");
    target.composeFeedFrameLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.compose_feed_hashtag_button, "field 'hashTagButton' and method 'showSelectHashTagFragment'");
    target.hashTagButton = (Button) view;
    // Per the lookup description, the hashtag button field goes with the method
    // showSelectHashTagFragment, and its clicks go to a ComposeHashTagClick holding the target.
    view.setOnClickListener(new ComposeHashTagClick(target));
    view = finder.findRequiredView(source, R.id.compose_feed_tag_people_button, "field 'tagPeopleButton' and method 'showSelectCrewFragment'");
    target.tagPeopleButton = (Button) view;
    // The tag-people button is handled the same way, with ComposeTagPeopleClick and
    // showSelectCrewFragment.
    view.setOnClickListener(new ComposeTagPeopleClick(target));
    view = finder.findRequiredView(source, R.id.compose_feed_topic_listview, "field 'topicListView'");
    target.topicListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.compose_feed_text_count, "field 'editTextCount'");
    target.editTextCount = (TextView) view;
  }

  /**
   * Only the field references are cleared; the click listeners set in inject stay on the views.
   */
  public static void reset(ComposeFeedFragment target) {
    target.composeFeedImageView = null;
    target.composeFeedEditText = null;
    target.composeFeedFrameLayout = null;
    target.hashTagButton = null;
    target.tagPeopleButton = null;
    target.topicListView = null;
    target.editTextCount = null;
  }
}
