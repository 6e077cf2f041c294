/*
 * Full-screen viewer for one feed item: it shows either a watermarked square image or a looping
 * video, with the feed text and an options popup, and any tap on the content closes it. Feed
 * details arrive as intent extras and are read first; the layout, image cache lookups, Picasso
 * loads and the shared MediaPlayer all depend on those fields. The popup's rows are built in one
 * method and dispatched by position in another, so the two must keep the same order. Sharing to
 * chat goes out to another screen and comes back as a sticky EventBus event, which is why the
 * activity registers for sticky events and consumes them in its onEvent handlers.
 */
package com.vellanex.sobrr.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import com.vellanex.sobrr.base.adapter.FeedShowPopListAdapter;
import com.vellanex.sobrr.base.component.ConversationExtFieldData;
import com.vellanex.sobrr.base.component.chat.ChatShareFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.event.ChatShareEvent;
import com.vellanex.sobrr.base.event.PostVibingEvent;
import com.vellanex.sobrr.base.event.SelectConversionEvent;
import com.vellanex.sobrr.base.event.SelectMemberEvent;
import com.vellanex.sobrr.base.event.SendChatEvent;
import com.vellanex.sobrr.base.exceptions.AppManager;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.BitmapUtil;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.CustomGifView;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMConversation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose layout is chosen once in onCreate from the feed category and showing type;
 * nothing switches modes afterwards.
 */
public class FeedImageShowActivity extends Activity {
	/**
	 * Values for the "imageShowingType" extra; any value other than IMAGE_ONLY is handled as
	 * FEED_NORMAL.
	 */
	public static final int FEED_NORMAL = 1;
	public static final int IMAGE_ONLY = 2;
	
	private int showingType;
	
	RelativeLayout rootLayout;
	ImageView feedImageView;
	TextView feedBody;
	RelativeLayout loadingLayout;
	private CustomGifView gifView;
	ImageButton optionButton;
	TextureView feedVideoTextureView;
	MediaPlayer mediaPlayer;
	/**
	 * Image URL for image feeds, and the poster image for video feeds, which is used only to size
	 * the video view.
	 */
	private String feedImageUrl;
	private Long memberId;
	private String memberName;
	private Long feedId;
	private Long createTime;
	private String feedVideoUrl;
	private String feedCategory;
	private String feedWebUrl;

	/**
	 * Set only when the full image missed the cache at startup; saveFeedImage falls back to it.
	 */
	private String thumbnailUrl;

	/**
	 * Kept in a field so a strong reference to the Target lives as long as the activity, because
	 * Picasso holds targets only weakly.
	 */
	private Target loadingTarget;

	private PopupWindow popWindow;

	private FeedShowPopListAdapter popListAdapter;

	/**
	 * Selects both the popup's rows and how clicked positions map to actions.
	 */
	private boolean isSentByMe;
	
