/*
 * Binds SelectCrewFragment views: the CrewFragment injector runs first for the inherited fields,
 * then the search progress bar is bound, and reset clears them in the same order.
 */
package com.vellanex.sobrr.view;

import android.widget.ProgressBar;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

public class SelectCrewFragment$$ViewInjector {
  public static void inject(Finder finder, SelectCrewFragment target, Object source) {
    CrewFragment$$ViewInjector.inject(finder, target, source);
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.crew_search_progress, "field 'progressBar'");
  }

  public static void reset(SelectCrewFragment target) {
    CrewFragment$$ViewInjector.reset(target);
    target.progressBar = null;
  }
}
