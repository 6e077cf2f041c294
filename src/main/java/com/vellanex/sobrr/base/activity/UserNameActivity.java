/*
 * Edits one name and saves it from the action bar's save text. onCreate reads the setting type,
 * member id and chat group id from the intent, and initEditText prefills the field. saveSetting
 * checks the entry and routes it by type. A username is checked for uniqueness before
 * handleUpdateSetting. An alias goes to updateMemberAlias and then updates the cached member. A
 * group name is changed through EMGroupManager on a worker thread and then sent to the backend.
 */
package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UserNameSettingType;
import com.vellanex.sobrr.base.event.ChatGroupNameChangeEvent;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one name chosen by the "userNameSettingType" extra: own username, a friend's alias or
 * a chat group name.
 */
public class UserNameActivity extends SobrrNormalSettingActivity {

	/**
	 * Holds one of the UserNameSettingType constants and falls back to USER_NAME_SETTING when the
	 * extra is absent.
	 */
	int settingType;
	/**
	 * Remote id of the friend for alias edits; it is 0 when the intent lacks the extra.
	 */
	long memberId;
	/**
	 * Read only for CHAT_GROUP_NAME_SETTING, and null when the extra is missing.
	 */
	private String toChatGroupIdString;

	EditText editText;
	ImageView eraseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settingType = getSettingType();
		memberId = getMemberId();
		toChatGroupIdString = getIntent().getStringExtra("chatGroupId");
		
		// settingType has to be read before this line, because the title depends on it.
		setActionBarTitle(getActionBarTitle());

		setContentView(R.layout.username_setting_layout);

		initContentView();

