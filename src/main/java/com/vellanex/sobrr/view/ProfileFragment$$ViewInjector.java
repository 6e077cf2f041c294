/*
 * Binds ProfileFragment's view fields and click handlers to an inflated layout. inject looks up
 * each of 24 view ids in source through the ButterKnife Finder, casts each view to its field's
 * widget type and stores it on the target. For 13 of those views it also attaches a debouncing
 * click listener that calls one of the fragment's handler methods. reset clears the same 24 fields
 * again. The fragment's fields stay null until inject has run, so inject must come before any code
 * that uses them.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.vellanex.sobrr.R;

public class ProfileFragment$$ViewInjector {
  /**
   * target is final because every anonymous listener below captures it. source is whatever the
   * Finder searches; ProfileFragment.onCreateView passes the root view it inflated. A missing id
   * makes findRequiredView fail with the quoted description, which names the field and the method.
   * A view of the wrong widget type fails at the cast. Layout edits must therefore keep ids and
   * view types in step with these lines.
   */
  public static void inject(ButterKnife.Finder finder, final com.vellanex.sobrr.view.ProfileFragment target, Object source) {
    View view;
    // The local view is reused for each view that needs both a field and a listener. The cast copy
    // goes into the field, and the untyped reference receives the listener.
    view = finder.findRequiredView(source, R.id.profile_page_avatar, "field 'avatarImageView' and method 'showLargeAvatar'");
    target.avatarImageView = (ImageView) view;
    // DebouncingOnClickListener drops further clicks until the previous click has been handled, so
    // a burst of taps on the avatar calls showLargeAvatar once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showLargeAvatar();
        }
      });
    // Views without a click handler are found and cast in one step, without using the shared
    // local.
    target.backgroundImageView = (ImageView) finder.findRequiredView(source, R.id.profile_page_background, "field 'backgroundImageView'");
    // Showing and hiding the large avatar use two different views. A tap on the small avatar calls
    // showLargeAvatar, and a tap on this enlarged copy calls hideLargeAvatar.
    view = finder.findRequiredView(source, R.id.profile_page_avatar_large, "field 'avatarLargeImageView' and method 'hideLargeAvatar'");
    target.avatarLargeImageView = (ImageView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.hideLargeAvatar();
        }
      });
    // Both change labels start the same capture flow in the fragment. avatarPressed and
    // backgroundPressed differ only in the title and in whether the upload replaces the avatar or
    // the cover.
    view = finder.findRequiredView(source, R.id.profile_change_avatar, "field 'changeAvatarLabel' and method 'avatarPressed'");
    target.changeAvatarLabel = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.avatarPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_change_cover, "field 'changecoverLabel' and method 'backgroundPressed'");
    target.changecoverLabel = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.backgroundPressed();
        }
      });
    // These seven views get references but no listener.
    target.avatarProfileFrameLayout = (FrameLayout) finder.findRequiredView(source, R.id.profile_page_profile, "field 'avatarProfileFrameLayout'");
    target.usernameLabel = (TextView) finder.findRequiredView(source, R.id.profile_page_username_left_textview, "field 'usernameLabel'");
    target.usernameTextView = (TextView) finder.findRequiredView(source, R.id.profile_page_username_right_textview, "field 'usernameTextView'");
    target.genderLabel = (TextView) finder.findRequiredView(source, R.id.profile_page_gender_left_textview, "field 'genderLabel'");
    target.genderTextView = (TextView) finder.findRequiredView(source, R.id.profile_page_gender_right_textview, "field 'genderTextView'");
    target.cheerPointsLayout = (LinearLayout) finder.findRequiredView(source, R.id.profile_page_cheer_score_layout, "field 'cheerPointsLayout'");
    target.cheerPointsText = (TextView) finder.findRequiredView(source, R.id.profile_page_cheer_score_right_textview, "field 'cheerPointsText'");
    // The listener goes on the whole row layout rather than its text views, so a tap anywhere on
    // the row opens the setting.
    view = finder.findRequiredView(source, R.id.profile_page_notification_setting, "field 'notificationSettingLayout' and method 'notificationSettingsPressed'");
    target.notificationSettingLayout = (LinearLayout) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.notificationSettingsPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_page_location_share, "field 'locationShareSettingLayout' and method 'locationShareSettingsPressed'");
    target.locationShareSettingLayout = (LinearLayout) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.locationShareSettingsPressed();
        }
      });
    target.locationShareLabel = (TextView) finder.findRequiredView(source, R.id.profile_page_location_share_left_textview, "field 'locationShareLabel'");
    target.locationShareTextView = (TextView) finder.findRequiredView(source, R.id.profile_page_location_share_right_textview, "field 'locationShareTextView'");
    view = finder.findRequiredView(source, R.id.profile_page_hidden_users, "field 'hiddenUsersLayout' and method 'hiddenUsersPressed'");
    target.hiddenUsersLayout = (LinearLayout) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.hiddenUsersPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_page_blocked_users, "field 'blockedUsersLayout' and method 'blockedUsersPressed'");
    target.blockedUsersLayout = (LinearLayout) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.blockedUsersPressed();
        }
      });
    // contactLabel gets no listener here; ProfileFragment.onCreateView attaches a
    // ContactClickListener to it after injection.
    target.contactLabel = (TextView) finder.findRequiredView(source, R.id.profile_page_contact, "field 'contactLabel'");
    view = finder.findRequiredView(source, R.id.profile_page_about, "field 'aboutLabel' and method 'aboutPressed'");
    target.aboutLabel = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.aboutPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_page_delete_account, "field 'deleteAccountLabel' and method 'deleteAccountPressed'");
    target.deleteAccountLabel = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.deleteAccountPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_page_signout, "field 'signoutLabel' and method 'signOutPressed'");
    target.signoutLabel = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.signOutPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_page_username, "field 'usernameLayout' and method 'usernamePressed'");
    target.usernameLayout = (LinearLayout) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.usernamePressed();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_page_gender, "field 'genderLayout' and method 'genderPressed'");
    target.genderLayout = (LinearLayout) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.genderPressed();
        }
      });
  }

  /**
   * Nulls the same fields inject assigns, in the same order. Any field added to inject must also
   * be cleared here. The click listeners stay attached to the views themselves.
   */
  public static void reset(com.vellanex.sobrr.view.ProfileFragment target) {
    target.avatarImageView = null;
    target.backgroundImageView = null;
    target.avatarLargeImageView = null;
    target.changeAvatarLabel = null;
    target.changecoverLabel = null;
    target.avatarProfileFrameLayout = null;
    target.usernameLabel = null;
    target.usernameTextView = null;
    target.genderLabel = null;
    target.genderTextView = null;
    target.cheerPointsLayout = null;
    target.cheerPointsText = null;
    target.notificationSettingLayout = null;
    target.locationShareSettingLayout = null;
    target.locationShareLabel = null;
    target.locationShareTextView = null;
    target.hiddenUsersLayout = null;
    target.blockedUsersLayout = null;
    target.contactLabel = null;
    target.aboutLabel = null;
    target.deleteAccountLabel = null;
    target.signoutLabel = null;
    target.usernameLayout = null;
    target.genderLayout = null;
  }
}
