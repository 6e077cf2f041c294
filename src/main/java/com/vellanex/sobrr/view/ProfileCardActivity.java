/*
 * Shows one member's profile card and wires its buttons to actions on that member. onCreate
 * inflates and injects the views, registers the activity through bkb.a().b and sizes the layout.
 * The member arrives later through onEvent(ProfileOpenEvent), which stores it and fills the text
 * and images in updateView. The member field is shared state: every click handler checks it for
 * null and shows Get_Member_Error instead of acting. The card finishes itself in onStop,
 * cancelling the large-image load, and unregisters in onDestroy.
 */
package com.vellanex.sobrr.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.makeramen.RoundedImageView;

import unnamed.ContactStore;
import unnamed.RelationshipStatus;
import unnamed.EventCategory;
import unnamed.ActionType;
import unnamed.ErrorType;
import unnamed.ProfileOpenEvent;
import unnamed.OpenChatEvent;
import unnamed.ApiClient;
import unnamed.ChatThread;
import unnamed.FontManager;
import unnamed.LocationService;
import unnamed.AppState;
import unnamed.ResourceUtils;
import unnamed.ImageUrls;
import unnamed.LastVibingCallback;
import unnamed.ProfileOptionsClickListener;
import unnamed.AcceptRequestClickListener;
import unnamed.AddFriendClickListener;
import unnamed.ImageTarget;
import unnamed.ToastUtils;
import unnamed.bjn;
import unnamed.bkb;

public class ProfileCardActivity extends Activity
{

	@InjectView(R.id.profile_Card_layout)
	RelativeLayout profileLayout;

	@InjectView(R.id.profile_large)
	public ImageView largeImage;

	@InjectView(R.id.profile_card_background)
	ImageView background;

	@InjectView(R.id.profile_card_avatar)
	RoundedImageView avatar;

	@InjectView(R.id.profile_card_name)
	TextView usernameTextView;

	@InjectView(R.id.profile_card_subtitle)
	TextView subtitleTextView;

	@InjectView(R.id.profile_card_cheer_points_text)
	TextView cheerPointsText;

	@InjectView(R.id.profile_card_more_options)
	ImageButton moreOptionsButton;

	@InjectView(R.id.left_button)
	public Button leftButton;

	@InjectView(R.id.right_button)
	Button rightButton;

	/**
	 * Null until a ProfileOpenEvent arrives; updateView may swap it for the ContactStore copy with
	 * the same id.
	 */
	private ChatThread member;

