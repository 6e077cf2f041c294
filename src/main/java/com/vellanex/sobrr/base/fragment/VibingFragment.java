/*
 * Runs a swipeable card that shows one feed at a time and turns drag gestures into cheer, pass,
 * report or delete actions. Subclasses supply the FeedController that queues feeds and the
 * VibingCard view that draws them. Gestures and controller callbacks feed into dropFeedOnDemand
 * and cardFlashOutInDirection, which animate the card; the end of each animation decides what
 * comes next. For a left or right swipe that is the next feed, and for a downward swipe it is a
 * confirmation dialog. currentFeed and the flags feedCardFlashOut, showingFeedFromOutside and
 * alreadyStartCardAnimation are shared across these steps.
 */
package com.vellanex.sobrr.base.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.PhoneContactActivity;
import com.vellanex.sobrr.base.callback.FeedControllerCallback;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.constants.VibingFragmentUsedConstants;
import com.vellanex.sobrr.base.controller.FeedController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.Attitude;
import com.vellanex.sobrr.base.enums.FeedViewMode;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.enums.VibingCardType;
import com.vellanex.sobrr.base.event.NoMoreLocalVibesEvent;
import com.vellanex.sobrr.base.event.UpdateActionBarTitleEvent;
import com.vellanex.sobrr.base.event.UpdateCommentEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.LocationManager;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.util.ViewUtil;
import com.vellanex.sobrr.base.widget.VibingCard;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment contains views for vibing card.
 */

