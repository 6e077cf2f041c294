/*
 * Drives the activation step of sign-up: the user types a four-character code and a username,
 * picks a gender, and then supplies a profile photo before registration is sent. Pressing activate
 * validates input and opens either the in-app camera fragment or the system capture activity; a
 * captured picture is cropped, scaled, saved to a fixed file and opened in a photo editor, and the
 * edited image comes back through onActivityResult. onImageSelected shows the progress dialog,
 * submits registration and requests an upload token for the photo. Text watchers and API callbacks
 * reach back into the fragment through its static helper methods.
 */
package com.vellanex.sobrr.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.vellanex.sobrr.util.SobrrCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AppConstants;
import unnamed.ErrorType;
import unnamed.ApiClient;
import unnamed.BitmapUtils;
import unnamed.DeviceInfo;
import unnamed.ButtonStyler;
import unnamed.AppState;
import unnamed.PhotoListener;
import unnamed.ResourceUtils;
import unnamed.ResendCodeCallback;
import unnamed.CodeTextWatcher;
import unnamed.UsernameTextWatcher;
import unnamed.RegisterCallback;
import unnamed.VerifyCodeCallback;
import unnamed.ProfileUploadTokenCallback;
import unnamed.ToastUtils;
import unnamed.FragmentTransaction;

