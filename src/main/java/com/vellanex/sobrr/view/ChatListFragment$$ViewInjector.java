/*
 * Binds ChatListFragment's listView to the view with id android.R.id.list found in source, which
 * must exist, and nulls that field again on reset.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife.Finder;

public class ChatListFragment$$ViewInjector {
  public static void inject(Finder finder, final ChatListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'listView'");
    target.listView = (ListView) view;
  }

  public static void reset(ChatListFragment target) {
    target.listView = null;
  }
}
