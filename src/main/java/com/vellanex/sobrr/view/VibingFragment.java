/*
 * Shows one post at a time as a card that can be dragged to cheer, pass, report or delete, with a
 * comment table that slides up under it and empty-state screens when nothing is left to show. A
 * FeedController created in the constructor supplies posts and calls back through the implemented
 * listener interfaces. setFeedWithState places the card above the screen and showFeedState fills
 * it from cached images; updateFeedCard fills counts, comments and cheering members. acceptingFeed
 * gates showFeedState: updateFeedCard closes the gate so a filled card is not replaced until
 * setFeedWithState opens it again. Posting starts in openComposeCamera and runs through either an
 * in-app camera fragment or the system camera plus an image editor, and both paths end in
 * onImageCaptured.
 */
package com.vellanex.sobrr.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.vellanex.sobrr.util.SobrrCamera;
import com.vellanex.sobrr.widget.KeyboardListenRelativeLayout;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppPaths;
import unnamed.CardLayout;
import unnamed.FeedController;
import unnamed.FeedCallbacks;
import unnamed.CardMode;
import unnamed.ContactStore;
import unnamed.EventCategory;
import unnamed.ActionType;
import unnamed.ChatSource;
import unnamed.ProfileOpenEvent;
import unnamed.ChatOpenedEvent;
import unnamed.ApiClient;
import unnamed.CheeredAdapter;
import unnamed.CommentLoader;
import unnamed.ErrorMessage;
import unnamed.Feed;
import unnamed.FeedState;
import unnamed.FeedScope;
import unnamed.CheerState;
import unnamed.ChatThread;
import unnamed.DeviceInfo;
import unnamed.FontManager;
import unnamed.FeedListener;
import unnamed.LocationService;
import unnamed.AppState;
import unnamed.CameraListener;
import unnamed.ResourceUtils;
import unnamed.GenderPrefs;
import unnamed.AvatarUrls;
import unnamed.HashTagSpan;
import unnamed.ComposeListener;
import unnamed.ToastUtils;
import unnamed.FragmentTransaction;
import unnamed.EventBus;
import unnamed.BitmapUtils;
import unnamed.LinkMovement;
import unnamed.FilterPopupFactory;
import unnamed.FeedViewListener;
import unnamed.UiHandler;
import unnamed.GeoCodeListener;
import unnamed.HideUsersPositiveListener;
import unnamed.HideUsersNegativeListener;
import unnamed.CheeredMembersCallback;
import unnamed.CommentsCallback;
import unnamed.FeedImageLoadTask;
import unnamed.AnimationEndListener;
import unnamed.InnerTableReadyListener;
import unnamed.CommentItemClickListener;
import unnamed.CommentItemLongClickListener;
import unnamed.CommentScrollListener;
import unnamed.TouchEventListener;
import unnamed.TouchClickListener;
import unnamed.BodyTouchListener;
import unnamed.ResizeListener;
import unnamed.CommentEditorActionListener;
import unnamed.CommentTextWatcher;
import unnamed.PostCommentCallback;
import unnamed.InviteItemClickListener;
import unnamed.CardAnimationEndListener;

/**
 * The no-argument constructor is the only one, and onCreate retains the instance across
 * configuration changes, so state held in fields outlives each inflated view; ButterKnife.inject
 * assigns the view fields below again on every onCreateView.
 */
