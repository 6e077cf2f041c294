/*
 * Shows a list of profile and account settings and turns each tap into an action picked by the
 * row's type code from ProfileSettingAdapter: opening another screen, the about page or a mail
 * chooser, a confirm dialog, or signing out. The avatar row runs a chain: CameraController returns
 * an image, processCameraResult scales it, UploadFileController uploads it, and
 * handleUpdateSetting stores the returned URL on the backend before the local member and stored
 * account are updated. Subclasses supply readyToSignOut, which runs before sign-out and before the
 * delete-account dialog opens. Camera results arrive through onActivityResult, which passes them
 * on to the camera controller.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ProfileSettingAdapter;
import com.vellanex.sobrr.base.callback.StartCameraResultListener;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.CameraController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.UploadFileController;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory.Action;
import com.vellanex.sobrr.base.enums.ProfileSettingItemType;
import com.vellanex.sobrr.base.enums.SingleChoiceSettingOptionType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.SpecialMemberType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.enums.UserNameSettingType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement readyToSignOut; everything else about the screen is fixed here.
 */
public abstract class ProfileSettingActivity extends SobrrBasicActivity {

	protected ListView listView;
	/**
	 * Created in initContentView; onStart and the settings-update callback both call
	 * notifyDataSetChanged on it, so it must exist before onStart runs.
	 */
	ProfileSettingAdapter adapter;

