/*
 * Binds the hashtag screen's list, edit box and character counter from an inflated view into the
 * fragment's fields, and nulls them on reset so the fragment stops holding old views.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

public class SelectHashTagFragment$$ViewInjector {
  /**
   * Each lookup is required, so a layout missing any of these ids fails here with the quoted field
   * name in the message.
   */
  public static void inject(Finder finder, final com.vellanex.sobrr.view.SelectHashTagFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'listview'");
    target.listview = (ListView) view;
    view = finder.findRequiredView(source, R.id.select_hash_tag_edit_text, "field 'editText'");
    target.editText = (EditText) view;
    view = finder.findRequiredView(source, R.id.select_hash_tag_text_count, "field 'countTextView'");
    target.countTextView = (TextView) view;
  }

  public static void reset(com.vellanex.sobrr.view.SelectHashTagFragment target) {
    target.listview = null;
    target.editText = null;
    target.countTextView = null;
  }
}