@SuppressLint("ValidFragment")
public class VibingFragment extends Fragment implements FeedCallbacks,
		FeedListener, CameraListener, ComposeListener, FeedViewListener {
	@InjectView(R.id.feed_view_root_layout)
	public KeyboardListenRelativeLayout feedViewRootLayout;

	@InjectView(R.id.filter_label_text)
	TextView filterLabelTextview;

	@InjectView(R.id.feed_body)
	public TextView feedBody;

	@InjectView(R.id.feed_image_view)
	public ImageView feedImageView;

	@InjectView(R.id.feed_image_view_mask)
	ImageView feedImageViewMask;

	@InjectView(R.id.feed_avatar_view)
	public RoundedImageView avatarView;

	/**
	 * The draggable card container; its x, y and rotation are the properties that animateCardMode
	 * and animateCardToY animate, and layoutFeedCard sizes it to cardSize wide and cardSize plus
	 * 45dp high.
	 */
	@InjectView(R.id.feed_draggable_view)
	public RelativeLayout feedDraggableView;

	@InjectView(R.id.feed_time_left)
	TextView feedTimeLeft;

	@InjectView(R.id.feed_cheer_overlay)
	ImageView cheersOverlay;

	@InjectView(R.id.feed_pass_overlay)
	ImageView passOverlay;

	@InjectView(R.id.feed_report_or_delete_overlay)
	ImageView reportOrDeleteOverlay;

	@InjectView(R.id.feed_button_row)
	RelativeLayout feedButtonRow;

	@InjectView(R.id.feed_view_text)
	TextView feedViewText;

	@InjectView(R.id.feed_comment_text)
	TextView feedCommentText;

	@InjectView(R.id.feed_comment_layout)
	public LinearLayout feedCommentLayout;

	@InjectView(R.id.feed_cheer_layout)
	public LinearLayout feedCheerLayout;

	@InjectView(R.id.feed_cheer_button)
	ToggleButton feedCheerButton;

	@InjectView(R.id.feed_cheer_text)
	TextView feedCheerText;

	@InjectView(R.id.feed_view_image)
	ImageView feedViewImage;

	@InjectView(R.id.feed_comment_image)
	ImageView feedCommentImage;

	/**
	 * The comment table that slides vertically beneath the card between feedCollapsedY below the
	 * screen, feedCommentsCollapsedY and feedCommentsOpenY.
	 */
	@InjectView(R.id.feed_inner_table)
	public LinearLayout feedInnerTable;

	@InjectView(R.id.comment_button)
	Button commentTableButton;

	@InjectView(R.id.comment_list)
	public ListView commentList;

	@InjectView(R.id.cheered_member_list_scroll_view)
	HorizontalScrollView cheeredMemberScrollview;

	@InjectView(R.id.cheered_member_list_grid_view)
	GridView cheeredMemberGridView;

	@InjectView(R.id.cheered_member_number_textview)
	TextView cheeredMemberNumberText;

	@InjectView(R.id.cheered_member_scroll_view_layout)
	LinearLayout cheeredMemberScrollViewLayout;

	@InjectView(R.id.post_comment_button)
	public Button composeCommentPostButton;

	@InjectView(R.id.compose_comment_view)
	RelativeLayout composeCommentView;

	@InjectView(R.id.compose_comment_edit_text)
	public EditText composeCommentEditText;

	@InjectView(R.id.feed_progress)
	ProgressBar feedProgressCircle;

	@InjectView(R.id.no_vibing_top_text)
	TextView noVibingTopText;

	@InjectView(R.id.no_vibing_bottom_text)
	TextView noVibingBottomText;

	@InjectView(R.id.no_vibing_button)
	public Button noVibingButton;

	@InjectView(R.id.touch_event_handle_view)
	public ImageView touchEventHandleView;

	/**
	 * Card side length in pixels, copied from CardLayout.CARD_SIZE in initDimensions; the card
	 * image and its mask are both resized to a square of this size.
	 */
	public float cardSize;
	/**
	 * Left edge that centers the card horizontally, computed as (screenWidth - cardSize) / 2.
	 */
	public float cardX;
	/**
	 * Resting Y of the card, derived from the horizontal margin cardX: equal to it on screens with
	 * density at most 1 and four times it otherwise.
	 */
	public float cardCenterOffset;

	/**
	 * cardSlotX is a sixth of the screen width, set with integer division in initDimensions.
	 */
	public int cardSlotX;
	public int cardSlotY;

	public int reportThreshold;

	public int cardLeftOffset = 0;
	public int cardTopOffset = 0;
	public int cardRightOffset = 0;
	public int cardBottomOffset = 0;

	float commentButtonHeight;
	float screenCenterX;
	int halfScreenHeight;
	float screenDensity;
	private int screenWidth;
	private int screenHeight;
	private final int pageSize = 10;

	/**
	 * Comments of the current post, filled by CommentLoader.load; reloadComments clears this list
	 * on every call but clears commentsById only when existing comments are removed.
	 */
	public List<CommentLoader> feedComments = new ArrayList<CommentLoader>();
	/**
	 * Comment threads keyed by id; reloadComments(true) releases each entry before the map is
	 * cleared.
	 */
	public HashMap<Long, ChatThread> commentsById = new HashMap<Long, ChatThread>();
	/**
	 * Members who cheered the current post; loadCheeredMembers releases and clears them before
	 * each new request, and showCheeredMembers hands this same list to the grid adapter.
	 */
	public List<ChatThread> cheeredMembers = new ArrayList<ChatThread>();
	public FeedController feedController;
	/**
	 * True while the comment table is open; only expandOrCollapseCommentTable flips it and
	 * collapseCommentTable forces it to false.
	 */
	boolean commentTableExpanded = false;
	/**
	 * Mirrors the progress bar's visibility for isLoading; onLoadingStarted and onLoadingFinished
	 * are the only writers.
	 */
	boolean feedProgressShown = false;
	/**
	 * initDimensions turns this off on screens with density at most 1, after which
	 * buildFilterLabel returns without touching the label.
	 */
	boolean filterLabelEnabled = true;
	/**
	 * Set true by setFeedWithState and false by updateFeedCard; while it is false, showFeedState
	 * only recenters the card.
	 */
	public boolean acceptingFeed = true;
	public boolean commentRefreshPending = false;
	/**
	 * Set by showFeedPlaceholder when no cached image exists and the default background is shown;
	 * updateFeedCard loads the image by URL only in that case.
	 */
	boolean usingOfficialBackground = false;
	/**
	 * Set while the person picker opened by openCrewSelector is showing, and cleared when onEvent
	 * receives the picked person.
	 */
	public boolean composingComment = false;
	/**
	 * Reused for every label build, so buildFilterLabel empties it first.
	 */
	StringBuilder filterText = new StringBuilder();

	/**
	 * Maps filter keys for gender, position and topics to the label text shown; loadFilterStrings
	 * fills it and buildFilterLabel reads it.
	 */
	HashMap<String, String> filterLabels = new HashMap<String, String>();
	/**
	 * Topic labels and their English keys are two arrays paired by index; loadFilterStrings walks
	 * filterTopics, so filterTopicsEnglish needs at least as many entries. Both are read while the
	 * fragment is being constructed.
	 */
	private String[] filterTopics = ResourceUtils
			.getStringArray(R.array.vibing_filter_topic);
	private String[] filterTopicsEnglish = ResourceUtils
			.getStringArray(R.array.vibing_filter_topic_to_english);
	private Feed currentFeed;
	private ChatThread currentUser;
	String genderFemaleKey;
	String genderMaleKey;
	String genderBothKey;
	String positionPopularKey;
	String positionLocalKey;
	String positionLatestKey;
	float feedCollapsedY;
	public float feedCommentsCollapsedY;
	public float feedCommentsOpenY;
	/**
	 * Cursor passed to CommentLoader.load; reloadComments(true) resets it before reloading, and
	 * other reloads keep its current value.
	 */
	private String pagingCursor = "";
	private String tagQuery;
	/**
	 * Bundle keys under which sendFeedMessage stores the body and distance strings.
	 */
	private String bodyKey = "body";
	private String distanceKey = "distance";
	/**
	 * Created on first use by showFilterPopup and kept for later toggles from the options menu.
	 */
	PopupWindow filterPopup;
	View rootView;

	/**
	 * File URI of AppPaths.TEMP_IMAGE, set in launchSystemCamera; the system camera writes there,
	 * saveAndEditImage overwrites the same file, and the editor reads and writes it.
	 */
	private Uri captureUri;
	/**
	 * Tells onImageCaptured whether an in-app camera fragment sits on the back stack to be popped;
	 * launchSystemCamera sets it and openComposeCamera clears it on the in-app path.
	 */
	private boolean usingSystemCamera = false;
	/**
	 * Receives the messages built by sendFeedMessage; it is constructed with this fragment.
	 */
	private Handler uiHandler = new UiHandler(this);

	/**
	 * People tagged in the comment being written; onEvent adds each one at most once, and
	 * postComment trims the list against the text before sending their ids.
	 */
	private List<ChatThread> taggedUsers = new ArrayList<ChatThread>();

	/**
	 * The controller gets this fragment as its callback target; because the instance is retained,
	 * one controller serves every view the fragment inflates.
	 */
	public VibingFragment() {
		feedController = new FeedController(this);
	}

	private OnGetGeoCoderResultListener geoCodeListener;

	/**
	 * Registers the geocode listener with the location service singleton once per fragment
	 * instance; the null check stops later onCreateView calls from creating and registering more
	 * listeners. Lookups started by reverseGeocode report to this listener.
	 */
	private void setupGeoCoder() {
		if (geoCodeListener == null) {
			geoCodeListener = new GeoCodeListener(this);
			LocationService.getInstance().setOnGetGeoCodeResultListener(
					geoCodeListener);
		}
	}

	private void refreshFilterLabel() {
		buildFilterLabel();
	}

	/**
	 * Builds text of the form location & gender & group. Among the selected topics the last
	 * position key seen wins, and likewise the last male or female key; the both-genders key
	 * counts as neither.
	 */
	private void buildFilterLabel() {
		if (!filterLabelEnabled) {
			return;
		}
		// The builder is a field reused across calls, so the previous label is removed before
		// building.
		filterText.delete(0, filterText.length());
		Set<String> topics = GenderPrefs.getSelected();
		String gender = "";
		String location = "";
		for (String topic : topics) {
			if (topic.equals(positionPopularKey)
					|| topic.equals(positionLocalKey)
					|| topic.equals(positionLatestKey)) {
				location = topic;
			} else if (topic.equals(genderMaleKey)
					|| topic.equals(genderFemaleKey)) {
				gender = topic;
			}
		}
		// An empty selection shows the popular label as the location part. For example {local,
		// female} with group key g gives label(local) & label(female) & label(g), while a
		// selection holding only the both-genders key leaves this part empty.
		if (topics.size() == 0) {
			String popularText = filterLabels.get(positionPopularKey);
			filterText.append(popularText);
		} else {
			if (!location.equals("")) {
				String locationText = filterLabels.get(location);
				filterText.append(locationText);
			}
			if (!location.equals("") && !gender.equals("")) {
				filterText.append(" & ");
			}
			if (!gender.equals("")) {
				String genderText = filterLabels.get(gender);
				filterText.append(genderText);
			}
		}
		// The separator is added only when something precedes the group label, so an empty front
		// part yields the group label alone.
		if (filterText.length() > 0) {
			filterText.append(" & ");
		}
		// The group part always comes from GenderPrefs.getPosition(), whatever topics are
		// selected.
		String groupText = filterLabels.get(GenderPrefs.getPosition());
		filterText.append(groupText);
		filterLabelTextview.setText(filterText.toString());
	}

	private void hideFeedProgress() {
		if (feedProgressCircle != null) {
			feedProgressCircle.setVisibility(View.GONE);
		}
	}

	/**
	 * open feed owner's profile page
	 */
	private void openFeedOwnerProfile() {
		// The tap is tracked even without a current post; with one, the profile screen is started
		// and the post's user is then published as a ProfileOpenEvent.
		trackEvent(EventCategory.ui_action, ActionType.button_press, "vibing avatar");
		if (currentFeed != null) {
			startActivity(new Intent(getActivity(), ProfileCardActivity.class));
			EventBus.getDefault().post(new ProfileOpenEvent(currentFeed.getUser()));
		}
	}

	/**
	 * open the feed image in full screen
	 */
	private void openFeedImage() {
		// Only opens when an image is showing; the body text and an open flag are handed over
		// through static AppState fields, not intent extras.
		if (feedImageView.getDrawable() != null) {
			AppState.feedBodyText = (SpannableString) feedBody.getText();
			AppState.feedImageOpen = true;
			startActivity(new Intent(getActivity(), FeedImageShowActivity.class));
		}
	}

	private void showFeedProgress() {
		if (feedProgressCircle != null) {
			feedProgressCircle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels any pending load into the image view through the image loader, removes a background
	 * set by an empty state, and drops the bitmap; showFeedState calls this before every new card
	 * or empty state.
	 */
	private void clearFeedImage() {
		AppState.getImageLoader().clear(feedImageView);
		feedDraggableView.setBackgroundResource(0);
		feedImageView.setImageBitmap(null);
		feedImageView.destroyDrawingCache();
	}

	private void showSeenAllState() {

		// Each empty state sets its own card background and texts; this one and the invite state
		// show both texts and the invite button, with the top text moved down by
		// no_vibing_text_margin_top.
		feedDraggableView.setBackgroundResource(R.drawable.seen_all_vibings);
		noVibingTopText.setVisibility(View.VISIBLE);
		noVibingTopText
				.setText(ResourceUtils.getString(R.string.empty_vibing_no_more_top));
		noVibingTopText.setTextColor(ResourceUtils.getColor(R.color.theme));
		noVibingTopText.setTypeface(FontManager.getRegular());
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) noVibingTopText
				.getLayoutParams();
		topParams.topMargin = ResourceUtils
				.getDimenPixels(R.dimen.no_vibing_text_margin_top);
		noVibingBottomText.setVisibility(View.VISIBLE);
		noVibingBottomText.setText(ResourceUtils
				.getString(R.string.empty_vibing_no_more_bottom));

		noVibingButton.setVisibility(View.VISIBLE);
	}

	private void showInviteFriendsState() {
		feedDraggableView.setBackgroundResource(R.drawable.invite_friends);
		noVibingTopText.setVisibility(View.VISIBLE);
		noVibingTopText.setText(ResourceUtils
				.getString(R.string.empty_vibing_invite_top));
		noVibingTopText.setTextColor(ResourceUtils.getColor(R.color.theme));
		noVibingTopText.setTypeface(FontManager.getRegular());
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) noVibingTopText
				.getLayoutParams();
		topParams.topMargin = ResourceUtils
				.getDimenPixels(R.dimen.no_vibing_text_margin_top);
		noVibingBottomText.setVisibility(View.VISIBLE);
		noVibingBottomText.setText(ResourceUtils
				.getString(R.string.empty_vibing_invite_bottom));
		noVibingButton.setVisibility(View.VISIBLE);
	}

	private void showLocationUnavailableState() {
		feedDraggableView
				.setBackgroundResource(R.drawable.location_not_available);
		noVibingTopText.setVisibility(View.VISIBLE);
		noVibingTopText.setText(ResourceUtils
				.getString(R.string.empty_vibing_location_not_available));
		noVibingTopText.setTextColor(ResourceUtils.getColor(R.color.theme));
		noVibingTopText.setTypeface(FontManager.getRegular());
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) noVibingTopText
				.getLayoutParams();
		// The top text here sits lower, at the button's top-margin dimension plus 30dp, and the
		// bottom text and button are INVISIBLE, so they keep their space but are not shown.
		topParams.topMargin = ResourceUtils
				.getDimenPixels(R.dimen.no_vibing_button_margin_top)
				+ (int) ResourceUtils.dpToPx(30);
		noVibingBottomText.setVisibility(View.INVISIBLE);
		noVibingButton.setVisibility(View.INVISIBLE);
	}

	private void resetCountLabels() {
		// Zero counts are shown while a post's details load; the labels are re-measured afterwards
		// because their widths are set from the text.
		String viewCountText = "0 "
				+ ResourceUtils.getString(R.string.view);
		String cheerCountText = "0 "
				+ ResourceUtils.getString(R.string.cheer);
		String commentCountText = "0 "
				+ ResourceUtils.getString(R.string.cmnt);

		feedViewText.setText(viewCountText);
		feedCommentText.setText(commentCountText);
		feedCheerText.setText(cheerCountText);
		resizeCountLabels();
	}

	private void confirmHideUsers() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The hide and cancel choices are handled by listeners built with this fragment.
		builder.setTitle(ResourceUtils.getString(R.string.hide_users_vibing))
				.setMessage(
						ResourceUtils
								.getString(R.string.confirm_hide_users_vibing))
				.setPositiveButton(ResourceUtils.getString(R.string.hide),
						new HideUsersPositiveListener(this))
				.setNegativeButton(ResourceUtils.getString(R.string.cancel),
						new HideUsersNegativeListener(this)).show();
	}

	private void resetOverlays() {
		// Makes all three drag overlays fully transparent; called before each alpha update and
		// whenever the card is recentered or moved vertically.
		reportOrDeleteOverlay.setAlpha(0.0f);
		cheersOverlay.setAlpha(0.0f);
		passOverlay.setAlpha(0.0f);
	}

	/**
	 * close comment table
	 */
	private void collapseCommentTable() {
		// The draft is discarded first. Without a post the table goes to feedCollapsedY, fully
		// below the screen, with no end listener; with a post it stops at feedCommentsCollapsedY,
		// leaving a strip visible, and AnimationEndListener runs when it ends.
		clearComposeComment();
		commentTableExpanded = false;
		if (currentFeed == null) {
			animateCommentTable(feedCollapsedY, 400, false);
		} else {
			animateCommentTable(feedCommentsCollapsedY, 400, true);
		}
		commentTableButton.setText(ResourceUtils
				.getString(R.string.show_comments));
	}

	private void hideCardViews() {
		// INVISIBLE keeps the card's layout while an empty state is drawn on its background;
		// hideEmptyStateViews uses GONE instead.
		feedImageViewMask.setVisibility(View.INVISIBLE);
		feedTimeLeft.setVisibility(View.INVISIBLE);
		avatarView.setVisibility(View.INVISIBLE);
		feedButtonRow.setVisibility(View.INVISIBLE);
		feedBody.setVisibility(View.INVISIBLE);
		cheersOverlay.setVisibility(View.INVISIBLE);
		passOverlay.setVisibility(View.INVISIBLE);
		reportOrDeleteOverlay.setVisibility(View.INVISIBLE);
	}

	private void showCardViews() {
		feedImageViewMask.setVisibility(View.VISIBLE);
		feedTimeLeft.setVisibility(View.VISIBLE);
		avatarView.setVisibility(View.VISIBLE);
		feedButtonRow.setVisibility(View.VISIBLE);
		feedBody.setVisibility(View.VISIBLE);
		cheersOverlay.setVisibility(View.VISIBLE);
		passOverlay.setVisibility(View.VISIBLE);
		reportOrDeleteOverlay.setVisibility(View.VISIBLE);
	}

	private void hideEmptyStateViews() {
		noVibingBottomText.setVisibility(View.GONE);
		noVibingButton.setVisibility(View.GONE);
		noVibingTopText.setVisibility(View.GONE);
	}

	/**
	 * resize the width of view count, comment count and cheer count labels (the
	 * label container has fixed width)
	 */
	private void resizeCountLabels() {
		// Each count label is set exactly as wide as its measured text, so the label containers
		// grow and shrink with the numbers; the icon widths are read from their layout params as
		// fixed sizes.
		int viewCountTextWidth = (int) feedViewText.getPaint().measureText(
				feedViewText.getText().toString());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feedViewText
				.getLayoutParams();
		params.width = viewCountTextWidth;
		feedViewText.setLayoutParams(params);

		int commentCountTextWidth = (int) feedCommentText.getPaint()
				.measureText(feedCommentText.getText().toString());
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) feedCommentText
				.getLayoutParams();
		params2.width = commentCountTextWidth;
		feedCommentText.setLayoutParams(params2);

		int cheerCountTextWidth = (int) feedCheerText.getPaint().measureText(
				feedCheerText.getText().toString());
		LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) feedCheerText
				.getLayoutParams();
		params3.width = cheerCountTextWidth;
		feedCheerText.setLayoutParams(params3);

		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) feedViewImage
				.getLayoutParams();
		int feedViewImageWidth = params4.width;
		LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams) feedCommentImage
				.getLayoutParams();
		int feedCommentImageWidth = params7.width;

		LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) feedCheerButton
				.getLayoutParams();
		int feedCheerButtonWidth = params5.width;

		RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) feedCheerLayout
				.getLayoutParams();
		// The cheer and comment containers each get their text width plus their icon width.
		params6.width = cheerCountTextWidth + feedCheerButtonWidth;

		RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams) feedCommentLayout
				.getLayoutParams();
		params8.width = commentCountTextWidth + feedCommentImageWidth;

		float buttonsWidth = viewCountTextWidth + commentCountTextWidth
				+ cheerCountTextWidth + feedViewImageWidth
				+ feedCommentImageWidth + feedCheerButtonWidth;
		int leftMargin = params4.leftMargin;
		// The space left on the card after all labels, icons and the left margin is split in two,
		// and the comment container starts one gap after the view label. Example: cardSize 600,
		// label widths 60, 70 and 50, icons 40 each, leftMargin 20: gap = (600 - 300 - 20) / 2 =
		// 140, start = 60 + 40 + 140 = 240, and the comment left margin becomes 20 + 240 - 10dp.
		float averageGap = (cardSize - buttonsWidth - leftMargin) / 2;
		float feedCommentLayoutStartX = viewCountTextWidth + feedViewImageWidth
				+ averageGap;
		params8.leftMargin = (int) (leftMargin + feedCommentLayoutStartX - ResourceUtils.dpToPx(10));
	}

	private void setCheeredState() {
		// The toggle's selected flag, not its checked state, records whether the current post is
		// cheered; cheersClicked, dragToPass and updateOverlayAlpha read it back.
		feedCheerButton.setSelected(true);
		feedCheerText.setTextColor(ResourceUtils.getColor(R.color.theme));
	}

	private void setUncheeredState() {
		feedCheerButton.setSelected(false);
		feedCheerText.setTextColor(ResourceUtils.getColor(R.color.gray_gold));
	}

	private void launchSystemCamera() {
		// Asks any camera app to write the photo to the temp image file through EXTRA_OUTPUT, so
		// onActivityResult for request code 3 reads the picture from captureUri instead of the
		// returned intent.
		usingSystemCamera = true;
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		captureUri = Uri.fromFile(new File(AppPaths.TEMP_IMAGE));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		startActivityForResult(intent, 3);
	}

	private void clearComposeComment() {
		// Empties and hides the composer, then drops focus and the keyboard; collapseCommentTable,
		// expandOrCollapseCommentTable and postComment with an empty draft all go through here.
		composeCommentEditText.setText("");
		composeCommentView.setVisibility(View.GONE);
		composeCommentEditText.clearFocus();
		ResourceUtils.hideKeyboard(composeCommentEditText);
	}

	private void showCheeredMembers() {
		// The adapter falls back to the application context when the fragment has no activity.
		CheeredAdapter adapter = new CheeredAdapter(
				getActivity() == null ? SobrrApp.getInstance() : getActivity());
		adapter.setItems(cheeredMembers);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cheeredMemberGridView
				.getLayoutParams();
		// Lays the members out as a single row: one column per member, each the fixed list-height
		// dimension wide, so 5 members at 80px give a 400px grid that the horizontal scroll view
		// then scrolls back to its start.
		int dimen = ResourceUtils.getDimenPixels(R.dimen.cheered_member_list_view_height);
		params.width = dimen * cheeredMembers.size();
		cheeredMemberGridView.setColumnWidth(dimen);
		cheeredMemberGridView.setStretchMode(GridView.NO_STRETCH);
		cheeredMemberGridView.setNumColumns(cheeredMembers.size());
		cheeredMemberGridView.setAdapter(adapter);
		cheeredMemberScrollview.scrollTo(0, 0);
		System.gc();
	}

	private void openCrewSelector() {
		// Hides the keyboard and sets composingComment before pushing the picker; the picker gets
		// ChatSource.vibing_comment, the same source onEvent filters on when the chosen person
		// comes back.
		ResourceUtils.hideKeyboard(composeCommentEditText);
		composingComment = true;
		SelectCrewFragment fragment = new SelectCrewFragment();
		fragment.setTitle4(ResourceUtils
				.getString(R.string.choose_person_to_tag));
		fragment.setCallback(ChatSource.vibing_comment);
		fragment.setListener(this);
		if (AppState.getFragmentManager() != null) {
			AppState.getFragmentManager().beginTransaction()
					.a(R.id.content_frame, fragment).addToBackStack(null)
					.commit();
		}
	}

	private void showFilterPopup() {
		// Creates and configures the popup only on the first call and never shows it;
		// onOptionsItemSelected shows or dismisses it. Setting a background drawable together with
		// outside-touchable lets taps outside the popup dismiss it.
		if (filterPopup == null) {
			filterPopup = FilterPopupFactory.create();
			filterPopup.setFocusable(true);
			filterPopup.setOutsideTouchable(true);
			filterPopup.setBackgroundDrawable(new BitmapDrawable());
			FilterPopupFactory.attach(this);
		}
	}

	private void reverseGeocode(double latitude, double longitude) {
		// The lookup result is not returned here; it arrives at the listener registered in
		// setupGeoCoder.
		LatLng latLng = new LatLng(latitude, longitude);
		LocationService.getInstance().reverseGeoCode(
				new ReverseGeoCodeOption().location(latLng));
	}

	private void updateOverlayAlpha(float deltaX, float deltaY) {
		// Fades in at most one overlay from the drag distance, and none once the post is cheered.
		// A downward drag past a sixth of the screen height ramps the report overlay over the next
		// 200px: on a 1920px screen the threshold is 320, so deltaY 420 gives 0.5. Otherwise, on
		// other users' posts, deltaX 100 gives the cheer overlay (100 - 50) / 100 = 0.5 and deltaX
		// -100 gives the pass overlay 0.5; alpha is capped at 1.
		resetOverlays();
		if (currentFeed != null && !feedCheerButton.isSelected()) {
			if (deltaY > screenHeight / 6.0f) {
				reportOrDeleteOverlay.setAlpha(Math.min(1.0f,
						(deltaY - screenHeight / 6.0f) / 200));
			} else if (deltaX > 10 && !feedCheerButton.isSelected()
					&& !currentFeed.isOwnFeed()) {
				cheersOverlay.setAlpha(Math.min(1.0f, (deltaX - 50.0f) / 100));
			} else if (deltaX < 10 && !feedCheerButton.isSelected()
					&& !currentFeed.isOwnFeed()) {
				passOverlay.setAlpha(Math.min(1.0f, (-50.0f - deltaX) / 100));
			}
		}
	}

	private void setInflater(LayoutInflater inflater) {
		this.layoutInflater = inflater;
	}

	LayoutInflater layoutInflater;

	private void resizeToCard(ImageView photoView) {
		// Forces a square of cardSize; the view must sit in a RelativeLayout because its params
		// are cast to that type.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) photoView
				.getLayoutParams();
		p.height = (int) cardSize;
		p.width = (int) cardSize;
		photoView.setLayoutParams(p);
	}

	private void sendFeedMessage(String body, String distance) {
		// Packs body and distance into a message with what = 1 under bodyKey and distanceKey and
		// queues it on uiHandler, so the handler handles it later rather than inside this call.
		Message message = new Message();
		message.what = 1;
		Bundle data = new Bundle();
		data.putString(bodyKey, body);
		data.putString(distanceKey, distance);
		message.setData(data);
		uiHandler.sendMessage(message);
	}

	private void setFeedCheerState(short state) {
		// Does nothing without a current post; the state is stored and then the stored value is
		// sent, so what is sent is whatever getCheerState returns.
		if (currentFeed != null) {
			currentFeed.setCheerState(state);
			currentFeed.sendCheerState(currentFeed.getCheerState());
		}
	}

	private void openPhoneContacts() {
		// Uses this fragment's own fragment manager, while the other screens here are pushed
		// through AppState's manager.
		PhoneContactFragment fragment = new PhoneContactFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.a(R.id.content_frame, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void showWeiboInviteUnsupported() {
		// Shows a fixed toast text that is not read from a string resource.
		ToastUtils.show("\u6682\u4e0d\u652f\u6301\u5fae\u535a\u597d\u53cb\u9080\u8bf7");
	}

	/**
	 * show the cached images of a feed while its details are loaded
	 */
	private void showFeedPlaceholder(Feed feed) {
		// Resets cheer look, counts and empty-state views, and disables cheering until
		// updateFeedCard enables it again.
		hideEmptyStateViews();
		setUncheeredState();
		feedCheerLayout.setClickable(false);
		resetCountLabels();
		usingOfficialBackground = false;
		// Only an image already in the bitmap cache is shown here; without one the default
		// background is shown and usingOfficialBackground tells updateFeedCard to load the image
		// by URL.
		Bitmap feedImage = AppState.getBitmapCache().getBitmap(feed.getImageUrl());
		if (feedImage != null) {
			feedImageView.setImageBitmap(feedImage);
		} else {
			usingOfficialBackground = true;
			feedImageView.setImageDrawable(ResourceUtils
					.getDrawable(R.drawable.official_background));
		}
		// The avatar falls back from the cached thumbnail to the drawable for the user's gender,
		// and to the male drawable when the post has no user.
		if (feed.getUser() != null) {
			Bitmap avatar = AppState.getBitmapCache().getBitmap(
					AvatarUrls.getThumbnailUrl(feed.getUser().getAvatarUrl()));
			if (avatar != null) {
				avatarView.setImageBitmap(avatar);
			} else {
				avatarView.setImageDrawable(ResourceUtils.getDrawable(ResourceUtils
						.getGenderAvatar(feed.getUser().getGender())));
			}
		} else {
			avatarView.setImageDrawable(ResourceUtils
					.getDrawable(R.drawable.profile_male));
		}
		feedBody.setText(new SpannableString(""));
		feedTimeLeft.setText("");
		// Body and time-left are blanked here, and FeedImageLoadTask is started with this fragment
		// and the post.
		loadFeedImages(feed);
	}

	private void showFeedState(Feed feed, FeedState state) {
		// With the gate closed nothing is replaced, but the card still animates back to the center
		// below.
		if (acceptingFeed) {
			currentFeed = feed;
			clearFeedImage();
			// A null post hides the card content and draws the empty state matching state;
			// NormalVibing with a null post draws none.
			if (feed == null) {
				hideCardViews();
				switch (state) {
				case NoMoreVibings:
					showSeenAllState();
					break;
				case InviteFrined:
					showInviteFriendsState();
					break;
				case LocationNotAvailable:
					showLocationUnavailableState();
					break;
				default:
					break;
				}
			} else {
				showFeedPlaceholder(feed);
				// currentUser is taken from the post so that setFeedBody can give its hashtag
				// spans the post's owner.
				currentUser = feed.getUser();
			}
		}
		animateCardMode(CardMode.FeedViewModeCenter);
	}

	private void saveAndEditImage(Bitmap thumbnail) {
		// Writes the bitmap as JPEG at quality 100 over the temp file, the same file captureUri
		// names, then opens the image editor with request code 2 using that URI as both input and
		// output. When the file cannot be opened a toast is shown and the editor is not started; a
		// failed close is only logged.
		File destinationFile = new File(AppPaths.TEMP_IMAGE);
		FileOutputStream fileOutputStream = null;
		boolean success = true;
		try {
			fileOutputStream = new FileOutputStream(destinationFile);
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		} catch (FileNotFoundException e) {
			success = false;
			ToastUtils.showError(ErrorMessage.Read_Image_File_Error);
		}
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			Intent intent = new Intent(SobrrApp.getInstance(), FeatherActivity.class);
			intent.setData(captureUri);
			intent.putExtra("extra-api-key-secret",
					ResourceUtils.getString(R.string.aviary_secret_key));
			intent.putExtra("output", captureUri);
			// Limits the editor to these tools; editorOpened is set only after the editor activity
			// has been started.
			String[] tools = new String[] { "EFFECTS", "DRAW", "ENHANCE",
					"FOCUS", "LIGHTING", "ORIENTATION" };
			intent.putExtra("tools-list", tools);
			intent.putExtra("tools-vibration-disabled", "disable");
			startActivityForResult(intent, 2);
			AppState.editorOpened = true;
		}
	}

	private void loadCheeredMembers(String cheerCountText) {
		// Releases and clears the previous members and refreshes any existing adapter before the
		// request, so the old row is emptied at once.
		for (ChatThread t : cheeredMembers) {
			t.release();
		}
		cheeredMembers.clear();
		cheeredMemberScrollViewLayout.setVisibility(View.VISIBLE);
		if (cheeredMemberGridView.getAdapter() != null) {
			((CheeredAdapter) cheeredMemberGridView.getAdapter())
					.notifyDataChanged();
		}
		if (currentFeed != null) {
			// The header reads cheerCountText, the from string and a colon; with zero cheers the
			// whole section is hidden, and with no current post it stays visible and empty.
			if (currentFeed.getCheerCount() > 0) {
				cheeredMemberNumberText
						.setText(cheerCountText
								+ " "
								+ ResourceUtils.getString(R.string.from) + ":");
				ApiClient.getCheeredMembers(currentFeed,
						new CheeredMembersCallback(this));
			} else {
				cheeredMemberScrollViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private void setFeedBody(String originalBody, String groupName) {
		// A group name is appended after " ~ ". Example: body "hi #fun" and group "Club" give "hi
		// #fun ~ Club", with a hashtag span over 3 to 7 and the text color span over 7 to 14; an
		// empty group gives a zero-length color span.
		if (!groupName.equals("")) {
			groupName = " ~ " + groupName;
		}
		String text = originalBody + groupName;
		SpannableString string = new SpannableString(text);
		// Matches run on the original body only, so nothing in the group suffix becomes a tag;
		// without UNICODE_CHARACTER_CLASS, Java's \w matches only ASCII letters, digits and
		// underscore, so a tag ends at the first other character.
		Pattern pattern = Pattern.compile("#\\w+");
		Matcher matcher = pattern.matcher(originalBody);
		int start;
		int end;
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			String tag = originalBody.substring(start, end);
			HashTagSpan tagSpan = new HashTagSpan(getActivity(),
					VibingFragment.this, currentUser, tag);
			if (start < end) {
				string.setSpan(tagSpan, start, end,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		string.setSpan(
				new ForegroundColorSpan(ResourceUtils
						.getColor(R.color.text)),
						originalBody.length(),
						originalBody.length() + groupName.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		feedBody.setText(string);
		// The movement method makes the hashtag spans respond to taps.
		feedBody.setMovementMethod(LinkMovement.getMovementMethod());
	}

	/**
	 * reload comments, optionally removing the existing ones first
	 */
	private void reloadComments(boolean removeExisting) {
		// Removing releases every thread, clears the map and the adapter and resets the cursor;
		// without removal the current pagingCursor is kept for the loader. feedComments is cleared
		// either way before CommentLoader.load fills it and the map, reporting to
		// CommentsCallback.
		if (removeExisting) {
			for (Long commentId : commentsById.keySet()) {
				ChatThread thread = commentsById.get(commentId);
				thread.release();
			}
			commentsById.clear();
			commentList.setAdapter(null);
			pagingCursor = "";
		}
		feedComments.clear();
		CommentLoader.load(feedComments, commentsById, currentFeed,
				pagingCursor, new CommentsCallback(this));
	}

	private void updateFeedCard(Feed feed) {
		// Closes the gate so a later showFeedState cannot replace this card. Own posts hide the
		// cheer and pass overlays and show the delete image on the third overlay; other posts show
		// all three with the report image.
		acceptingFeed = false;
		if (feed == null) {
			feedImageView.setImageBitmap(null);
			feedImageView.destroyDrawingCache();
		} else {
			showCardViews();
			if (feed.isOwnFeed()) {
				cheersOverlay.setVisibility(View.INVISIBLE);
				passOverlay.setVisibility(View.INVISIBLE);
				reportOrDeleteOverlay
						.setImageDrawable(ResourceUtils
								.getDrawable(R.drawable.vibing_delete_overlay));
			} else {
				cheersOverlay.setVisibility(View.VISIBLE);
				passOverlay.setVisibility(View.VISIBLE);
				reportOrDeleteOverlay
						.setImageDrawable(ResourceUtils
								.getDrawable(R.drawable.vibing_report_overlay));
			}
			ChatThread userRecord = feed.getUser();
			ContactStore.loadAvatar(getActivity(), avatarView, userRecord);
			String imageUrl = feed.getImageUrl();
			// The image URL is also stored in AppState.currentImageId.
			AppState.currentImageId = imageUrl;

			if (usingOfficialBackground) {
				AppState.getImageLoader().load(imageUrl)
						.placeholder(R.drawable.official_background)
						.into(feedImageView);
			}

			feedTimeLeft.setText(ResourceUtils.formatTimeLeft(feed
					.getTimeLeft()));
			// The time-left text turns a fixed red tone when the formatted value equals the
			// expiring or expired string; the check compares display text, so it relies on
			// formatTimeLeft returning exactly those resource strings.
			if (feedTimeLeft.getText().equals(
					ResourceUtils.getString(R.string.expiring))
					|| feedTimeLeft.getText().equals(
							ResourceUtils.getString(R.string.expired))) {
				feedTimeLeft
						.setTextColor(Color.argb(255, 246, 112, 128));
			} else {
				feedTimeLeft.setTextColor(ResourceUtils
						.getColor(R.color.light_text));
			}
			// The shown view count includes cheers: 12 cheers and 30 views display as the
			// formatted 42.
			String viewCountText = ResourceUtils.formatCount(feed
					.getCheerCount() + feed.getViewCount())
					+ " "
					+ ResourceUtils.getString(R.string.view);
			String cheerCountText = ResourceUtils.formatCount(feed
					.getCheerCount())
					+ " "
					+ ResourceUtils.getString(R.string.cheer);
			String commentCountText = ResourceUtils.formatCount(feed
					.getCommentCount())
					+ " "
					+ ResourceUtils.getString(R.string.cmnt);
			// Only the cheered look is applied here; showFeedPlaceholder is where the uncheered
			// look is set.
			if (feed.getCheerState() == CheerState.CHEERED) {
				setCheeredState();
			}
			// Nearby and global scopes get their own icons; any other scope gets the friends icon.
			if (feed.getScope() == FeedScope.NEARBY) {
				feedTimeLeft.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawable(R.drawable.vibing_view_nearby), null, null, null);
			} else if (feed.getScope() == FeedScope.GLOBAL) {
				feedTimeLeft.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawable(R.drawable.vibing_view_global), null, null, null);
			} else {
				feedTimeLeft.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawable(R.drawable.vibing_view_friends), null, null, null);
			}
			feedViewText.setText(viewCountText);
			feedCommentText.setText(commentCountText);
			feedCheerText.setText(cheerCountText);
			resizeCountLabels();

			feedCheerLayout.setClickable(true);
			reloadComments(true);
			loadCheeredMembers(cheerCountText);
		}
		// Runs for a null post too, so the comment table always ends collapsed and any draft is
		// discarded.
		collapseCommentTable();
	}

	private void loadFeedImages(Feed feed) {
		// The task is built with this fragment and the post and executed with three null
		// parameters.
		new FeedImageLoadTask(this, feed).execute(null, null, null);
	}

	private void initDimensions() {
		// Example for a 1080x1920 screen with a 900px card: cardX = 90, cardCenterOffset = 360 at
		// density above 1 or 90 at density 1 or lower, cardSlotX = 180, halfScreenHeight = 960,
		// and feedCollapsedY = 1920, just below the bottom edge.
		cardSize = CardLayout.CARD_SIZE;
		commentButtonHeight = CardLayout.BUTTON_HEIGHT;
		screenHeight = ResourceUtils.getScreenHeight();
		screenWidth = ResourceUtils.getScreenWidth();
		screenCenterX = screenWidth / 2.0f;
		screenDensity = ResourceUtils.getScreenDensity();
		cardX = (screenWidth - cardSize) / 2;
		if (screenDensity <= 1.0) {
			cardCenterOffset = cardX;
			filterLabelEnabled = false;
		} else {
			cardCenterOffset = cardX * 4.0f;
		}

		cardSlotX = screenWidth / 6;
		halfScreenHeight = screenHeight / 2;
		feedCollapsedY = screenHeight;
		feedCommentsCollapsedY = screenHeight
				- ResourceUtils.getDimenPixels(R.dimen.comment_table_collapse_offset);
		// The open position of the comment table is the card's top margin plus the comment-mode
		// margin dimension.
		feedCommentsOpenY = CardLayout.TOP_MARGIN + ResourceUtils.getDimenPixels(R.dimen.feed_view_margin_top_with_comment);
	}

	private void layoutFeedCard() {
		// The card is cardSize wide and 45dp taller than the image, and starts at minus its own
		// height so it sits just above the top edge until animated in.
		RelativeLayout.LayoutParams cardParameters = new RelativeLayout.LayoutParams(
				(int) cardSize, (int) (cardSize + ResourceUtils
						.dpToPx(45)));
		feedDraggableView.setLayoutParams(cardParameters);
		feedDraggableView.setX(cardX);
		feedDraggableView
				.setY(-(cardSize + ResourceUtils.dpToPx(45)));

		resizeToCard(feedImageView);
		resizeToCard(feedImageViewMask);
	}

	private void styleCommentButton() {
		// The button height comes from CardLayout.BUTTON_HEIGHT via commentButtonHeight, so
		// initDimensions must run first.
		ViewGroup.LayoutParams params = commentTableButton.getLayoutParams();
		params.height = (int) commentButtonHeight;
		commentTableButton.setLayoutParams(params);
		commentTableButton.setTextColor(getResources().getColor(
				R.color.gray_gold));
		commentTableButton.setText(ResourceUtils
				.getString(R.string.show_comments));
	}

	private void positionFeedInnerTable() {
		// Parks the table below the screen at feedCollapsedY; the posted InnerTableReadyListener
		// runs later from the view's message queue, not during this call.
		feedInnerTable.post(new InnerTableReadyListener(this));
		feedInnerTable.setY(feedCollapsedY);
		feedInnerTable.setX(cardX);
	}

	private void bindCommentListeners() {
		commentList.setOnItemClickListener(new CommentItemClickListener(this));
		commentList
				.setOnItemLongClickListener(new CommentItemLongClickListener(
						this));
		commentList.setOnScrollListener(new CommentScrollListener(this));
	}

	private void bindTouchListener() {
		touchEventHandleView
				.setOnTouchListener(new TouchEventListener(this));
	}

	private void bindClickListener() {
		touchEventHandleView.setOnClickListener(new TouchClickListener(this));
	}

	private void bindBodyTouchListener() {
		feedBody.setOnTouchListener(new BodyTouchListener(this));
	}

	private void bindResizeListener() {
		feedViewRootLayout.setOnResizeListener(new ResizeListener(this));
	}

	private void bindComposeFields() {
		// The composer starts hidden; composeComment shows it and clearComposeComment hides it
		// again.
		composeCommentView.setVisibility(View.GONE);
		composeCommentEditText
				.setOnEditorActionListener(new CommentEditorActionListener(
						this));
		composeCommentEditText.addTextChangedListener(new CommentTextWatcher(
				this));
	}

	private void loadFilterStrings() {
		// The keys come from string resources and each maps to its display label; topic keys are
		// added after from the paired arrays, and a topic key equal to an earlier key replaces its
		// label because HashMap.put overwrites.
		genderFemaleKey = ResourceUtils
				.getString(R.string.gender_female);
		genderMaleKey = ResourceUtils
				.getString(R.string.gender_male);
		genderBothKey = ResourceUtils
				.getString(R.string.gender_both);
		positionPopularKey = ResourceUtils
				.getString(R.string.position_popular);
		positionLocalKey = ResourceUtils
				.getString(R.string.position_local);
		positionLatestKey = ResourceUtils
				.getString(R.string.position_latest);

		filterLabels.put(genderFemaleKey,
				ResourceUtils.getString(R.string.gender_female_chinese));
		filterLabels.put(genderMaleKey,
				ResourceUtils.getString(R.string.gender_male_chinese));
		filterLabels.put(genderBothKey,
				ResourceUtils.getString(R.string.gender_both_chinese));
		filterLabels.put(positionPopularKey,
				ResourceUtils.getString(R.string.position_popular_chinese));
		filterLabels.put(positionLocalKey,
				ResourceUtils.getString(R.string.position_local_chinese));
		filterLabels.put(positionLatestKey,
				ResourceUtils.getString(R.string.position_latest_chinese));

		for (int i = 0; i < filterTopics.length; i++) {
			filterLabels.put(filterTopicsEnglish[i], filterTopics[i]);
		}
	}

	private void applyTypefaces() {
		commentTableButton.setTypeface(FontManager
				.getRegular());
		composeCommentEditText.setTypeface(FontManager
				.getRegular());
		feedViewText.setTypeface(FontManager
				.getRegular());
		feedCheerText.setTypeface(FontManager
				.getRegular());
		feedCommentText.setTypeface(FontManager
				.getRegular());
		feedBody.setTypeface(FontManager.getRegular());
		noVibingBottomText.setTypeface(FontManager
				.getRegular());
		noVibingButton.setTypeface(FontManager.getBold());
		noVibingTopText.setTypeface(FontManager
				.getRegular());
		cheeredMemberNumberText.setTypeface(FontManager.getBold());
		filterLabelTextview.setTypeface(FontManager
				.getBold());
	}

	public void animateCardToY(float y, int duration) {
		// Moves the card to y while snapping it back to cardX and zero rotation, so a half-dragged
		// card is straightened; overlays are cleared first, and no end listener is attached,
		// unlike animateCardMode.
		resetOverlays();
		ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(
				feedDraggableView, "rotation", 0.0f);
		ObjectAnimator yAnimator = ObjectAnimator.ofFloat(feedDraggableView,
				"y", y);
		ObjectAnimator xAnimator = ObjectAnimator.ofFloat(feedDraggableView,
				"x", cardX);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(duration);
		animatorSet.play(rotationAnimator).with(xAnimator).with(yAnimator);
		animatorSet.start();
	}
	
	public void animateCommentTable(float y, int duration,
			boolean runListener) {
		// When the table already sits at y no animation starts and no end listener runs, even if
		// runListener is true.
		if (feedInnerTable.getY() != y) {
			ObjectAnimator yAnimator = ObjectAnimator.ofFloat(feedInnerTable,
					"y", y);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(duration);
			animatorSet.play(yAnimator);
			animatorSet.start();
			if (runListener) {
				animatorSet.addListener(new AnimationEndListener(this));
			}
		}
	}

	public void animateCardMode(final CardMode viewMode) {
		// Centre returns to cardX and cardCenterOffset and clears the overlays; pass and cheer
		// keep the centre Y and move X to minus or plus screenWidth, fully off either side; the
		// three down modes keep cardX and move Y to screenHeight. Every move takes 250ms and ends
		// in CardAnimationEndListener with the mode.
		ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(
				feedDraggableView, "rotation", 0.0f);
		float targetY = cardCenterOffset;
		float targetX = cardX;
		switch (viewMode) {
		case FeedViewModeCenter:
			resetOverlays();
			break;
		case FeedViewModeLeftToPass:
			targetX = -screenWidth;
			break;
		case FeedViewModeRightToCheers:
			targetX = screenWidth;
			break;
		case FeedViewModeDownToHide:
		case FeedViewModeDownToDelete:
		case FeedViewModeDownToReport:
			targetY = screenHeight;
			break;
		default:
			break;
		}
		ObjectAnimator xAnimator = ObjectAnimator.ofFloat(feedDraggableView,
				"x", targetX);
		ObjectAnimator yAnimator = ObjectAnimator.ofFloat(feedDraggableView,
				"y", targetY);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(250);
		animatorSet.play(rotationAnimator).with(xAnimator).with(yAnimator);
		animatorSet.start();
		animatorSet.addListener(new CardAnimationEndListener(this, viewMode));
	}

	@Override
	public void trackEvent(EventCategory category, ActionType action,
			final String label) {
		// Forwards straight to the application's tracker.
		SobrrApp.getInstance().trackEvent(category, action, label);
	}

	@Override
	public void onNextFeed(Feed feed) {
		// A null post from the controller falls back to showing the controller's current post
		// again; if that is null too, nothing changes.
		if (feed == null) {
			showCurrentFeed();
		} else {
			setFeedWithState(feed, FeedState.NormalVibing);
		}
	}

	public void setFeedWithState(final Feed feedInfo, FeedState status) {
		// Does nothing once the view is gone. Reopens the gate and puts the card at y = -440 and
		// cardX before showFeedState, so the card always animates into the centre from above.
		if (getView() != null) {
			acceptingFeed = true;
			feedDraggableView.setY(-440.0f);
			feedDraggableView.setX(cardX);
			showFeedState(feedInfo, status);
		}
	}

	public void onFeedUserSelected(ChatThread selectedUser) {
		// When the selected person owns the current post the controller holds, otherwise it
		// advances; selectedUser must not be null because its id is read.
		if (currentFeed != null && currentFeed.getUser() != null
				&& currentFeed.getUser().getUserId()
						.equals(selectedUser.getUserId())) {
			feedController.hold();
		} else {
			feedController.advance();
		}
	}

	@Override
	public void onImageCaptured(Bitmap thumbnail) {
		// A null bitmap does nothing. With the in-app camera its fragment is popped first, so the
		// composer takes its place instead of stacking over it; after the system camera there is
		// nothing to pop.
		if (thumbnail != null) {
			if (AppState.getFragmentManager() != null && !usingSystemCamera) {
				AppState.getFragmentManager().popBackStack();
			}
			ComposeFeedFragment fragment = new ComposeFeedFragment();
			fragment.setBitmap(thumbnail);
			if (AppState.getFragmentManager() != null) {
				FragmentTransaction transaction = AppState
						.getFragmentManager().beginTransaction();
				transaction.a(R.id.content_frame, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	}

	@Override
	public void onHashTagClicked(String body) {
		trackEvent(EventCategory.ui_action, ActionType.button_press,
				"click hashtag:" + body + " on vibing");
	}

	public void setFeedLoading(boolean enabled) {
		// The first argument is always true; only enabled is passed through.
		feedController.setLoadingState(true, enabled);
	}

	@Override
	public boolean isLoading() {
		return feedProgressShown;
	}

	@Override
	public void onLoadingFinished() {
		hideFeedProgress();
		feedProgressShown = false;
	}

	@Override
	public void onLoadingStarted() {
		showFeedProgress();
		feedProgressShown = true;
	}

	@OnClick(R.id.feed_cheer_layout)
	public void cheersClicked() {
		// Needs a signed-in user, otherwise an error toast is shown. The toggle flips first and
		// the new selection decides the rest: selected means CHEERED and one more cheer,
		// unselected means PASSED and one fewer, so 4 cheers become 5. The state is sent before
		// the new count is stored and shown.
		trackEvent(EventCategory.ui_action, ActionType.button_press, "cheer button");
		if (ContactStore.getCurrentUser() != null) {
			if (currentFeed != null) {
				if (feedCheerButton.isSelected()) {
					setUncheeredState();
				} else {
					setCheeredState();
				}
				int cheerCount;
				if (feedCheerButton.isSelected()) {
					currentFeed.setCheerState(CheerState.CHEERED);
					cheerCount = currentFeed.getCheerCount() + 1;
				} else {
					currentFeed.setCheerState(CheerState.PASSED);
					cheerCount = currentFeed.getCheerCount() - 1;
				}
				currentFeed.sendCheerState(currentFeed.getCheerState());
				currentFeed.setCheerCount(cheerCount);
				String cheerCountText = ResourceUtils
						.formatCount(cheerCount)
						+ " "
						+ ResourceUtils.getString(R.string.cheer);
				feedCheerText.setText(cheerCountText);
				resizeCountLabels();
			}
		} else {
			ToastUtils.showError(ErrorMessage.Not_Signin_Error);
		}
	}

	@OnClick(R.id.write_comment_button)
	public void composeComment(EditText t) {
		// Shows the composer and forces the keyboard open for its field; clearComposeComment hides
		// both again.
		composeCommentView.setVisibility(View.VISIBLE);
		if (!composeCommentEditText.isFocused()) {
			composeCommentEditText.requestFocus();
		}
		InputMethodManager keyboard = (InputMethodManager) getActivity()
				.getSystemService(getActivity().INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(composeCommentEditText,
				InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void onNoMoreVibings() {
		// Each empty-state callback clears the card through setFeedWithState with a null post and
		// the matching state.
		setFeedWithState(null, FeedState.NoMoreVibings);
	}

	@Override
	public void onInviteFriends() {
		setFeedWithState(null, FeedState.InviteFrined);
	}

	@OnClick(R.id.comment_button)
	public void expandOrCollapseCommentTable() {
		// Ignored without a current post. Closing returns the table to its collapsed strip with
		// the end listener, discards the draft, recentres the card, lets the pager swipe again and
		// pans the window for the keyboard. Opening disables the comment layout's clicks, raises
		// the table to feedCommentsOpenY, lifts the card to the comment-mode margin, locks the
		// pager and resizes the window for the keyboard. AppState.activity must be a MainActivity.
		if (currentFeed != null) {
			if (commentTableExpanded) {
				trackEvent(EventCategory.ui_action, ActionType.comment_close, "comment close");
				animateCommentTable(feedCommentsCollapsedY, 300, true);
				commentTableButton.setText(R.string.show_comments);
				clearComposeComment();
				animateCardToY(cardCenterOffset, 300);
				((MainActivity) AppState.activity).setPagerScrollable(true);
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
			} else {
				trackEvent(EventCategory.ui_action, ActionType.comment_open, "comment open");
				feedCommentLayout.setClickable(false);
				animateCommentTable(feedCommentsOpenY, 300, false);
				commentTableButton.setText(ResourceUtils.getString(R.string.hide_comments));
				animateCardToY(ResourceUtils.getDimenPixels(R.dimen.feed_view_margin_top_with_comment), 300);
				((MainActivity) AppState.activity).setPagerScrollable(false);
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}
			// Both branches read the old value, so the flag is flipped only after them.
			commentTableExpanded = !commentTableExpanded;
		}
	}

	@Override
	public void onLocationNotAvailable() {
		setFeedWithState(null, FeedState.LocationNotAvailable);
	}

	@Override
	public void onFilterOpened() {
	}

	@Override
	public void onFilterChanged() {
		// An open table is closed first, then the feed reloads and the label text is rebuilt.
		if (isCommentTableExpanded()) {
			expandOrCollapseCommentTable();
		}
		setFeedLoading(true);
		buildFilterLabel();
	}

	public void dragToCheer() {
		// A drag right always records and sends CHEERED, slides the card off to the right and
		// drops the table below the screen.
		trackEvent(EventCategory.ui_action, ActionType.drag_vibing,
				"drag vibing card to cheer");
		setFeedCheerState(CheerState.CHEERED);
		animateCardMode(CardMode.FeedViewModeRightToCheers);
		animateCommentTable(feedCollapsedY, 400, false);
	}

	public void dragToPass() {
		// A cheer already given is kept: PASSED is recorded only when the post is not cheered, but
		// the card still slides off to the left.
		trackEvent(EventCategory.ui_action, ActionType.drag_vibing,
				"drag vibing card to pass");
		if (!feedCheerButton.isSelected()) {
			setFeedCheerState(CheerState.PASSED);
		}
		animateCardMode(CardMode.FeedViewModeLeftToPass);
		animateCommentTable(feedCollapsedY, 400, false);
	}

	public void dragToReport() {
		// Other users' posts are marked PASSED and leave downward in report mode; own posts leave
		// in delete mode with no state sent; without a post the card just recentres.
		trackEvent(EventCategory.ui_action, ActionType.drag_vibing,
				"drag vibing card to report or delete");
		if (currentFeed != null) {
			if (!currentFeed.isOwnFeed()) {
				setFeedCheerState(CheerState.PASSED);
				animateCardMode(CardMode.FeedViewModeDownToReport);
			} else {
				animateCardMode(CardMode.FeedViewModeDownToDelete);
			}
			animateCommentTable(feedCollapsedY, 400, false);
		} else {
			animateCardMode(CardMode.FeedViewModeCenter);
		}

	}

	public void showCurrentFeed() {
		// Nothing happens when the controller has no current post.
		Feed feed = feedController.getCurrent();
		if (feed != null) {
			setFeedWithState(feed, FeedState.NormalVibing);
		}
	}

	public void openComposeCamera() {
		// Devices whose model string contains a fixed substring use the system camera. All others
		// get the in-app camera fragment pushed onto the back stack under the tag SOBRR_CAMERA,
		// which onImageCaptured later pops.
		if (DeviceInfo.getModel().contains("HTC One")) {
			launchSystemCamera();
		} else {
			usingSystemCamera = false;
			SobrrCamera fragment = new SobrrCamera();
			fragment.setTitle2(ResourceUtils
					.getString(R.string.new_vibing));
			fragment.setListener(this);
			fragment.setShowRecommended(true);
			if (AppState.getFragmentManager() != null) {
				FragmentTransaction transaction = AppState
						.getFragmentManager().beginTransaction();
				transaction.b(R.id.content_frame, fragment,
						"SOBRR_CAMERA");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	}

	public boolean isCommentTableExpanded() {
		return commentTableExpanded;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppState.editorOpened = true;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3) {
				try {
					Bitmap thumbnail = BitmapUtils.normalizeOrientation(
							MediaStore.Images.Media.getBitmap(getActivity()
									.getContentResolver(), captureUri),
							true);
					// createScaledBitmap stretches to the exact size without keeping the aspect
					// ratio, so a 3000x4000 photo becomes a 1080x1080 square; the original is
					// recycled only when a new bitmap was made.
					Bitmap scaled = Bitmap.createScaledBitmap(thumbnail, 1080,
							1080, true);
					if (scaled != thumbnail) {
						thumbnail.recycle();
					}
					saveAndEditImage(scaled);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else if (requestCode == 2) {
				Uri savedImageUri = data.getData();
				try {
					Bitmap thumbnail = MediaStore.Images.Media.getBitmap(SobrrApp
							.getInstance().getContentResolver(), Uri.parse("file://"
							+ savedImageUri.getPath()));
					Bitmap scaled = Bitmap
							.createScaledBitmap(thumbnail, 640, 640, true);
					if (scaled != thumbnail) {
						thumbnail.recycle();
					}
					onImageCaptured(scaled);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its controller, lists and flags, across configuration changes;
		// only the view fields are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vibing_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		setInflater(layoutInflater);
		// Inflating with a null parent means the root's own layout params from the XML are not
		// applied against the container.
		rootView = layoutInflater.inflate(R.layout.feed_view, null);
		ButterKnife.inject(this, rootView);
		hideFeedProgress();
		initDimensions();
		loadFilterStrings();
		applyTypefaces();
		refreshFilterLabel();
		layoutFeedCard();
		styleCommentButton();
		positionFeedInnerTable();
		bindComposeFields();
		bindCommentListeners();
		bindTouchListener();
		bindClickListener();
		bindBodyTouchListener();
		bindResizeListener();
		setupGeoCoder();
		setHasOptionsMenu(true);
		return rootView;
	}

	/* event handlers */

	public void onEvent(ChatOpenedEvent event) {
		// Only picks made for a comment are handled, matching the source openCrewSelector gave the
		// picker.
		if (event.source == ChatSource.vibing_comment) {
			
			ChatThread selectedUser = event.thread;
			if (selectedUser != null) {
				String replyingTo = selectedUser.getName() + " ";
				CharSequence commentText = composeCommentEditText.getText();
				// The draft may reach at most 100 characters with the name and a space: a
				// 95-character draft plus "Ann " gives 99 and is accepted, while 98 plus 4 gives
				// 102 and shows an error.
				if (commentText.length() + replyingTo.length() > 100) {
					ToastUtils.showError(ErrorMessage.Max_Comment_Length_Error);
				} else {
					composeCommentEditText.append(replyingTo);
					if (!taggedUsers.contains(selectedUser)) {
						taggedUsers.add(selectedUser);
					}
				}
			}
			// The keyboard comes back and composingComment is cleared even when the name was
			// rejected or no person was chosen.
			ResourceUtils.showKeyboard(composeCommentEditText);
			EventBus.getDefault().f(event);
			composingComment = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than filter and compose return false so they fall through to other handlers.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_filt_vibing:
			showFilterPopup();
			if (filterPopup.isShowing()) {
				filterPopup.dismiss();
			} else {
				// The popup is anchored under the menu item's view and raised by 7dp; each tap
				// toggles it.
				filterPopup.showAsDropDown(
						getActivity().findViewById(R.id.action_filt_vibing), 0,
						-(int) ResourceUtils.dpToPx(7));
			}
			break;
		case R.id.action_compose_vibing:
			openComposeCamera();
			if (isCommentTableExpanded()) {
				expandOrCollapseCommentTable();
			}
			trackEvent(EventCategory.ui_action, ActionType.button_press, "new vibing");
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStart runs before onResume, so when skipResumeRefresh is set, onStart skips the feed
		// reload and this branch then clears the flag and skips re-sizing; the next start
		// refreshes normally.
		if (AppState.skipResumeRefresh) {
			AppState.skipResumeRefresh = false;
		} else {
			resizeToCard(feedImageView);
			resizeToCard(feedImageViewMask);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration here is paired with unregistration in onStop, so onEvent is only delivered
		// while the fragment is started.
		EventBus.getDefault().register(this);
		if (!AppState.skipResumeRefresh) {
			setFeedLoading(true);
		}
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@OnClick(R.id.post_comment_button)
	public void postComment(Button button) {
		// A non-empty draft trims tagged users against the text, disables the given button and
		// posts the comment with their ids; currentFeed must be set, since its id is read. An
		// empty draft only closes the composer. Either way the table is animated to its open
		// position.
		String text = composeCommentEditText.getText().toString();
		if (text.length() > 0) {
			ResourceUtils.trimTaggedUsers(taggedUsers, text);
			button.setEnabled(false);
			ApiClient.postComment(text, currentFeed.getId(),
					ContactStore.toIdList(taggedUsers),
					new PostCommentCallback(this));
		} else {
			clearComposeComment();
		}
		trackEvent(EventCategory.ui_action, ActionType.button_press, "comment post");
		animateCommentTable(feedCommentsOpenY, 300, false);
	}

	@OnClick(R.id.no_vibing_button)
	public void startInviteFriends() {
		// The choices come from the invite_people array and are handled by a listener built with
		// this fragment.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.invite_your_friends).setItems(
				R.array.invite_people, new InviteItemClickListener(this))
				.show();
	}
}