	/**
	 * Built once in onCreate; the same target receives the large avatar load and is what onStop
	 * cancels.
	 */
	private bjn imageTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_card_view);
		// Must run before any field below is touched, since the generated injector fills them and
		// sets the click listeners that some branches below replace.
		ButterKnife.inject(this);
		// Paired with bkb.a().c(this) in onDestroy.
		bkb.a().b(this);

		leftButton.setTypeface(FontManager.getTitleTypeface());
		rightButton.setTypeface(FontManager.getTitleTypeface());

		usernameTextView.setTypeface(FontManager.getTitleTypeface());
		subtitleTextView.setTypeface(FontManager.getTitleTypeface());

		initImageTarget();
		applyLayoutSizes();

		// Reads member right after registration; if no ProfileOpenEvent has set it yet, only a
		// critical event is logged and the buttons keep their layout defaults.
		if (member == null)
		{
			trackEvent(EventCategory.critical, ActionType.show_profile_card, "member is null");
		}
		else
		{
			// States such as IS_FRIEND and TEMPORARY match no branch below and keep the injected
			// sobrrChatButtonPressed listener.
			final RelationshipStatus relationship = member.getRelationship();

			// For IS_ME both this check and the last branch of the chain below run, so the two
			// buttons and the more-options button all end up hidden.
			if (relationship == RelationshipStatus.IS_ME)
			{
				hideButtons();
			}

			if (relationship == RelationshipStatus.REQUESTED_TO_ME)
			{
				leftButton.setText(ResourceUtils.getString(R.string.accept));
				leftButton.setOnClickListener(new AcceptRequestClickListener(this));
			}
			else if (relationship == RelationshipStatus.REQUESTED_BY_ME)
			{
				leftButton.setText(ResourceUtils.getString(R.string.pending));
				// The injected listener stays attached, but a non-clickable button ignores taps,
				// so a pending request cannot reach sobrrChatButtonPressed.
				leftButton.setClickable(false);
			}
			else if (relationship == RelationshipStatus.NOT_FRIEND)
			{
				if (!member.isBlocked())
				{
					leftButton.setText(ResourceUtils.getString(R.string.add_friend));
					leftButton.setOnClickListener(new AddFriendClickListener(this));
				}
			}
			else if (relationship == RelationshipStatus.IS_ME)
			{
				hideButtons();
				moreOptionsButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		bkb.a().c(this);
		super.onDestroy();
	}

	public void onEvent(ProfileOpenEvent event)
	{
		member = event.member;
		updateView();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		trackPageView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// cancel any pending large image request
		AppState.getImageLoader().a(imageTarget);

		// Clears the page name that onStart set through trackPageView.
		SobrrApp.getInstance().setCurrentPage((String) null);

		// The card is closed whenever it stops, so it is not shown again when the app returns from
		// the background.
		finish();
	}

	private void trackEvent(EventCategory category, ActionType type, String label)
	{
		SobrrApp.getInstance().trackEvent(category, type, label);
	}

	private void trackPageView()
	{
		SobrrApp.getInstance().setCurrentPage(ResourceUtils.getString(R.string.profile_card_page));
	}

	private void applyLayoutSizes()
	{
		// The card is a square with both sides screenFraction(0.94f); the casts of the button
		// params below require their parent to be a RelativeLayout.
		profileLayout.setLayoutParams(new FrameLayout.LayoutParams((int) ResourceUtils.screenFraction(0.94f),
				(int) ResourceUtils.screenFraction(0.94f)));

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
		// Buttons are 40% of the card side wide and 30% of that high: a side of 1000 gives 400 by
		// 120.
		params.width = (int) (ResourceUtils.screenFraction(0.94f) * 0.40);
		params.height = (int) (ResourceUtils.screenFraction(0.94f) * 0.40 * 0.3);
		params.topMargin = (int) (ResourceUtils.screenFraction(0.75f));
		leftButton.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
		params.width = (int) (ResourceUtils.screenFraction(0.94f) * 0.40);
		params.height = (int) (ResourceUtils.screenFraction(0.94f) * 0.40 * 0.3);
		rightButton.setLayoutParams(params);
	}

	private void hideButtons()
	{
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
	}

	private void initImageTarget()
	{
		imageTarget = new ImageTarget(this);
	}

	private void updateView()
	{
		if (member != null)
		{
			// update chat thread object
			final ChatThread contact = ContactStore.findMember(member.getId());
			// A miss keeps the member from the event, so the card still shows whatever that object
			// carries.
			if (contact != null)
			{
				member = contact;
			}

			// title
			if (usernameTextView == null)
			{
				// Falls back to a lookup when the field is null, as it is after the injector's
				// reset; if the view is still missing, that part is skipped.
				usernameTextView = (TextView) findViewById(R.id.profile_card_name);
			}
			if (usernameTextView != null)
			{
				usernameTextView.setText(member.getName());
				usernameTextView.setTypeface(FontManager.getTextTypeface());
			}

			// subtitle
			final RelationshipStatus relationship = member.getRelationship();

			String subtitle = "";

			// Builds a prefix and then the distance: IS_FRIEND gives the crew string plus " · ",
			// TEMPORARY gives the formatted timestamp plus " · ", and any other state shows the
			// distance alone.
			switch (relationship)
			{
				case IS_FRIEND:
					subtitle += ResourceUtils.getString(R.string.crew)+ " \u00B7 ";
					break;

				case TEMPORARY:
					subtitle += ResourceUtils.formatTime(member.getTimestamp()) + " \u00B7 ";
					break;

				case REQUESTED_TO_ME:
					subtitle += "";
					break;

				default:
					break;
			}

			subtitle += LocationService.formatDistance(member.getLatitude(), member.getLongitude());

			if (subtitleTextView == null)
			{
				subtitleTextView = (TextView) findViewById(R.id.profile_card_subtitle);
			}
			if (subtitleTextView != null)
			{
				subtitleTextView.setText(subtitle);
				subtitleTextView.setTypeface(FontManager.getTextTypeface());
			}

			// cheer points
			if (cheerPointsText == null)
			{
				cheerPointsText = (TextView) findViewById(R.id.profile_card_cheer_points_text);
			}
			if (cheerPointsText != null)
			{
				// The cheer_ponits string is lower-cased and followed by a space and the points
				// value.
				cheerPointsText.setText(ResourceUtils.getString(R.string.cheer_ponits).toLowerCase()+ " " + member.getCheerPoints().toString());
			}

			// image
			ContactStore.loadAvatar(this, avatar, member);

			AppState.getImageLoader().a(member.getBackgroundUrl()).a(R.drawable.image_holder).a().c().a(background);

		}
	}

	/**
	 * Shows an error instead if onEvent has not run before the tap.
	 */
	@OnClick(R.id.profile_card_avatar)
	public void enlargeAvatar()
	{
		trackEvent(EventCategory.ui_action, ActionType.button_press, "avatar from profile card");

		if (member == null)
		{
			ToastUtils.showError(ErrorType.Get_Member_Error);
			return;
		}

		final String url = ImageUrls.getLargeImageUrl(member.getAvatar());
		// The large view is shown and animated before the load starts; the image lands later
		// through imageTarget, the same target onStop cancels.
		largeImage.setVisibility(View.VISIBLE);
		largeImage.setAnimation(AnimationUtils.loadAnimation(SobrrApp.getInstance(), R.anim.avatar_zoom_in));
		AppState.getImageLoader().a(url).a(imageTarget);
	}

	@OnClick(R.id.profile_large)
	public void goBackToOriginalState()
	{
		// The zoom-out animation is set before the view goes GONE, and the view stays in the
		// layout for the next enlargeAvatar.
		largeImage.setAnimation(AnimationUtils.loadAnimation(SobrrApp.getInstance(), R.anim.avatar_zoom_out));
		largeImage.setVisibility(View.GONE);
	}

	@OnClick(R.id.profile_card_more_options)
	public void showOptions()
	{
		trackEvent(EventCategory.ui_action, ActionType.button_press, "show options from profile card");

		if (member == null)
		{
			ToastUtils.showError(ErrorType.Get_Member_Error);
			return;
		}

		// The option list comes from the profile_card_options array; taps go to
		// ProfileOptionsClickListener, which is handed this activity.
		new AlertDialog.Builder(this).setTitle(member.getName()).setItems(R.array.profile_card_options, new ProfileOptionsClickListener(this)).show();
	}

	@OnClick(R.id.left_button)
	public void sobrrChatButtonPressed()
	{
		trackEvent(EventCategory.ui_action, ActionType.button_press, "currentReadingChat from profile card");

		if (member != null)
		{
			// The member goes out in an OpenChatEvent through bkb.a().e, and the card closes at
			// once.
			bkb.a().e(new OpenChatEvent(member));
			finish();
		}
		else
		{
			ToastUtils.showError(ErrorType.Get_Member_Error);
		}
	}

	@OnClick(R.id.right_button)
	public void lastVibingButtonPressed()
	{
		trackEvent(EventCategory.ui_action, ActionType.button_press, "last vibing from profile card");

		if (member == null)
		{
			ToastUtils.showError(ErrorType.Get_Member_Error);
			return;
		}

		// Only the member id is sent; the reply goes to a LastVibingCallback that holds this
		// activity.
		ApiClient.getLastVibing(member.getId(), new LastVibingCallback(this));
	}

	/**
	 * These static accessors give code outside this class the private member and the private
	 * trackEvent; the member returned may be null.
	 */
	public static ChatThread getMember(ProfileCardActivity activity)
	{
		return activity.member;
	}

	public static void trackActivityEvent(ProfileCardActivity activity, EventCategory eventCategory,
										  ActionType actionType, String label)
	{
		activity.trackEvent(eventCategory, actionType, label);
	}
}
