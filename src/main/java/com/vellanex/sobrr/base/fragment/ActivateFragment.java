/*
 * Runs the activation step of sign-up, where the user enters a 4-character code and a username and
 * picks a gender. Pressing activate validates locally, then checks with the backend that the
 * username is free, and if so posts a RegisterAvatarEvent on the EventBus. Registration continues
 * only when updateAvatarAndRegister is called with an Intent whose data points to an image: it
 * loads the bitmap and calls register, which activates the account, stores it, starts
 * TutorialActivity and uploads the avatar. A successful upload leads to handleUpdateSetting, which
 * saves the avatar URL and finishes the host activity; the non-cancelable progress dialog is
 * shared by this whole chain.
 */
package com.vellanex.sobrr.base.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.TutorialActivity;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.constants.SignInUIConstants;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.CameraController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.UploadFileController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.event.RegisterAvatarEvent;
import com.vellanex.sobrr.base.event.SignInEvent;
import com.vellanex.sobrr.base.event.UpdateProfileEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateFragment extends Fragment
{

	EditText codeText, usernameText;
	Button activateButton;
	Button femaleButton, maleButton;
	Button goBackButton;
	Button resendButton;
	/**
	 * Neither field is assigned in this class; resendButtonPressed and register read them, so they
	 * must be set before those buttons are used.
	 */
	public String phoneNumber;
	public String password;

	// 1 = female, 0 = male
	private short gender = 1;

	private Uri photoSavedUri;

	private boolean takePictureWithHtcCamera = false;

	/**
	 * Built in onCreateView and shown in register; on success it stays up until the upload or
	 * setting callback finishes the activity.
	 */
	private ProgressDialog progressDialog;

	private UploadFileController uploadFileController;

	private CameraController cameraController;

	public ActivateFragment()
	{
	}

	/**
	 * Created with the fragment, on the constructing thread's looper; used only to re-enable the
	 * activate button after a delay.
	 */
	private Handler handler = new Handler();

	void activateButtonPressed()
	{
		if (isInformationValid())
		{
			NetworkUtil.isUsernameUnique(usernameText.getText().toString(), new SobrrResponseHandler()
			{
				@Override
				public void handle(int responseCode, JSONArray errors, JSONObject results) throws JSONException
				{
					if (SobrrErrorUtil.isErrorFree(responseCode, errors, results))
					{
						// True means the username is already taken, so registration does not
						// proceed.
						boolean presence = results.getBoolean(NetworkConstants.BACKEND_USERNAME_PRSENCE);
						if (presence)
						{
							SobrrMessageBanner.showErrorBanner(SobrrErrorType.Same_Username_Error);
						}
						else
						{
							// The button is disabled for 1000 ms to absorb repeated taps, and the
							// posted runnable re-enables it whatever the avatar step does.
							activateButton.setEnabled(false);
							takeAvatar();
							SobrrConstants.hideKeyBoard(usernameText);

							handler.postDelayed(new Runnable() {
								@Override
								public void run()
								{
									activateButton.setEnabled(true);
								}
							}, 1000);
						}
					}
					else
					{
						SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, results);
					}
				}
			});
		}
	}

	void femaleButtonPressed()
	{
		// The gender code is sent by register and also picks the default avatar URL.
		this.gender = 1;
		femaleButton.setSelected(true);
		maleButton.setSelected(false);
	}

	void maleButtonPressed()
	{
		this.gender = 0;
		femaleButton.setSelected(false);
		maleButton.setSelected(true);
	}

	void goBackButtonPressed()
	{
		getFragmentManager().popBackStack();
	}

	void resendButtonPressed()
	{
		// Resend stays disabled until the backend answers, and is re-enabled after both success
		// and error.
		resendButton.setEnabled(false);
		NetworkUtil.resendCode(phoneNumber, new SobrrResponseHandler() {

			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject results)
			{
				if (!SobrrErrorUtil.isErrorFree(responseCode, errors, results))
				{
					SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, results);
				}
				resendButton.setEnabled(true);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View parentView = inflater.inflate(R.layout.activate_fragment, container, false);
		getActivity().setTitle(R.string.join_sobrr);
		initContentView(parentView);
		// Selected at start to match the default gender of 1.
		femaleButton.setSelected(true);
		initProgressDialog();
		return parentView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (getActivity() != null && getActivity().getActionBar() != null)
		{
			getActivity().getActionBar().show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Both watchers only recolor the activate button; real validation happens when it is
		// pressed.
		codeText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateActivateButtonAppearance();
			}
		});

		usernameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateActivateButtonAppearance();
			}
		});
	}

	private void initContentView(View parentView)
	{
		codeText = (EditText) parentView.findViewById(R.id.code_edittext);
		usernameText = (EditText) parentView.findViewById(R.id.username_edittext);
		femaleButton = (Button) parentView.findViewById(R.id.female_button);
		maleButton = (Button) parentView.findViewById(R.id.male_button);
		activateButton = (Button) parentView.findViewById(R.id.activate_button);
		goBackButton = (Button) parentView.findViewById(R.id.go_back_button);
		resendButton = (Button) parentView.findViewById(R.id.resend_button);

		activateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				activateButtonPressed();
			}
		});
		femaleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				femaleButtonPressed();
			}
		});
		maleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				maleButtonPressed();
			}
		});
		goBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				goBackButtonPressed();
			}
		});
		resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				resendButtonPressed();
			}
		});
	}

	private void initProgressDialog()
	{
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(R.style.SobrrProgressDialogStyle);
		// Non-cancelable, so the user cannot dismiss it while registration is in flight.
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
	}

	private void takeAvatar()
	{
		// Registration is not continued here; register is reached only through
		// updateAvatarAndRegister.
		EventBus.getDefault().post(new RegisterAvatarEvent());
	}

	/**
	 * The progress dialog cannot be cancelled. On success it stays up until the avatar upload and
	 * the setting update in handleUpdateSetting have finished.
	 */
	private void register(final Bitmap avatarBitmap)
	{
		progressDialog.show();
		// Called after show() so the custom layout replaces the content the dialog builds when it
		// is first shown.
		progressDialog.setContentView(R.layout.register_ro_sobrr_dialog_layout);

		// A gender-based default avatar URL is sent first; the uploaded bitmap replaces it later
		// through handleUpdateSetting.
		NetworkUtil.activateAccount(this.phoneNumber, codeText.getText().toString(), usernameText.getText().toString(),
				this.gender, SobrrConstants.getDefaultAvatarUrl(this.gender), SobrrConstants.getDefaultBackgroundUrl(),
				new SobrrResponseHandler() {
					@Override
					public void handle(int responseCode, JSONArray errors, JSONObject results)
					{
						if (SobrrErrorUtil.isErrorFree(responseCode, errors, results))
						{
							try
							{
								// Result 1 means a wrong code and 2 a taken username, and both
								// dismiss the dialog; any other value, for example 0, is treated
								// as success.
								short result = (short) results.getInt(NetworkConstants.BACKEND_RESULT);
								switch (result)
								{
								case 1:
								{
									SobrrMessageBanner.showErrorBanner(SobrrErrorType.Wrong_Code_Error);
									progressDialog.dismiss();
									break;
								}
								case 2:
								{
									SobrrMessageBanner.showErrorBanner(SobrrErrorType.Same_Username_Error);
									progressDialog.dismiss();
									break;
								}
								default:
								{
									// The returned member object and the phone credentials are
									// stored as an account before the tutorial activity starts.
									SignInEvent signInEvent = new SignInEvent(results.getJSONObject(NetworkConstants.BACKEND_MEMBER),
											phoneNumber, password, null,
											null, "phone");
									AccountUtil.addSobrrAccount(signInEvent);

									Intent intent = new Intent(getActivity(), TutorialActivity.class);
									startActivity(intent);
									// If creating the account throws, it is cleared and an error
									// banner is shown, but the avatar upload below still runs.
									try
									{
										AccountUtil.createMyAccount();
									}
									catch (Exception e)
									{
										SobrrMessageBanner.showErrorBanner(SobrrErrorType.Create_Count_Error);
										AccountUtil.clearAccount();
										e.printStackTrace();
									}
									uploadBitmap(avatarBitmap);

									break;
								}
								}
							}
							catch (JSONException e)
							{
								activateButton.setEnabled(true);
								progressDialog.dismiss();
								e.printStackTrace();
							}

						}
						else
						{
							SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, results);
							progressDialog.dismiss();
						}
						// Runs after every response, so the button is usable again even while the
						// dialog waits for the upload.
						activateButton.setEnabled(true);
					}
				});
	}

	private boolean isInformationValid()
	{
		// The code must be exactly 4 characters, so "123" or "12345" fail with Code_Length_Error;
		// an invalid username only takes focus, with no banner from this method.
		if (codeText.getText().length() != 4)
		{
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Code_Length_Error);
			codeText.requestFocus();
			return false;
		}
		else
			if (!SobrrConstants.isUsernameValid(usernameText.getText().toString()))
			{
				usernameText.requestFocus();
				return false;
			}
		return true;
	}

	private void updateActivateButtonAppearance()
	{
		// Only sets the color: for example code "1234" with username "a" turns it active, yet
		// isInformationValid may still reject the username on press.
		if (codeText.getText().length() == 4 && usernameText.getText().length() > 0)
		{
			SignInUIConstants.changeActionButtonColor(activateButton, true);
		}
		else
		{
			SignInUIConstants.changeActionButtonColor(activateButton, false);
		}
	}

	/**
	 * Saves the new avatar URL on the backend; on success with a known current member it updates
	 * the local avatar, posts a sticky UpdateProfileEvent and refreshes the stored account from
	 * the returned member.
	 */
	protected void handleUpdateSetting(final String key, final String value)
	{
		NetworkUtil.updateSetting(key, value, new SobrrResponseHandler() {

			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject results)
			{
				if (SobrrErrorUtil.isErrorFree(responseCode, errors, results))
				{
					if (MemberController.getMe() != null)
					{
						MemberController.getMe().setAvatar_url(value);
						EventBus.getDefault().postSticky(new UpdateProfileEvent(true));

						try
						{
							if (!results.isNull(NetworkConstants.BACKEND_MEMBER))
							{
								AccountUtil.updateSobrrAccount(results.getJSONObject(NetworkConstants.BACKEND_MEMBER));
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					// Success, backend error and normal failure all finish the host activity and
					// dismiss the dialog, ending the registration flow.
					ActivateFragment.this.getActivity().finish();
					progressDialog.dismiss();
				}
				else
				{
					SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, results);
					ActivateFragment.this.getActivity().finish();
					progressDialog.dismiss();
				}
			}

			@Override
			public void handleNormalFailure()
			{
				ActivateFragment.this.getActivity().finish();
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only delegates; results are delivered to updateAvatarAndRegister instead.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void updateAvatarAndRegister(Intent data)
	{
		Uri selectedImageUri = data.getData();
		try
		{
			// The bitmap is read through a file Uri rebuilt from the path part of the Uri in the
			// Intent.
			Bitmap modifiedBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri
					.parse("file://" + selectedImageUri.getPath()));
			register(modifiedBitmap);
		}
		catch (IOException e)
		{
			// On a read failure a banner is shown and register is never called, so the progress
			// dialog never appears.
			e.printStackTrace();
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
		}
	}

	private void uploadBitmap(Bitmap bitmap)
	{
		// The controller and its listener are created once and reused for later uploads. onFailed
		// finishes the host activity and dismisses the dialog, so only a successful upload updates
		// the avatar setting.
		if (uploadFileController == null)
		{
			uploadFileController = new UploadFileController(UploadType.Profile);
			uploadFileController.setUploadFileListener(new UploadFileListener() {

				@Override
				public void onSuccess(String url)
				{
					handleUpdateSetting(NetworkConstants.BACKEND_MEMBER_AVATAR_URL, url);
				}

				@Override
				public void onFailed()
				{
					ActivateFragment.this.getActivity().finish();
					progressDialog.dismiss();
				}
			});
		}
		// Every call reuses the same controller and listener, uploading with the Profile upload
		// type.
		uploadFileController.uploadImage(bitmap);
	}
}