		// Runs after initContentView because it writes into editText, whose watcher then shows the
		// erase button for a prefilled name.
		initEditText();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initContentView() {
		editText = (EditText) findViewById(R.id.username_edittext);
		eraseButton = (ImageView) findViewById(R.id.username_erase_all_button);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					eraseButton.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE instead of GONE keeps the button's space in the layout.
					eraseButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		eraseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		actionBarRightText.setVisibility(View.VISIBLE);
		actionBarRightText
				.setText(SobrrConstants.getSobrrString(R.string.save));
		actionBarRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSetting();
				// Posted on every save tap, before any network reply, even when saveSetting sends
				// nothing.
				EventBus.getDefault().post(new UpdateFriendStatusEvent());
			}
		});
	}

	private void initEditText() {
		if (settingType == UserNameSettingType.USER_NAME_SETTING) {
			editText.setText(MemberController.getMe().getUsername());
		} else if (settingType == UserNameSettingType.ALIAS_SETTING) {
			DBFreeMember member = MemberController.getInstance().getFriendRelatedMemberByRemoteId(memberId);
			// An unknown friend leaves the field empty.
			if (member == null) {
				return;
			}
			// When the friend has no alias, their username is offered as the starting text.
			if (member.getAlias() == null || (member.getAlias()).equals("")) {
				editText.setText(member.getUsername());
				editText.setSelection(member.getUsername().length());
			} else {
				editText.setText(member.getAlias());
				editText.setSelection(member.getAlias().length());
			}
		} else if (settingType != UserNameSettingType.CHAT_GROUP_NAME_SETTING) {
			// Unknown types return with an empty field; the chat group type also leaves the field
			// empty but goes on to the line below.
			return;
		}
		// Reached for the username, alias and chat group types, and puts the cursor after the
		// text.
		editText.setSelection(editText.getText().toString().length());
	}

	private void saveSetting() {
		String currentName = editText.getText().toString();
		if (settingType == UserNameSettingType.USER_NAME_SETTING) {
			// Nothing is sent unless the name has changed, is non-empty and passes
			// isUsernameValid.
			if (!MemberController.getMe().getUsername().equals(currentName)
					&& currentName.length() > 0&&SobrrConstants.isUsernameValid(currentName)) {
				handleUpdateUsername(currentName);
			}
		} else if (settingType == UserNameSettingType.ALIAS_SETTING) {
			// the friend may have no alias yet
			DBFreeMember member = MemberController.getInstance().getFriendRelatedMemberByRemoteId(memberId);
			// A null alias never equals the entered text, so any non-empty entry is saved.
			if (member != null && !currentName.equals(member.getAlias())
					&& currentName.length() > 0) {
				handleUpdateUsername(currentName);
			}
		} else if (settingType == UserNameSettingType.CHAT_GROUP_NAME_SETTING) {
			// The EMGroupManager call runs off the UI thread, while the NetworkUtil call is posted
			// back to the UI thread.
			new Thread() {
				@Override
				public void run() {
					try {
						EMGroupManager.getInstance().changeGroupName(toChatGroupIdString, currentName);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The backend is told only after EMGroupManager succeeded, and its
								// reply goes to a plain SobrrResponseHandler with no override.
								NetworkUtil.changeChatGroup(MemberController.getMyMemberIdStr(),
										toChatGroupIdString,currentName, "", new SobrrResponseHandler());
							}
						});
						EventBus.getDefault().postSticky(new ChatGroupNameChangeEvent());
						UserNameActivity.this.finish();
					} catch (EaseMobException e) {
						// On failure no event is posted and the screen stays open.
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	private void handleUpdateUsername(final String username) {
		if (settingType == UserNameSettingType.USER_NAME_SETTING) {
			// For a username the uniqueness check comes first; this method itself never calls exit
			// on this path.
			NetworkUtil.isUsernameUnique(username, new SobrrResponseHandler() {
				@Override
				public void handle(int responseCode, JSONArray errors,
						JSONObject response) throws JSONException {

					if (SobrrErrorUtil.isErrorFree(responseCode, errors,
								response)) {
						boolean presence = response
								.getBoolean(NetworkConstants.BACKEND_USERNAME_PRSENCE);

						// presence true means another member already holds the name, so only the
						// error banner is shown and nothing is saved.
						if(presence){
							SobrrMessageBanner.showErrorBanner(SobrrErrorType.Same_Username_Error);
						}else{
							handleUpdateSetting(
									NetworkConstants.BACKEND_MEMBER_USERNAME,
									username);
						}
	
					} else {
						SobrrErrorUtil.showNetworkOrBackendError(
								responseCode, errors, response);
					}
				}
			});
		} else {
			// saveSetting calls this method only for username and alias, so this branch handles
			// alias edits.
			NetworkUtil.updateMemberAlias(username, memberId,new SobrrResponseHandler(){

				@Override
				public void handle(int responseCode, JSONArray errors,
						JSONObject response) {
					
					if (SobrrErrorUtil.isErrorFree(responseCode, errors,response)){
						// The cached member gets the new alias only after the backend accepts it.
						MemberController.getInstance().getFriendRelatedMemberByRemoteId(memberId)
							.setAlias(username);
						exit();
					} else {
						SobrrErrorUtil.showNetworkOrBackendError(
								responseCode, errors, response);
					}
				}
				
			});
		}

	}

	@Override
	protected void updateSettingFinished() {
	}

	@Override
	protected void updateAccountFinished() {
		// Closes the screen once the inherited account update reports that it has finished.
		exit();
	}

	private int getSettingType() {
		// When the intent is null, the username type is used.
		return getIntent() != null ? getIntent().getIntExtra(
				"userNameSettingType",
				UserNameSettingType.USER_NAME_SETTING) : UserNameSettingType.USER_NAME_SETTING;
	}
	
	private long getMemberId() {
		return getIntent() != null ? getIntent().getLongExtra(
				"userNameSettingMemberId", 0l) : 0l;
	}
	
	private String getActionBarTitle(){
		// Any other type gets an empty title.
		return settingType==UserNameSettingType.USER_NAME_SETTING?getString(R.string.username) :
			   settingType==UserNameSettingType.ALIAS_SETTING?getString(R.string.alias) :
				   settingType==UserNameSettingType.CHAT_GROUP_NAME_SETTING?getString(R.string.chat_group_name):"";
	}
}
