/*
 * Runs the user's own profile screen. It shows the current user's avatar, cover, name, gender,
 * cheer points and location-share setting, and opens sub-screens or dialogs for each editable
 * item. Most click handlers record an analytics event and then show another fragment, start an
 * external activity or change a setting. Avatar and cover changes share one image path. Capture
 * happens either in an in-app camera fragment or, on models whose name contains "HTC One", in the
 * system camera followed by an editor. Either way a bitmap ends in onBitmapReady, which uploads
 * it. Choices made on the option and username screens come back through the two onEvent overloads,
 * which update local state and send the change to the server.
 */
package com.vellanex.sobrr.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.vellanex.sobrr.util.CustomTypefaceSpan;
import com.vellanex.sobrr.util.SobrrCamera;
import com.sina.weibo.sdk.openapi.LogoutAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.FilePaths;
import unnamed.ContactStore;
import unnamed.EventCategory;
import unnamed.ActionType;
import unnamed.ErrorType;
import unnamed.OptionChangedEvent;
import unnamed.ApiConstants;
import unnamed.ApiClient;
import unnamed.ResponseHandler;
import unnamed.BitmapUtils;
import unnamed.SpecialUserType;
import unnamed.ChatThread;
import unnamed.DeviceInfo;
import unnamed.FontManager;
import unnamed.AppState;
import unnamed.CameraListener;
import unnamed.ResourceUtils;
import unnamed.GenderPrefs;
import unnamed.ImageUrlUtils;
import unnamed.TokenStore;
import unnamed.DeleteAccountConfirmListener;
import unnamed.WeiboLogoutListener;
import unnamed.ContactClickListener;
import unnamed.ProfileKeyListener;
import unnamed.ChangeUsernameCallback;
import unnamed.UpdateProfileCallback;
import unnamed.UploadImageCallback;
import unnamed.LargeAvatarTarget;
import unnamed.ToastUtils;
import unnamed.OptionType;
import unnamed.ay;
import unnamed.bjn;
import unnamed.bkb;

@SuppressLint("ValidFragment")
public class ProfileFragment extends Fragment implements CameraListener {

    /**
     * Request codes that let onActivityResult tell an editor result from a camera result; results
     * with any other code are ignored there.
     */
    private static final int REQUEST_EDIT_IMAGE = 2;
    private static final int REQUEST_TAKE_PHOTO = 3;

    /**
     * Filled by ProfileFragment$$ViewInjector.inject during onCreateView; the methods that touch
     * these views rely on inject having run.
     */
    @InjectView(R.id.profile_page_avatar) public ImageView avatarImageView;
    @InjectView(R.id.profile_page_background) public ImageView backgroundImageView;
    @InjectView(R.id.profile_page_avatar_large) public ImageView avatarLargeImageView;
    @InjectView(R.id.profile_change_avatar) TextView changeAvatarLabel;
    @InjectView(R.id.profile_change_cover) TextView changecoverLabel;
    @InjectView(R.id.profile_page_profile) FrameLayout avatarProfileFrameLayout;
    @InjectView(R.id.profile_page_username_left_textview) TextView usernameLabel;
    @InjectView(R.id.profile_page_username_right_textview) public TextView usernameTextView;
    @InjectView(R.id.profile_page_gender_left_textview) TextView genderLabel;
    @InjectView(R.id.profile_page_gender_right_textview) TextView genderTextView;
    @InjectView(R.id.profile_page_cheer_score_layout) LinearLayout cheerPointsLayout;
    @InjectView(R.id.profile_page_cheer_score_right_textview) TextView cheerPointsText;
    @InjectView(R.id.profile_page_notification_setting) LinearLayout notificationSettingLayout;
    @InjectView(R.id.profile_page_location_share) LinearLayout locationShareSettingLayout;
    @InjectView(R.id.profile_page_location_share_left_textview) TextView locationShareLabel;
    @InjectView(R.id.profile_page_location_share_right_textview) TextView locationShareTextView;
    @InjectView(R.id.profile_page_hidden_users) LinearLayout hiddenUsersLayout;
    @InjectView(R.id.profile_page_blocked_users) LinearLayout blockedUsersLayout;
    @InjectView(R.id.profile_page_contact) TextView contactLabel;
    @InjectView(R.id.profile_page_about) TextView aboutLabel;
    @InjectView(R.id.profile_page_delete_account) TextView deleteAccountLabel;
    @InjectView(R.id.profile_page_signout) TextView signoutLabel;
    @InjectView(R.id.profile_page_gender) LinearLayout genderLayout;
    @InjectView(R.id.profile_page_username) LinearLayout usernameLayout;