	ProgressBar loadingProgressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.activity_feed_image);
		
		getIntentData();
		
		initContentView();
		
		// Registered last, because sticky events already posted are delivered during this call and
		// the handlers read the intent fields.
		EventBus.getDefault().registerSticky(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addActivity call in onCreate.
		AppManager.getAppManager().finishTargetActivity(this);
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void finish() {
		// The player comes from SobrrActionUtil rather than being created here, so it is reset
		// on every exit path that goes through finish(). Reset also ends a prepare still running,
		// whose callback would otherwise start playback after the viewer has closed.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	private void getIntentData() {
		feedWebUrl = getIntent().getStringExtra("feedWebUrl");
		feedImageUrl = getIntent().getStringExtra("feedImageUrl");
		feedCategory = getIntent().getStringExtra("feedCategory");
		feedVideoUrl = getIntent().getStringExtra("feedVideoUrl");
		// Missing IDs become 0, and the report, delete and hide calls are skipped when their ID is
		// 0.
		feedId = getIntent().getLongExtra("feedId", 0L);
		memberId = getIntent().getLongExtra("feedMemberId", 0L);
		memberName = getIntent().getStringExtra("feedMemberName");
		createTime = getIntent().getLongExtra("feedCreateTime", 0L);
		showingType = getIntent().getIntExtra("imageShowingType", FeedImageShowActivity.FEED_NORMAL);
		// Compared by value through Long.equals, so a feed posted by the signed-in member gets
		// Share, Delete and Save instead of Share, Hide and Report.
		isSentByMe = memberId.equals(MemberController.getMe().getRemote_id());
	}
	
	private void initContentView() {
		rootLayout = (RelativeLayout) findViewById(R.id.activity_feed_image_root_layout);
		feedImageView = (ImageView) findViewById(R.id.activity_feed_image_image_view);
		feedVideoTextureView = (TextureView) findViewById(R.id.activity_feed_image_textureview);
		loadingLayout = (RelativeLayout) findViewById(R.id.activity_feed_image_loading_view_layout);
		feedBody = (TextView) findViewById(R.id.activity_feed_image_text_view);
		gifView = (CustomGifView) findViewById(R.id.loading_view);
		gifView.setMovieResource(R.drawable.loading);
		optionButton = (ImageButton) findViewById(R.id.activity_feed_image_options);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		// The player can only get its Surface once the TextureView's SurfaceTexture exists, so
		// playback starts from this callback instead of from onCreate.
		feedVideoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
			
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
					int height) {
				
			}
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning false tells TextureView not to release the SurfaceTexture itself when
				// it is destroyed.
				return false;
			}
			
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
					int height) {
				prepareAndPlayForMediaPlayer();
			}
		});
		// Video mode hides the image and GIF loading layout; the texture view is sized from the
		// poster while the surface is being created.
		if (!TextUtils.isEmpty(feedCategory) && feedCategory.equals("video")) {
			fillFeedVideoTextureView();
			feedImageView.setVisibility(View.INVISIBLE);
			loadingLayout.setVisibility(View.INVISIBLE);
			feedVideoTextureView.setVisibility(View.VISIBLE);
		} else {
			feedVideoTextureView.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) feedImageView.getLayoutParams();
			// The image is a square as wide as the screen, and the loading layout gets the same
			// height so it covers the same area.
			imageViewLayoutParams.width = SobrrConstants.getDeviceWidth();
			imageViewLayoutParams.height = SobrrConstants.getDeviceWidth();
			feedImageView.setLayoutParams(imageViewLayoutParams);
			RelativeLayout.LayoutParams loadingLayoutParams = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
			loadingLayoutParams.height = SobrrConstants.getDeviceWidth();
			// Puts the square one third of the way into the free vertical space; for example a
			// 1080x1920 screen gives (1920 - 1080) / 3 = 280 px from the top.
			int y = (SobrrConstants.getDeviceHeight() - SobrrConstants.getDeviceWidth()) / 3;
			feedImageView.setY(y);
			loadingLayout.setY(y);
			
			initTarget();
			if (!TextUtils.isEmpty(feedImageUrl)) {
				// A cached full image is shown at once and no network load is started.
				Bitmap feedBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(feedImageUrl);
				if (feedBitmap != null) {
					Bitmap waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
					Bitmap mergedBitmap = BitmapUtil.addBitmapWaterMark(feedBitmap, waterMarkBitmap, false);
					feedImageView.setImageBitmap(mergedBitmap);
					loadingLayout.setVisibility(View.GONE);
				} else {
					// On a miss, the small-picture URL is derived from the origin URL, and a
					// cached thumbnail stands in while Picasso fetches the full image into
					// loadingTarget, which replaces it.
					String originUrl = UrlUtil.transformToOriginUrl(feedImageUrl);
					thumbnailUrl = UrlUtil.transformToSmallPicUrl(originUrl);
					Bitmap thumbnail = SobrrActionUtil.getLruCacheInstance().getValueByUri(thumbnailUrl);
					if (thumbnail != null) {
						loadingLayout.setVisibility(View.GONE);
						Bitmap waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
						Bitmap mergedBitmap = BitmapUtil.addBitmapWaterMark(thumbnail, waterMarkBitmap, false);
						feedImageView.setImageBitmap(mergedBitmap);
					} else {
						loadingLayout.setVisibility(View.VISIBLE);
					}
					Picasso picasso = SobrrActionUtil.getPicassoInstance();
					picasso.load(feedImageUrl).into(loadingTarget);
				}
			} else {
				// With no image URL the loading GIF simply stays visible; no load is attempted.
				loadingLayout.setVisibility(View.VISIBLE);
			}
		}
		// 添加点击事件退出
		setClickListenerToFinish(rootLayout);
		// Tapping the background, the image, the loading area or the video closes the viewer.
		setClickListenerToFinish(feedImageView);
		setClickListenerToFinish(loadingLayout);
		setClickListenerToFinish(feedVideoTextureView);
		
		// Image-only mode hides the text and the options button, so the popup is never built and
		// popWindow stays null.
		if (showingType == FeedImageShowActivity.IMAGE_ONLY) {
			feedBody.setVisibility(View.GONE);
			optionButton.setVisibility(View.GONE);
		} else {
			feedBody.setTypeface(FontUtil.getRegularTypeFace());
			// The body comes from the static SobrrActionUtil.currentFeedBody, which must be set
			// before this activity starts; LinkMovementMethod makes any links in it clickable.
			feedBody.setText(SobrrActionUtil.currentFeedBody);
			feedBody.setMovementMethod(LinkMovementMethod.getInstance());
			initOptionPopup();
			initPopDataAndShow();
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the popup under the button, shifted 15 px down.
					popWindow.showAsDropDown(optionButton, 0, 15);
				}
			});
		}
	}
	
	/**
	 * Starts from a screen-wide square and stretches the longer side to match the bitmap's aspect
	 * ratio; e.g. width 1080 with a 640x480 poster gives width 1080 * 640 / 480 = 1440 and height
	 * 1080, so the view overflows the screen sideways instead of letterboxing.
	 */
	private void adjustFeedVideoTextureView(View view, Bitmap bitmap) {
		RelativeLayout.LayoutParams feedVideoTextureViewLayoutParams = (RelativeLayout.LayoutParams) (view.getLayoutParams());
		feedVideoTextureViewLayoutParams.height = SobrrConstants.getDeviceWidth();
		feedVideoTextureViewLayoutParams.width = SobrrConstants.getDeviceWidth();
		// Integer arithmetic multiplies before dividing, so the result truncates only once.
		if(bitmap.getWidth() > bitmap.getHeight()){
			feedVideoTextureViewLayoutParams.width = feedVideoTextureViewLayoutParams.width * bitmap.getWidth() / bitmap.getHeight();
		} else {
			feedVideoTextureViewLayoutParams.height = feedVideoTextureViewLayoutParams.height * bitmap.getHeight() / bitmap.getWidth();
		}
		view.setLayoutParams(feedVideoTextureViewLayoutParams);
	}
	
	private void prepareAndPlayForMediaPlayer() {
		try {
			// The player is a shared instance from SobrrActionUtil, not created here, so this
			// activity resets it rather than releasing it.
			mediaPlayer = SobrrActionUtil.getSobrrOtherMediaPlayerInstance();
			// Reset returns the shared player to the Idle state, which setDataSource requires
			// whatever an earlier user left behind.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);
			mediaPlayer.setSurface(new Surface(feedVideoTextureView.getSurfaceTexture()));
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
					hideLoadingProgressBar();
				}
			});
			// FileCacheUtil picks the source from the feed ID and the remote URL.
			mediaPlayer.setDataSource(FileCacheUtil.getVideoFeedUrl(feedId, feedVideoUrl));
			// The progress bar is shown only when the video is not yet cached locally; onPrepared
			// hides it again.
			if (!FileCacheUtil.hasCacheFeedVideo(feedId)) {
				showLoadingProgressBar();
			}
			// Asynchronous prepare keeps the UI thread free; playback starts in onPrepared and
			// loops. Any exception in this setup is only printed.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sizeFeedVideoTextureView(Bitmap bitmap) {
		adjustFeedVideoTextureView(feedVideoTextureView, bitmap);
	}
	
	/**
	 * Sizes the video texture view from the cached poster bitmap. It returns true only on a cache
	 * hit.
	 */
	private boolean sizeVideoViewFromCachedPoster() {
		boolean result = false;
		Bitmap feedBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(feedImageUrl);
		if (feedBitmap != null) {
			sizeFeedVideoTextureView(feedBitmap);
			result = true;
		}
		
		return result;
	}
	
	protected void fillFeedVideoTextureView() {
		// The poster target is created once and reused; it only resizes the texture view, and a
		// failed load leaves the screen-wide square from the layout.
		if (feedImageLoadingTarget == null) {
			feedImageLoadingTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}
				
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					sizeFeedVideoTextureView(bitmap);
				}
				
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
				}
			};
		}
		
		// Cache hit sizes the view synchronously; only on a miss is the poster fetched.
		if (!sizeVideoViewFromCachedPoster()) {
			
			Picasso picasso = SobrrActionUtil.getPicassoInstance();
			picasso.load(feedImageUrl).into(feedImageLoadingTarget);
		}
	}
	
	/**
	 * Held in a field for the same reason as loadingTarget, so the poster load is not dropped
	 * before it completes.
	 */
	Target feedImageLoadingTarget;
	private void setClickListenerToFinish(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initTarget() {
		if (loadingTarget == null) {
			// Created once; onBitmapLoaded watermarks the downloaded full image, replaces any
			// thumbnail and hides the loading GIF, while a failure leaves the current view as it
			// is.
			loadingTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					// The watermark is applied to every bitmap shown here, whether it comes from
					// the cache or from the network.
					Bitmap waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
					Bitmap mergedBitmap = BitmapUtil.addBitmapWaterMark(bitmap, waterMarkBitmap, false);
					feedImageView.setImageBitmap(mergedBitmap);
					loadingLayout.setVisibility(View.GONE);
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
				}
			} ;
		}
	}
	
	private void showLoadingProgressBar() {
		loadingProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingProgressBar() {
		loadingProgressBar.setVisibility(View.INVISIBLE);
	}
	
	private void initOptionPopup() {
		View popBox = LayoutInflater.from(this).inflate(R.layout.layout_pop_list, null);
		popWindow = new PopupWindow(popBox, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, outside-touchable and given a background drawable so that touches outside or
		// the back key dismiss the popup.
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

		ListView listView = (ListView) popWindow.getContentView().findViewById(R.id.layout_pop_list_view);
		popListAdapter = new FeedShowPopListAdapter(this);
		
		listView.setAdapter(popListAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the row order built in initPopDataAndShow: 0 is Share for both,
				// 1 is Delete or Hide, 2 is Save or Report.
				if (isSentByMe) {
					switch(position) {
					case 0:
						showShare();
						break;
					case 1:
						deleteFeed();
						break;
					case 2:
						// 保存图片
						saveFeedImage();
						break;
					default:
						break;
					}
				} else {
					switch(position) {
					case 0:
						showShare();
						break;
					case 1:
						hideMember();
						break;
					case 2:
						confirmReportFeed();
						break;
					default:
						break;
					}
				}
				// Dismissed after every click, including positions with no action.
				popWindow.dismiss();
			}

		});
		
	}
	
	/**
	 * Builds parallel icon and label lists of three rows each; their order defines the positions
	 * the click handler switches on.
	 */
	private void initPopDataAndShow() {
		List<Integer> iconList = new ArrayList<Integer>();
		List<String> textList = new ArrayList<String>();
		if (isSentByMe) {
			iconList.add(R.drawable.share);
			iconList.add(R.drawable.delete);
			iconList.add(R.drawable.save_or_download);
			
			textList.add(getString(R.string.share));
			textList.add(getString(R.string.delete));
			textList.add(getString(R.string.save));
		} else {
			iconList.add(R.drawable.share);
			iconList.add(R.drawable.nav_vibing_hide);
			iconList.add(R.drawable.nav_vibing_report);
			
			textList.add(getString(R.string.share));
			textList.add(getString(R.string.hide));
			textList.add(getString(R.string.report));
		}
		
		popListAdapter.updateData(iconList, textList);
	}
	
	/**
	 * Reporting needs confirmation; Cancel does nothing and the request is sent only from the
	 * positive button.
	 */
	private void confirmReportFeed() {
		new AlertDialog.Builder(this)
		.setTitle(SobrrConstants.getSobrrString(R.string.want_to_report))
		.setMessage(SobrrConstants.getSobrrString(R.string.confirm_report_vibing))
		.setPositiveButton(SobrrConstants.getSobrrString(R.string.report), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no feed ID from the intent the confirmation just closes without a request.
				if (feedId != 0L) {
					NetworkUtil.reportFeed(feedId, new SobrrResponseHandler() {

						@Override
						public void handle(int statusCode, JSONArray errors,
								JSONObject response) {
							// Expired or missing resources get the invalid-feed banner; any other
							// failure gets a network or service banner keyed on the HTTP status.
							if (!SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
								short errorCode = SobrrErrorUtil.getErrorCode(statusCode, errors, response);
								if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
									SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
								} else {
									SobrrErrorUtil.showNetworkOrServiceError(statusCode);
								}
							} else {
								SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.report_feed_done));
							}
						}

					});
				}
			}
		})
		.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	private void hideMember() {
		if (memberId != 0L) {
			// Sends the feed's member ID, not the feed ID, so this acts on that member's feeds.
			NetworkUtil.hideFeeds(memberId, new SobrrResponseHandler() {

				@Override
				public void handle(int statusCode, JSONArray errors,
						JSONObject response) {
					if (!SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
						short errorCode = SobrrErrorUtil.getErrorCode(statusCode, errors, response);
						if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
							SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
						} else {
							SobrrErrorUtil.showNetworkOrServiceError(statusCode);
						}
					} else {
						SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.hide_member_done));
					}
				}

			});
		}
	}
	
	/**
	 * On success the viewer closes and posts a sticky PostVibingEvent(true), which a subscriber
	 * registering later still receives.
	 */
	private void deleteFeed() {
		if (feedId != 0L) {
			NetworkUtil.deleteFeed(feedId, new SobrrResponseHandler() {

				@Override
				public void handle(int statusCode, JSONArray errors,
						JSONObject response) {
					if (!SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
						short errorCode = SobrrErrorUtil.getErrorCode(statusCode, errors, response);
						if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
							SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
						} else {
							SobrrErrorUtil.showNetworkOrServiceError(statusCode);
						}
					} else {
						SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.delete_feed_done));
						finish();
						EventBus.getDefault().postSticky(new PostVibingEvent(true));
					}
				}

			});
		}
	}
	
	/**
	 * Saves only bitmaps already in the LRU cache, preferring the full image over the thumbnail;
	 * with neither cached nothing is saved and no banner appears.
	 */
	private void saveFeedImage() {
		if (!TextUtils.isEmpty(feedImageUrl)) {
			Bitmap bitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(feedImageUrl);
			if (bitmap != null) {
				saveImageToPhoneGallery(bitmap);
			} else {
				bitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(thumbnailUrl);
				if (bitmap != null) {
					saveImageToPhoneGallery(bitmap);
				}
			}
		}
	}
	
	private void saveImageToPhoneGallery(Bitmap bitmap) {
		// A UUID serves as the gallery title, so repeated saves never collide; "sobrr" is the
		// description.
		MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, SobrrConstants.UUID(), "sobrr");
		SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.save_feed_image_done));
		// From KitKat on, apps may not send ACTION_MEDIA_MOUNTED, so a scan request for the
		// external storage root is broadcast instead.
		if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(Environment.getExternalStorageDirectory());
			intent.setData(uri);
			this.sendBroadcast(intent);
	    } else {
	    	this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	    }
	}
	
	public void onEvent(SelectMemberEvent event) {
		// Only type 3 is consumed here; other types stay sticky for other subscribers.
		if (event.eventType == 3) {
			// Removed before the checks, so a chat that is not logged in drops the selection
			// rather than retrying it later.
			EventBus.getDefault().removeStickyEvent(event);
			DBFreeMember member = event.member;
			if (member != null) {
				if (EMChat.getInstance().isLoggedIn()) {
					ChatShareEvent finalEvent = new ChatShareEvent();
					
					finalEvent.shareType = EMConstant.CHAT_TYPE_SHARE_TYPE_VIBE;
					ChatShareFeed feed = new ChatShareFeed();
					feed.setUrl(feedImageUrl);
					feed.setSenderName(memberName);
					feed.setId(feedId);
					// Chat payload category is "1" for video feeds and "0" for all others,
					// including a null category.
					feed.setCategory((TextUtils.isEmpty(feedCategory) || !feedCategory.equals("video")) ? "0" : "1");
					feed.setCreatedTime(createTime);
					feed.setSenderId(memberId);
					feed.setBody(SobrrActionUtil.currentFeedBody == null ? "" : SobrrActionUtil.currentFeedBody.toString());

					finalEvent.shareAttachment = FastJsonTool.createJsonString(feed);
					// The share payload is posted before the SendChatEvent that opens the chat,
					// and both are sticky so they outlive this activity, which finishes right
					// after.
					EventBus.getDefault().postSticky(finalEvent);
					EventBus.getDefault().postSticky(new SendChatEvent(EMConstant.CHATTYPE_SINGLE, event.member));
					finish();
				}
			}
		}
	}

	public void onEvent(SelectConversionEvent event) {
		// Always removed, so each selection is handled once even if nothing is sent.
		EventBus.getDefault().removeStickyEvent(event);
		EMConversation conversation = event.conversation;
		if (conversation != null) {
			if (EMChat.getInstance().isLoggedIn()) {
				ChatShareEvent finalEvent = new ChatShareEvent();
				
				finalEvent.shareType = EMConstant.CHAT_TYPE_SHARE_TYPE_VIBE;
				ChatShareFeed feed = new ChatShareFeed();
				feed.setUrl(feedImageUrl);
				feed.setSenderName(memberName);
				feed.setId(feedId);
				feed.setCategory((TextUtils.isEmpty(feedCategory) || !feedCategory.equals("video")) ? "0" : "1");
				feed.setCreatedTime(createTime);
				feed.setSenderId(memberId);
				feed.setBody(SobrrActionUtil.currentFeedBody == null ? "" : SobrrActionUtil.currentFeedBody.toString());
				finalEvent.shareAttachment = FastJsonTool.createJsonString(feed);
				
				SendChatEvent chatEvent = null;
				// Conversation types other than single and group chat leave chatEvent null, so
				// nothing is posted and the viewer stays open.
				if(conversation.getType() == EMConversation.EMConversationType.Chat){
					// A single-chat conversation's user name is parsed as the member's numeric ID.
					DBFreeMember member = MemberController.getInstance().createMember(Long.valueOf(conversation.getUserName()).longValue());
					chatEvent = new SendChatEvent(EMConstant.CHATTYPE_SINGLE, member);
				}else if(conversation.getType() == EMConversation.EMConversationType.GroupChat) {
					// Group chats carry the group name in userIdStr instead of a member.
					chatEvent = new SendChatEvent(EMConstant.CHATTYPE_GROUP, null);
					chatEvent.userIdStr = conversation.getUserName();
					// A missing or unparsable ext field is replaced by a default one; a tagged
					// flag is cleared, and the result is written back in both cases.
					ConversationExtFieldData fieldData=FastJsonTool.getSingle(conversation.getExtField(), ConversationExtFieldData.class);
					if(fieldData==null)
						fieldData=new ConversationExtFieldData();
					else if(fieldData.isTagged()) {
						fieldData.setTagged(false);
					}
					conversation.setExtField(FastJsonTool.createJsonString(fieldData));
				}
				if (chatEvent != null) {
					EventBus.getDefault().postSticky(finalEvent);
					EventBus.getDefault().postSticky(chatEvent);
					finish();
				}
			}
		}
	}


	
	/**
	 * ShareSDK is initialised on every call before the one-key share sheet is built.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize(); 

    	// title标题
        oks.setTitle(SobrrConstants.getSobrrString(R.string.share_main_title));
        // titleUrl跳转链接
        oks.setTitleUrl(feedWebUrl);
        // text是分享文本
        oks.setText(SobrrActionUtil.currentFeedBody == null ? "" : SobrrActionUtil.currentFeedBody.toString());
        // imageUrl是图片的网络路径
        oks.setImageUrl(UrlUtil.transformToOriginUrl(feedImageUrl));
        oks.setUrl(feedWebUrl);
        // comment是我对这条分享的评论
        oks.setComment("");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(feedWebUrl);
       
        // For the three platform names checked here the web link is appended to the share text;
        // the others receive it only through the title URL, URL and site URL fields.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				if ("SinaWeibo".equals(platform.getName()) 
						|| "Facebook".equals(platform.getName())
						|| "Twitter".equals(platform.getName()) ) {
					paramsToShare.setText(paramsToShare.getText() + " " + feedWebUrl);
				}
			}
		});
        
        // Adds an in-app chat entry beside the external platforms.
        addCustomShare(oks);

       
		// 启动分享GUI
        oks.show(this);
        
	}

	/**
	 * The chosen conversation comes back as a sticky SelectConversionEvent, handled by onEvent
	 * above once this activity is in front again.
	 */
	private void addCustomShare(OnekeyShare oks) {
		Bitmap enableLogo = BitmapFactory.decodeResource(getResources(), R.drawable.share_to_chat);
		String label =  getResources().getString(R.string.share_to_chat);
		View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	startActivity(new Intent(FeedImageShowActivity.this, SelectConversionActivity.class));
            }
        };
        // The same bitmap serves as both the enabled and the disabled logo.
        oks.setCustomerLogo(enableLogo, enableLogo, label, listener);
	}
}
