/*
 * Displays one feed post as a swipeable card, or in its place an invite-friends or
 * location-unavailable notice. After the layout is inflated and sized, fillWithFeed copies the
 * feed's data into the avatar, the picture or muted looping video, the body text with clickable
 * tags, the expiry time and the view/cheer/comment counters. The showingType set by setShowingType
 * decides whether drag overlays appear, whether video plays automatically and how the body text is
 * rendered, so it should be set before fillWithFeed. Taps open other activities through an Intent,
 * with data passed by a sticky EventBus event or Intent extras, and subclasses provide reverse
 * geocoding through getCity and initGeoCoderListenerIfNecessary.
 */
package com.vellanex.sobrr.base.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.CommentActivity;
import com.vellanex.sobrr.base.activity.FeedImageShowActivity;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.callback.HashTagClickedCallBack;
import com.vellanex.sobrr.base.callback.SobrrBaseCallback;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.constants.VibingFragmentUsedConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.Attitude;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.event.ShowCommentEvent;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides handling its own child clicks, the card serves as the HashTagClickedCallBack passed to
 * every ClickableHashTagText it creates.
 */
public abstract class VibingCard extends RelativeLayout implements HashTagClickedCallBack, View.OnClickListener {
    protected Context currentContext;
    /**
     * Set inside the Runnable posted by fillWithFeed; read by the click handlers, the video
     * playback methods and isVideoVibingCard, all of which see null until a feed has been shown.
     */
    protected DBFreeFeed currentFeed;
    protected String currentFeedBody;
    /**
     * The currentFeed* and currentMember* fields are copied from the feed in fillWithFeed and
     * passed on as extras by startFeedImageActivity.
     */
    private Long currentFeedId;
    protected String currentFeedImageUrl;
    private String currentFeedWebUrl;
    private Long currentMemberId;
    private String currentMemberName;
    private Long currentCreateTime;
    /**
     * Holds whichever shared player the last prepareAndPlay call obtained from SobrrActionUtil, so
     * stopping it here also stops playback for any other card using the same instance.
     */
    private MediaPlayer mediaPlayer;
    protected VibingCardShowingType showingType;
    /**
     * Copied from the feed by fillFeedBody and not read anywhere else in this class.
     */
    private ArrayList<String> taggedMembers;

    /**
     * Read by initVibingBodyText to decide whether web links in the body become clickable; keeps
     * its old value when the feed has no member.
     */
    private boolean currentMemberIsOfficial;

    RelativeLayout feedVideoLayout;
    protected RoundedImageView feedImageView;
    protected RelativeLayout feedImageViewLoadingLayout;
    TextureView feedVideoTextureView;
    protected CustomGifView feedImageLoadingView;
    View feedImageViewMask;
    RoundedImageView avatarView;
    TextView feedTimeLeft;
    ProgressBar loadingProgressBar;
    TextView feedCommentText;
    LinearLayout feedCommentLayout;
    ToggleButton feedCheerButton;
    LinearLayout feedCheerLayout;
    RelativeLayout feedButtonRow;
    TextView feedViewText;
    ImageView feedViewImage;
    TextView feedCheerText;
    ImageView feedCommentImage;
    ImageView feedVideoPlayButton;

    RelativeLayout noVibingCardLayout;
    TextView noVibingTopText;
    TextView noVibingBottomText;
    Button noVibingButton;
    ImageView cheersOverlay;
    ImageView passOverlay;
    ImageView reportOrDeleteOverlay;
    TextView feedBody;
    ImageView touchEventHandleView;

    /**
     * Created once and reused for every picture load; keeping it in a field holds a strong
     * reference to the Picasso Target, which Picasso itself holds only weakly.
     */
    protected FeedImageViewTarget feedImageLoadingTarget;