    /**
     * Maps each location-share key to its display label. initLocationLabels builds it, and it must
     * exist before refreshProfile or setLocationShare reads it.
     */
    private HashMap<String, String> locationLabels;
    private String cityKey;
    private String distanceKey;

    /**
     * setLocationShare also looks for cityLabel inside the chosen option text to tell a city
     * choice from a distance choice.
     */
    private String cityLabel;
    private String distanceLabel;
    
    /**
     * True for a cover change and false for an avatar change. The two change handlers set it, and
     * uploadAvatar reads it once the bitmap arrives.
     */
    private boolean isBackgroundChange = false;

    /**
     * Set only by launchCamera, so onBitmapReady can tell a system-camera capture from one made in
     * the in-app camera fragment; avatarPressed clears it before adding that fragment.
     */
    private boolean cameraLaunched = false;
    /**
     * Points at FilePaths.tempImagePath once launchCamera runs. The camera writes the photo there,
     * and editImage then overwrites the same file with the scaled copy before the editor opens it.
     */
    Uri imageUri;

    /**
     * LargeAvatarTarget created in initListener. showLargeAvatar gives it the full-size avatar
     * load, and onStop passes it to the image loader again.
     */
    private bjn imageListener;
   
    /**
     * The click handlers below, except the large-avatar pair, report through this method with
     * ui_action, button_press and a fixed label.
     */
    private void trackEvent(EventCategory category, ActionType action, String label) {
        SobrrApp.getInstance().trackEvent(category, action, label);
    }

    /**
     * Entry points for the callback classes, which cannot reach the private members.
     */
    public static void trackEventFor(ProfileFragment fragment, EventCategory category, ActionType action, String label) {
        fragment.trackEvent(category, action, label);
    }

    public static void sendProfileAttributeFor(ProfileFragment fragment, String key, String value) {
        fragment.sendProfileAttribute(key, value);
    }

    public static void processResponseFor(ProfileFragment fragment, JSONObject resp) {
        fragment.processResponse(resp);
    }
    
    /**
     * The displayed text is always updated, but local and server state change only when the value
     * differs from the stored one. Only 1 and 0 are sent to the server and saved in GenderPrefs: 1
     * sends "female" and 0 sends "male". Any other value is stored locally and shown, but never
     * sent.
     */
    private void setGender(Short value) {
        genderTextView.setText(ContactStore.genderText(value));

        if (!ContactStore.currentUser().getGender().equals(value)) {
            ContactStore.currentUser().setGender(value);
            if (value == 1) {
                sendProfileAttribute(ApiConstants.KEY_GENDER, "female");
                GenderPrefs.setGender("female");
            } else if (value == 0) {
                sendProfileAttribute(ApiConstants.KEY_GENDER, "male");
                GenderPrefs.setGender("male");
            }
        }
    }

    /**
     * Picks the key from the option text: text containing cityLabel becomes cityKey, and anything
     * else becomes distanceKey. The key is lower-cased before it is compared with, stored in or
     * sent for the user record. The label lookup uses the key unchanged.
     */
    private void setLocationShare(String value) {
        String key = distanceKey;
        
        if (value.contains(cityLabel)) {
            key = cityKey;
        }

        // Only update when the stored setting differs
        if (!ContactStore.currentUser().getLocationShare().equals(key.toLowerCase())) {
            locationShareTextView.setText(locationLabels.get(key));
            ContactStore.currentUser().setLocationShare(key.toLowerCase());
            sendProfileAttribute(ApiConstants.KEY_LOCATION_SHARE, key.toLowerCase());
        }
    }

