/*
 * Shows the signed-in member's profile as a list whose header holds the avatar, background, name
 * and cheer points, and whose rows are the member's own vibes fetched from the network and sorted
 * by created_at. onCreateView builds the header, adapter and failed-vibe banner, then registers
 * for sticky EventBus events so an UpdateFeedEvent reloads the vibes. Each onStart re-enables the
 * header buttons and reloads the profile, and each onResume shows or hides the retry banner for a
 * vibe that failed to post. When scrolling stops, the card nearest the list's vertical middle
 * plays its video on Wi-Fi and the previously focused card stops. Subclasses supply the settings
 * activity class and a vibing card.
 */
package com.vellanex.sobrr.base.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.MyVibesAdapter;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.constants.VibingFragmentUsedConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.UploadFileController;
import com.vellanex.sobrr.base.controller.VibeController;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.StartCameraEvent;
import com.vellanex.sobrr.base.event.UpdateFeedEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.makeramen.RoundedDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileFragment extends Fragment {
    private static final String LOG_TAG = "ProfileFragment";

    /**
     * Row 0 of this list is always the profile header added in addVibeListHeaderView, so list
     * positions of vibe cards start at 1.
     */
    ListView myVibeListView;

    ImageView avatarImageView;

    TextView cheerPointText;

    TextView usernameTextView;

    ImageView backgroundImageView;

    ImageView avatarLargeImageView;

    RelativeLayout avatarProfileFrameLayout;

    ImageView profileShadow;

    ImageView cameraButton;

    /**
     * Shown only while VibeController holds a failed vibing; it offers retry and cancel for that
     * one vibe.
     */
    LinearLayout failedVibingLaypout;

    ImageView vibingImage;

    ImageView retryButton;

    ImageView cancelButton;

    /**
     * Created on the first loadMyVibes call and reused afterwards; each successful fetch clears
     * and refills this same list before handing it to the adapter.
     */
    private ArrayList<DBFreeFeed> myVibes;
    MyVibesAdapter vibeListViewAdapter;
    /**
     * Created on the first profile picture upload and kept, so its listener is attached only once
     * and later uploads reuse it.
     */
    private UploadFileController uploadFileController;
    /**
     * Stays null until the first retry click, which fetches the singleton and attaches this
     * fragment's post listener to it.
     */
    private VibeController vibeController;

    /**
     * Picasso holds its Target weakly, so this field keeps the large-avatar target alive until the
     * load finishes; onStop cancels it through this reference.
     */
    private Target target;
    private int vibingImageSize = VibingFragmentUsedConstants.IMAGE_VIEW_SIZE;
    /**
     * Set in onCreateView; the vibe-fetch callback updates the adapter only when this is non-null.
     */
    private LayoutInflater inflater;

    /**
     * List position (header included) of the card whose video was last started; 0 means the
     * header, so nothing is playing.
     */
    int lastFocusVibeCardIndex = 0;
    int focusVibeCardIndex = 0;
    /**
     * The header's list position; when focus lands here, no video is started or stopped for it.
     */
    int listviewHeaderIndex = 0; //when this one is focused do not play anything

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_page_view, container, false);

        // initContentView starts the first vibe fetch, so the inflater field is assigned after
        // that request has been sent and before its callback can use it.
        initContentView(view);
        this.inflater = inflater;
        // registerSticky immediately delivers any pending sticky UpdateFeedEvent to onEvent, which
        // is why onEvent removes the event after handling it.
        EventBus.getDefault().registerSticky(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops events reaching views that are being torn down; it pairs with
        // the registration in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // changeBackground disables the avatar and background before the camera starts; this
        // re-enables them once the fragment is visible again.
        enableAllButtons();
        loadProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failed vibing left in the shared controller reappears here with its bitmap; retry is
        // re-enabled because a previous click disabled it.
        if (VibeController.getInstance().getFailedVibing() != null) {
            failedVibingLaypout.setVisibility(View.VISIBLE);
            retryButton.setEnabled(true);
            vibingImage.setImageBitmap(VibeController.getInstance().getFailedVibing().bitmap);
        } else {
            failedVibingLaypout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SobrrActionUtil.getPicassoInstance().cancelRequest(target);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // never receives the back key.
        if(getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled; back is consumed only while the large avatar is
                    // showing, and returning false otherwise lets the activity handle back as
                    // usual.
                    if ( event.getAction() == KeyEvent.ACTION_DOWN ) {

                        switch( keyCode ) {
                            case KeyEvent.KEYCODE_BACK:
                                if (avatarLargeImageView.getVisibility() == View.VISIBLE) {
                                    hideLargeAvatar();
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void initContentView(View view) {
        // The list view must be found first; the header is added before the adapter is set, as
        // older ListView versions require, and the adapter exists before loadMyVibes so its
        // callback has somewhere to put the data.
        myVibeListView = (ListView) view.findViewById(R.id.my_vibe_list);
        addVibeListHeaderView();
        initMyVibeList();
        loadMyVibes();
        setScrollListenerOnListView();
        initFailedVibingLayout(view);
    }

    private void addVibeListHeaderView() {
        View listHeader = LayoutInflater.from(getActivity()).inflate(R.layout.profile_listview_header, myVibeListView, false);
        // The header is added as not selectable and takes position 0, which matches
        // listviewHeaderIndex.
        myVibeListView.addHeaderView(listHeader, null, false);
        avatarImageView = (ImageView) listHeader.findViewById(R.id.profile_page_avatar);
        usernameTextView = (TextView) listHeader.findViewById(R.id.profile_page_user_name);
        cheerPointText = (TextView) listHeader.findViewById(R.id.profile_page_cheer_points_text);
        backgroundImageView = (ImageView) listHeader.findViewById(R.id.profile_page_background);
        avatarLargeImageView = (ImageView) listHeader.findViewById(R.id.profile_page_avatar_large);
        profileShadow = (ImageView) listHeader.findViewById(R.id.profile_shadow);
        cameraButton = (ImageView) listHeader.findViewById(R.id.profile_camera_button);
        avatarProfileFrameLayout = (RelativeLayout) listHeader.findViewById(R.id.profile_page_profile);

        usernameTextView.setTypeface(FontUtil.getRegularTypeFace());
        cheerPointText.setTypeface(FontUtil.getLightTypeFace());

        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLargeAvatar();
            }
        });

        avatarLargeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLargeAvatar();
            }
        });

        backgroundImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBackground();
            }
        });
        // The shadow is 70% of the device width, e.g. 1080 px wide gives (int)(0.7 * 1080) = 756
        // px.
        profileShadow.getLayoutParams().height = (int)(0.7 * SobrrConstants.getDeviceWidth());
        //let rl height = device width
        ViewGroup.LayoutParams params = avatarProfileFrameLayout.getLayoutParams();
        // Setting the height to the device width makes the profile frame square.
        params.height = SobrrConstants.getDeviceWidth();
        avatarProfileFrameLayout.setLayoutParams(params);
    }

    private void initFailedVibingLayout(View view) {
        failedVibingLaypout = (LinearLayout) view.findViewById(R.id.failedVibing);
        vibingImage = (ImageView) view.findViewById(R.id.vibingImage);
        retryButton = (ImageView) view.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling retry prevents duplicate posts while one is in flight; it is
                // re-enabled only when the result is a failure, and a success hides the banner and
                // clears the failed vibe.
                retryButton.setEnabled(false);
                // The listener is attached to the shared controller only on the first click; later
                // clicks reuse it and just post again.
                if (vibeController == null) {
                    vibeController = VibeController.getInstance();
                    vibeController.setVibePostListener(new VibeController.VibePostListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                failedVibingLaypout.setVisibility(View.GONE);
                                vibeController.clearFailedVibe();
                            } else {
                                retryButton.setEnabled(true);
                            }
                        }

                        @Override
                        public void postToSocialMedia(String imageUrl, String feedLink) {

                        }
                    });
                }
                vibeController.postFailedVibe();
            }
        });
        cancelButton = (ImageView) view.findViewById(R.id.cacelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the failed vibe from the shared controller, so onResume will not
                // show it again.
                VibeController.getInstance().clearFailedVibe();
                failedVibingLaypout.setVisibility(View.GONE);
            }
        });
    }

    private void setScrollListenerOnListView() {
        myVibeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Focus is recomputed only when scrolling settles, not on every scroll frame.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // Get y of center of listview
                    int centerY = view.getBottom() / 2;
                    int firstVisibleItem = view.getFirstVisiblePosition();
                    int lastVisibleItem = view.getLastVisiblePosition();
                    int focusVisibleItem = 0;

                    for(int i = 0; i < view.getChildCount(); i++) {
                        if (view.getChildAt(i).getBottom() > centerY) {
                            focusVisibleItem = i; // index in visible item
                            // Converts the on-screen child index to a list position, e.g. first
                            // visible position 3 and child 2 give position 5.
                            focusVibeCardIndex = i + firstVisibleItem; // index in total(visible + invisible) items;
                            break;
                        }
                    }

                    if (focusVibeCardIndex != lastFocusVibeCardIndex) {
                        // The old card is stopped only if it is still on screen and is not the
                        // header; its child index is its list position minus firstVisibleItem, and
                        // the card is read as child 1 of the row layout.
                        if (lastFocusVibeCardIndex >= firstVisibleItem && lastFocusVibeCardIndex <= lastVisibleItem && lastFocusVibeCardIndex != listviewHeaderIndex) {
                            ViewGroup lastFocusLayout = (ViewGroup)view.getChildAt(lastFocusVibeCardIndex - firstVisibleItem);
                            VibingCard lastVibingCard = (VibingCard) lastFocusLayout.getChildAt(1);
                            if (lastVibingCard != null && lastVibingCard.isVideoVibingCard()) {
                                lastVibingCard.stopVibingCardListFeedVideo();
                            }
                        }

                        if (focusVibeCardIndex != listviewHeaderIndex) {
                            ViewGroup focusLayout = (ViewGroup)view.getChildAt(focusVisibleItem);
                            VibingCard vibingCard = (VibingCard) focusLayout.getChildAt(1);
                            // A video card starts playing only while the device is on Wi-Fi.
                            if (vibingCard != null && vibingCard.isVideoVibingCard() && DeviceUtil.isWifiConnected()) {
                                vibingCard.playVibingCardListFeedVideo();
                            }
                        }
                        // The new position is recorded even when nothing was played, so the next
                        // settle compares against it.
                        lastFocusVibeCardIndex = focusVibeCardIndex;
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public abstract Class getProfileSettingActivityClass();

    protected abstract VibingCard getVibingCard();

    public void refreshMyVibes() {
        // Resetting both positions to the header makes the next scroll settle treat the focused
        // card as newly focused.
        lastFocusVibeCardIndex = 0;
        focusVibeCardIndex = 0;
        loadMyVibes();
    }

    void showLargeAvatar() {
        // A fresh target replaces the field each time, so onStop cancels the most recent
        // large-avatar load.
        initPicassoTarget();
        String avatarUrl = MemberController.getMe().getAvatar_url();
        // The small version is loaded first; the target's callback then shows it as a rounded
        // placeholder while the full-size avatar loads.
        String smallAvatarUrl = UrlUtil.transformToSmallPicUrl(avatarUrl);
        SobrrActionUtil.getPicassoInstance().load(smallAvatarUrl).into(target);
    }

    void hideLargeAvatar() {
        // INVISIBLE rather than GONE keeps the view's layout space while the zoom-out animation
        // plays.
        avatarLargeImageView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.avatar_zoom_out));
        avatarLargeImageView.setVisibility(View.INVISIBLE);
    }

    public void precessCameraResult(Intent data) {
        Uri selectedImageUri = data.getData();
        try {
            // The image is read from the file path of the returned URI, then scaled to 960 x 960
            // without keeping its aspect ratio.
            Bitmap earlierBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse("file://" + selectedImageUri.getPath()));
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(earlierBitmap, 960, 960, true);
            // createScaledBitmap can return the same bitmap when no scaling is needed, so the
            // source is recycled only if a new bitmap was made.
            if (scaleBitmap != earlierBitmap) {
                earlierBitmap.recycle();
            }
            handleUpdateProfilePic(scaleBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
        }

    }

    private void changeBackground() {
        // The avatar and background stay disabled until onStart re-enables them.
        disableAllButtons();
        EventBus.getDefault().post(new StartCameraEvent(1));
    }

    private void handleUpdateSetting(final String keyString, final String valString) {

        // On success, the avatar or background value is mirrored onto the cached member; any other
        // key only triggers the reload and account update.
        NetworkUtil.updateSetting(keyString, valString, new SobrrResponseHandler() {

            @Override
            public void handle(int statusCode, JSONArray errorDict, JSONObject responseDict) {

                if (SobrrErrorUtil.isErrorFree(statusCode, errorDict, responseDict)) {

                    if(keyString.equals(NetworkConstants.BACKEND_MEMBER_AVATAR_URL))
                    {
                        MemberController.getMe().setAvatar_url(valString);
                    }
                    else if(keyString.equals(NetworkConstants.BACKEND_MEMBER_BACKGROUND_URL))
                    {
                        MemberController.getMe().setBackground_url(valString);
                    }

                    // loadProfile redraws the header from the updated member; the account is then
                    // refreshed from the member object in the response.
                    loadProfile();
                    updateAccount(responseDict);
                } else {
                    SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorDict, responseDict);
                }
            }
        });
    }

    private void updateAccount(JSONObject responseDict){
        try {
            // The account is updated only when the response carries a non-null member object; a
            // JSON error is printed and ignored.
            if(!responseDict.isNull(NetworkConstants.BACKEND_MEMBER))
                AccountUtil.updateSobrrAccount(responseDict.getJSONObject(NetworkConstants.BACKEND_MEMBER));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleUpdateProfilePic(Bitmap pic) {

        // Created and given its listener only once, then reused for every upload.
        if (uploadFileController == null) {
            uploadFileController = new UploadFileController(UploadType.Profile);
            uploadFileController.setUploadFileListener(new UploadFileListener() {
                @Override
                public void onSuccess(String url) {
                    // The uploaded image URL is saved to the backend as the member's background
                    // setting; a failed upload does nothing here.
                    handleUpdateSetting(NetworkConstants.BACKEND_MEMBER_BACKGROUND_URL, url);
                }

                @Override
                public void onFailed() {

                }
            });
        }
        uploadFileController.uploadImage(pic);
    }

    private void disableAllButtons() {
        avatarImageView.setEnabled(false);
        backgroundImageView.setEnabled(false);
    }

    private void enableAllButtons() {
        avatarImageView.setEnabled(true);
        backgroundImageView.setEnabled(true);
    }

    public void loadProfile() {
        // With no signed-in member, nothing in the header is loaded.
        DBFreeMember meProfile = MemberController.getMe();
        if (meProfile != null) {
            if (!TextUtils.isEmpty(meProfile.getAvatar_url())) {
                //first we try to load from lru cache.
                Bitmap cachedBicmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(meProfile.getAvatar_url());
                if (cachedBicmap != null && avatarImageView != null) {
                    avatarImageView.setImageBitmap(cachedBicmap);
                } else {
                    Bitmap cachedLowQBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(UrlUtil.transformToSmallPicUrl(meProfile.getAvatar_url()));
                    if (cachedLowQBitmap != null) {
                        SobrrActionUtil.getPicassoInstance().load(meProfile.getAvatar_url()).placeholder(new BitmapDrawable(cachedLowQBitmap)).into(avatarImageView);
                    } else {
                        SobrrActionUtil.getPicassoInstance().load(meProfile.getAvatar_url()).placeholder(SobrrConstants.getAvatarPlaceholder(meProfile.getGender().shortValue())).into(avatarImageView);
                        SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(meProfile.getAvatar_url())).fetch();
                    }
                }
            } else {
                // With no avatar URL, the gender's default avatar is loaded instead.
                SobrrActionUtil.getPicassoInstance().load(SobrrConstants.getDefaultAvatarUrl(meProfile.getGender().shortValue())).into(avatarImageView);
            }
            // The background comes from the qiniu URL field, with an image placeholder while it
            // loads; when that field is empty, the default background is used.
            if (!TextUtils.isEmpty(meProfile.getBackground_url_qiniu()))
            {
                SobrrActionUtil.getPicassoInstance().load(meProfile.getBackground_url_qiniu()).placeholder(R.drawable.image_holder).into(backgroundImageView);
            }
            else
            {
                SobrrActionUtil.getPicassoInstance().load(SobrrConstants.getDefaultBackgroundUrl()).into(backgroundImageView);
            }

            updateUsernameAndGender();
            // The cheer points are fetched only once the header text view exists.
            if (cheerPointText != null) {
                updateCheerPoints();
            }

        }
    }

    private void updateCheerPoints() {
        if (MemberController.getMe() != null) {
            // The member is looked up by remote id, and the first entry of the members array
            // supplies the cheer count, shown as the label, " : ", then the count. An empty array
            // throws a JSONException, which is printed and leaves the text unchanged; error
            // responses change nothing.
            NetworkUtil.getMember(MemberController.getMe().getRemote_id().toString(), new SobrrResponseHandler() {
                @Override
                public void handle(int statusCode, JSONArray errorDict, JSONObject responseDict) {

                    if (SobrrErrorUtil.isErrorFree(statusCode, errorDict, responseDict)) {
                        try {
                            JSONObject memberJsonObject = responseDict.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS).getJSONObject(0);

                            if (memberJsonObject != null && memberJsonObject.length() > 0) {
                                MemberController.getMe().setCheersCount(memberJsonObject.optLong(NetworkConstants.BACKEND_CHEER_COUNT));
                                cheerPointText.setText(SobrrConstants.getSobrrString(R.string.cheer_points) + " : " + MemberController.getMe().getCheersCount().toString());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void updateUsernameAndGender() {
        if (MemberController.getMe() != null && MemberController.getMe().getUsername() != null && usernameTextView != null) {
            usernameTextView.setText(MemberController.getMe().getUsername());
        }
    }

    private void initPicassoTarget() {
        // Both callbacks show the large view with a zoom-in. On success the small bitmap is
        // rounded and used as the placeholder for the full avatar; on failure the full avatar
        // loads over a gender placeholder, or the default avatar loads when there is no URL.
        target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                avatarLargeImageView.setVisibility(View.VISIBLE);
                avatarLargeImageView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.avatar_zoom_in));
                RoundedDrawable newDrawable = new RoundedDrawable(bitmap);
                SobrrActionUtil.getPicassoInstance().load(MemberController.getMe().getAvatar_url()).placeholder(newDrawable).into(avatarLargeImageView);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                avatarLargeImageView.setVisibility(View.VISIBLE);
                avatarLargeImageView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.avatar_zoom_in));
                if (!TextUtils.isEmpty(MemberController.getMe().getAvatar_url())) {
                    SobrrActionUtil.getPicassoInstance()
                            .load(MemberController.getMe().getAvatar_url())
                            .placeholder(SobrrConstants.getAvatarPlaceholder(MemberController.getMe().getGender()
                                    .shortValue())).into(avatarLargeImageView);
                } else {
                    SobrrActionUtil.getPicassoInstance().load(SobrrConstants.getDefaultAvatarUrl(MemberController.getMe().getGender()
                            .shortValue())).into(avatarLargeImageView);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    public void loadMyVibes() {

        // One list is kept across fetches and refilled in place.
        if (null == myVibes) {
            myVibes = new ArrayList<DBFreeFeed>();
        }

        NetworkUtil.getMyFeeds(new SobrrResponseHandler() {

            @Override
            public void handle(int statusCode, JSONArray errorDict, JSONObject responseDict) {

                try {
                    if (SobrrErrorUtil.isErrorFree(statusCode, errorDict, responseDict)) {
                        JSONArray feedDictArr = responseDict.getJSONArray(NetworkConstants.BACKEND_FEEDS);
                        // The list is cleared only after the feeds array was read, so a response
                        // without it keeps the old list and shows an error banner through the
                        // JSONException path.
                        myVibes.clear();

                        for (int i = 0; i < feedDictArr.length(); i++) {
                            DBFreeFeed feed = new DBFreeFeed(feedDictArr.getJSONObject(i));
                            feed.setMember(MemberController.getMe());
                            myVibes.add(feed);

                            // Feeds whose video needs caching are fetched ahead of display.
                            if (FileCacheUtil.isFeedVideoNeedCache(feed)) {
                                FileCacheUtil.fetchFeedVideo(feed);
                            }
                        }

                        if (myVibes.size() > 0) {
                            // Sorted ascending by created_at and then reversed, so the largest
                            // value comes first, e.g. 100, 300, 200 becomes 300, 200, 100.
                            Collections.sort(myVibes, new Comparator<DBFreeFeed>() {
                                @Override
                                public int compare(DBFreeFeed lhs, DBFreeFeed rhs) {
                                    return (int) (lhs.getCreated_at() - rhs.getCreated_at());
                                }
                            });
                            Collections.reverse(myVibes);
                        }

                        // The adapter is updated only after onCreateView has stored the inflater.
                        if(inflater != null)
                            vibeListViewAdapter.setMyFeeds(myVibes);

                    } else {
                        SobrrMessageBanner.showErrorBanner(SobrrErrorType.Get_Myvibing_Error);
                    }
                } catch (JSONException e) {

                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.Get_Myvibing_Error);

                }
            }
        });
    }

    //this happen when there is a change on vibe.
    //Triggering this will cause the entire vibe update for profile.
    public void onEvent(UpdateFeedEvent event) {
        // Removing the sticky event after the refresh keeps a later registerSticky from
        // redelivering it and reloading again.
        refreshMyVibes();
        EventBus.getDefault().removeStickyEvent(event);
    }

    private void initMyVibeList() {
        // The adapter shows cards in the RECENT_VIBING mode and is attached before any data
        // arrives.
        vibeListViewAdapter = new MyVibesAdapter(getActivity(), VibingCardShowingType.RECENT_VIBING);
        myVibeListView.setAdapter(vibeListViewAdapter);
    }

    private void sendClickTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action, String label) {
        // Forwards a click event to the app-wide analytics tracker.
        SobrrActionUtil.getSobrrAppInstance().sendTracker(category, action, label);
    }
}
