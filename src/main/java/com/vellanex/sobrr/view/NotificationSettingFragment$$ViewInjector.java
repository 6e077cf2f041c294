/*
 * Binds NotificationSettingFragment's view fields to views in a layout and attaches row click
 * listeners, with reset clearing the bindings. inject looks each id up through
 * Finder.findRequiredView, whose message string names the field and method it serves, then casts
 * to LinearLayout or ToggleButton. The three layout rows get listeners built around the target;
 * the three toggle buttons are only stored.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

import unnamed.CheeredByMeClickListener;
import unnamed.CommentedByMeClickListener;
import unnamed.CrewVibingsClickListener;

public class NotificationSettingFragment$$ViewInjector {
  public static void inject(Finder finder, final NotificationSettingFragment target, Object source) {
    // One variable is reused for every lookup and reassigned before each cast.
    View view;
    view = finder.findRequiredView(source, R.id.vibings_cheered_by_me_notification, "field 'cheeredByMeLayout' and method 'cheeredByMeLayoutPressed'");
    target.cheeredByMeLayout = (LinearLayout) view;
    // Each row gets its own listener class constructed with the target fragment.
    view.setOnClickListener(
      new CheeredByMeClickListener(target)
    );
    view = finder.findRequiredView(source, R.id.vibings_commented_by_me_notification, "field 'commentedByMeLayout' and method 'commentedByMeLayoutPressed'");
    target.commentedByMeLayout = (LinearLayout) view;
    view.setOnClickListener(
      new CommentedByMeClickListener(target)
    );
    view = finder.findRequiredView(source, R.id.crew_vibings_notification, "field 'crewVibingsLayout' and method 'crewVibingsLayoutPressed'");
    target.crewVibingsLayout = (LinearLayout) view;
    view.setOnClickListener(
      new CrewVibingsClickListener(target)
    );
    // The toggle buttons get no listener here; row taps are what drive them.
    view = finder.findRequiredView(source, R.id.cheered_by_me_notification_button, "field 'cheeredByMeButton'");
    target.cheeredByMeButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.commented_by_me_notification_button, "field 'commentedByMeButton'");
    target.commentedByMeButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.crew_vibings_notification_button, "field 'crewVibingsButton'");
    target.crewVibingsButton = (ToggleButton) view;
  }

  /**
   * Nulls every field that inject sets, so inject must run again before the fragment uses them.
   */
  public static void reset(NotificationSettingFragment target) {
    target.cheeredByMeLayout = null;
    target.commentedByMeLayout = null;
    target.crewVibingsLayout = null;
    target.cheeredByMeButton = null;
    target.commentedByMeButton = null;
    target.crewVibingsButton = null;
  }
}