    /**
     * The server result is handled inside UpdateProfileCallback, which receives this fragment, the
     * key and the value.
     */
    private void sendProfileAttribute(final String key, final String value) {
        ApiClient.updateProfile(key, value, new UpdateProfileCallback(this, key, value));
    }

    private void processResponse(JSONObject resp) {
        ResponseHandler.handle(resp);
    }
    
    @OnClick(R.id.profile_page_about)
    public void aboutPressed() {
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile about");

        // Opens ABOUT_URL through a VIEW intent in an activity outside this fragment.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ApiConstants.ABOUT_URL));
        startActivity(intent);
    }

    @OnClick(R.id.profile_change_avatar)
    public void avatarPressed() {
        // The flag is set before capture starts because uploadAvatar reads it only later. Controls
        // stay disabled until onBitmapReady or onCancel re-enables them.
        isBackgroundChange = false;
        disableInteraction();
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile change avatar");
        // Devices whose model string contains "HTC One" skip the in-app camera fragment and use
        // the system camera intent through launchCamera.
        if (DeviceInfo.getModel().contains("HTC One")) {
            launchCamera();
        } else {
            // Cleared so that onBitmapReady later makes its fragment-manager call for the camera
            // fragment created below.
            cameraLaunched = false;
            SobrrCamera cameraFragment = new SobrrCamera();
            cameraFragment.setListener(this);
            cameraFragment.setTitle2(ResourceUtils.getString(R.string.avatar));
            if(AppState.fragmentManager() != null) {
                ay transaction = AppState.fragmentManager().a();
                transaction.a(R.id.content_frame, cameraFragment, "SOBRR_CAMERA");
                transaction.a((String)null);
                transaction.a();
            }
        }
    }

    @OnClick(R.id.profile_change_cover)
    public void  backgroundPressed() {
        // Same flow as avatarPressed, except for the cover title and the flag value that
        // uploadAvatar later passes on.
        isBackgroundChange = true;
        disableInteraction();
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile change backgroud");
        if (DeviceInfo.getModel().contains("HTC One")) {
            launchCamera();
        } else {
            SobrrCamera cameraFragment = new SobrrCamera();
            cameraFragment.setTitle2(ResourceUtils.getString(R.string.cover));
            cameraFragment.setListener(this);
            if(AppState.fragmentManager() != null) {
                ay transaction = AppState.fragmentManager().a();
                transaction.a(R.id.content_frame, cameraFragment, "SOBRR_CAMERA");
                transaction.a((String)null);
                transaction.a();
            }
        }
    }

    @OnClick(R.id.profile_page_username)
    public void usernamePressed() {
        // UsernameFragment reads the current name from a static field, so the field is set from
        // the displayed text before the fragment is created.
        UsernameFragment.username = usernameTextView.getText().toString();
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile username");
        UsernameFragment usernameFragment = new UsernameFragment();
        ResourceUtils.showFragment(this, usernameFragment);
    }
    
    @OnClick(R.id.profile_page_gender)
    public void genderPressed() {
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile gender");
        // TwoOptionsFragment serves both gender and location share. onEvent branches on the
        // event's OptionType in the same way, treating Gender one way and everything else as
        // location share.
        TwoOptionsFragment fragment = new TwoOptionsFragment();
        fragment.setSettingType(OptionType.Gender);
        fragment.setSelectedValue(ContactStore.currentUser().getGender());
        ResourceUtils.showFragment(this, fragment);
    }
    
    @OnClick(R.id.profile_page_notification_setting)
    public void notificationSettingsPressed() {
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile notification setting");
        NotificationSettingFragment notificationSettingFragment = new NotificationSettingFragment();
        ResourceUtils.showFragment(this, notificationSettingFragment);
    }
    