public class ActivateFragment extends Fragment implements PhotoListener {
	@InjectView(R.id.code_edittext)
	 EditText codeText;
	@InjectView(R.id.username_edittext)
	 EditText usernameText;
	@InjectView(R.id.female_button)
     Button femaleButton;
	@InjectView(R.id.male_button)
     Button maleButton;
	@InjectView(R.id.activate_button)
    public Button activateButton;
	@InjectView(R.id.go_back_button)
     Button goBackButton;
	@InjectView(R.id.resend_button)
    public Button resendButton;
	// 1 = female, 0 = male
	private short gender = 1;
	/**
	 * Built once the fragment has an activity and shown by submitRegistration; callbacks get it
	 * through getProgressDialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True only while the system capture activity is the photo source; onImageSelected checks it
	 * before touching the fragment manager, and showCameraFragment clears it for the in-app
	 * camera.
	 */
	private boolean cameraCaptureActive = false;
	/**
	 * Copied into the username box in onActivityCreated, so it has to be set before the fragment
	 * reaches that point.
	 */
	public String username;
	/**
	 * Used both by the resend request and by registration.
	 */
	public String phoneNumber;
	public String email;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activate_fragment, null);
		ButterKnife.inject(this, view);
		// Matches the default gender of 1, so the selected button and the field agree before any
		// press.
		femaleButton.setSelected(true);
		// The dialog needs the activity as its context, which is why it is built here rather than
		// at construction.
		initProgressDialog();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The prefill happens before the watchers are added, so setting the saved username does
		// not fire the username watcher.
		usernameText.setText(username);
		codeText.addTextChangedListener(new CodeTextWatcher(this));
		usernameText.addTextChangedListener(new UsernameTextWatcher(this));
	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(R.style.SobrrProgressDialogStyle);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
	}

	/**
	 * Static access for outside code, such as the API callbacks, to the fragment's private dialog.
	 */
	public static ProgressDialog getProgressDialog(ActivateFragment activateFragment) {
		return activateFragment.progressDialog;
	}

	@OnClick(R.id.female_button)
	public void femaleButtonPressed() {
		gender = 1;
		femaleButton.setSelected(true);
		maleButton.setSelected(false);
	}

	@OnClick(R.id.male_button)
	public void maleButtonPressed() {
		gender = 0;
		femaleButton.setSelected(false);
		maleButton.setSelected(true);
	}

	@OnClick(R.id.resend_button)
	public void resendButtonPressed() {
		// The button is disabled before the request goes out, so repeated taps cannot send extra
		// resend requests from here.
		resendButton.setEnabled(false);
		ApiClient.resendCode(phoneNumber, new ResendCodeCallback(this));
	}

	@OnClick(R.id.activate_button)
	public void activateButtonPressed() {
		if (validateInput()) {
			// Activate is disabled once input passes, so a second tap cannot open another camera
			// while the first is showing.
			activateButton.setEnabled(false);
			showCameraFragment();
			ResourceUtils.hideKeyboard(usernameText);
		}
	}

	@OnClick(R.id.go_back_button)
	public void goBackButtonPressed() {
		getFragmentManager().c();
	}

	private Uri imageUri;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// For request 3, the returned image is loaded from the Uri in the result, cropped to a
			// square, scaled to 1080 by 1080, and passed to saveAndLaunchEditor.
			if (requestCode == 3) { // Image capture
				try {
					Bitmap bitmap = BitmapUtils.cropToSquare(MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(), data.getData()), true);

					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1080, 1080, true);
					// createScaledBitmap can return its input when the size already matches, so
					// the source is recycled only when a new bitmap was made; otherwise the bitmap
					// about to be saved would be recycled.
					if (scaledBitmap != bitmap)
						bitmap.recycle();

					saveAndLaunchEditor(scaledBitmap);

				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.showError(ErrorType.Read_Image_File_Error);
				}
			} else if (requestCode == 2) { // Image from Aviary
				// For request 2, the path of the returned Uri is reopened as a file Uri, the image
				// is scaled to 640 by 640, and the result is treated as the selected profile
				// photo.
				Uri avairyImage = data.getData();
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(
							SobrrApp.getAppContext().getContentResolver(),
							Uri.parse("file://" + avairyImage.getPath()));

					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 640,
							640, true);
					bitmap.recycle();

					onImageSelected(scaledBitmap);

				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.showError(ErrorType.Read_Image_File_Error);
				}
			}
		}
	}

	@Override
	public void onPhotoCancelled() {

	}

	private boolean validateInput() {
		boolean validated = false;

		// The code must be exactly four characters: "123" shows the length error and moves focus
		// to the code box. An invalid username only moves focus, with no toast shown here.
		if (codeText.getText().length() != 4) {
			ToastUtils.showError(ErrorType.Code_Length_Error);
			codeText.requestFocus();
		} else if (!ResourceUtils.isValidUsername(usernameText.getText().toString()))
			usernameText.requestFocus();
		else {
			validated = true;
		}
		return validated;
	}

	public static void refreshActivateButton(ActivateFragment activateFragment) {

		activateFragment.updateActivateButton();

	}

	private void updateActivateButton() {
		// The button looks active once the code has four characters and the username is not empty;
		// this check is looser than validateInput, which also tests that the username is valid.
		if (codeText.getText().length() == 4 && usernameText.getText().length() > 0) {
			ButtonStyler.setActive(activateButton, true);
		} else {
			ButtonStyler.setActive(activateButton, false);
		}
	}

	public static void verifyCodeFrom(ActivateFragment activateFragment, String number, String code) {
		activateFragment.verifyCode(number, code);

	}

	private void verifyCode(String number, String code) {
		// The code is passed to the callback too, so the callback has the entered value when the
		// response arrives.
		ApiClient.verifyCode(number, code, new VerifyCodeCallback(this, code));

	}

	private void submitRegistration() {
		// The custom layout is set after show(), because the dialog builds its own content the
		// first time it is shown and would replace a layout set earlier.
		progressDialog.show();
		progressDialog.setContentView(R.layout.register_ro_sobrr_dialog_layout);

		// Gender goes out both as its number (1 female, 0 male) and as the name ResourceUtils
		// gives for it, together with the device id.
		ApiClient.register(phoneNumber, codeText.getText().toString(), usernameText.getText().toString(),
				gender, ResourceUtils.genderName(gender), ResourceUtils.getDeviceId(), new RegisterCallback(this));

	}

	@Override
	public void onImageSelected(Bitmap selectedBitmap) {
		// A null bitmap does nothing: registration is not submitted and no token is requested.
		if (selectedBitmap != null) {
			if (AppState.getFragmentManager() != null && !cameraCaptureActive)
				AppState.getFragmentManager().d();
			submitRegistration();

			// Each upload gets a freshly generated name with a .jpeg suffix, and that name travels
			// with the bitmap into the token callback.
			String thumbnailPhotoName = ResourceUtils.generateUniqueName() + ".jpeg";
			ApiClient.fetchUploadToken(new ProfileUploadTokenCallback(this, selectedBitmap, thumbnailPhotoName));

		}
	}

	private void showCameraFragment() {
		// The in-app camera is not used on HTC One devices
		if (DeviceInfo.getModel().contains("HTC One"))
			launchCamera();
		else {
			cameraCaptureActive = false;
			// The in-app camera returns its photo through this fragment's PhotoListener methods,
			// and front-facing is turned off for it.
			SobrrCamera sobrrCamera = new SobrrCamera();
			sobrrCamera.setPhotoListener(this);
			sobrrCamera.setFrontFacing(false);
			if (AppState.getFragmentManager() != null) {
				FragmentTransaction fragmentTransaction = AppState.getFragmentManager().a();
				fragmentTransaction.b(R.id.signin_frame, sobrrCamera, "SOBRR_CAMERA");

				fragmentTransaction.a((String) null);
				fragmentTransaction.b();
			}
		}
	}

	private void saveAndLaunchEditor(Bitmap bitmap) {
		boolean photoSaved = false;
		// Same fixed path that launchCamera turns into imageUri, so the editor opens this saved
		// file.
		File file = new File(AppConstants.IMAGE_FILE_PATH);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Saved as JPEG at quality 100, so this step adds as little compression loss as
			// possible before editing.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			photoSaved = true;
		} catch (FileNotFoundException e) {
			ToastUtils.showError(ErrorType.Read_Image_File_Error);
		}
		// The stream is closed whenever it was opened, outside the try, so it is released even
		// when compress did not set photoSaved.
		if (out != null)
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// The editor starts only after a successful save, and imageUri is both its input and its
		// output; request code 2 routes its result to the matching branch in onActivityResult.
		if (photoSaved) {
			Intent newIntent = new Intent(SobrrApp.getAppContext(), FeatherActivity.class);
			newIntent.setData(imageUri);
			newIntent.putExtra("extra-api-key-secret", ResourceUtils.getString(R.string.aviary_secret_key));
			newIntent.putExtra("output", imageUri);
			// Limits the editor to these six tools.
			newIntent.putExtra("tools-list", new String[] { "EFFECTS", "DRAW", "ENHANCE", "FOCUS", "LIGHTING", "ORIENTATION" });
			newIntent.putExtra("tools-vibration-disabled", "disable");
			startActivityForResult(newIntent, 2);
		}
	}

	
	private void launchCamera() 
    {
        // Set before leaving for the capture activity so onImageSelected skips its
        // fragment-manager step for this path.
        cameraCaptureActive = true;
        
        Intent imageCaptureIntent = new Intent();
        imageCaptureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // imageUri points at the fixed image file, and saveAndLaunchEditor later reuses it for the
        // editor.
        imageUri = Uri.fromFile(new File(AppConstants.IMAGE_FILE_PATH));
        
        // Request code 3 routes the capture result to the crop-and-scale branch of
        // onActivityResult.
        startActivityForResult(imageCaptureIntent, 3);
    }

}