public abstract class VibingFragment extends Fragment implements FeedControllerCallback {// NO_UCD
  private static final String LOG_TAG = VibingFragment.class.getSimpleName();
  private static final boolean DEBUG = true;
  protected String both;
  protected String female;
  protected String male;
  protected String popular;
  protected String local;
  protected String latest;
  RelativeLayout feedViewRootLayout;
  View view;
  ProgressBar feedProgressCircle;
  // using for drag drop
  int dragStart_x = 0;
  int dragStart_y = 0;
  int dragEnd_x = 0;
  int dragEnd_y = 0;
  int y_cord, x_cord;
  int vibingImageSize;
  /**
   * Resting top-left position of the card; vibing_x is set in initVibingPosition, vibing_y only
   * after the root layout has been measured.
   */
  float vibing_x, vibing_y;
  int vibingCardHeight;
  float density;
  int dragThreshold;
  int dragYThreshold;
  float screenSizeCenter;
  /**
   * Largest movement in pixels, on either axis, that still counts as a tap; a drag of 10 or more
   * is ignored by the click listener.
   */
  private final int MINIFY_AREA_FOR_CLICK = 10;
  private int deviceHeight, deviceWidth;
  private DBFreeFeed currentFeed;
  private String currentFeedBody;
  private DBFreeMember currentFeedMember;
  public FeedController controller = null;
  boolean isLoading = false;
  VibingCard vibingCard;
  /**
   * Set true by dropFeedOnDemand just before resetFeedCard reads it; cleared when a centering
   * animation ends.
   */
  boolean feedCardFlashOut = true;
  /**
   * Set by the first cardFlashOutInDirection call, so that a late vibing_y measurement also moves
   * a card that is already shown.
   */
  boolean alreadyStartCardAnimation = false;
  /**
   * True while a feed from dropFeedFromOutside waits in its 600 ms delay; the next dropANewFeed
   * call consumes it and skips its own drop.
   */
  boolean showingFeedFromOutside = false;
  LayoutInflater inflater;
  protected StringBuilder filterLabelStringBuilder = new StringBuilder();
  /**
   * Maps each raw filter string from the vibing_filter array to its display label, for the action
   * bar title.
   */
  protected HashMap<String, String> filterLabelMap = new HashMap<String, String>();
  /**
   * 300, compared against the difference between getNow and the stored refresh time in onStart, so
   * both must use the same unit.
   */
  private long fiveMinutes = 5 * 60;
  /**
   * Holds only a weak reference to this fragment, so pending messages and delayed runnables do not
   * keep it alive.
   */
  protected UiHandler mHandler = new UiHandler(this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment instance survives configuration changes, so the controller and the card are
    // kept while the view is rebuilt.
    setRetainInstance(true);
    initFeedController();
    // Sticky registration also delivers an UpdateCommentEvent that was posted before this fragment
    // existed.
    EventBus.getDefault().registerSticky(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setInflater(inflater);
    view = inflater.inflate(R.layout.feed_view, container, false);
    // The calls below depend on this order. Constants must come before the position, because
    // vibing_x uses deviceWidth and vibingImageSize. The card needs both, and the strings must
    // exist before the filter label is built.
    initContentView(view);
    hideFeedProgressCircle();
    initUsingConstants();
    initStringVariables();
    initFilterLabelTextview();
    initVibingPosition();
    initVibingCard();
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // After more than fiveMinutes since the last refresh, the queue and the shown feed are
    // dropped. A new feed is requested one second later.
    if ((SobrrConstants.getNow() - SobrrSharedPreferences.getLatestVibesRefreshTime()) > (fiveMinutes)) {
      if (controller != null) controller.clearFeeds();
      clearCurrentFeed();
      mHandler.postDelayed(new Runnable() {
        public void run() {
          dropANewFeed();
        }
      }, 1000);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Detaches the retained card from the old root so initVibingCard can add it to the next view;
    // Android rejects adding a view that still has a parent.
    feedViewRootLayout.removeView(vibingCard);
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  private void initFeedController() {
    controller = getFeedController();
    // Starts each fragment instance with an empty controller queue.
    controller.clearFeeds();
  }

  private void initContentView(View view) {
    feedViewRootLayout = (RelativeLayout) view.findViewById(R.id.feed_view_root_layout);
    feedProgressCircle = (ProgressBar) view.findViewById(R.id.feed_progress);
  }

  private void setInflater(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  abstract protected FeedController getFeedController();

  private void initVibingPosition() {
    // Centers the card horizontally; for example a 1080 px screen and a 900 px image give x = 90.
    vibing_x = (deviceWidth - vibingImageSize) / 2f;
    feedViewRootLayout.post(new Runnable() {
      @Override
      public void run() {
        // Integer division happens before the multiply. With a root height of 1500 and a card
        // height of 1035, that gives 465 / 9 = 51, then 51 * 4 = 204. The card rests a little
        // above the vertical middle of the free space.
        vibing_y = ((feedViewRootLayout.getHeight() - vibingCardHeight) / 9) * 4;
        // Only slides the card when it is already on screen; before any animation the next
        // dropFeedOnDemand places it using this new vibing_y.
        if (alreadyStartCardAnimation) {
          if (vibing_y > 0) {
            ObjectAnimator animY = ObjectAnimator.ofFloat(vibingCard, "y", vibing_y);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.play(animY);
            animatorSet.start();
          }
        }
      }
    });
  }

  abstract protected VibingCard getVibingCard();

  private void initVibingCard() {
    // With a retained instance this runs again on every new view; the existing card is then only
    // re-added, keeping its listeners.
    if (vibingCard == null) {
      vibingCard = getVibingCard();
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(vibingImageSize, vibingCardHeight);
      feedViewRootLayout.addView(vibingCard, params);
      feedViewRootLayout.bringChildToFront(feedProgressCircle);
      vibingCard.setShowingType(VibingCardShowingType.NORMAL);
      vibingCard.setX(vibing_x);
      // Parks the card above the top edge, one card height up, until a feed is dropped in.
      vibingCard.setY(-(vibingImageSize + SobrrConstants.dpToPixels(45)));

      vibingCard.getTouchEventHandleView().setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          x_cord = (int) event.getRawX();
          y_cord = (int) event.getRawY();
          int dx = x_cord - dragStart_x;
          int dy = y_cord - dragStart_y;

          // Keeps a scrolling parent from taking over the gesture while the card is dragged.
          v.getParent().requestDisallowInterceptTouchEvent(true);

          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              dragStart_x = x_cord;
              dragStart_y = y_cord;
              break;

            case MotionEvent.ACTION_MOVE:
              // Both axes must move more than 2 px, so a purely horizontal or vertical drag does
              // not move the card. Rotation is pi * dx / 100 degrees, about 3.1 degrees at dx =
              // 100.
              if (Math.abs(dx) > 2 && Math.abs(dy) > 2) {
                vibingCard.setRotation((float) (Math.PI * dx / 100));
                vibingCard.setX(vibing_x + dx);
                vibingCard.setY(vibing_y + dy);
                vibingCard.adjustOverlays(dx, dy);
              }
              break;

            case MotionEvent.ACTION_UP:
              dragEnd_x = x_cord;
              dragEnd_y = y_cord;
              // The downward test means dy >= deviceHeight / 6 + 180; on a 1920 px screen the
              // finger must travel at least 500 px down. It is checked before the horizontal
              // thresholds, so it wins on diagonal drags.
              if ((dy - deviceHeight / 6f) / 200f >= 0.9) {
                dragDownToReportOrDelete();
              } else if (dx > dragThreshold)
                dragRightToCheer();
              else if (dx < -dragThreshold)
                dragLeftToDGAF();
              else
                cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
              break;
          }
          // Returning false lets the view's own touch handling run, so the click listener still
          // fires after ACTION_UP has recorded dragEnd.
          return false;
        }
      });
      vibingCard.getTouchEventHandleView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int dx = dragEnd_x - dragStart_x;
          int dy = dragEnd_y - dragStart_y;
          // The tap must stay within 10 px of the touch-down point on both axes. Otherwise the
          // release was a drag already handled in onTouch.
          if (dx >= MINIFY_AREA_FOR_CLICK || dy >= MINIFY_AREA_FOR_CLICK
              || dx <= -MINIFY_AREA_FOR_CLICK || dy <= -MINIFY_AREA_FOR_CLICK)
            return;
          // Hit areas are tested in order and only the first match acts. The image opens only when
          // the tap is outside the body text laid over it.
          if (ViewUtil.inRangeOfView(vibingCard.getAvatarView(), dragEnd_x, dragEnd_y)) {
            vibingCard.showProfileCard(currentFeed == null ? null : currentFeed.getMember());
          } else if (ViewUtil.inRangeOfView(vibingCard.getFeedCheerLayout(), dragEnd_x, dragEnd_y)) {
            vibingCard.cheersClicked(currentFeed);
          } else if (ViewUtil.inRangeOfView(vibingCard.getFeedCommentLayout(), dragEnd_x, dragEnd_y)) {
            vibingCard.showCommentActivity(0, currentFeed);
          } else if (ViewUtil.inRangeOfView(vibingCard.getFeedVideoPlayButton(), dragEnd_x, dragEnd_y)) {
            vibingCard.startFeedImageActivity();
          } else if (ViewUtil.inRangeOfView(vibingCard.getFeedVideoPlayTextureView(), dragEnd_x, dragEnd_y)) {
            vibingCard.startFeedImageActivity();
          } else if (ViewUtil.inRangeOfView(vibingCard.getNoVibingButton(), dragEnd_x, dragEnd_y)) {
            showShare();
          } else if (ViewUtil.inRangeOfView(vibingCard.getFeedImageView(), dragEnd_x, dragEnd_y) && !ViewUtil.inRangeOfView(vibingCard.getFeedBody(), dragEnd_x, dragEnd_y)) {
            vibingCard.startFeedImageActivity();
          }
        }
      });

    } else {
      // Keeps the same size rules as the first creation.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(vibingImageSize, vibingCardHeight);
      feedViewRootLayout.addView(vibingCard, params);
    }
  }

  private void initUsingConstants() {
    vibingImageSize = VibingFragmentUsedConstants.IMAGE_VIEW_SIZE;
    // Card height is the square image plus a 45 dp footer.
    vibingCardHeight = (int) (vibingImageSize + SobrrConstants.dpToPixels(45));
    deviceHeight = SobrrConstants.getDeviceHeight();
    deviceWidth = SobrrConstants.getDeviceWidth();
    screenSizeCenter = deviceWidth / 2f;
    density = SobrrConstants.getDevicePixelDensity();
    // A horizontal release beyond one sixth of the screen width counts as a swipe; 180 px on a
    // 1080 px screen.
    dragThreshold = deviceWidth / 6;
    dragYThreshold = deviceHeight / 2;
  }

  private void initStringVariables() {
    // Relies on the array order both, female, male, popular, local, latest, and on having at least
    // six entries.
    String filterArray[] = SobrrConstants.getSobrrStringArray(R.array.vibing_filter);
    both = filterArray[0];
    female = filterArray[1];
    male = filterArray[2];

    popular = filterArray[3];
    local = filterArray[4];
    latest = filterArray[5];

    filterLabelMap.put(female, SobrrConstants.getSobrrString(R.string.gender_female));
    filterLabelMap.put(male, SobrrConstants.getSobrrString(R.string.gender_male));
    filterLabelMap.put(both, SobrrConstants.getSobrrString(R.string.gender_both));

    filterLabelMap.put(popular, SobrrConstants.getSobrrString(R.string.position_popular));
    filterLabelMap.put(local, SobrrConstants.getSobrrString(R.string.position_local));
    filterLabelMap.put(latest, SobrrConstants.getSobrrString(R.string.position_latest));
  }

  private void initFilterLabelTextview() {
    setFilterLabelText();
  }

  protected void setFilterLabelText() {
    // Reuses the builder, so getFilterString returns the latest label.
    filterLabelStringBuilder.delete(0, filterLabelStringBuilder.length());
    Set<String> currentFilterList = SobrrSharedPreferences.getVibingFilterParams();
    String position = "";
    String gender = "";
    Iterator<String> iterator = currentFilterList.iterator();
    // If the saved set holds several position or gender values, the last one in set iteration
    // order wins. Both is not treated as a gender, so it adds no gender part.
    while (iterator.hasNext()) {
      String filterName = iterator.next();
      if (filterName.equals(popular) || filterName.equals(local) || filterName.equals(latest)) {
        position = filterName;
      } else if (filterName.equals(male) || filterName.equals(female)) {
        gender = filterName;
      }
    }
    // Defaults to popular, so the position part is present after this line. A saved set of {local,
    // female} gives "<local label> & <female label>", and an empty set gives the popular label
    // alone.
    if (position.equals("")) position = popular;

    if (!position.equals("")) {
      filterLabelStringBuilder.append(filterLabelMap.get(position));
    }
    if (!position.equals("") && !gender.equals("")) {
      filterLabelStringBuilder.append(" & ");
    }
    if (!gender.equals("")) {
      filterLabelStringBuilder.append(filterLabelMap.get(gender));
    }
    // The action bar listens for this event to show the label.
    EventBus.getDefault().post(new UpdateActionBarTitleEvent(0, filterLabelStringBuilder.toString()));
  }

  private void hideFeedProgressCircle() {
    if (feedProgressCircle != null) {
      feedProgressCircle.setVisibility(View.GONE);
    }
  }

  private void showFeedProgressCircle() {
    if (feedProgressCircle != null) {
      feedProgressCircle.setVisibility(View.VISIBLE);
    }
  }

  private void resetFeedCard(DBFreeFeed feed, VibingCardType vibingCardType) {
    // Rebuilds the card content only while this flag is set. A null feed selects a placeholder
    // layout by type, and NormalVibing with a null feed only hides the buttons.
    if (feedCardFlashOut) {
      vibingCard.clearFeedImage();
      if (feed == null) {
        vibingCard.hideDraggableViewButtons();
        switch (vibingCardType) {
          case NoMoreVibings:
            vibingCard.initNoMoreVibingsCard();
            break;
          case InviteFrined:
            vibingCard.initInviteFriendCard();
            break;
          case LocationNotAvailable:
            vibingCard.initLocationNotAvailableCard();
            break;
          default:
            break;
        }
      } else {
        vibingCard.initNormalFeedCard();
        currentFeedMember = feed.getMember();
      }
    }
    // Slides the card from its parked spot to the resting position.
    cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
  }

  void dragRightToCheer() {
    sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.drag_vibing, "drag vibing card to cheer");
    giveCurrentFeedAttitude(Attitude.Attitude_Cheers);

    cardFlashOutInDirection(FeedViewMode.FeedViewModeRightToCheers);
  }

  void dragLeftToDGAF() {
    sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.drag_vibing, "drag vibing card to pass");
    // A feed already cheered on this card is not downgraded to pass by a left swipe.
    if (!vibingCard.getFeedCheerButton().isSelected())
      giveCurrentFeedAttitude(Attitude.Attitude_Pass);
    cardFlashOutInDirection(FeedViewMode.FeedViewModeLeftToPass);
  }

  void dragDownToReportOrDelete() {
    sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.drag_vibing, "drag vibing card to report or delete");
    // Another user's feed is passed and then offered for report; the user's own feed leads to the
    // delete dialog; with no feed the card snaps back.
    if (currentFeed != null) {
      if (!currentFeed.isSentByMe()) {
        giveCurrentFeedAttitude(Attitude.Attitude_Pass);
        cardFlashOutInDirection(FeedViewMode.FeedViewModeDownToReport);
      } else {
        cardFlashOutInDirection(FeedViewMode.FeedViewModeDownToDelete);
      }
    } else {
      cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
    }
  }

  void cardFlashOutInDirection(FeedViewMode mode) {
    ObjectAnimator animRot = ObjectAnimator.ofFloat(vibingCard, "rotation", 0);
    ObjectAnimator animX = null;
    ObjectAnimator animY = null;
    AnimatorSet animatorSet = null;
    // Targets default to the resting position; left and right swipes send the card a full screen
    // width off the side, and the downward modes send it to deviceHeight.
    float originalX = vibing_x;
    float originalY = vibing_y;
    alreadyStartCardAnimation = true;
    switch (mode) {
      case FeedViewModeCenter:
        vibingCard.resetOverlays();
        break;
      case FeedViewModeLeftToPass:
        originalX = -deviceWidth;
        break;
      case FeedViewModeRightToCheers:
        originalX = deviceWidth;
        break;
      case FeedViewModeDownToDelete:
      case FeedViewModeDownToHide:
      case FeedViewModeDownToReport:
        originalY = deviceHeight;
        break;
    }
    animX = ObjectAnimator.ofFloat(vibingCard, "x", originalX);
    animY = ObjectAnimator.ofFloat(vibingCard, "y", originalY);
    animatorSet = new AnimatorSet();
    animatorSet.setDuration(250);
    // Rotation, x and y run together for 250 ms, and the listener picks the follow-up step by mode
    // once they end.
    animatorSet.play(animRot).with(animX).with(animY);
    animatorSet.start();
    animatorSet.addListener(new FeedAnimatorListener(mode));
  }

  private void giveCurrentFeedAttitude(short attitude) {
    if (currentFeed != null) {
      // Stores the attitude on the feed and then submits it; with no current feed nothing happens.
      currentFeed.setMy_attitude(attitude);
      currentFeed.giveAttitude(currentFeed.getMy_attitude());
    }
  }


  private void confirmHideUsersVibing() {
    new AlertDialog.Builder(getActivity())
        .setTitle(SobrrConstants.getSobrrString(R.string.hide_users_vibing))
        .setMessage(SobrrConstants.getSobrrString(R.string.confirm_hide_users_vibing))
        .setPositiveButton(SobrrConstants.getSobrrString(R.string.hide), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Hides every feed of the shown feed's member. On failure the card snaps back and an
            // expired banner or a generic error is shown. An "already exists" error shows nothing.
            NetworkUtil.hideFeeds(currentFeed.getMember().getRemote_id(), new SobrrResponseHandler() {
              @Override
              public void handle(int responseCode, JSONArray errors, JSONObject response) {
                if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                  cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
                  short errorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, response);

                  if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.Vibing_Expired_Error);
                  } else if (!SobrrErrorUtil.isResourceAlreadyExistsError(errorCode)) {
                    SobrrErrorUtil.showNetworkOrServiceError(responseCode);
                  }
                } else {
                  // On success the feed is passed, the current feed is cleared and the
                  // controller's whole queue is reset.
                  currentFeed.giveAttitude(Attitude.Attitude_Pass);
                  clearCurrentFeed();
                  controller.resetAllFeeds();
                }
              }
            });
          }
        })

        .setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
          }
        })
        .show();
  }

  /**
   * Carries the mode of one card animation to its end callback, where the next step runs.
   */
  class FeedAnimatorListener implements Animator.AnimatorListener {
    public FeedViewMode direction;


    public FeedAnimatorListener(FeedViewMode dir) {
      direction = dir;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

      switch (direction) {
        case FeedViewModeCenter:
          if (feedCardFlashOut) {
            // Ends the rebuild phase started by dropFeedOnDemand.
            feedCardFlashOut = false;
          }
          break;
        case FeedViewModeLeftToPass:
        case FeedViewModeRightToCheers:
          refreshCard();
          break;
        case FeedViewModeDownToDelete:
          // Cancelable is false, so the dialog closes only through its buttons. Deleting moves on
          // to the next feed and cancelling returns the card to center.
          new AlertDialog.Builder(getActivity())
              .setTitle(SobrrConstants.getSobrrString(R.string.want_to_delete))
              .setMessage(SobrrConstants.getSobrrString(R.string.confirm_delete_vibing))
              .setPositiveButton(SobrrConstants.getSobrrString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.other_events, "delete vibing");
                  FeedController.deleteFeed(currentFeed.getRemote_id());
                  refreshCard();
                }
              })
              .setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
                }
              })
              .setIcon(R.drawable.vibing_delete_overlay)
              .setCancelable(false).show();

          break;
        case FeedViewModeDownToReport:
          new AlertDialog.Builder(getActivity())
              .setTitle(SobrrConstants.getSobrrString(R.string.want_to_report))
              .setIcon(R.drawable.vibing_report_overlay)
              .setItems(R.array.report_feed, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // 0: report, 1: hide this user's vibings, otherwise cancel
                  if (which == 0) {
                    sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "report vibing");
                    // Reports by remote id and moves on to the next feed without waiting for the
                    // request.
                    FeedController.reportFeed(currentFeed.getRemote_id());
                    refreshCard();
                  } else if (which == 1) {
                    sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.other_events, "hide user's vibing");
                    confirmHideUsersVibing();
                  } else {
                    sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.other_events, "cancel report vibing");
                    cardFlashOutInDirection(FeedViewMode.FeedViewModeCenter);
                  }
                }
              })
              .setCancelable(false).show();

          break;
      }

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
  }

  public void dropANewFeed() {
    // Consumes the flag once, so the outside feed due from dropFeedFromOutside is not replaced by
    // a queued one.
    if (showingFeedFromOutside) {
      showingFeedFromOutside = false;
      return;
    }
    if (currentFeed != null && controller != null) {
      // Marks the outgoing feed as displayed before asking for the next one. When the queue
      // returns null the card keeps its current content.
      controller.setFeedDisplayed(currentFeed.getRemote_id());
    }
    if (controller != null) {
      DBFreeFeed f = controller.getNextFeed();
      if (f != null)
        dropFeedOnDemand(f, VibingCardType.NormalVibing);
    }
  }

  public void dropFeedOnDemand(DBFreeFeed feed, VibingCardType vibingCardType) {
    // Does nothing while the fragment has no view, such as between onDestroyView and the next
    // onCreateView.
    if (getView() != null) {
      feedCardFlashOut = true;
      // Parks the card above the screen so resetFeedCard can slide it down into place.
      vibingCard.setY(-440);
      vibingCard.setX(vibing_x);
      currentFeed = feed;
      vibingCard.fillWithFeed(currentFeed);

      resetFeedCard(feed, vibingCardType);
    }
  }

  public String getFilterString() {
    return filterLabelStringBuilder.toString();
  }

  public void resetAllFeeds(DBFreeMember other) {
    // Resets the whole controller queue when the given member owns the card now on screen;
    // otherwise only clears the queued feeds.
    if (currentFeed != null && currentFeed.getMember().getRemote_id().equals(other.getRemote_id())) {  // the target member is showing in the card now
      controller.resetAllFeeds();
    } else {
      controller.clearFeeds();
    }

  }

  public void performCommentClick(long commentId) {
    if (vibingCard != null) vibingCard.showCommentActivity(commentId, currentFeed);
  }

  private void refreshCard() {
    // Clears any pending outside-feed flag so the dropANewFeed call below is not skipped.
    if (showingFeedFromOutside) {
      showingFeedFromOutside = false;
    }
    vibingCard.resetOverlays();
    clearCurrentFeed();
    dropANewFeed();
  }

  private void clearCurrentFeed() {
    currentFeed = null;
  }

  private void invitePhoneContacts() {
    Intent intent = new Intent();
    intent.setClass(getActivity(), PhoneContactActivity.class);
    startActivity(intent);

  }

  @Override
  public boolean isLoading() {
    return isLoading;
  }

  @Override
  public void stopLoading() {
    hideFeedProgressCircle();
    isLoading = false;
  }

  @Override
  public void startLoading() {
    showFeedProgressCircle();
    isLoading = true;
  }

  @Override
  public void dropFeedFromOutside(final DBFreeFeed feed) {
    if (feed == null) {
      dropANewFeed();
    } else if (currentFeed == null || !currentFeed.getRemote_id().equals(feed.getRemote_id())) {
      showingFeedFromOutside = true;
      mHandler.postDelayed(new Runnable() {
        public void run() {
          dropFeedOnDemand(feed, VibingCardType.NormalVibing);
        }
      }, 600);

    }
  }

  @Override
  public void dropEmptyFeed(boolean isLocationNotAvailable) {
    dropFeedOnDemand(null, VibingCardType.NoMoreVibings);
    Set<String> currentFilterList = SobrrSharedPreferences.getVibingFilterParams();
    // Only with the local filter active and location available does it post NoMoreLocalVibesEvent,
    // so other parts of the app can offer a different filter.
    if (currentFilterList.contains(NetworkConstants.BACKEND_FILTER_LOCAL) && !isLocationNotAvailable) {
      EventBus.getDefault().post(new NoMoreLocalVibesEvent());
    }
  }

  @Override
  public void dropInviteFeed() {
    dropFeedOnDemand(null, VibingCardType.InviteFrined);
  }

  @Override
  public void dropLocationNotAvailableFeed() {
    dropFeedOnDemand(null, VibingCardType.LocationNotAvailable);
  }

  @Override
  public Context getContext() {
    // Supplies the hosting activity to the controller; Fragment.getActivity returns null while the
    // fragment is detached.
    return getActivity();
  }

  public static class UiHandler extends Handler {
    WeakReference<Fragment> weakReference = null;

    public UiHandler(Fragment activity) {
      weakReference = new WeakReference<Fragment>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      // The cast assumes only a VibingFragment is passed in. Messages that arrive after the
      // fragment is collected are logged and dropped.
      VibingFragment activity = (VibingFragment) weakReference.get();
      Log.d(LOG_TAG, "Handler message:" + msg.what);
      if (activity == null) {
        return;
      }
      switch (msg.what) {
        // Message 1 shows the loading state; message 2 ends it and picks the next card through
        // loadVibing; other codes are only logged.
        case 1:
          activity.startLoading();
          break;
        case 2:
          activity.stopLoading();
          activity.loadVibing();
          break;
      }
    }
  }

  public void updateDataDependsOnFilter() {
    setFilterLabelText();
    // Clearing currentFeed first makes resetAllFeeds skip its member check and just clear the
    // queue. The left swipe then ends in refreshCard, which drops the first feed under the new
    // filter.
    clearCurrentFeed();
    resetAllFeeds(null);
    cardFlashOutInDirection(FeedViewMode.FeedViewModeLeftToPass);
  }

  public void onEvent(UpdateCommentEvent event) {
    // Refreshes the comment count only if the event is for the feed on screen. The sticky event is
    // removed either way so it is not delivered again.
    if (currentFeed != null && event.feedId == currentFeed.getRemote_id()) {
      vibingCard.setFeedCommentText(currentFeed);
      vibingCard.relocationBottomTextViews();
    }
    EventBus.getDefault().removeStickyEvent(event);
  }

  public void loadPopularVibes() {
    Set<String> filterParams = SobrrSharedPreferences.getVibingFilterParams();
    // Replaces the local filter with popular in the saved set, then reloads everything through
    // updateDataDependsOnFilter.
    filterParams.remove(NetworkConstants.BACKEND_FILTER_LOCAL);
    filterParams.add(NetworkConstants.BACKEND_FILTER_POPULAR);
    SobrrSharedPreferences.setVibingFilterParams(filterParams);
    updateDataDependsOnFilter();
  }

  public void loadVibing() {
    Set<String> filterParams = SobrrSharedPreferences.getVibingFilterParams();
    LocationManager locationManager = SobrrActionUtil.getLocationManager();
    // This flag is true while the last invite card was shown less than 24 hours ago.
    boolean twentyFourHrsAfterRecentInviteFriendTime = SobrrConstants.nowIsWithin24HrsAfterDate(SobrrSharedPreferences.getRecentInviteFriendTime());

    // at most once per 24 hours, show the invite friend card with a 25% chance
    if (!twentyFourHrsAfterRecentInviteFriendTime && (Math.random() < 0.25)) {
      SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());
      dropInviteFeed();
    } else if (controller.getCount() > 0 && currentFeed == null) {
      dropANewFeed();
    } else if (filterParams.contains(NetworkConstants.BACKEND_FILTER_LOCAL)) {

      if ((locationManager == null) || (!locationManager.currentLocationIsAvailable())) {
        dropLocationNotAvailableFeed();
      } else {
        dropEmptyFeed(false);
      }
    } else if (currentFeed == null) {
      dropEmptyFeed(false);
    }
  }

  public void sendClickTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action, String label) {
    SobrrActionUtil.sendClickTracker(category, action, label);
  }

  private void getDownloadLink() {
    NetworkUtil.getDownloadLinkWhenShareToSocialMedia(new SobrrResponseHandler() {
      @Override
      public void handle(JSONObject response) {
        // Starts from the default link and replaces it only with a non-empty download_link from
        // the response. A missing field throws JSONException, which is printed.
        String downloadLink = NetworkConstants.DEFAULT_DOWNLOAD_LINK;
        try {
          if (response != null && !response.getString("download_link").equals("")) {
            String url = response.getString("download_link");
            if (url != null && !url.equals("")) {
              downloadLink = url;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void showShare() {
    ShareSDK.initSDK(getActivity());
    OnekeyShare oks = new OnekeyShare();
    //关闭sso授权
    oks.disableSSOWhenAuthorize();
                oks.setTitle("Sobrr - Life in the moment");
                // The share link is the domain's sender page with the user's Base64-encoded remote
                // id string after the hash.
                oks.setTitleUrl(NetworkConstants.DOMAIN_NAME + "/vibes/sender.html#" + Base64.encodeToString(MemberController.getMe().getRemoteIdString().getBytes(), Base64.DEFAULT));
    oks.setText(String.format(SobrrConstants.getSobrrString(R.string.share_sub_title), MemberController.getMe().getUsername()));
    oks.setImageUrl(MemberController.getMe().getAvatar_url());
    oks.setUrl(NetworkConstants.DOMAIN_NAME + "/vibes/sender.html#" + Base64.encodeToString(MemberController.getMe().getRemoteIdString().getBytes(), Base64.DEFAULT));
    oks.setComment("");
    oks.setSite(getString(R.string.app_name));
    oks.setSiteUrl(NetworkConstants.DOMAIN_NAME + "/vibes/sender.html#" + Base64.encodeToString(MemberController.getMe().getRemoteIdString().getBytes(), Base64.DEFAULT));
    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

      @Override
      public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        if ("SinaWeibo".equals(platform.getName())) {
          paramsToShare.setText(paramsToShare.getText() + " " + NetworkConstants.DOMAIN_NAME + "/vibes/sender.html#" + Base64.encodeToString(MemberController.getMe().getRemoteIdString().getBytes(), Base64.DEFAULT));
        } else if ("Facebook".equals(platform.getName())) {
          paramsToShare.setText(paramsToShare.getText() + " " + NetworkConstants.DOMAIN_NAME + "/vibes/sender.html#" + Base64.encodeToString(MemberController.getMe().getRemoteIdString().getBytes(), Base64.DEFAULT));
        } else if ("Twitter".equals(platform.getName())) {
          paramsToShare.setText(paramsToShare.getText() + " " + NetworkConstants.DOMAIN_NAME + "/vibes/sender.html#" + Base64.encodeToString(MemberController.getMe().getRemoteIdString().getBytes(), Base64.DEFAULT));
        }
      }
    });
    oks.show(getActivity());
  }
}
