/*
 * Shows one member's profile card and the actions that can be taken on it. The member arrives as a
 * sticky ProfileCardEvent when the activity registers with EventBus. initMemberRelated then swaps
 * in the cached friend copy, fills the views and buttons, and may ask the server for the full
 * record, which re-runs the same method. The more-options popup offers share, block, report and
 * break up; break up is listed only for friends. Sharing goes through ShareSDK, with an extra
 * entry that opens SelectConversionActivity. That choice comes back as a SelectConversionEvent or
 * SelectMemberEvent, which posts sticky ChatShareEvent and SendChatEvent pairs and then closes the
 * card.
 */
package com.vellanex.sobrr.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ProfileCardPopListAdapter;
import com.vellanex.sobrr.base.component.ConversationExtFieldData;
import com.vellanex.sobrr.base.component.chat.ChatShareMember;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.ChatShareEvent;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.event.SelectConversionEvent;
import com.vellanex.sobrr.base.event.SelectMemberEvent;
import com.vellanex.sobrr.base.event.SendChatEvent;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.event.VibeListEvent;
import com.vellanex.sobrr.base.exceptions.AppManager;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.LanguageUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UIUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.CustomGifView;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMConversation;
import com.makeramen.RoundedDrawable;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCardActivity extends Activity {
	RelativeLayout profileLayout;
	RoundedImageView background;
	RelativeLayout loadingLayout;
	private CustomGifView gifView;
	RoundedImageView avatar;
	ImageView genderImage;
	TextView usernameTextView;
	TextView subtitleTextView;
	ImageView celebrityImageView;
	TextView cheerPointsText;
	ImageButton moreOptionsButton;
	ProgressBar profileCardProgress;
	Button leftButton;
	Button rightButton;
	ImageView largeImage;

	private ProfileCardPopListAdapter popListAdapter;
	private PopupWindow popWindow;
	
	/**
	 * The member being shown. It is set by onEvent(ProfileCardEvent), replaced by the friend-cache
	 * copy in initMemberRelated, and replaced again by the server copy in fetchMoreInformation.
	 * The avatar, background and chat handlers check it for null before using it.
	 */
	private DBFreeMember mMember;
	
	/**
	 * Created on the first avatar tap by initPicassoTarget and kept in a field. Picasso holds
	 * targets only weakly, so the field keeps the target reachable while a load runs; onDestroy
	 * cancels it.
	 */
	private Target enlargeAvatarTarget;
	/**
	 * Built once by initBackgroundLoadingTarget and reused for every background load of the
	 * current member.
	 */
	private Target backgroundLoadingTarget;
	/**
	 * Becomes true after a getMember response has been parsed. From then on fetchMoreInformation
	 * sends no request, and initLeftButtonForNotFriend makes the add-friend button clickable.
	 */
	private boolean alreadyFetchMemberInformation;
	Bitmap avatarThumbnail;

	/**
	 * Created during field initialisation on the main thread, so the delayed finish posted by exit
	 * runs on that thread.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Registered with AppManager here and removed in onDestroy through finishTargetActivity.
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.profile_card_view);
		initView();
		initEvent();
		// Sticky registration delivers a pending ProfileCardEvent at once. That is why it comes
		// after initView: onEvent writes straight into the views.
		EventBus.getDefault().registerSticky(this);
		resizeComponents();
	}

	private void initView() {
		profileLayout = (RelativeLayout) this.findViewById(R.id.profile_Card_layout);
		background = (RoundedImageView) this.findViewById(R.id.profile_card_background);
		loadingLayout = (RelativeLayout) this.findViewById(R.id.profile_card_loading_view_layout);
		gifView = (CustomGifView) findViewById(R.id.profile_card_gifview);
		// Animated loading image shown in loadingLayout until a background bitmap is available.
		gifView.setMovieResource(R.drawable.loading);

		avatar = (RoundedImageView) this.findViewById(R.id.profile_card_avatar);
		genderImage = (ImageView) this.findViewById(R.id.profile_card_gender_image);
		usernameTextView = (TextView) this.findViewById(R.id.profile_card_name);
		subtitleTextView = (TextView) this.findViewById(R.id.profile_card_subtitle);
		celebrityImageView = (ImageView) this.findViewById(R.id.profile_card_celebrity);
		cheerPointsText = (TextView) this.findViewById(R.id.profile_card_cheer_points_text);
		moreOptionsButton = (ImageButton) this.findViewById(R.id.profile_card_more_options);
		profileCardProgress = (ProgressBar) findViewById(R.id.profile_card_progress);
		leftButton = (Button) this.findViewById(R.id.left_button);
		rightButton = (Button) this.findViewById(R.id.right_button);
		largeImage = (ImageView) this.findViewById(R.id.profile_large);
		
		// Regular typefaces are the starting state; initMemberRelated switches the name and
		// subtitle to the light typeface once the member data is known.
		usernameTextView.setTypeface(FontUtil.getRegularTypeFace());
		subtitleTextView.setTypeface(FontUtil.getRegularTypeFace());
		leftButton.setTypeface(FontUtil.getRegularTypeFace());
		rightButton.setTypeface(FontUtil.getRegularTypeFace());
	}

	/**
	 * The left-button chat listener set here is replaced for REQUESTED_TO_ME members and for
	 * non-official NOT_FRIEND members. For friends, temporary friends and official accounts it
	 * stays in effect.
	 */
	private void initEvent() {
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startImageShowActivity();
			}
		});
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the member has arrived.
				if (mMember!=null) {
					enlargeAvatar();
				}
				
			}
		});
		moreOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup and its adapter are built fresh on every tap, so the option list
				// always matches the member's current friendship.
				initPopupWindow();
				initPopDataAndShow();
			}
		});
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sobrrChatButtonPressed();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastVibingButtonPressed();
			}
		});		
		largeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackToOriginalState();
			}
		});	
	}

	/**
	 * Opens the background picture alone in the full-screen viewer; the tap is ignored before the
	 * member is known.
	 */
	private void startImageShowActivity() {
		if (mMember != null) {
			Intent i = new Intent(this, FeedImageShowActivity.class);
			i.putExtra("feedImageUrl", mMember.getBackground_url_qiniu());
			i.putExtra("imageShowingType", FeedImageShowActivity.IMAGE_ONLY);
			startActivity(i);
		}
	}

	/**
	 * Loads the avatar in two steps. The small-size URL goes into enlargeAvatarTarget first. That
	 * target then shows largeImage and loads the full avatar, with the small bitmap as
	 * placeholder, so a picture appears before the large file arrives.
	 */
	private void enlargeAvatar() {
		sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
				GoogleAnalyticsTrackerCategory.Action.button_press, "avatar from profile card");
		String avatarUrl = mMember.getAvatar_url();
		String smallAvatarUrl = UrlUtil.transformToSmallPicUrl(avatarUrl);
		if (enlargeAvatarTarget==null) {
			initPicassoTarget();
		}
		SobrrActionUtil.getPicassoInstance().load(smallAvatarUrl).into(enlargeAvatarTarget);
	}
	
	/**
	 * Asks the chat screen to open a one-to-one chat with this member, then closes the card 300 ms
	 * later through exit. Without a member only an error banner appears.
	 */
	void sobrrChatButtonPressed() {
		sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press,
				"currentReadingChat from profile card");
		if (mMember != null) {
			EventBus.getDefault().post(new SendChatEvent(EMConstant.CHATTYPE_SINGLE, mMember));
			exit();
		} else {
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Get_Member_Error);
		}

	}

	/**
	 * Fetches the member's most recent feeds. The button stays disabled and the progress bar
	 * visible until the handler reaches its last two statements, which run after success, error
	 * and JSONException alike.
	 */
	void lastVibingButtonPressed() {
		rightButton.setEnabled(false);
		profileCardProgress.setVisibility(View.VISIBLE);
		sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press,
				"last vibing from profile card");
		// The empty string is passed as the cursor argument for this first request.
		NetworkUtil.getLastFeedFromSender(mMember.getRemote_id().toString(), "",
				new SobrrResponseHandler() {
					@Override
					public void handle(int responseCode, JSONArray errors, JSONObject response) {
						try {
						if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
								JSONArray feedDictArr = response.getJSONArray(NetworkConstants.BACKEND_FEEDS);
								// An empty feeds array means the member has nothing recent, shown
								// as a No_Last_Vibing banner that names the member.
								if (feedDictArr.length() == 0) {
									SobrrMessageBanner.showErrorBanner(
											SobrrErrorType.No_Last_Vibing_Error, mMember);
								} else {
									String cursor = response
											.getString(NetworkConstants.BACKEND_CURSOR);
									ArrayList<DBFreeFeed> feeds = new ArrayList<DBFreeFeed>();
									for (int i = 0; i < feedDictArr.length(); i++) {
										DBFreeFeed f = new DBFreeFeed(feedDictArr.getJSONObject(i));
										String imageUrl = f.getPicture();
										// For pictures not hosted on S3, the thumbnail is fetched
										// into Picasso's cache ahead of display. Videos that
										// FileCacheUtil says need caching are downloaded at the
										// same point.
										if (!UrlUtil.isS3Url(imageUrl)) {
											String thumbnailUrl = f.getThumbnail();
											SobrrActionUtil.getPicassoInstance().load(thumbnailUrl).fetch();
										}
										if (FileCacheUtil.isFeedVideoNeedCache(f)) {
											FileCacheUtil.fetchFeedVideo(f);
										}
										feeds.add(f);
									}
									// Exactly one feed is posted as a plain event for the main
									// screen. Every other activity is finished and this one
									// closes. The early return skips re-enabling the button
									// because the card is gone.
									if (feeds.size() == 1) {
										EventBus.getDefault().post(feeds.get(0));
										AppManager.getAppManager().finishAllActivityExceptMain();
										finish();
										return;
									}
									// Several feeds are reversed before display, e.g. a response
									// order [a, b, c] becomes [c, b, a]. The activity is started
									// first and the VibeListEvent is posted sticky, so the new
									// screen receives it when it registers. The cursor travels
									// with it for paging.
									Collections.reverse(feeds);
									SobrrActionUtil.getSobrrAppInstance().startVibeListActivity();
									VibeListEvent skvel = new VibeListEvent(feeds, null,
											VibingCardShowingType.RECENT_VIBING, cursor);
									skvel.member = mMember;
									EventBus.getDefault().postSticky(skvel);									
								}
							} else {
								SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors,
										response);
							}
						} catch (JSONException e) {
							SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors,
									response);
						}
						rightButton.setEnabled(true);
						profileCardProgress.setVisibility(View.INVISIBLE);
					}
				});
	}
	
	/**
	 * Hides the enlarged avatar, playing the zoom-out animation as it goes.
	 */
	void goBackToOriginalState() {
		Animation zoomOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.card_avatar_zoom_out);
		largeImage.setAnimation(zoomOutAnimation);
		largeImage.setVisibility(View.GONE);

	}

	
	private void initPopupWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_pop_list, null);
		// -2 is WRAP_CONTENT, so the popup sizes itself to its list.
		this.popWindow = new PopupWindow(view, -2, -2);
		this.popWindow.setFocusable(true);
		this.popWindow.setOutsideTouchable(true);
		// Together with focusable and outside-touchable, the background drawable lets a tap
		// outside the popup close it.
		this.popWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		ListView popListView = (ListView) this.popWindow.getContentView().findViewById(R.id.layout_pop_list_view);
		this.popListAdapter = new ProfileCardPopListAdapter(this);
		popListView.setAdapter(this.popListAdapter);
		popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Recomputed on each click from the member's current friendship, because a break
				// up can change it while the card is open.
				boolean isFriend = false;
			  	if (mMember.getFriendship() == FriendshipType.IS_FRIEND || mMember.getFriendship() == FriendshipType.TEMPORARY)
			  	  isFriend = true;
			  	String message;

			  	// Position 1 selects the block-success text and any other position the report
			  	// text. Only the block and report requests use the handler that shows it.
			  	if (position == 1)
		        	message = ProfileCardActivity.this.getString(R.string.block_user_success);
			  	else {
		        	message = ProfileCardActivity.this.getString(R.string.report_user_success);
			  	}
			  	final String bannerMessage = message;
			  	
			  	// Shared by block and report. On success it shows the banner, lets
			  	// MemberController drop the member locally and posts UpdateFriendStatusEvent so
			  	// other screens refresh their friend state.
			  	final SobrrResponseHandler blockOrReportHandler = new SobrrResponseHandler() {
			  		@Override
			  		public void handle(int responseCode, JSONArray errors, JSONObject response) {
			  			if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
			  				SobrrMessageBanner.showMessageBanner(bannerMessage);
			  				MemberController.getInstance().blockOrReportOrDeleteUser(mMember);
			  			    EventBus.getDefault().post(new UpdateFriendStatusEvent());
			  			} else
			  				SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
			  		}
			  	};
			  	
				// Positions follow the order of the list built in initPopDataAndShow: 0 share, 1
				// block, 2 report, 3 break up. That order must stay in step with the list, or a
				// tap will trigger the wrong action.
				switch (position) {
				case 0:// share
					showShare();
					break;
			  	case 1:// block
				      sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "block user from profile card");
				      NetworkUtil.blockUser(mMember.getRemote_id(), blockOrReportHandler);
				      break;
			    case 2:// report
		    	  sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "report user from profile card");
		    	  NetworkUtil.reportUser(mMember.getRemote_id(), blockOrReportHandler);
			      break;
			  	case 3:// break up
			  		// Position 3 exists only in the four-item friend list. For a non-friend this
			  		// branch only records a cancel event.
			  		if (isFriend) {
			  			sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "delete user from profile card");
			  			NetworkUtil.deleteFriendship(mMember.getFriendship_id(), new SobrrResponseHandler() {
			  				@Override
			  				public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
			  					if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
			  						MemberController.getInstance().blockOrReportOrDeleteUser(mMember);
			  						// After the friendship is deleted the card is rebuilt from the
			  						// updated member, so the subtitle and buttons reflect the new
			  						// state.
			  						initMemberRelated();
			  					    EventBus.getDefault().post(new UpdateFriendStatusEvent());
			  					} else {
			  						SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
			  					}
			  				}
      						});
			  			} else
			  				sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "cancel options from profile card");
			  		      
			  	      break;
			  	default:
			  		sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "cancel options from profile card");
				      
			  	      break;
				}
				// The popup closes after every item, including the ones that only send a request.
				popWindow.dismiss();
			}
		});
		this.popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// Restores the window to full opacity when the popup closes.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0F;
				getWindow().setAttributes(lp);
			}
		});
	}

	private void initPopDataAndShow() {
		// Friends and temporary friends get four entries (share, block, report, break up) and
		// everyone else gets three. The icon and text lists are parallel and their indexes are the
		// positions read by the click switch.
		boolean isFriend = mMember.getFriendship() == FriendshipType.IS_FRIEND || mMember.getFriendship() == FriendshipType.TEMPORARY;
	
		List<Integer> iconList = new ArrayList<Integer>();
		List<String> textList = new ArrayList<String>();
	
		if (isFriend) {
		  iconList.add(R.drawable.share);
		  	  iconList.add(R.drawable.profile_card_nav_block);
		  	  iconList.add(R.drawable.profile_card_nav_report);
		  	  iconList.add(R.drawable.profile_card_nav_breakup);
		  	  textList.add(getString(R.string.share_user));
	  	      textList.add(getString(R.string.block_user));
	  	      textList.add(getString(R.string.report_user));
	  	      textList.add(getString(R.string.breakup_user));
		} 	else 
		{
		  iconList.add(R.drawable.share);
		  	  iconList.add(R.drawable.profile_card_nav_block);
		 	  iconList.add(R.drawable.profile_card_nav_report);     
		      textList.add(getString(R.string.share_user));
		      textList.add(getString(R.string.block_user));
			  textList.add(getString(R.string.report_user));        
			}
		popListAdapter.updateData(iconList, textList);
		// Drops the popup below the options button, 15 pixels lower.
		popWindow.showAsDropDown(moreOptionsButton, 0, 15); 
	
	}
	  private String getRightButtonText() {
		    // Outside Chinese the recent-vibing string is used as it stands. For Chinese it is
		    // used as a format string, filled with the his-or-her word chosen from the member's
		    // gender.
		    String rightButtonText = SobrrConstants.getSobrrString(R.string.recent_vibing);
		    if (LanguageUtil.systemLanguageIsChinese()) {
		      String hisOrHerString = MemberController.getHisOrHer(this.mMember.getGender().shortValue());
		      
		      rightButtonText = String.format(SobrrConstants.getSobrrString(R.string.recent_vibing), new Object[] { hisOrHerString });
		    }
		    return rightButtonText;
	  }
	  
	  /**
	   * Both callbacks open largeImage with the zoom-in animation and load the full avatar into
	   * it; they differ only in the placeholder. A loaded thumbnail becomes a rounded rectangle
	   * with 5 dp corners, not an oval. A failed one falls back to the gender placeholder.
	   */
	  private void initPicassoTarget() {
		  enlargeAvatarTarget = new Target() {
				public void onPrepareLoad(Drawable arg0) {
					
				}
				
				@Override
				public void onBitmapLoaded(Bitmap thumbImage, Picasso.LoadedFrom loadfrom) {
					largeImage.setVisibility(View.VISIBLE);
					Animation zoomInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.card_avatar_zoom_in);
					largeImage.setAnimation(zoomInAnimation);
					RoundedDrawable roundAvatarThumbnail = new RoundedDrawable(thumbImage); 
					roundAvatarThumbnail.setOval(false);
					roundAvatarThumbnail.setCornerRadius(SobrrConstants.dpToPixels(5));
					SobrrActionUtil.getPicassoInstance().load(mMember.getAvatar_url())
							.placeholder(roundAvatarThumbnail)
							.into(largeImage);								
					
				}
				
				@Override
				public void onBitmapFailed(Drawable arg0) {
					largeImage.setVisibility(View.VISIBLE);
					Animation zoomInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.card_avatar_zoom_in);
					largeImage.setAnimation(zoomInAnimation);
					SobrrActionUtil.getPicassoInstance().load(mMember.getAvatar_url())
							.placeholder(SobrrConstants.getAvatarPlaceholder(mMember.getGender().shortValue()))
							.into(largeImage);														
				}
			};
	  }
	  
	private void resizeComponents () {
		// The card is square and both sides use the value returned for 0.94f. If that value is
		// 1000, the card is 1000 by 1000, and each button is 400 wide (×0.4) and 120 tall
		// (×0.4×0.3). The left button's top margin is the value returned for 0.75f.
		profileLayout.setLayoutParams(new FrameLayout.LayoutParams((int) SobrrConstants.getPercentageDeviceWidth(0.94f),
				(int) SobrrConstants.getPercentageDeviceWidth(0.94f))
		);
		RelativeLayout.LayoutParams leftButtonLayoutParams = (RelativeLayout.LayoutParams)leftButton.getLayoutParams();
		leftButtonLayoutParams.width = (int)(SobrrConstants.getPercentageDeviceWidth(0.94f) * 0.4);
		leftButtonLayoutParams.height = (int)(SobrrConstants.getPercentageDeviceWidth(0.94f) * 0.4 * 0.3);
		leftButtonLayoutParams.topMargin = (int) (SobrrConstants.getPercentageDeviceWidth(0.75f));
		leftButton.setLayoutParams(leftButtonLayoutParams);
		RelativeLayout.LayoutParams rightButtonLayoutParams = (RelativeLayout.LayoutParams)rightButton.getLayoutParams();
		rightButtonLayoutParams.width = (int)(SobrrConstants.getPercentageDeviceWidth(0.94f) * 0.4);
		rightButtonLayoutParams.height = (int)(SobrrConstants.getPercentageDeviceWidth(0.94f) * 0.4 * 0.3);
		rightButton.setLayoutParams(rightButtonLayoutParams);
	}

	// google analytics
	@Override
	protected void onStart() {
		super.onStart();
		// Sets the page name each time the card becomes visible, so the tracker reports this page
		// after returning from another screen.
		initTracker();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering and cancelling both Picasso targets stop network callbacks from writing
		// into views of a destroyed activity.
		EventBus.getDefault().unregister(this);
		if (enlargeAvatarTarget != null) {
			SobrrActionUtil.getPicassoInstance().cancelRequest(enlargeAvatarTarget);
		}
		if (backgroundLoadingTarget != null) {
			SobrrActionUtil.getPicassoInstance().cancelRequest(backgroundLoadingTarget);
		}
		AppManager.getAppManager().finishTargetActivity(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Disabling the transition here applies to every way the card closes, including exit and
		// the event handlers.
		overridePendingTransition(0, 0);
	}

	// finish this activity after a short delay.
	private void exit() {
		// finish is delayed 300 ms after posting SendChatEvent.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 300);
	}

	private void initTracker() {
		SobrrActionUtil.getSobrrAppInstance().setPageNameIntoTracker(
				SobrrConstants.getSobrrString(R.string.profile_card_page));
	}


	/**
	 * Used only for the user's own profile, where neither chat nor friend actions apply.
	 */
	private void hideButtons() {
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
	}

	// profile card event.
	public void onEvent(ProfileCardEvent profileCardEvent) {
		// Each delivered card event replaces the member and rebuilds every member-dependent view.
		mMember = profileCardEvent.member;
		initMemberRelated();
	}

	/**
	 * Renders the card for mMember. It prefers the friend-cache copy with the same remote id,
	 * because that copy carries the current friendship state. It is called again after a break up
	 * and after the server returns the full member.
	 */
	private void initMemberRelated() {
		if (mMember != null) {
              if (MemberController.getInstance().getFriendRelatedMemberByRemoteId(
              mMember.getRemote_id()) != null)
				mMember = MemberController.getInstance().getFriendRelatedMemberByRemoteId(
						mMember.getRemote_id());

			// An empty username means only a partial member is known. Nothing is rendered, and the
			// card fills in when the getMember response calls this method again.
			if (TextUtils.isEmpty(mMember.getUsername())) {
				fetchMoreInformation();
			}else{
				// Each view is looked up again if its field is null before it is written.
				if (usernameTextView==null) {
					usernameTextView = (TextView) this.findViewById(R.id.profile_card_name);
				}
				if (usernameTextView != null) {
					usernameTextView.setText(mMember.getUsername());
					usernameTextView.setTypeface(FontUtil.getLightTypeFace());
				}
				String subtitleText = "";
				// Subtitle by friendship: TEMPORARY shows the time left before expiry, counted
				// from state_changed_at; IS_FRIEND shows the crew label; every other type starts
				// empty.
				switch (mMember.getFriendship()) {
				case TEMPORARY:
					subtitleText = SobrrConstants.getTimeIntervalBeforeExpiration(mMember
							.getState_changed_at());
					break;
				case IS_FRIEND:
					subtitleText = SobrrConstants.getSobrrString(R.string.crew);
					break;
			  	  case REQUESTED_TO_ME:
				  	  subtitleText = "";
				  break;
				default:
					subtitleText = "";
					break;
				}
				// When a location manager exists and gives a non-empty distance, the distance is
				// added to the subtitle. It stands alone if the subtitle is empty; otherwise it
				// follows after a spaced middle dot, as in "crew · <distance>".
				if (SobrrActionUtil.getLocationManager() != null
						&& !SobrrActionUtil.getLocationManager()
								.getDistanceFromMe(mMember.getLatitude(), mMember.getLongitude())
								.equals("")) {
					if (subtitleText.isEmpty()) {
						subtitleText = SobrrActionUtil.getLocationManager().getDistanceFromMe(
								mMember.getLatitude(), mMember.getLongitude());
					} else {
						subtitleText += " \u00b7 "
								+ SobrrActionUtil.getLocationManager().getDistanceFromMe(
										mMember.getLatitude(), mMember.getLongitude());
					}
				}
				if (subtitleTextView==null) {
					subtitleTextView = (TextView) this.findViewById(R.id.profile_card_subtitle);
				}
				if (subtitleTextView != null) {
					// An empty subtitle removes the view from the layout rather than showing a
					// blank line.
					if (subtitleText.isEmpty()) {
						subtitleTextView.setVisibility(View.GONE);
					}else{
						subtitleTextView.setText(subtitleText);
						subtitleTextView.setTypeface(FontUtil.getLightTypeFace());
					}
				}
				if (celebrityImageView==null) {
					celebrityImageView = (ImageView) this.findViewById(R.id.profile_card_celebrity);
				}
				if (celebrityImageView != null && mMember.getIs_celebrity()) {
					celebrityImageView.setVisibility(View.VISIBLE);
				} else {
					celebrityImageView.setVisibility(View.GONE);
				}
				if (cheerPointsText==null) {
					cheerPointsText = (TextView) this.findViewById(R.id.profile_card_cheer_points_text);
				}
				if (cheerPointsText!=null) {
					// Shows the count, a space and the lowercased cheer word, which
					// changeToPluralFormIfNecessary chooses from the count; a count of 3 gives "3
					// " followed by that word.
					cheerPointsText.setText(mMember.getCheersCount().toString() + " "
						+ SobrrConstants.changeToPluralFormIfNecessary(mMember.getCheersCount().longValue(),
								SobrrConstants.getSobrrString(R.string.cheer).toLowerCase()));
				}
				UIUtil.setMemberAvatarImageView(avatar, mMember);
				// Gender 0 gets the male icon and any other value the female one.
				if (mMember.getGender().shortValue() == 0) {
					genderImage.setImageDrawable( 
							SobrrConstants
							.getSobrrDrawerable(R.drawable.feed_gender_male));
				}else{
					genderImage.setImageDrawable( 
							SobrrConstants
							.getSobrrDrawerable(R.drawable.feed_gender_female));
				}
				// The background is tried in order. First the full image from the LRU cache. Then
				// its small-URL thumbnail, which hides the spinner while the full image still
				// loads through backgroundLoadingTarget. If neither is cached the spinner shows
				// until that load ends. An empty URL leaves the spinner visible until
				// fetchMoreInformation supplies one.
				initBackgroundLoadingTarget();
				if (!TextUtils.isEmpty(mMember.getBackground_url_qiniu())) {
					Bitmap backgroundBitmap= SobrrActionUtil.getLruCacheInstance().getValueByUri(mMember.getBackground_url_qiniu());
					if (backgroundBitmap!=null) {
						background.setImageBitmap(backgroundBitmap);
						loadingLayout.setVisibility(View.GONE);
					}else{
						Bitmap thumbnailBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(UrlUtil.transformToSmallPicUrl(mMember.getBackground_url_qiniu()));
						if (thumbnailBitmap!=null) {
							background.setImageBitmap(thumbnailBitmap);
							loadingLayout.setVisibility(View.GONE);
						}else{
							loadingLayout.setVisibility(View.VISIBLE);
						}
						SobrrActionUtil.getPicassoInstance().load(mMember.getBackground_url_qiniu()).into(backgroundLoadingTarget);
					}
				}else{
					loadingLayout.setVisibility(View.VISIBLE);
				}
				
				initLeftAndRightButton();
				// After the first successful fetch, or once a background URL is known, this call
				// sends no request.
				fetchMoreInformation();
			}
			
		}		
	}

	/**
	 * Sets the right button's text and hides its progress bar, then chooses the left button by
	 * friendship. IS_FRIEND and TEMPORARY have no case, so they keep the chat listener from
	 * initEvent.
	 */
	private void initLeftAndRightButton() {
	    this.rightButton.setText(getRightButtonText());
	    this.profileCardProgress.setVisibility(View.INVISIBLE);
	    FriendshipType friendshipType = this.mMember.getFriendship();
	    switch (friendshipType) {
	    case REQUESTED_TO_ME:
	    	initLeftButtonForRequestToMe();
	    	break;
	    case REQUESTED_BY_ME:
	    	initLeftButtonForRequestByMe();
	    	break;
	    case NOT_FRIEND:
	    	initLeftButtonForNotFriend();
	    	break;
	    case IS_ME:
	    	initLeftButtonForMe();
	    	break;
	    default:
	      break;
	    }
	}
	
	private void fetchMoreInformation(){
		// Requests the full member only once, and only while the background URL is empty; that
		// empty field is what marks the stored member as partial.
		if (!alreadyFetchMemberInformation&&mMember!=null&&TextUtils.isEmpty(mMember.getBackground_url_qiniu())) {
			  NetworkUtil.getMember(mMember.getRemote_id().toString(), new SobrrResponseHandler() {			    	
			    	@Override
			  		public void handle(int responseCode, JSONArray errors, JSONObject response) {
			    		if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)){
			    			try {
			    					// Uses the first element of the members array. An empty array
			    					// makes getJSONObject throw; the exception is printed and the
			    					// flag stays false.
			    					JSONObject memberJsonObject =  response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS).getJSONObject(0);
								  	if(memberJsonObject != null && memberJsonObject.length() > 0) {
								  		DBFreeMember newMember = MemberController.createMember(memberJsonObject);
								  		updateCurrentMember(newMember);
								  		// Re-rendering happens before the flag is set, so the
								  		// nested initMemberRelated call reaches
								  		// fetchMoreInformation with the flag still false. It then
								  		// depends on the new member's background URL being
								  		// non-empty to avoid a second request.
								  		initMemberRelated();
								  	}		
								  	alreadyFetchMemberInformation = true;							  	
							} catch (JSONException e) {
								e.printStackTrace();
							}	
			    			
					  	}else{
					  		SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
					    }
			    	}
			    	});
			  }
	}
	/**
	 * The current member is replaced only when both the old and the new member are non-null.
	 */
	private void updateCurrentMember(DBFreeMember newMember){
		if (newMember!=null&&mMember!=null) {
			mMember = newMember;
		}
	}
	
	/**
	 * Accepting a request relabels the button to chats and points it at the chat action, but only
	 * when MemberController reports success. On failure the accept label and listener stay in
	 * place.
	 */
	private void initLeftButtonForRequestToMe(){
		leftButton.setText(SobrrConstants.getSobrrString(R.string.accept));
		leftButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
			    ProfileCardActivity.this.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "accept friend from profile card");
			    MemberController.getInstance().handleFriendshipRequest(ProfileCardActivity.this.mMember, true, new SobrrResponseHandler() {
			      @Override
				public void handle(boolean success) {
			        if (success) {
			        EventBus.getDefault().post(new UpdateFriendStatusEvent());
			          ProfileCardActivity.this.leftButton.setText(SobrrConstants.getSobrrString(R.string.chats));
			          
			          ProfileCardActivity.this.leftButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			        	  ProfileCardActivity.this.sobrrChatButtonPressed();
			        	  }
			        	  });
			        	  }
			        }
			      });
			      }
			    });
	}
	/**
	 * Shows pending and blocks the button while the member's answer to our request is outstanding.
	 */
	private void initLeftButtonForRequestByMe(){
		leftButton.setText(SobrrConstants.getSobrrString(R.string.pending));
		leftButton.setClickable(false);
	}
	
	private void initLeftButtonForNotFriend(){
		leftButton.setText(SobrrConstants.getSobrrString(R.string.add_friend));
		// While the member record is still partial the button cannot be pressed. It becomes
		// clickable when initMemberRelated runs again with the fetched member.
		if (TextUtils.isEmpty(mMember.getBackground_url_qiniu())&&!alreadyFetchMemberInformation) {
			leftButton.setClickable(false);
		}else{
			leftButton.setClickable(true);
			// Official accounts are relabelled chats and keep the initEvent chat listener instead
			// of offering a friend request.
			if (mMember.getIs_official()) {
				leftButton.setText(SobrrConstants.getSobrrString(R.string.chats));
			}else{
				leftButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
								GoogleAnalyticsTrackerCategory.Action.button_press,
								"add friend from profile card");
						// The label switches to pending as soon as the button is tapped, before
						// the server answers.
						leftButton.setText(SobrrConstants.getSobrrString(R.string.pending));
						NetworkUtil.sendFriendRequest(mMember.getRemote_id(), null,
								new SobrrResponseHandler() {
									@Override
									public void handle(int responseCode, JSONArray errors,
											JSONObject response) {
										if (SobrrErrorUtil.isErrorFree(responseCode, errors,
												response)) {
											// On success the new state is saved through
											// MemberController and announced, so a later rebuild
											// shows the pending button.
											mMember.setFriendship(FriendshipType.REQUESTED_BY_ME);
											MemberController.getInstance().update(mMember);
											EventBus.getDefault().post(new UpdateFriendStatusEvent());
										} else if (SobrrErrorUtil.isBackendErrorOfType(errors,
												(short) 1)) {									
											SobrrMessageBanner
													.showErrorBanner(SobrrErrorType.Friendship_Already_Exists_Error);
										} else {
											SobrrErrorUtil.showNetworkOrBackendError(responseCode,
													errors, response);
										}
									}
								});
					}
				});
			}			
		}
	}
	/**
	 * On the user's own card, the chat, vibing and options controls are all hidden.
	 */
	private void initLeftButtonForMe(){
		hideButtons();
		this.moreOptionsButton.setVisibility(View.GONE);
	}
	private void initBackgroundLoadingTarget(){
		if (backgroundLoadingTarget==null) {
			backgroundLoadingTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable arg0) {
					System.out.println("onPrepareLoad");
				}

				@Override
				public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom arg1) {
					System.out.println("onBitmapLoaded");
					background.setImageBitmap(bm);
					loadingLayout.setVisibility(View.GONE);
				}

				@Override
				public void onBitmapFailed(Drawable arg0) {
					System.out.println("onBitmapFailed");
				}
			};
		}
	}
	private void sendClickTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action,
			String label) {
		SobrrActionUtil.getSobrrAppInstance().sendTracker(category, action, label);
	}
	
	public void onEvent(SelectMemberEvent selectMemberEvent) {
		// Only event type 3 is handled here; other types are left alone. Removing the sticky copy
		// keeps it from being delivered again.
		if (selectMemberEvent.eventType == 3) {
			EventBus.getDefault().removeStickyEvent(selectMemberEvent);
			DBFreeMember member = selectMemberEvent.member;
			// The shared profile is this card's member; the selected member is the chat recipient.
			// Nothing happens unless the chat client is logged in.
			if (member != null && EMChat.getInstance().isLoggedIn()) {
				ChatShareEvent chatShareEvent = new ChatShareEvent();
				chatShareEvent.shareType = EMConstant.CHAT_TYPE_SHARE_TYPE_USER;
				ChatShareMember chatShareMember = new ChatShareMember();
				chatShareMember.setName(mMember.getUsername());
				chatShareMember.setId(mMember.getRemote_id());
				chatShareMember.setGender(mMember.getGender());
				chatShareMember.setAvatarUrl(mMember.getAvatar_url());
				chatShareEvent.shareAttachment = FastJsonTool.createJsonString(chatShareMember);
				// The share attachment is posted sticky before the chat request, so it is in place
				// when the chat screen opens.
				EventBus.getDefault().postSticky(chatShareEvent);
				EventBus.getDefault().postSticky(
						new SendChatEvent(EMConstant.CHATTYPE_SINGLE, selectMemberEvent.member));
				exit();
			}
		}
	}
	
	/**
	 * Receives the conversation chosen in SelectConversionActivity, which the custom share entry
	 * opens, and sends the card's member there as a user share.
	 */
	public void onEvent(SelectConversionEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		EMConversation conversation = event.conversation;
		if (conversation != null && EMChat.getInstance().isLoggedIn()) {
			ChatShareEvent chatShareEvent = new ChatShareEvent();
			chatShareEvent.shareType = EMConstant.CHAT_TYPE_SHARE_TYPE_USER;
			ChatShareMember chatShareMember = new ChatShareMember();
			chatShareMember.setName(mMember.getUsername());
			chatShareMember.setId(mMember.getRemote_id());
			chatShareMember.setGender(mMember.getGender());
			chatShareMember.setAvatarUrl(mMember.getAvatar_url());
			chatShareEvent.shareAttachment = FastJsonTool.createJsonString(chatShareMember);
			SendChatEvent sendChatEvent = null;
			if (conversation.getType() == EMConversation.EMConversationType.Chat) {
				// A one-to-one conversation's user name is parsed as the member's numeric remote
				// id.
				DBFreeMember member = MemberController.getInstance().createMember(
						Long.valueOf(conversation.getUserName()));
				sendChatEvent = new SendChatEvent(EMConstant.CHATTYPE_SINGLE, member);
			} else if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
				// Group chats are addressed through userIdStr, not a member. The conversation's
				// ext field has its tagged flag cleared, or a new empty one is created, and is
				// written back.
				sendChatEvent = new SendChatEvent(EMConstant.CHATTYPE_GROUP, null);
				sendChatEvent.userIdStr = conversation.getUserName();
				ConversationExtFieldData extField = FastJsonTool.getSingle(
						conversation.getExtField(), ConversationExtFieldData.class);
				if (extField == null) {
					extField = new ConversationExtFieldData();
				} else if (extField.isTagged()) {
					extField.setTagged(false);
				}
				conversation.setExtField(FastJsonTool.createJsonString(extField));
			}
			// Conversation types other than Chat and GroupChat leave sendChatEvent null. Nothing
			// is posted and the card stays open.
			if (sendChatEvent != null) {
				EventBus.getDefault().postSticky(chatShareEvent);
				EventBus.getDefault().postSticky(sendChatEvent);
				finish();
			}
		}
	}
	
	private void showShare() {
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        oks.setTitle(SobrrConstants.getSobrrString(R.string.share_main_title));
        // The title URL, content URL and site URL are all the same link: the domain, the sender
        // page, and after the hash the Base64 encoding of the member's remote id string.
        oks.setTitleUrl(NetworkConstants.DOMAIN_NAME+"/vibes/sender.html#"+Base64.encodeToString(mMember.getRemoteIdString().getBytes(), Base64.DEFAULT));
        oks.setText(String.format(SobrrConstants.getSobrrString(R.string.share_sub_title), mMember.getUsername()));
         oks.setImageUrl(mMember.getAvatar_url());
        oks.setUrl(NetworkConstants.DOMAIN_NAME+"/vibes/sender.html#"+Base64.encodeToString(mMember.getRemoteIdString().getBytes(), Base64.DEFAULT));
        oks.setComment("");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(NetworkConstants.DOMAIN_NAME+"/vibes/sender.html#"+Base64.encodeToString(mMember.getRemoteIdString().getBytes(), Base64.DEFAULT));

        // append the profile link to the text for these platforms
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform,
					cn.sharesdk.framework.Platform.ShareParams paramsToShare) {

				// Only for the three platforms named here, the link is appended to the share text
				// after a space.
				if ("SinaWeibo".equals(platform.getName())
						|| "Facebook".equals(platform.getName())
						|| "Twitter".equals(platform.getName())) {
					String customText = paramsToShare.getText() + " "
							+ NetworkConstants.DOMAIN_NAME+"/vibes/sender.html#"+Base64.encodeToString(mMember.getRemoteIdString().getBytes(), Base64.DEFAULT);
					paramsToShare.setText(customText);
				}
				
			}
		});
        addCustomShare(oks);
        oks.show(this);
    }
	private void addCustomShare(OnekeyShare oks){
		
	    // The same bitmap serves as both the enabled and disabled logo of the extra share-to-chat
	    // entry.
	    Bitmap enableLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.share_to_chat);
	    String label = getResources().getString(R.string.share_to_chat);
	    View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen conversation comes back to this activity as a SelectConversionEvent.
				startActivity(new Intent(ProfileCardActivity.this, SelectConversionActivity.class));
			}
		};
	    oks.setCustomerLogo(enableLogo, enableLogo, label, listener);
	}

}
