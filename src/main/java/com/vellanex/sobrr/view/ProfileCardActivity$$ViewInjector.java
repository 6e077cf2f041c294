/*
 * Binds the views of a ProfileCardActivity layout to the activity's fields and attaches click
 * listeners. inject looks up each view by resource id through the ButterKnife Finder and casts it
 * to the field's type. For the avatar, more-options, left, right and large-image views, it also
 * sets a listener built around the activity. reset nulls the same ten fields and leaves the
 * listeners on the views.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;
import com.makeramen.RoundedImageView;

import unnamed.AvatarClickListener;
import unnamed.MoreOptionsClickListener;
import unnamed.LeftButtonClickListener;
import unnamed.RightButtonClickListener;
import unnamed.LargeImageClickListener;

public class ProfileCardActivity$$ViewInjector
{
	public static void inject(Finder finder, final ProfileCardActivity target, Object source)
	{

		target.background = (ImageView) finder.findRequiredView(source, R.id.profile_card_background,
				"field 'background'");
		// One local is reused for every view that needs both a field and a listener, so the uncast
		// View can take setOnClickListener after the cast copy is stored.
		View view;
		// ButterKnife puts the description string in its error when the id is missing from the
		// source, so the string names both the field and the handler bound here.
		view = finder.findRequiredView(source, R.id.profile_card_avatar, "field 'avatar' and method 'enlargeAvatar'");
		target.avatar = (RoundedImageView) view;
		view.setOnClickListener(new AvatarClickListener(target));
		target.usernameTextView = (TextView) finder.findRequiredView(source, R.id.profile_card_name,
				"field 'usernameTextView'");
		target.subtitleTextView = (TextView) finder.findRequiredView(source, R.id.profile_card_subtitle,
				"field 'subtitleTextView'");
		view = finder.findRequiredView(source, R.id.profile_card_more_options,
				"field 'moreOptionsButton' and method 'showOptions'");
		target.moreOptionsButton = (ImageButton) view;
		view.setOnClickListener(new MoreOptionsClickListener(target));
		// onCreate of the activity replaces this listener for some relationship states, so it
		// stays only for the others.
		view = finder.findRequiredView(source, R.id.left_button, "field 'leftButton' and method 'sobrrChatButtonPressed'");
		target.leftButton = (Button) view;
		view.setOnClickListener(new LeftButtonClickListener(target));
		view = finder.findRequiredView(source, R.id.right_button, "field 'rightButton' and method 'lastVibingButtonPressed'");
		target.rightButton = (Button) view;
		view.setOnClickListener(new RightButtonClickListener(target));
		view = finder.findRequiredView(source, R.id.profile_large, "field 'largeImage' and method 'goBackToOriginalState'");
		target.largeImage = (ImageView) view;
		view.setOnClickListener(new LargeImageClickListener(target));
		target.cheerPointsText = (TextView) finder.findRequiredView(source, R.id.profile_card_cheer_points_text,
				"field 'cheerPointsText'");
		target.profileLayout = (RelativeLayout) finder.findRequiredView(source, R.id.profile_Card_layout,
				"field 'profileLayout'");
	}

	public static void reset(ProfileCardActivity target)
	{

		target.background = null;
		target.avatar = null;
		target.usernameTextView = null;
		target.subtitleTextView = null;
		target.moreOptionsButton = null;
		target.leftButton = null;
		target.rightButton = null;
		target.largeImage = null;
		target.cheerPointsText = null;
		target.profileLayout = null;
	}
}