    @OnClick(R.id.profile_page_location_share)
    public void locationShareSettingsPressed() {
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile location share setting");
        TwoOptionsFragment fragment = new TwoOptionsFragment();
        fragment.setSettingType(OptionType.Location_Share);
        // Location share is preselected by its stored text, while gender is preselected by its
        // numeric value.
        fragment.setSelectedText(ContactStore.currentUser().getLocationShare());
        ResourceUtils.showFragment(this, fragment);
    }
    
    
    @OnClick(R.id.profile_page_hidden_users)
    public void hiddenUsersPressed() {
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile hidden user");
        // Hidden and blocked users share one list screen, told apart only by SpecialUserType.
        SpecialUsersFragment specialUsersFragment = new SpecialUsersFragment();
        specialUsersFragment.setUserType(SpecialUserType.Hidden);
        ResourceUtils.showFragment(this, specialUsersFragment);
    }
    
    @OnClick(R.id.profile_page_blocked_users)
    public void blockedUsersPressed() {
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile blocked user");
        SpecialUsersFragment specialUsersFragment = new SpecialUsersFragment();
        specialUsersFragment.setUserType(SpecialUserType.Blocked);
        ResourceUtils.showFragment(this, specialUsersFragment);
    }
    
    @OnClick(R.id.profile_page_delete_account)
    public void deleteAccountPressed() {
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile delete acount");
        // setCancelable(false) keeps the back key from dismissing the dialog, so the user must
        // pick yes or no; yes hands control to DeleteAccountConfirmListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(ResourceUtils.getString(R.string.are_you_sure))
        .setMessage(ResourceUtils.getString(R.string.delete_account_query))
        .setCancelable(false)
        .setPositiveButton(ResourceUtils.getString(R.string.yes), new DeleteAccountConfirmListener(this))

        .setNegativeButton(ResourceUtils.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * CameraListener callback for an abandoned capture. It restores back navigation and re-enables
     * the controls that avatarPressed or backgroundPressed disabled.
     */
    @Override
    public void onCancel() {
        ((MainActivity)AppState.currentActivity).backEnabled = true;
        enableInteraction();
    }

    /**
     * The Weibo logout request is made only when the stored access token is non-empty. Its outcome
     * goes to WeiboLogoutListener.
     */
    private void logout2() {
        if (!TokenStore.getAccessToken().getToken().equals("")) {
            LogoutAPI mLogoutAPI = new LogoutAPI(getActivity(), "YOUR_WEIBO_APP_KEY", TokenStore.getAccessToken());
            mLogoutAPI.logout(new WeiboLogoutListener(this));
        }
    }

    private void uploadAvatar(final Bitmap bitmap) {
        // The flag is copied now so the upload callback keeps the avatar or cover choice even if a
        // later tap changes the field before the upload URL arrives.
        final boolean isBackgroundChange = this.isBackgroundChange;
        // Each upload gets a fresh name from newFileName with a .jpeg suffix.
        String fileName = ResourceUtils.newFileName() + ".jpeg";

        ApiClient.requestUploadUrl(new UploadImageCallback(this, bitmap, fileName, isBackgroundChange));
    }

    private void changeUsername(final String text) {
        ApiClient.updateUsername(text, new ChangeUsernameCallback(this, text));
    }
    
    private void layoutProfileViews() {
        // The avatar frame is made square by setting its height to the screen width. The params
        // object is changed in place.
        LinearLayout.LayoutParams avatarLayoutParams = (LinearLayout.LayoutParams) avatarProfileFrameLayout.getLayoutParams();
        avatarLayoutParams.height = ResourceUtils.screenWidth();
        
        FrameLayout.LayoutParams changeAvatarParams = (FrameLayout.LayoutParams) changeAvatarLabel.getLayoutParams();
        // Each change label is 40% of the screen width wide and 30% of that tall. On a
        // 1080-pixel-wide screen that is 432 wide and (int)129.6 = 129 tall.
        changeAvatarParams.width = (int) ResourceUtils.screenWidthFraction(0.4f);
        changeAvatarParams.height = (int) (ResourceUtils.screenWidthFraction(0.4f) * 0.3);
        changeAvatarLabel.setLayoutParams(changeAvatarParams);
        
        FrameLayout.LayoutParams changeCoverParams = (FrameLayout.LayoutParams) changecoverLabel.getLayoutParams();
        changeCoverParams.width = (int) ResourceUtils.screenWidthFraction(0.4f);
        changeCoverParams.height = (int) (ResourceUtils.screenWidthFraction(0.4f) * 0.3);
        changecoverLabel.setLayoutParams(changeCoverParams);
    }
    

    @OnClick(R.id.profile_page_signout)
    public void signOutPressed() {
        // The label is made unclickable first so that a second tap cannot start another sign-out.
        signoutLabel.setClickable(false);
        trackEvent(EventCategory.ui_action, ActionType.button_press, "profile sign out");
        logout2();
        // Local sign-out runs right after the Weibo logout request is sent, without waiting for
        // its result.
        AppState.signOut(true);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        ((MainActivity)AppState.currentActivity).backEnabled = true;
        // The fragment-manager call is skipped when cameraLaunched is set, because the system
        // camera path added no fragment. The bitmap is then uploaded and the controls are
        // re-enabled.
        if (AppState.fragmentManager() != null && !cameraLaunched) {
            AppState.fragmentManager().d();
        }
        uploadAvatar(bitmap);
        enableInteraction();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to the temp path, which imageUri also points to
     * after launchCamera. It then opens the Aviary editor on that file, using the same Uri as the
     * output, with six tools listed. If the file cannot be opened, an error toast shows and the
     * editor is not started. A failed close is only logged.
     */
    private void editImage(Bitmap mImageBitmap) {
        boolean fileExists = true;
        FileOutputStream out = null;

        File file = new File(FilePaths.tempImagePath);
        try {
            out = new FileOutputStream(file);
            mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            ToastUtils.showError(ErrorType.Read_Image_File_Error);
            fileExists = false;
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (fileExists) {
            Intent newIntent = new Intent(SobrrApp.getInstance(), FeatherActivity.class);
            newIntent.setData(imageUri);
            newIntent.putExtra("extra-api-key-secret", ResourceUtils.getString(R.string.aviary_secret_key));
            newIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            String[] tools = new String[] {   
                    "EFFECTS",
                    "DRAW",
                    "ENHANCE",
                    "FOCUS",
                    "LIGHTING",
                    "ORIENTATION"
            };

            newIntent.putExtra("tools-list", tools);
            newIntent.putExtra("tools-vibration-disabled", "disable");

            startActivityForResult(newIntent, REQUEST_EDIT_IMAGE);
            // Set after the editor starts; onActivityResult sets it again on return.
            AppState.returningFromActivity = true;
        }
    }

    /**
     * The flag is set before starting the capture so onBitmapReady later skips the
     * fragment-manager call. The capture intent writes the photo to imageUri, and the photo is
     * read back from there.
     */
    private void launchCamera() {
        cameraLaunched = true;
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        imageUri = Uri.fromFile((new File(FilePaths.tempImagePath))); 
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Set on every result, including cancellations. Everything after this runs only for
        // RESULT_OK.
        AppState.returningFromActivity = true;
        if (resultCode == Activity.RESULT_OK) { 
            if (requestCode == REQUEST_TAKE_PHOTO) {
                Bitmap mImageBitmap = null;
                try {
                    // The photo is read back from imageUri, normalized by BitmapUtils and scaled
                    // to a fixed 1080 by 1080, so a non-square photo is stretched rather than
                    // cropped.
                    mImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                    mImageBitmap = BitmapUtils.normalize(mImageBitmap, true);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(mImageBitmap, 1080, 1080, true);
                    // createScaledBitmap can return its input when the size already matches, so
                    // the source is recycled only when a new bitmap was made.
                    if (scaledBitmap != mImageBitmap) {
                        mImageBitmap.recycle();
                    }
                    editImage(scaledBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showError(ErrorType.Read_Image_File_Error);
                }
            } else if ((requestCode == REQUEST_EDIT_IMAGE)) {
                Bitmap source = null;
                final Uri data = intent.getData();
                try {
                    source = MediaStore.Images.Media.getBitmap(SobrrApp.getInstance().getContentResolver(), Uri.parse("file://" + data.getPath()));  
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, 640, 640, true);
                    if (scaledBitmap != source) {
                        source.recycle();
                    }
                    onBitmapReady(scaledBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showError(ErrorType.Read_Image_File_Error);
                }
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_page_view, container, false);
        // inject must run before the calls that follow, which read injected fields.
        // initLocationLabels must come before refreshProfile because refreshProfile looks up
        // labels in locationLabels.
        ButterKnife.inject(this, view);
        
        initLocationLabels();
        refreshProfile();
        layoutProfileViews();
        initListener();

        contactLabel.setOnClickListener(new ContactClickListener(this));

        // Needed so that onPrepareOptionsMenu runs and sets the action-bar title.
        setHasOptionsMenu(true);
        return view;
    }
    
    public void onEvent(OptionChangedEvent event) {
        // Any event whose type is not Gender is handled as a location-share change. After
        // handling, the event is passed on to bkb.a().f.
        if (event.type == OptionType.Gender) {
            setGender(event.gender);
        }
        else {
            setLocationShare(event.locationShare);
        }
        bkb.a().f(event);
    }

    public void onEvent(String username) {
        // The name is passed to bkb.a().f before any check. Empty names and names equal to the
        // current one are then dropped. An invalid name reopens the username screen, which is
        // prefilled from usernameTextView and so shows the old name rather than the rejected one.
        bkb.a().f(username);
        if (!ContactStore.currentUser().getUsername().equals(username) && username.length() > 0) {
            if (ResourceUtils.isValidUsername(username)) {
                changeUsername(username);
            } else {
                usernamePressed();
            }
        }
    }

    private void initListener() {
        imageListener = new LargeAvatarTarget(this);
    }
    
    private void initLocationLabels() {
        // The keys and the labels both come from string resources; the keys are also what
        // refreshProfile looks up using the stored setting.
        cityKey = ResourceUtils.getString(R.string.location_share_city);
        distanceKey = ResourceUtils.getString(R.string.location_share_distance);
        
        cityLabel = ResourceUtils.getString(R.string.location_share_city_chinese);
        distanceLabel = ResourceUtils.getString(R.string.location_share_distance_chinese);
        
        locationLabels = new HashMap<String, String>();
        locationLabels.put(cityKey, cityLabel);
        locationLabels.put(distanceKey, distanceLabel);
    }
    
    public void refreshProfile() {
        // Reads everything from ContactStore.currentUser() and overwrites each displayed value.
        // The cover goes through AppState.imageLoader(), with R.drawable.image_holder passed along
        // in the chain.
        ChatThread user = ContactStore.currentUser();
        ContactStore.loadAvatar(SobrrApp.getInstance(), 
                avatarImageView,
                user);

        AppState.imageLoader().a(user.getCover()).a(R.drawable.image_holder).a().c().a(backgroundImageView);

        usernameTextView.setText(user.getUsername());
        genderTextView.setText(ContactStore.genderText(user.getGender()));
        cheerPointsText.setText(user.getCheerPoints().toString());
        // The stored location-share value is used directly as the map key, so a value that matches
        // neither key finds no label.
        locationShareTextView.setText(locationLabels.get(user.getLocationShare()));
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Intercept key events on the root view
        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or ProfileKeyListener
            // would not receive key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new ProfileKeyListener(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        // The home item is consumed here whether or not a fragment manager exists; other items go
        // to the superclass.
        case android.R.id.home:
            if(AppState.fragmentManager() != null) {
                AppState.fragmentManager().d();
            }
            result = true;
            break;
        default:
            result =  super.onOptionsItemSelected(item);
        break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is emptied so this screen shows no items; only the title is set.
        menu.clear();
        SpannableString spannableString = new SpannableString(ResourceUtils.getString(R.string.my_profile));
        
        spannableString.setSpan(new CustomTypefaceSpan("", FontManager.getDefaultTypeface()), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // If the styled title is refused with an IllegalArgumentException, a plain title is used
        // instead. A missing activity or action bar shows up as a NullPointerException and is only
        // logged.
        try {
            try {
                getActivity().getActionBar().setTitle(spannableString);
            } catch (IllegalArgumentException e) {
                getActivity().getActionBar().setTitle(ResourceUtils.getString(R.string.my_profile));
            }
        } catch (NullPointerException e) {
            if (getActivity() == null) {
                Log.e("action bar set title", "profile fragment getActivity() is null");
            } else if (getActivity().getActionBar() == null) {
                Log.e("action bar set title", "profile fragment getActionBar() is null");
            }
        }
        ((MainActivity)AppState.currentActivity).lockDrawer();
        enableInteraction();
        super.onPrepareOptionsMenu(menu);
    }

    private void disableInteraction() {
        // Mirrors enableInteraction over the same eleven views. The two images are disabled with
        // setEnabled, while the rest only lose clickability. The change labels and the
        // notification and location-share rows are not touched.
        avatarImageView.setEnabled(false);
        backgroundImageView.setEnabled(false);
        blockedUsersLayout.setClickable(false);
        hiddenUsersLayout.setClickable(false);
        contactLabel.setClickable(false);
        aboutLabel.setClickable(false);
        deleteAccountLabel.setClickable(false);
        signoutLabel.setClickable(false);
        usernameLayout.setClickable(false);
        genderLayout.setClickable(false);
        cheerPointsLayout.setClickable(false);
    }

    private void enableInteraction() {
        avatarImageView.setEnabled(true);
        backgroundImageView.setEnabled(true);
        blockedUsersLayout.setClickable(true);
        hiddenUsersLayout.setClickable(true);
        contactLabel.setClickable(true);
        aboutLabel.setClickable(true);
        deleteAccountLabel.setClickable(true);
        signoutLabel.setClickable(true);
        usernameLayout.setClickable(true);
        genderLayout.setClickable(true);
        cheerPointsLayout.setClickable(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    
    @Override
    public void onStart() {
        super.onStart();
        // profileShowing is true from onStart to onStop. The fragment passes itself to bkb.a().b
        // here and to bkb.a().c in onStop, and the drawer stays locked over the same span.
        AppState.profileShowing = true;
        bkb.a().b(this);
        ((MainActivity) getActivity()).lockDrawer();
        enableInteraction();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppState.imageLoader().a(imageListener);
        bkb.a().c(this);
        ((MainActivity) getActivity()).unlockDrawer();
        AppState.profileShowing = false;
    }

    @OnClick(R.id.profile_page_avatar)
    public void showLargeAvatar() {
        // The stored avatar URL is converted to its original-size form. The large view is made
        // visible with the zoom-in animation, and the URL and imageListener are then handed to
        // AppState.imageLoader().
        String ossImageUrl = ImageUrlUtils.toOriginalUrl(ContactStore.currentUser().getAvatar());
        avatarLargeImageView.setVisibility(View.VISIBLE);
        
        Animation anim = AnimationUtils.loadAnimation(SobrrApp.getInstance(), R.anim.avatar_zoom_in);
        avatarLargeImageView.setAnimation(anim);
        
        AppState.imageLoader().a(ossImageUrl).a(imageListener);
    }

    @OnClick(R.id.profile_page_avatar_large)
    public void hideLargeAvatar() {
        // The zoom-out animation is set just before the view becomes INVISIBLE, which keeps the
        // view's layout space, unlike GONE.
        Animation anim = AnimationUtils.loadAnimation(SobrrApp.getInstance(), R.anim.avatar_zoom_out);
        avatarLargeImageView.setAnimation(anim);
        
        avatarLargeImageView.setVisibility(View.INVISIBLE);

    }

}