    /**
     * Bundle keys linking sendMessageToDisplayFeedBody to the handler that unpacks the message.
     */
    private String feedBodyKey = "body";
    private String feedDistanceTextKey = "distance";

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the card, and handleMessage runs initVibingBodyText on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 is handled, and only sendMessageToDisplayFeedBody sends it; any
            // other code is ignored.
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    initVibingBodyText(data.getString(feedBodyKey), data.getString(feedDistanceTextKey));
                    break;
            }
        }
    };

    /**
     * Both values are read once when the card is constructed; the screen height sets the drag
     * threshold in adjustOverlays, and the image size is the square edge for the picture, video
     * and button row.
     */
    private int deviceHeight = SobrrConstants.getDeviceHeight();
    private int vibingImageSize = VibingFragmentUsedConstants.IMAGE_VIEW_SIZE;

    /**
     * Each of the three constructors ends with inflateView, so every view field is set before any
     * other method can run.
     */
    public VibingCard(Context context) {
        super(context);
        inflateView(context);
    }

    public VibingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public VibingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context);
    }

    public void setShowingType(VibingCardShowingType type) {
        showingType = type;
    }

    public ImageView getTouchEventHandleView() {
        return touchEventHandleView;
    }

    public RoundedImageView getAvatarView() {
        return avatarView;
    }

    public RoundedImageView getFeedImageView() {
        return feedImageView;
    }

    public LinearLayout getFeedCheerLayout() {
        return feedCheerLayout;
    }

    public View getFeedVideoPlayButton() {
        return feedVideoPlayButton;
    }

    public View getFeedVideoPlayTextureView() {
        return feedVideoTextureView;
    }

    public LinearLayout getFeedCommentLayout() {
        return feedCommentLayout;
    }

    public TextView getFeedBody() {
        return feedBody;
    }

    public Button getNoVibingButton() {
        return noVibingButton;
    }

    public ToggleButton getFeedCheerButton() {
        return feedCheerButton;
    }

    /**
     * Turns the comment button back on in case showCommentActivity disabled it and its one-second
     * delayed re-enable never ran.
     */
    public void onStart() {
        feedCommentLayout.setEnabled(true);
    }

    /**
     * currentContext is set after inflation but before findAllViews and initComponents, because
     * initComponents calls the subclass hook, which may use it.
     */
    private void inflateView(Context context) {
        inflate(context, R.layout.vibing_card_layout, this);
        currentContext = context;

        findAllViews();

        initComponents();
    }

    private void findAllViews() {
        feedBody = (TextView) findViewById(R.id.feed_body);
        feedImageView = (RoundedImageView) findViewById(R.id.feed_image_view);
        feedImageViewMask = findViewById(R.id.feed_image_view_mask);
        feedImageViewLoadingLayout = (RelativeLayout) findViewById(R.id.feed_image_loading_view_layout);
        feedImageLoadingView = (CustomGifView) findViewById(R.id.feed_image_gifview);
        // The loading GIF resource is assigned here once; later code only changes the visibility
        // of its parent loading layout.
        feedImageLoadingView.setMovieResource(R.drawable.loading);
        avatarView = (RoundedImageView) findViewById(R.id.feed_avatar_view);
        feedTimeLeft = (TextView) findViewById(R.id.feed_time_left);
        cheersOverlay = (ImageView) findViewById(R.id.feed_cheer_overlay);
        passOverlay = (ImageView) findViewById(R.id.feed_pass_overlay);
        reportOrDeleteOverlay = (ImageView) findViewById(R.id.feed_report_or_delete_overlay);
        feedButtonRow = (RelativeLayout) findViewById(R.id.feed_button_row);
        feedViewText = (TextView) findViewById(R.id.feed_view_text);
        feedCommentText = (TextView) findViewById(R.id.feed_comment_text);
        feedCommentLayout = (LinearLayout) findViewById(R.id.feed_comment_layout);
        feedCheerLayout = (LinearLayout) findViewById(R.id.feed_cheer_layout);
        feedCheerButton = (ToggleButton) findViewById(R.id.feed_cheer_button);
        feedCheerText = (TextView) findViewById(R.id.feed_cheer_text);
        feedViewImage = (ImageView) findViewById(R.id.feed_view_image);
        feedCommentImage = (ImageView) findViewById(R.id.feed_comment_image);
        noVibingTopText = (TextView) findViewById(R.id.no_vibing_top_text);
        noVibingBottomText = (TextView) findViewById(R.id.no_vibing_bottom_text);
        noVibingButton = (Button) findViewById(R.id.no_vibing_button);
        touchEventHandleView = (ImageView) findViewById(R.id.touch_event_handle_view);
        loadingProgressBar = (ProgressBar) findViewById(R.id.vibe_card_loading_progressbar);

        feedVideoLayout = (RelativeLayout) findViewById(R.id.feed_video_layout);
        feedVideoTextureView = (TextureView) findViewById(R.id.feed_video_textureview);
        feedVideoPlayButton = (ImageView) findViewById(R.id.feed_video_play_btn);

        noVibingCardLayout = (RelativeLayout) findViewById(R.id.no_vibing_card_layout);

        // The six click listeners are all this card, and onClick tells them apart by view id.
        feedImageView.setOnClickListener(this);
        feedVideoPlayButton.setOnClickListener(this);
        feedVideoTextureView.setOnClickListener(this);
        feedCommentLayout.setOnClickListener(this);
        feedCheerLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);

    }

    /**
     * initGeoCoderListenerIfNecessary runs while the constructor is still executing, so a subclass
     * implementation runs before its own field initializers and constructor body and must not
     * depend on them.
     */
    private void initComponents() {
        setTouchListenerOnFeedBody();
        // The four picture-area views are made the same vibingImageSize square, so the mask,
        // loading spinner and video container cover the picture exactly.
        adjustFeedImageView(feedImageView);
        adjustFeedImageView(feedImageViewMask);
        adjustFeedImageView(feedImageViewLoadingLayout);
        adjustFeedImageView(feedVideoLayout);

        setupTypeFace();
        initGeoCoderListenerIfNecessary();
    }

    protected abstract void initGeoCoderListenerIfNecessary();

    private void setTouchListenerOnFeedBody() {
        // Each touch on the body text is copied to touchEventHandleView, which carries the card's
        // drag handling, and returning false lets the TextView still process the same event, so
        // links and tags stay tappable.
        feedBody.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEventHandleView.dispatchTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Fits the video view inside the square while keeping the bitmap's aspect ratio: with size
     * 600, an 800x400 bitmap gives 600x300 (600*400/800) and a 300x600 one gives 300x600; a square
     * bitmap takes the else branch and stays 600x600. Multiplying before dividing keeps the
     * integer result from truncating to zero.
     */
    private void adjustFeedVideoTextureView(View view, Bitmap bitmap) {
        RelativeLayout.LayoutParams feedVideoTextureViewLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        feedVideoTextureViewLayoutParams.height = vibingImageSize;
        feedVideoTextureViewLayoutParams.width = vibingImageSize;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            feedVideoTextureViewLayoutParams.height = feedVideoTextureViewLayoutParams.height * bitmap.getHeight() / bitmap.getWidth();
        } else {
            feedVideoTextureViewLayoutParams.width = feedVideoTextureViewLayoutParams.width * bitmap.getWidth() / bitmap.getHeight();
        }
        view.setLayoutParams(feedVideoTextureViewLayoutParams);
    }

    /**
     * Sets only the width and height and leaves the margins and rules from the layout file as they
     * are.
     */
    private void adjustFeedImageView(View view) {
        RelativeLayout.LayoutParams feedImageViewLayoutParams = (RelativeLayout.LayoutParams) view
                .getLayoutParams();
        feedImageViewLayoutParams.height = vibingImageSize;
        feedImageViewLayoutParams.width = vibingImageSize;
        view.setLayoutParams(feedImageViewLayoutParams);
    }

    private void setupTypeFace() {
        feedViewText.setTypeface(FontUtil.getRegularTypeFace());
        feedCheerText.setTypeface(FontUtil.getRegularTypeFace());
        feedCommentText.setTypeface(FontUtil.getRegularTypeFace());
        feedBody.setTypeface(FontUtil.getLightTypeFace());
        noVibingBottomText.setTypeface(FontUtil.getRegularTypeFace());
        noVibingButton.setTypeface(FontUtil.getLightTypeFace());
        noVibingTopText.setTypeface(FontUtil.getRegularTypeFace());
    }

    /**
     * The profile activity is started first and the member is posted as a sticky event afterwards;
     * because a sticky event stays stored, the new activity can receive it when it registers
     * later. A null member is logged in analytics but opens nothing.
     */
    public void showProfileCard(final DBFreeMember member) {
        sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                GoogleAnalyticsTrackerCategory.Action.button_press, "vibing avatar");

        if (member != null) {
            Intent i = new Intent(currentContext, ProfileCardActivity.class);
            currentContext.startActivity(i);
            EventBus.getDefault().postSticky(new ProfileCardEvent(member));
        }
    }

    /**
     * For a video feed the inline player is stopped and the play button shown, so the card is in
     * its idle video state when the user comes back from the full-screen view.
     */
    public void startFeedImageActivity() {
        if (currentFeed != null) {
            if (currentFeed.isVideoFeed()) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                showFeedTypeVideoNotPlay();
            }

            // The styled body, with its tag spans, is handed over through a static field on
            // SobrrActionUtil rather than through the Intent, since spans are not placed in the
            // extras.
            SobrrActionUtil.currentFeedBody = SpannableString.valueOf(feedBody.getText());
            Intent i = new Intent(currentContext, FeedImageShowActivity.class);
            i.putExtra("feedWebUrl", currentFeedWebUrl);
            i.putExtra("feedImageUrl", currentFeedImageUrl);
            i.putExtra("feedId", currentFeedId);
            i.putExtra("feedMemberId", currentMemberId);
            i.putExtra("feedMemberName", currentMemberName);
            i.putExtra("feedCreateTime", currentCreateTime);
            i.putExtra("feedCategory", currentFeed.getCategory());
            i.putExtra("feedVideoUrl", currentFeed.getVideo());
            // Constant 1 identifies this caller to FeedImageShowActivity; the value comes from the
            // code as given.
            i.putExtra("imageShowingType", 1);
            currentContext.startActivity(i);
        }
    }

    /**
     * Takes the player used by normal swipe cards; any playback is stopped and the player reset to
     * its idle state, because setDataSource can only be called after a reset. The player is set to
     * loop and fully muted, and an exception anywhere here is printed and leaves the video
     * unstarted.
     */
    private void prepareAndPlayForNormal(final DBFreeFeed feed, Surface surface) {
        try {
            mediaPlayer = SobrrActionUtil.getSobrrNormalVibeCardMediaPlayerInstance();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.0f, 0.0f);
            // Playback begins only after the asynchronous prepare finishes, and that is also when
            // the loading spinner is hidden.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    feedImageViewLoadingLayout.setVisibility(View.GONE);
                }
            });

            mediaPlayer.setSurface(surface);
            String feedVideoUrl = FileCacheUtil.getVideoFeedUrl(feed);
            mediaPlayer.setDataSource(feedVideoUrl);
            // The spinner is shown only when the video is not yet in the file cache, since a
            // cached file usually prepares too quickly for a spinner to be needed.
            if (!FileCacheUtil.hasCacheFeedVideo(feed)) {
                feedImageViewLoadingLayout.setVisibility(VISIBLE);
            }

            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as prepareAndPlayForNormal, but with the player instance for vibe lists, so a
     * list card and a normal card each have their own player.
     */
    private void prepareAndPlayForVibeList(final DBFreeFeed feed, Surface surface) {
        try {
            mediaPlayer = SobrrActionUtil.getSobrrVibeCardListMediaPlayerInstance();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.0f, 0.0f);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    feedImageViewLoadingLayout.setVisibility(View.GONE);
                }
            });

            mediaPlayer.setSurface(surface);
            String feedVideoUrl = FileCacheUtil.getVideoFeedUrl(feed);
            mediaPlayer.setDataSource(feedVideoUrl);

            if (!FileCacheUtil.hasCacheFeedVideo(feed)) {
                feedImageViewLoadingLayout.setVisibility(VISIBLE);
            }

            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isVideoVibingCard() {
        return currentFeed != null && currentFeed.isVideoFeed();
    }

    /**
     * Switches to the video view first, then plays straight away if the TextureView already has a
     * SurfaceTexture, or otherwise waits for onSurfaceTextureAvailable; a MediaPlayer cannot
     * render without a Surface.
     */
    public void playVibingCardListFeedVideo() {
        showFeedTypeVideoPlaying();

        if (feedVideoTextureView.isAvailable()) {
            Surface surface = new Surface(feedVideoTextureView.getSurfaceTexture());
            prepareAndPlayForVibeList(currentFeed, surface);
        } else {
            feedVideoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false tells the TextureView not to release the SurfaceTexture when
                    // it is destroyed.
                    return false;
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    Surface surface = new Surface(surfaceTexture);
                    prepareAndPlayForVibeList(currentFeed, surface);
                }
            });
        }

    }

    /**
     * Unlike the list variant, this does not change visibility itself; its only caller,
     * showFeedImage, has already called showFeedTypeVideoPlaying.
     */
    private void playVibingCardNormalFeedVideo() {
        if (feedVideoTextureView.isAvailable()) {
            Surface surface = new Surface(feedVideoTextureView.getSurfaceTexture());
            prepareAndPlayForNormal(currentFeed, surface);
        } else {
            feedVideoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    Surface surface = new Surface(surfaceTexture);
                    prepareAndPlayForNormal(currentFeed, surface);
                }
            });
        }

    }

    /**
     * Stops only the player this card last prepared; the player is not reset or released, so the
     * next prepareAndPlay call must reset it.
     */
    public void stopVibingCardListFeedVideo() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Cancels both the direct ImageView request and the reusable Target request, so a download
     * that finishes late cannot paint an old feed's picture onto a reused card. The background is
     * cleared because the invite and location cards set one.
     */
    public void clearFeedImage() {
        SobrrActionUtil.getPicassoInstance().cancelRequest(feedImageView);
        if (feedImageLoadingTarget != null) {
            SobrrActionUtil.getPicassoInstance().cancelRequest(feedImageLoadingTarget);
        }
        setBackgroundResource(0);
        feedImageView.setImageBitmap(null);
        feedImageView.destroyDrawingCache();
        feedImageViewLoadingLayout.setVisibility(GONE);
    }

    /**
     * The "no more vibings" state currently shows the same content as the invite-friends card.
     */
    public void initNoMoreVibingsCard() {
        initInviteFriendCard();
    }

    public void initInviteFriendCard() {
        setBackgroundResource(R.drawable.invite_friends);
        showInviteVibingLayout();
        noVibingTopText.setText(SobrrConstants
                .getSobrrString(R.string.empty_vibing_invite_top));
        noVibingTopText.setTypeface(FontUtil.getRegularTypeFace());

        // The top margin comes from a dimension resource; initLocationNotAvailableCard changes all
        // four margins on the same params, and this resets only the top one.
        RelativeLayout.LayoutParams topTextParams = (RelativeLayout.LayoutParams) noVibingTopText
                .getLayoutParams();
        topTextParams.topMargin = SobrrConstants
                .getSobrrDimenToPixel(R.dimen.no_vibing_text_margin_top);

        noVibingBottomText.setText(SobrrConstants
                .getSobrrString(R.string.empty_vibing_invite_bottom));
    }

    public void initLocationNotAvailableCard() {
        setBackgroundResource(R.drawable.location_not_available);
        showLocationNotAvailableLayout();
        noVibingTopText.setText(SobrrConstants
                .getSobrrString(R.string.empty_vibing_location_not_available));
        noVibingTopText.setTypeface(FontUtil.getRegularTypeFace());

        RelativeLayout.LayoutParams topTextParams = (RelativeLayout.LayoutParams) noVibingTopText
                .getLayoutParams();
        // Left and right margins are 40dp; the top is four fifths of the image size, for example
        // 480 px when vibingImageSize is 600.
        topTextParams.setMargins((int) SobrrConstants.dpToPixels(40), vibingImageSize * 4 / 5,
                (int) SobrrConstants.dpToPixels(40), 0);
    }

    public void initNormalFeedCard() {
        showNormalVibingLayout();
        initNormalVibeViewState();
    }

    /**
     * Clears the text, avatar and cheer state left by an earlier feed and makes the cheer button
     * unclickable until fillButtonRowLayout enables it for a real feed.
     */
    private void initNormalVibeViewState() {
        feedBody.setText("");
        feedTimeLeft.setText("");
        avatarView.setImageDrawable(null);

        unSelectCheerLayout();
        feedCheerLayout.setClickable(false);
        initFeedButtonRow();
    }


    public void initFeedButtonRow() {
        // Shows zero counts, for example "0 view", before real numbers arrive; the singular
        // resource strings are used without any plural change.
        String viewText = "0" + " " + SobrrConstants.getSobrrString(R.string.view);
        String cheerText = "0" + " " + SobrrConstants.getSobrrString(R.string.cheer);
        String commentText = "0" + " " + SobrrConstants.getSobrrString(R.string.comment);

        feedViewText.setText(viewText);
        feedCommentText.setText(commentText);
        feedCheerText.setText(cheerText);
        relocationBottomTextViews();
    }

    /**
     * Sets overlay transparency from the drag offset, and only while the feed is not cheered. All
     * overlays are reset first, so at most one is visible. Downward drags take priority: with
     * deviceHeight 1200 the threshold is 200, and dy 300 gives report/delete alpha (300-200)/200 =
     * 0.5. Otherwise dx 100 gives cheer alpha (100-50)/100 = 0.5, and dx -100 gives pass alpha
     * (-50+100)/100 = 0.5.
     */
    public void adjustOverlays(float dx, float dy) {
        resetOverlays();
        if (!feedCheerButton.isSelected()) {
            if (dy > deviceHeight / 6.0f) {
                reportOrDeleteOverlay.setAlpha(Math.min(
                        1.0f,
                        (dy - deviceHeight / 6.0f) / 200.0f));
            } else if (dx > 10.0f) {
                cheersOverlay.setAlpha(Math.min(
                        1.0f,
                        (dx - 50.0f) / 100.0f));
            } else if (dx < 10.0f) {
                passOverlay.setAlpha(Math.min(1.0f, (-50.0f - dx) / 100.0f));
            }
        }
    }

    public void resetOverlays() {
        reportOrDeleteOverlay.setAlpha(0.0f);
        cheersOverlay.setAlpha(0.0f);
        passOverlay.setAlpha(0.0f);
    }

    /**
     * hideFeedRelatedViews also sets the loading layout to GONE, which showDraggableViewButtons
     * does not undo; the image-loading code shows it again when it is needed.
     */
    public void hideDraggableViewButtons() {
        hideAvatarRelatedViews();
        hideOverLayViews();
        hideFeedRelatedViews();
    }

    public void showDraggableViewButtons() {
        showAvatarRelatedViews();
        showOverLayViews();
        showFeedRelatedViews();
    }

    /**
     * The avatar is loaded from the feed's member by UIUtil; a null feed leaves whatever avatar
     * was shown before.
     */
    private void fillAvatarView(final DBFreeFeed f) {
        if (f != null) {
            UIUtil.setMemberAvatarImageView(avatarView, f.getMember());
        }
    }

    /**
     * The three showFeedType methods keep only one of picture, play button or live video in the
     * foreground; the picture stays visible under the play button so the video's first frame or
     * thumbnail shows through.
     */
    private void showFeedTypeImage() {
        feedImageView.setVisibility(VISIBLE);
        feedVideoPlayButton.setVisibility(INVISIBLE);
        feedVideoTextureView.setVisibility(INVISIBLE);
    }

    private void showFeedTypeVideoPlaying() {
        feedImageView.setVisibility(INVISIBLE);
        feedVideoPlayButton.setVisibility(INVISIBLE);
        feedVideoTextureView.setVisibility(VISIBLE);
    }

    private void showFeedTypeVideoNotPlay() {
        feedImageView.setVisibility(VISIBLE);
        feedVideoPlayButton.setVisibility(VISIBLE);
        feedVideoTextureView.setVisibility(INVISIBLE);
    }

    /**
     * Called with a full-size bitmap from the cache or from Picasso. If this card's video is
     * already playing, only the video view is resized and playback continues without a restart.
     * Otherwise the video starts automatically only on Wi-Fi and in the NORMAL showing type; in
     * every other case the play button is shown.
     */
    private void showFeedImage(Bitmap bitmap, DBFreeFeed feed) {
        feedImageViewLoadingLayout.setVisibility(View.GONE);
        feedImageView.setImageBitmap(bitmap);
        if (feed.isVideoFeed()) {
            // Any exception from querying the player is ignored and handled the same as "not
            // playing".
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    adjustFeedVideoTextureView(feedVideoTextureView, bitmap);
                    return;
                }
            } catch (Exception e) {

            }

            if (DeviceUtil.isWifiConnected() && showingType == VibingCardShowingType.NORMAL) {
                showFeedTypeVideoPlaying();
                playVibingCardNormalFeedVideo();
            } else {
                showFeedTypeVideoNotPlay();
            }

            adjustFeedVideoTextureView(feedVideoTextureView, bitmap);
        } else {
            showFeedTypeImage();
        }
    }

    /**
     * Returns true only when the full picture is in the LRU cache and has been shown. On a miss it
     * shows a cached thumbnail if one exists, otherwise the loading spinner, and returns false so
     * the caller downloads the picture.
     */
    private boolean fillImageViewFromCache(DBFreeFeed feed) {
        boolean result = false;
        feedImageViewLoadingLayout.setVisibility(View.GONE);

        Bitmap feedBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(feed.getPicture());
        if (feedBitmap != null) {
            showFeedImage(feedBitmap, feed);
            result = true;
        } else {
            Bitmap thumbnail;
            thumbnail = SobrrActionUtil.getLruCacheInstance().getValueByUri(feed.getThumbnail());
            if (thumbnail != null) {
                feedImageViewLoadingLayout.setVisibility(View.GONE);
                feedImageView.setImageBitmap(thumbnail);
            } else {
                // loading
                feedImageViewLoadingLayout.setVisibility(View.VISIBLE);
            }
        }
        return result;
    }

    /**
     * The target's feed is set just before each load, so onBitmapLoaded passes showFeedImage the
     * feed that started that load; a null feed does nothing.
     */
    protected void fillImageView(DBFreeFeed feed) {
        if (feed != null) {
            if (feedImageLoadingTarget == null) {
                feedImageLoadingTarget = new FeedImageViewTarget();
            }
            if (!fillImageViewFromCache(feed)) {
                feedImageLoadingTarget.setFeed(feed);

                Picasso instance = SobrrActionUtil.getPicassoInstance();
                instance.load(feed.getPicture()).into(feedImageLoadingTarget);
            }
        }
    }

    private void fillFeedBody(DBFreeFeed f) {
        taggedMembers = f.getTaggedMembers();

        showFeedBody(f);
    }

    private void fillTimeLeft(DBFreeFeed f) {
        // The label comes from the creation time; the expiring and expired states are found by
        // comparing the displayed text with the matching resource strings, and they get the
        // warning color.
        feedTimeLeft.setText(SobrrConstants.getTimeIntervalBeforeExpiration(f.getCreated_at().longValue()));

        if (feedTimeLeft.getText().equals(SobrrConstants.getSobrrString(R.string.expiring))
                || feedTimeLeft.getText().equals(SobrrConstants.getSobrrString(R.string.expired))) {
            feedTimeLeft.setTextColor(currentContext.getResources().getColor(
                    R.color.expiring_text_color));
        } else {
            feedTimeLeft.setTextColor(SobrrConstants
                    .getSobrrColor(R.color.light_text));
        }
    }

    private void fillButtonRowLayout(DBFreeFeed f) {
        // The view count is cheers plus passes, for example 3 cheers and 7 passes show "10"
        // followed by the view word in plural form.
        Integer totalViewNumber = f.getCheer_number().intValue() + f.getDgaf_number().intValue();
        String viewText = SobrrConstants.getDisplayShortForm(totalViewNumber)
                + " "
                + SobrrConstants.changeToPluralFormIfNecessary(totalViewNumber.intValue(),
                SobrrConstants.getSobrrString(R.string.view));
        String cheerText = SobrrConstants
                .getDisplayShortForm(f.getCheer_number())
                + " "
                + SobrrConstants.changeToPluralFormIfNecessary(
                f.getCheer_number().intValue(), SobrrConstants.getSobrrString(R.string.cheer));

        // This only ever selects; the unselected state for a feed without a cheer comes from
        // initNormalVibeViewState, which runs earlier.
        if (f.getMy_attitude().shortValue() == Attitude.Attitude_Cheers) {
            selectCheerLayout();
        }

        feedViewText.setText(viewText);
        feedCheerText.setText(cheerText);
        setFeedCommentText(f);

        // Cheering is allowed only from this point on, once real counts are on screen.
        feedCheerLayout.setClickable(true);
    }

    /**
     * Any playing video is stopped at once, but the rest of the work is posted to run on the UI
     * thread later. The NORMAL type sets the overlays: for the user's own feed there is only the
     * delete overlay, since cheering or passing your own post is not offered, and for other feeds
     * all three are shown with the report image.
     */
    public void fillWithFeed(final DBFreeFeed f) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (f != null) {
                    if (showingType == VibingCardShowingType.NORMAL) {
                        showDraggableViewButtons();
                        if (f.isSentByMe()) {
                            cheersOverlay.setVisibility(View.INVISIBLE);
                            passOverlay.setVisibility(View.INVISIBLE);
                            reportOrDeleteOverlay
                                    .setImageDrawable(SobrrConstants
                                            .getSobrrDrawerable(R.drawable.vibing_delete_overlay));
                        } else {
                            cheersOverlay.setVisibility(View.VISIBLE);
                            passOverlay.setVisibility(View.VISIBLE);
                            reportOrDeleteOverlay
                                    .setImageDrawable(SobrrConstants
                                            .getSobrrDrawerable(R.drawable.vibing_report_overlay));
                        }
                    }

                    currentFeed = f;
                    /**
                     * used message to open vibing feed full activity
                     */
                    DBFreeMember member = f.getMember();
                    currentFeedId = f.getRemote_id();
                    currentMemberId = member.getRemote_id();
                    currentMemberName = member.getUsername();
                    currentCreateTime = f.getCreated_at();
                    currentFeedImageUrl = f.getPicture();
                    currentFeedBody = f.getBody();
                    currentFeedWebUrl = f.getWeb_url();

                    // Recent-vibing cards skip the background fetch that warms Picasso's cache
                    // with the author's profile background image.
                    if (showingType != VibingCardShowingType.RECENT_VIBING) {
                        Picasso instance = SobrrActionUtil.getPicassoInstance();
                        instance.load(member.getBackground_url_qiniu()).fetch();
                    }

                    // relocationBottomTextViews runs last because it measures the counter texts
                    // that fillButtonRowLayout has just set.
                    fillAvatarView(f);
                    fillImageView(f);
                    fillFeedBody(f);
                    fillTimeLeft(f);
                    fillButtonRowLayout(f);
                    relocationBottomTextViews();
                }
            }
        });
    }

    /**
     * show the feed body
     *
     * @param f the feed
     */
    private void showFeedBody(final DBFreeFeed f) {
        // currentMemberIsOfficial must be set before any initVibingBodyText call below, because
        // that call uses it to decide on link spans.
        final DBFreeMember member = f.getMember();
        if (member != null) {
            currentMemberIsOfficial = member.getIs_official();
        }
        String distanceText = "";

        // When the member shares a city, the body is shown at once without a distance and getCity
        // is called on a new thread, using the feed's own coordinates unless they are missing or
        // zero, in which case the member's coordinates are used.
        if (MemberController.isShareCity(member)) {
            initVibingBodyText(f.getBody(), distanceText);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (f.getLatitude() != null && f.getLongitude() != null
                            && !f.getLatitude().equals(0.0) && !f.getLongitude().equals(0.0)) {
                        getCity(f, f.getLatitude(), f.getLongitude());
                    } else if (member != null) {
                        getCity(f, member.getLatitude(), member.getLongitude());
                    }
                }
            }).start();
        } else {
            // Otherwise the distance from the current user is computed on this thread, again using
            // the feed's coordinates when they are present and non-zero and the member's
            // coordinates when not.
            if (f.getLatitude() != null && f.getLongitude() != null
                    && !f.getLatitude().equals(0.0) && !f.getLongitude().equals(0.0)) {
                distanceText = SobrrActionUtil
                        .getLocationManager()
                        .getDistanceFromMe(f.getLatitude(), f.getLongitude());
            } else {
                distanceText = SobrrActionUtil.getLocationManager().getDistanceFromMe(member.getLatitude(),
                        member.getLongitude());
            }
            // NORMAL cards render through the handler message, the two list types render directly,
            // and any other showing type leaves the body text that initNormalVibeViewState
            // blanked.
            switch (showingType) {
                case NORMAL:
                    sendMessageToDisplayFeedBody(f.getBody(), distanceText);
                    break;
                case HASHTAG_VIBING:
                    initVibingBodyText(f.getBody(), distanceText);
                    break;
                case RECENT_VIBING:
                    initVibingBodyText(f.getBody(), distanceText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Implemented by subclasses; it is called on the worker thread that showFeedBody starts.
     */
    protected abstract void getCity(DBFreeFeed f, final double latitude, final double longitude);

    /**
     * Because the handler is bound to the Looper of the thread that built the card, this lets code
     * on any thread have the body rendered on that thread. The message is queued, not handled at
     * once.
     */
    protected void sendMessageToDisplayFeedBody(String body, String distanceText) {
        Message m = new Message();
        m.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString(feedBodyKey, body);
        bundle.putString(feedDistanceTextKey, distanceText);
        m.setData(bundle);
        handler.sendMessage(m);
    }

    /**
     * The normal and no-vibing layouts replace each other; each show method sets
     * noVibingCardLayout and these seven normal views to opposite states.
     */
    private void setNormalCardLayoutVisible() {
        feedVideoLayout.setVisibility(VISIBLE);
        feedImageViewMask.setVisibility(VISIBLE);
        feedImageViewLoadingLayout.setVisibility(VISIBLE);
        avatarView.setVisibility(VISIBLE);
        feedTimeLeft.setVisibility(VISIBLE);
        feedButtonRow.setVisibility(VISIBLE);
        feedBody.setVisibility(VISIBLE);
    }

    private void setNormalCardLayoutInVisible() {
        feedVideoLayout.setVisibility(INVISIBLE);
        feedImageViewMask.setVisibility(INVISIBLE);
        feedImageViewLoadingLayout.setVisibility(INVISIBLE);
        avatarView.setVisibility(INVISIBLE);
        feedTimeLeft.setVisibility(INVISIBLE);
        feedButtonRow.setVisibility(INVISIBLE);
        feedBody.setVisibility(INVISIBLE);
    }

    private void showNormalVibingLayout() {
        setNormalCardLayoutVisible();
        feedVideoPlayButton.setVisibility(INVISIBLE);
        noVibingCardLayout.setVisibility(INVISIBLE);
    }

    private void showInviteVibingLayout() {
        noVibingCardLayout.setVisibility(VISIBLE);
        noVibingTopText.setVisibility(VISIBLE);
        noVibingButton.setVisibility(VISIBLE);
        noVibingBottomText.setVisibility(VISIBLE);
        setNormalCardLayoutInVisible();
    }

    private void showLocationNotAvailableLayout() {
        noVibingCardLayout.setVisibility(VISIBLE);
        noVibingTopText.setVisibility(VISIBLE);
        noVibingButton.setVisibility(INVISIBLE);
        noVibingBottomText.setVisibility(INVISIBLE);
        setNormalCardLayoutInVisible();
    }

    private void hideAvatarRelatedViews() {
        avatarView.setVisibility(INVISIBLE);
    }

    private void showAvatarRelatedViews() {
        avatarView.setVisibility(VISIBLE);
    }

    private void hideOverLayViews() {
        cheersOverlay.setVisibility(INVISIBLE);
        passOverlay.setVisibility(INVISIBLE);
        reportOrDeleteOverlay.setVisibility(INVISIBLE);
    }

    private void showOverLayViews() {
        cheersOverlay.setVisibility(VISIBLE);
        passOverlay.setVisibility(VISIBLE);
        reportOrDeleteOverlay.setVisibility(VISIBLE);
    }

    private void hideFeedRelatedViews() {
        feedImageView.setVisibility(INVISIBLE);
        feedImageViewMask.setVisibility(INVISIBLE);
        feedTimeLeft.setVisibility(INVISIBLE);
        feedButtonRow.setVisibility(INVISIBLE);
        feedBody.setVisibility(INVISIBLE);
        feedImageViewLoadingLayout.setVisibility(View.GONE);
    }

    private void showFeedRelatedViews() {
        feedImageView.setVisibility(VISIBLE);
        feedImageViewMask.setVisibility(VISIBLE);
        feedTimeLeft.setVisibility(VISIBLE);
        feedButtonRow.setVisibility(VISIBLE);
        feedBody.setVisibility(VISIBLE);
    }

    public void setFeedCommentText(DBFreeFeed feed) {
        String commentText = SobrrConstants.getDisplayShortForm(feed.getComment_number()) + " "
                + SobrrConstants.changeToPluralFormIfNecessary(feed.getComment_number().intValue(),
                SobrrConstants.getSobrrString(R.string.comment));
        feedCommentText.setText(commentText);
    }

    /**
     * Sizes each counter label to its measured text width, makes the cheer and comment groups
     * exactly text + icon + margin wide, and centers the comment group in the space the row
     * leaves. For example, with size 600, text widths 60/80/70, three icons of 40, margin 10, a
     * view-icon left margin of 20 and a cheer right margin of 20, the content sum is 360,
     * deltaWidth is (600-360-20-20)/2 = 100, and the comment left margin is 10+40+60+100+20 = 230.
     */
    public void relocationBottomTextViews() {
        Paint viewTextPaint = feedViewText.getPaint();
        int fvTextWidth = (int) viewTextPaint.measureText(feedViewText.getText().toString());
        RelativeLayout.LayoutParams fvParams = (RelativeLayout.LayoutParams) feedViewText.getLayoutParams();
        fvParams.width = fvTextWidth;
        feedViewText.setLayoutParams(fvParams);

        Paint commentTextPaint = feedCommentText.getPaint();
        int commentTextWidth = (int) commentTextPaint.measureText(feedCommentText.getText()
                .toString());
        LinearLayout.LayoutParams commentParams = (LinearLayout.LayoutParams) feedCommentText
                .getLayoutParams();
        commentParams.width = commentTextWidth;
        feedCommentText.setLayoutParams(commentParams);

        Paint cheerTextPaint = feedCheerText.getPaint();
        int fcTextWidth = (int) cheerTextPaint.measureText(feedCheerText.getText().toString());
        LinearLayout.LayoutParams fcParams = (LinearLayout.LayoutParams) feedCheerText.getLayoutParams();
        fcParams.width = fcTextWidth;
        feedCheerText.setLayoutParams(fcParams);

        RelativeLayout.LayoutParams fvImageParams = (RelativeLayout.LayoutParams) feedViewImage
                .getLayoutParams();
        // The icon widths are read from their layout params, so they must be fixed pixel sizes in
        // the layout; a wrap_content or match_parent value would enter the sum as a negative
        // constant.
        int fvImageWidth = fvImageParams.width;

        LinearLayout.LayoutParams commentImageParams = (LinearLayout.LayoutParams) feedCommentImage
                .getLayoutParams();
        int commentImageWidth = commentImageParams.width;

        LinearLayout.LayoutParams fcButtonParams = (LinearLayout.LayoutParams) feedCheerButton
                .getLayoutParams();
        int fcButtonWidth = fcButtonParams.width;

        // The cheer and comment params are changed in place without a setLayoutParams call.
        RelativeLayout.LayoutParams cheerLayoutParams = (RelativeLayout.LayoutParams) feedCheerLayout
                .getLayoutParams();
        cheerLayoutParams.width = fcTextWidth
                + fcButtonWidth
                + SobrrConstants
                .getSobrrDimenToPixel(R.dimen.feed_button_text_image_margin);
        RelativeLayout.LayoutParams commentLayoutParams = (RelativeLayout.LayoutParams) feedCommentLayout
                .getLayoutParams();
        commentLayoutParams.width = commentTextWidth
                + commentImageWidth
                + SobrrConstants
                .getSobrrDimenToPixel(R.dimen.feed_button_text_image_margin);

        float viewWidthSum = fvTextWidth
                + commentTextWidth
                + fcTextWidth
                + commentImageWidth
                + fcButtonWidth
                + fvImageWidth
                + SobrrConstants
                .getSobrrDimenToPixel(R.dimen.feed_button_text_image_margin) * 3;

        float deltaWidth = (vibingImageSize - viewWidthSum
                - fvImageParams.leftMargin - cheerLayoutParams.rightMargin) / 2;
        commentLayoutParams.leftMargin = (int) (SobrrConstants
                .getSobrrDimenToPixel(R.dimen.feed_button_text_image_margin)
                + fvImageWidth + fvTextWidth + deltaWidth + fvImageParams.leftMargin);
    }

    protected void initVibingBodyText(final String bodyText, String distanceText) {
        if (!distanceText.equals("")) {
            distanceText = " ~ " + distanceText;
        }
        String totalText = bodyText + distanceText;
        final Spannable wordToSpan = new SpannableString(totalText);
        Pattern pattern = Pattern.compile("#\\w+");
        Matcher matcher = pattern.matcher(bodyText);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String matchString = bodyText.substring(start, end);
            ClickableHashTagText tagText = new ClickableHashTagText(currentContext, this,
                    matchString);
            if (start < end) {
                wordToSpan.setSpan(tagText, start, end,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        // With an empty distance this span has zero length, from bodyText.length() to the same
        // index, and colors nothing.
        wordToSpan.setSpan(
                new ForegroundColorSpan(SobrrConstants.getSobrrColor(R.color.theme)),
                bodyText.length(), bodyText.length() + distanceText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Pattern userPattern = Pattern.compile("@\\S+");
        Matcher userMatcher = userPattern.matcher(totalText);
        while (userMatcher.find()) {
            int start = userMatcher.start();
            int end = userMatcher.end();
            final String atUserName = totalText.substring(start + 1, end);
            ClickableHashTagText[] sSpans = wordToSpan.getSpans(start, end, ClickableHashTagText.class);
            if (sSpans.length == 0) {
                ClickableTagText tagText = new ClickableTagText(SobrrConstants.getSobrrColor(R.color.theme));
                tagText.setOnClickLister(new ClickableTagText.OnClickLister() {
                    @Override
                    public void OnClick(View widget) {
                        openProfileByName(atUserName);
                    }
                });
                if (start < end) {
                    wordToSpan.setSpan(tagText, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }

        if (currentMemberIsOfficial) {
            Pattern u = Pattern
                    .compile("(http://|https://|www)[^\u4e00-\u9fa5\\s]*?\\.[^\u4e00-\u9fa5\\s]*");
            Matcher m = u.matcher(totalText);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                final String url = totalText.substring(start, end);
                ClickableTagText tagText = new ClickableTagText(SobrrConstants.getSobrrColor(R.color.theme), true);
                tagText.setOnClickLister(new ClickableTagText.OnClickLister() {
                    @Override
                    public void OnClick(View widget) {
                        String webUrl = url;
                        if (!url.startsWith("http")) {
                            webUrl = "http://" + url;
                        }
                        Uri uri = Uri.parse(webUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK lets the browser start even if currentContext is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        currentContext.startActivity(intent);
                    }
                });
                if (start < end) {
                    wordToSpan.setSpan(tagText, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedBody.setText(wordToSpan);
            }
        });
        // The spanned text is set on the UI thread even when this method runs elsewhere, but the
        // movement method, which makes the spans clickable, is set directly on the calling thread.
        feedBody.setMovementMethod(SobrrLinkMovementMethod.getInstance());
    }

    /**
     * Looks up the member by username through MemberController and opens their profile card the
     * same way showProfileCard does; a failed lookup, or a result that is not a DBFreeMember, does
     * nothing.
     */
    private void openProfileByName(String queryName) {
        SobrrBaseCallback queryMemberCallback = new SobrrBaseCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof DBFreeMember) {
                    DBFreeMember queryMember = (DBFreeMember) object;
                    Intent i = new Intent(currentContext, ProfileCardActivity.class);
                    currentContext.startActivity(i);
                    EventBus.getDefault().postSticky(new ProfileCardEvent(queryMember));
                }
            }

            @Override
            public void onFailed() {

            }
        };
        MemberController.getInstance().queryMemberByUserName(queryName, queryMemberCallback);
    }

    /**
     * The selected state of the button, not the feed's attitude, is what adjustOverlays and
     * cheersClicked read as "already cheered".
     */
    private void selectCheerLayout() {
        feedCheerButton.setSelected(true);
        feedCheerText.setTextColor(SobrrConstants.getSobrrColor(R.color.theme));
    }

    private void unSelectCheerLayout() {
        feedCheerButton.setSelected(false);
        feedCheerText.setTextColor(SobrrConstants
                .getSobrrColor(R.color.grey_darker_offset));
    }

    /**
     * The comment button is disabled for one second so repeated taps cannot start several comment
     * activities; the feed and comment id reach CommentActivity as a sticky event posted after the
     * start call.
     */
    public void showCommentActivity(long commentId, DBFreeFeed feed) {
        feedCommentLayout.setEnabled(false);

        Intent intent = new Intent();
        intent.setClass(currentContext, CommentActivity.class);
        currentContext.startActivity(intent);

        EventBus.getDefault().postSticky(new ShowCommentEvent(feed, commentId));

        postDelayed(new Runnable() {
            @Override
            public void run() {
                feedCommentLayout.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Flips the cheer state and changes the count by one, for example 4 becomes 5 on cheer and 3
     * on uncheer. The change is applied to the feed object and sent through giveAttitude before
     * the label is rebuilt and the row re-centered; users who are not signed in get an error
     * banner instead.
     */
    public void cheersClicked(DBFreeFeed feed) {
        sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                GoogleAnalyticsTrackerCategory.Action.button_press, "cheer button");
        if (MemberController.getMe() != null) {
            if (feed != null) {
                if (feedCheerButton.isSelected()) {
                    unSelectCheerLayout();
                } else {
                    selectCheerLayout();
                }
                int numCheers;
                if (feedCheerButton.isSelected()) {
                    feed.setMy_attitude(Attitude.Attitude_Cheers);
                    numCheers = feed.getCheer_number().intValue() + 1;
                } else {
                    feed.setMy_attitude(Attitude.Attitude_Pass);
                    numCheers = feed.getCheer_number().intValue() - 1;
                }
                feed.giveAttitude(feed.getMy_attitude().shortValue());
                feed.setCheer_number(numCheers);

                String cheerText = SobrrConstants.getDisplayShortForm(numCheers)
                        + " "
                        + SobrrConstants.changeToPluralFormIfNecessary(numCheers,
                        SobrrConstants.getSobrrString(R.string.cheer));
                feedCheerText.setText(cheerText);
                relocationBottomTextViews();
            }
        } else {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Not_Signin_Error);
        }
    }

    /**
     * Only the recent-vibing type hides the avatar, but every caller loses the overlays and the
     * touch-handling view, which turns off drag gestures on the card.
     */
    public void initViewsOnRecentVibingType() {
        if (showingType == VibingCardShowingType.RECENT_VIBING) {
            hideAvatarRelatedViews();
        }

        hideOverLayViews();
        touchEventHandleView.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // The picture, the play button and the live video view all open the full-screen viewer.
        if (v.getId() == R.id.feed_video_play_btn
                || v.getId() == R.id.feed_image_view
                || v.getId() == R.id.feed_video_textureview) {
            startFeedImageActivity();
        } else if (v.getId() == R.id.feed_comment_layout) {
            // Comment id 0 is passed when the comment button is tapped; any other id can come only
            // from direct callers of showCommentActivity.
            showCommentActivity(0, currentFeed);
        } else if (v.getId() == R.id.feed_cheer_layout) {
            cheersClicked(currentFeed);
        } else if (v.getId() == R.id.feed_avatar_view) {
            if (currentFeed != null) {
                showProfileCard(currentFeed.getMember());
            }
        }
    }

    /**
     * Clicks on hashtags are only recorded in analytics here; no navigation happens in this
     * method.
     */
    @Override
    public void onHashTagClicked(String clickedHashTag) {
        sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                GoogleAnalyticsTrackerCategory.Action.button_press, "click hashtag:"
                        + clickedHashTag + " on vibing");
    }

    @Override
    public void showLoadingProgress() {
        // Visibility is changed only when it differs, which avoids needless relayout requests when
        // these callbacks are called repeatedly.
        if (loadingProgressBar.getVisibility() != View.VISIBLE) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoadingProgress() {
        if (loadingProgressBar.getVisibility() != View.GONE) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    private void sendClickTracker(GoogleAnalyticsTrackerCategory category,
                                  GoogleAnalyticsTrackerCategory.Action action, String label) {
        SobrrActionUtil.sendClickTracker(category, action, label);
    }

    /**
     * Delivers Picasso downloads started by fillImageView to showFeedImage, tagged with the feed
     * that was set just before the load; failures and the pre-load callback have no effect.
     */
    class FeedImageViewTarget implements Target {

        private DBFreeFeed feed;

        public void setFeed(DBFreeFeed feed) {
            this.feed = feed;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showFeedImage(bitmap, feed);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

}