	/**
	 * Created on the first avatar tap and then reused; until then onActivityResult has nothing to
	 * forward to.
	 */
	private CameraController cameraController;
	/**
	 * Created on the first avatar upload, with its listener attached once; later uploads reuse the
	 * same listener.
	 */
	private UploadFileController uploadFileController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(SobrrConstants.getSobrrString(R.string.profile_setting));
		setContentView(R.layout.profile_setting);
		// Must follow setContentView, since initContentView looks up the list view in the layout
		// that call inflates.
		initContentView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws every row each time the screen comes back to the foreground.
		adapter.notifyDataSetChanged();
		// Sticky registration lasts only from onStart to onStop, where it is removed.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void initContentView() {
		listView = (ListView) findViewById(R.id.profile_setting_list);
		adapter = new ProfileSettingAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The action depends on the type code from the adapter, not on the list position.
				// A code with no case here, such as VERSION_INFO, does nothing on tap.
				int type = adapter.getItemType(position);
				switch (type) {
				case ProfileSettingItemType.AVATAR: {
					startCamera();
				}
					break;
				case ProfileSettingItemType.USERNAME: {
					startUserNameActivity();
				}
					break;
				case ProfileSettingItemType.GENDER: {
					startGenderSettingActivity();
				}
					break;
				case ProfileSettingItemType.PHONE_NUMBER:
					startBindPhoneActivity();
					break;
				case ProfileSettingItemType.LOCATIONSHARESETTING:
					startLocationShareSettingActivity();
					break;
				case ProfileSettingItemType.HIDDENUSER:
					startHiddenUserActivity();
					break;
				case ProfileSettingItemType.BLOCKUSER:
					startBlockUserActivity();
					break;
				case ProfileSettingItemType.PUSHNOTIFICATIONSETTING:
					startPushNotificationSettingActivity();
					break;
				case ProfileSettingItemType.IMAGEQUALITY:
					startImageQualitySettingActivity();
					break;
				case ProfileSettingItemType.ABOUTSOBRR:
					startAboutPage();
					break;
				case ProfileSettingItemType.CONTACTUS:
					startContactPage();
					break;
				case ProfileSettingItemType.DELETEACCOUNT:
					deleteAccount();
					break;
				case ProfileSettingItemType.SIGNOUT:
					signOut();
					break;
				}
			}
		});
	}

	private void startCamera() {
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile avatar");
		// Lazy creation keeps a single controller, so the listener that routes results to
		// processCameraResult is set only once.
		if (cameraController == null) {
			cameraController = new CameraController(this, new StartCameraResultListener() {
				@Override
				public void onResultOk(Intent data) {
					processCameraResult(data);
				}

				@Override
				public void onResultCancel() {
				}
			});
		}
		cameraController.startCamera(SobrrConstants.getSobrrString(R.string.avatar));
	}

	private void startUserNameActivity() {
		SobrrActionUtil
				.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press, "profile username");
		Intent i = new Intent();
		i.setClass(this, UserNameActivity.class);
		// The target screen reads this type under the "userNameSettingType" key.
		i.putExtra("userNameSettingType", UserNameSettingType.USER_NAME_SETTING);
		startActivity(i);
	}

	private void startGenderSettingActivity() {
		SobrrActionUtil
				.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press, "profile gender");
		Intent i = new Intent(this, SingleChoiceSettingActivity.class);
		i.putExtra("actionBarTitle", SobrrConstants.getSobrrString(R.string.gender));
		// SingleChoiceSettingActivity picks its options by this type.
		i.putExtra("singleChoiceSettingOptionType", SingleChoiceSettingOptionType.GENDER);
		startActivity(i);
	}

	private void startBindPhoneActivity() {
		// A null or empty phone number opens binding straight away; an existing number first needs
		// confirmation, because binding would replace it.
		if (TextUtils.isEmpty(MemberController.getMe().getPhone_number())) {
			Intent i = new Intent();
			i.setClass(this, BindPhoneActivity.class);
			startActivity(i);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(SobrrConstants.getSobrrString(R.string.change_mobile));
			// "Yes" goes in the negative button slot and "cancel" in the positive slot, so the
			// buttons appear in the order those slots give.
			builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent();
					i.setClass(ProfileSettingActivity.this, BindPhoneActivity.class);
					startActivity(i);
				}
			});
			builder.setPositiveButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	}

	private void startImageQualitySettingActivity() {
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile image quality");
		Intent i = new Intent(this, SingleChoiceSettingActivity.class);
		i.putExtra("actionBarTitle", SobrrConstants.getSobrrString(R.string.image_quality_setting));
		i.putExtra("singleChoiceSettingOptionType", SingleChoiceSettingOptionType.IMAGE_QUALITY);
		startActivity(i);
	}

	private void startLocationShareSettingActivity() {
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile location share setting");
		Intent i = new Intent(this, SingleChoiceSettingActivity.class);
		i.putExtra("actionBarTitle", SobrrConstants.getSobrrString(R.string.location_share_setting));
		i.putExtra("singleChoiceSettingOptionType",
				SingleChoiceSettingOptionType.LOCATION_SHARE);
		startActivity(i);

	}

	private void startHiddenUserActivity() {
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile hidden user");
		Intent intent = new Intent();
		intent.setClass(this, SpecialMemberActivity.class);
		intent.putExtra("specialMemberType", SpecialMemberType.HIDDEN);
		startActivity(intent);

	}

	private void startBlockUserActivity() {
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile blocked user");
		Intent intent = new Intent();
		intent.setClass(this, SpecialMemberActivity.class);
		intent.putExtra("specialMemberType", SpecialMemberType.BLOCKED);
		startActivity(intent);
	}

	/**
	 * Unlike most other rows, this one sends no click tracker.
	 */
	private void startPushNotificationSettingActivity() {
		Intent intent = new Intent();
		intent.setClass(this, NotificationSettingActivity.class);
		startActivity(intent);
	}

	private void startAboutPage() {
		SobrrActionUtil
				.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press, "profile about");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(NetworkConstants.ABOUT_PAGE_URL));
		startActivity(i);
	}

	private void startContactPage() {
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile contact label");
		Intent i = new Intent(Intent.ACTION_SEND);
		// The rfc822 MIME type narrows the chooser to apps that can send mail; if none can take
		// it, startActivity throws ActivityNotFoundException and a banner is shown.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@app.example" });
		try {
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			SobrrMessageBanner.showErrorBanner(SobrrConstants.getSobrrString(R.string.missing_email_client));
		}
	}

	private void signOut() {
		// Turning off the list first means further taps are ignored while sign-out runs.
		listView.setEnabled(false);
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile sign out");
		// Order matters: the subclass hook runs first, then the app's own sign-out with true, then
		// the EM helper sign-out with a null callback.
		readyToSignOut();
		SobrrActionUtil.signOut(true);
		SobrrActionUtil.getSobrrAppInstance().getEMHelper().signOut(null);
	}

	private void deleteAccount() {
		// The hook runs before the dialog is shown, so it has already run even if the user then
		// cancels.
		readyToSignOut();
		SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, Action.button_press,
				"profile delete acount");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SobrrConstants.getSobrrString(R.string.are_you_sure))
				.setMessage(SobrrConstants.getSobrrString(R.string.delete_account_query))
				.setCancelable(true)
				.setPositiveButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only a confirmed tap sends the delete request; an error-free reply signs
						// out with false, unlike the true passed in signOut, and any other reply
						// shows a network or service error.
						NetworkUtil.deleteAccount(new SobrrResponseHandler() {

							@Override
							public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) {
								if (SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject)) {
									SobrrActionUtil.signOut(false);
								} else {
									SobrrErrorUtil.showNetworkOrServiceError(statusCode);
								}
							}

						});
					}
				}).setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = builder.create();

		// The styling waits for the show callback because the dialog's views and buttons exist
		// only once it is shown.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				AlertDialog dialog = (AlertDialog) dialogInterface;
				// The platform title view is looked up by name; if that id is missing,
				// getIdentifier returns 0, findViewById finds nothing, and the null check skips
				// it.
				int alertTitle = getResources().getIdentifier("alertTitle", "id", "android");
				View titleView = dialog.findViewById(alertTitle);
				if (titleView != null && titleView instanceof TextView) {
					((TextView) titleView).setTypeface(FontUtil.getRegularTypeFace());
				}
				TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
				if (messageView != null) {
					messageView.setTypeface(FontUtil.getRegularTypeFace());
				}
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setTypeface(FontUtil.getRegularTypeFace());
				// The destructive confirm button is drawn in red.
				positiveButton.setTextColor(getResources().getColor(R.color.red));
				Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				negativeButton.setTypeface(FontUtil.getRegularTypeFace());
			}
		});

		alertDialog.show();
	}

	private void processCameraResult(Intent data) {
		Uri selectedImageUri = data.getData();
		try {
			Bitmap modifiedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
					Uri.parse("file://" + selectedImageUri.getPath()));
			// Always scales to a fixed 960x960 square whatever the source shape, so a 1920x1080
			// picture becomes 960x960 and is stretched to fit.
			Bitmap updatedBitmap = Bitmap.createScaledBitmap(modifiedBitmap, 960, 960, true);
			// createScaledBitmap may hand back the same instance when the size already matches;
			// recycling it then would free the bitmap that is about to be uploaded.
			if (updatedBitmap != modifiedBitmap) {
				modifiedBitmap.recycle();
			}
			modifiedBitmap = updatedBitmap;

			handleUpdateProfilePic(modifiedBitmap);

		} catch (IOException e) {
			// A failed read uploads nothing and shows a read-image error banner.
			e.printStackTrace();
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
		}
	}

	private void handleUpdateProfilePic(Bitmap pic) {
		if (uploadFileController == null) {
			uploadFileController = new UploadFileController(UploadType.Profile);
			uploadFileController.setUploadFileListener(new UploadFileListener() {

				@Override
				public void onSuccess(String url) {
					// Fetches the small version of the new avatar into Picasso's cache first, then
					// saves the full URL as the member's avatar setting.
					SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(url)).fetch();
					handleUpdateSetting(NetworkConstants.BACKEND_MEMBER_AVATAR_URL, url);
				}

				@Override
				public void onFailed() {
					SobrrMessageBanner.showErrorBanner(SobrrErrorType.AWS_Image_Error);
				}
			});
		}
		uploadFileController.uploadImage(pic);
	}

	/**
	 * Sends one key/value setting to the backend; only the avatar key also updates the local
	 * member object.
	 */
	private void handleUpdateSetting(final String key, final String value) {
		NetworkUtil.updateSetting(key, value, new SobrrResponseHandler() {
			@Override
			public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) {
				if (SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject)) {
					if (key.equals(NetworkConstants.BACKEND_MEMBER_AVATAR_URL)) {
						MemberController.getMe().setAvatar_url(value);
					}
					adapter.notifyDataSetChanged();
					// On success the response object comes in the errorObject slot; it is passed
					// on so the stored account can pick up the member data it returns.
					updateAccount(errorObject);
				} else {
					SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, errorObject);
				}
			}
		});
	}

	/**
	 * Updates the stored account only when the response holds a non-null member entry; a JSON
	 * error is only printed, and the local avatar URL set earlier stays in place.
	 */
	private void updateAccount(JSONObject updateSettingReponse) {
		try {
			if (!updateSettingReponse.isNull(NetworkConstants.BACKEND_MEMBER)) {
				JSONObject memberJsonObject = updateSettingReponse.getJSONObject(NetworkConstants.BACKEND_MEMBER);
				AccountUtil.updateSobrrAccount(memberJsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called just before sign-out and before the delete-account dialog opens.
	 */
	protected abstract void readyToSignOut();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result on once the controller exists; CameraController decides which
		// request codes belong to it.
		if (cameraController != null) {
			cameraController.onActivityResult(requestCode, resultCode, data);
		}
	}
}
