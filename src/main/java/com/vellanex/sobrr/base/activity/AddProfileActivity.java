/*
 * Lets a newly signed-up user set an avatar, username and gender, then hands off to phone binding.
 * onCreate first creates the local account and closes the screen if that fails. Otherwise it binds
 * the views, attaches listeners and fills them from the stored member, preferring a username
 * passed in the intent. Tapping the avatar goes through CameraController, and the photo is scaled,
 * uploaded and saved as the member's avatar URL. Next checks the name locally and then with the
 * backend for uniqueness, sends only the changed settings and opens BindPhoneActivity.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.StartCameraResultListener;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.CameraController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.UploadFileController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.loopj.android.http.RequestParams;
import com.makeramen.RoundedImageView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProfileActivity extends SobrrBasicActivity {

  private RelativeLayout avatarLyt;
  private RoundedImageView avatar;
  private EditText username;
  private Button maleButton;
  private Button femaleButton;
  private Button nextButton;
  private ProgressBar progressBar;
  private UploadFileController uploadFileController;
  private CameraController cameraController;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_profile);
    setActionBarTitle(getString(R.string.add_profile));
    // The action bar icon is hidden but keeps its space in the layout.
    actionBarIcon.setVisibility(View.INVISIBLE);
    try {
      // If account creation throws, the error banner is shown, the partial account is cleared, and
      // onCreate returns before any view is bound.
      AccountUtil.createMyAccount();
    }catch (Exception e){
      SobrrMessageBanner.showErrorBanner(SobrrErrorType.Create_Count_Error);
      AccountUtil.clearAccount();
      finish();
      return;
    }
    initView();
    initEvent();
    loadProfile();
  }

  private void initView() {
    avatarLyt = (RelativeLayout) findViewById(R.id.activity_add_profile_avatar);
    avatar = (RoundedImageView) findViewById(R.id.activity_add_profile_image);
    username = (EditText) findViewById(R.id.activity_add_profile_name);
    maleButton = (Button) findViewById(R.id.activity_add_profile_male);
    femaleButton = (Button) findViewById(R.id.activity_add_profile_female);
    nextButton = (Button) findViewById(R.id.activity_add_profile_next);
    progressBar = (ProgressBar) findViewById(R.id.activity_add_profile_progress);
  }

  /**
   * The two gender buttons are kept mutually exclusive by hand: selecting one always clears the
   * other.
   */
  private void initEvent() {
    avatarLyt.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startCamera();
      }
    });
    maleButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        maleButton.setSelected(true);
        femaleButton.setSelected(false);
      }
    });
    femaleButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        maleButton.setSelected(false);
        femaleButton.setSelected(true);
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final String currentName = username.getText().toString();
        // A name that fails the local check does nothing here, with no request and no banner.
        if (SobrrConstants.isUsernameValid(currentName)) {
          progressBar.setVisibility(View.VISIBLE);
          // The button text is blanked so only the progress bar shows inside it. Both response
          // paths restore the text.
          nextButton.setText("");
          NetworkUtil.isUsernameUnique(currentName, new SobrrResponseHandler() {
            @Override public void handle(int responseCode, JSONArray errors, final JSONObject response) throws JSONException {
              progressBar.setVisibility(View.INVISIBLE);
              nextButton.setText(AddProfileActivity.this.getString(R.string.add_profile_next));
              if(SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                // true means the name is already taken, so the user stays on this screen. false
                // means the name is free and the settings are sent.
                boolean presence = response.getBoolean(NetworkConstants.BACKEND_USERNAME_PRSENCE);
                if (presence) {
                  SobrrMessageBanner.showErrorBanner(SobrrErrorType.Same_Username_Error);
                } else {
                  updateSettingAndFinish(currentName);
                }
              }else{
                SobrrErrorUtil.showNetworkOrBackendError(responseCode,errors,response);
              }
            }

            @Override public void handleFailure(int statusCode, JSONArray errorArray, org.json.JSONObject errorObject, String errorString) {
              // After the base failure handling, the button is restored to its normal state so the
              // user can try again.
              super.handleFailure(statusCode, errorArray, errorObject, errorString);
              progressBar.setVisibility(View.INVISIBLE);
              nextButton.setText(AddProfileActivity.this.getString(R.string.add_profile_next));
            }
          });
        }
      }
    });
  }

  private void loadProfile() {
    DBFreeMember me = MemberController.getMe();
    if (me != null) {
      // The stored URL can be null, empty or the literal text "null". All three count as no
      // avatar.
      if (me.getAvatar_url() !=null && !TextUtils.isEmpty(me.getAvatar_url()) && me.getAvatar_url().equals("null")==false) {
        // Lookup order: the full-size bitmap from the LRU cache. Failing that, a cached small
        // version is used as placeholder while Picasso loads the full image. Failing both, a
        // placeholder chosen by gender.
        Bitmap avatarBitmap= SobrrActionUtil.getLruCacheInstance().getValueByUri(me.getAvatar_url());
        if(avatarBitmap != null){
          avatar.setImageBitmap(avatarBitmap);
        }else {
          Bitmap thumbnailBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(UrlUtil.transformToSmallPicUrl(me.getAvatar_url()));
          if(thumbnailBitmap != null) {
            SobrrActionUtil.getPicassoInstance().load(me.getAvatar_url()).placeholder(new BitmapDrawable(thumbnailBitmap)).into(avatar);
          } else {
            SobrrActionUtil.getPicassoInstance().load(me.getAvatar_url()).placeholder(SobrrConstants.getAvatarPlaceholder(me.getGender())).into(avatar);
          }
        }
      } else {
        // With no stored avatar, a third-party avatar URL saved in preferences is shown. Without
        // one, the default avatar for the member's gender is loaded.
        String thirdPartAvatarUrl = SobrrSharedPreferences.getThirdAvatarUrl();
        if (!TextUtils.isEmpty(thirdPartAvatarUrl)) {
          SobrrActionUtil.getPicassoInstance().load(thirdPartAvatarUrl).into(avatar);
        } else {
          SobrrActionUtil.getPicassoInstance().load(SobrrConstants.getDefaultAvatarUrl(me.getGender())).into(avatar);
        }
      }
      // A username passed in the intent wins over the stored one, and the cursor is moved to its
      // end for editing.
      String userNameThirdPart = getIntent().getStringExtra(NetworkConstants.BACKEND_MEMBER_USERNAME);
      if(!TextUtils.isEmpty(userNameThirdPart)) {
        username.setText(userNameThirdPart);
        username.setSelection(username.getText().length());
      } else if (me.getUsername() != null) {
        username.setText(me.getUsername());
      }
      // Gender 0 selects male, and any other value selects female. This matches the 0/1 mapping
      // used in updateSettingAndFinish.
      if (me.getGender() == 0) {
        maleButton.setSelected(true);
      } else {
        femaleButton.setSelected(true);
      }
    }
  }

  private void startCamera() {
    if (cameraController == null) {
      // The controller and its listener are created once and reused on later taps. Cancelling the
      // camera leaves the current avatar unchanged.
      cameraController = new CameraController(this, new StartCameraResultListener() {
        @Override public void onResultOk(Intent data) {
          processCameraResult(data);
        }

        @Override public void onResultCancel() {

        }
      });
    }
    cameraController.startCamera(SobrrConstants.getSobrrString(R.string.avatar));
  }

  private void processCameraResult(Intent data) {
    Uri selectedImageUri = data.getData();
    Bitmap modifiedBitmap;
    try {
      modifiedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://" + selectedImageUri.getPath()));
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(modifiedBitmap, 960, 960, true);
      // createScaledBitmap can return the source itself when it is already 960x960. Recycling is
      // only safe when a new bitmap was made.
      if (scaledBitmap != modifiedBitmap) {
        modifiedBitmap.recycle();
      }
      handleUpdateProfilePic(scaledBitmap);
    } catch (IOException e) {
      e.printStackTrace();
      SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
    }
  }

  private void handleUpdateProfilePic(Bitmap pic) {
    // Created once with its listener, so every later upload reports through the same callbacks.
    if (uploadFileController == null) {
      uploadFileController = new UploadFileController(UploadType.Profile);
      uploadFileController.setUploadFileListener(new UploadFileListener() {
        @Override public void onSuccess(final String url) {
          NetworkUtil.updateSetting(NetworkConstants.BACKEND_MEMBER_AVATAR_URL, url, new SobrrResponseHandler() {
            @Override public void handle(int responseCode, JSONArray errors, org.json.JSONObject response) {
              if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                // The view shows the small version of the uploaded image, while the full URL is
                // what gets stored on the member.
                SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(url)).into(avatar);
                MemberController.getMe().setAvatar_url(url);
                try {
                  AccountUtil.updateSobrrAccount(response.getJSONObject(NetworkConstants.BACKEND_MEMBER));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              } else {
                SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
              }
            }
          });
        }

        @Override public void onFailed() {
          SobrrMessageBanner.showErrorBanner(SobrrErrorType.AWS_Image_Error);
        }
      });
    }
    uploadFileController.uploadImage(pic);
  }

  /**
   * params is built fresh on each call, so keys put on an earlier attempt are not sent again.
   */
  private void updateSettingAndFinish(final String currentName) {
    final RequestParams params = new RequestParams();
    if(!TextUtils.isEmpty(currentName)) {
      params.put(NetworkConstants.BACKEND_MEMBER_USERNAME, currentName);
    }
    // Only send the gender when it differs from the stored one
    if(MemberController.getMe().getGender() != (maleButton.isSelected() ? 0 : 1)) {
      if(maleButton.isSelected()) {
        params.put(NetworkConstants.BACKEND_MEMBER_GENDER, "male");
      }else {
        params.put(NetworkConstants.BACKEND_MEMBER_GENDER, "female");
      }
    }
    // A member without an avatar gets the third-party avatar URL from preferences sent along.
    if (TextUtils.isEmpty(MemberController.getMe().getAvatar_url()) || MemberController.getMe().getAvatar_url().equals("null")) {
      params.put(NetworkConstants.BACKEND_MEMBER_AVATAR_URL, SobrrSharedPreferences.getThirdAvatarUrl());
    }
    NetworkUtil.updateSetting(params, new SobrrResponseHandler() {
      @Override public void handle(int responseCode, JSONArray errors, org.json.JSONObject response) {
        if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
          // The local member is only changed for keys that were sent. Because gender is sent only
          // when it differs, toggling it with switchGender makes the local value match the
          // selection.
          if(params.has(NetworkConstants.BACKEND_MEMBER_USERNAME)) {
            MemberController.getMe().setUsername(currentName);
          }
          if(params.has(NetworkConstants.BACKEND_MEMBER_GENDER)) {
            MemberController.getMe().switchGender();
          }
          try {
            // An absent or null member object in the response is skipped rather than causing a
            // JSONException.
            if (!response.isNull(NetworkConstants.BACKEND_MEMBER)) {
              AccountUtil.updateSobrrAccount(response.getJSONObject(NetworkConstants.BACKEND_MEMBER));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          Intent intent = new Intent(AddProfileActivity.this, BindPhoneActivity.class);
          // The sign_up extra tells BindPhoneActivity it was reached from registration. This
          // screen is then finished so back does not return to it.
          intent.putExtra("sign_up", true);
          startActivity(intent);
          AddProfileActivity.this.finish();
        } else {
          SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
        }
      }
    });
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (cameraController != null) {
      // Forwarded so the camera controller can pick out its own request codes and call back
      // processCameraResult.
      cameraController.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      // Back moves the whole task to the background instead of finishing this screen, so the
      // profile step cannot be skipped. Returning true consumes the event.
      moveTaskToBack(true);
    } else {
      return super.onKeyDown(keyCode, event);
    }
    return true;
  }
}
