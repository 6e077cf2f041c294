/*
 * Binds CrewFragment's progress bar, empty-crew message and list view from the given source
 * through the Finder, and reset sets the same three fields back to null so the fragment no longer
 * holds those views.
 */
package com.vellanex.sobrr.view;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

public class CrewFragment$$ViewInjector {
  public static void inject(Finder finder, final com.vellanex.sobrr.view.CrewFragment target, Object source) {
    // findRequiredView fails with the quoted description when the id is absent from the source.
    target.progressBar = (android.widget.ProgressBar) finder.findRequiredView(source, R.id.crew_search_progress, "field 'progressBar'");
    target.noCrewTextView = (android.widget.TextView) finder.findRequiredView(source, R.id.no_crew_text_view, "field 'noCrewTextView'");
    // The list uses the platform id android.R.id.list, the id a ListFragment looks up for its
    // list.
    target.listview = (android.widget.ListView) finder.findRequiredView(source, android.R.id.list, "field 'listview'");
  }

  public static void reset(com.vellanex.sobrr.view.CrewFragment target) {
    target.progressBar = null;
    target.noCrewTextView = null;
    target.listview = null;
  }
}
