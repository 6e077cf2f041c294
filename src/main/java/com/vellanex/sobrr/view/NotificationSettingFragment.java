/*
 * Shows three notification toggles, each mirroring a stored preference and a server setting.
 * onCreateView binds the views with ButterKnife, then loadToggleStates fills the buttons from
 * GenderPrefs and asks the server for current settings. Tapping a row runs toggleSetting, which
 * flips its button and sends the new 1 or 0 value. The static updateSetting and updateAllSettings
 * let callback code holding a fragment reach the private saveSetting and setAllSettings.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;

import unnamed.ApiClient;
import unnamed.ApiKeys;
import unnamed.GenderPrefs;
import unnamed.LoadNotificationSettingsCallback;
import unnamed.UpdateNotificationSettingCallback;

/**
 * This Fragment displays notification options
 *
 */
public class NotificationSettingFragment extends Fragment {
	
	/**
	 * Not private because the generated injector in this package assigns them directly.
	 */
	@InjectView(R.id.vibings_cheered_by_me_notification) LinearLayout cheeredByMeLayout;
	@InjectView(R.id.vibings_commented_by_me_notification) LinearLayout commentedByMeLayout;
	@InjectView(R.id.crew_vibings_notification) LinearLayout crewVibingsLayout;
	@InjectView(R.id.cheered_by_me_notification_button) ToggleButton cheeredByMeButton;
	@InjectView(R.id.commented_by_me_notification_button) ToggleButton commentedByMeButton;
	@InjectView(R.id.crew_vibings_notification_button) ToggleButton crewVibingsButton;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.notification_setting_layout, null);
        // Must come before loadToggleStates, which reads the injected buttons.
        ButterKnife.inject(this, result);

        loadToggleStates();

        return result;
    }
    
    /**
     * Converts the checked state to the 1 or 0 value the server request takes.
     */
    private int getCheckedValue(ToggleButton button){
    	if(button.isChecked()){
    		return 1;
    	}
    	return 0;
    }
    
    private void loadToggleStates(){
    	// Stored values fill the buttons at once; the server request is sent only after them.
    	cheeredByMeButton.setChecked(GenderPrefs.isCheeredByMeNotificationOn());
    	commentedByMeButton.setChecked(GenderPrefs.isCommentedByMeNotificationOn());
    	crewVibingsButton.setChecked(GenderPrefs.isCrewVibingsNotificationOn());
    	ApiClient.getNotificationSettings(new LoadNotificationSettingsCallback(this));
    }
    

	public static void updateSetting(NotificationSettingFragment fragment, String setting, boolean enabled){
    	fragment.saveSetting(setting, enabled);
    }
    
    public static void updateAllSettings(NotificationSettingFragment fragment, boolean cheered, boolean comment, boolean crewVibe){
    	fragment.setAllSettings(cheered, comment, crewVibe);
    }
	
	/**
	 * Flips the button and sends the user's updated notification setting to the server
	 */
	private void toggleSetting(String setting, ToggleButton button){
		// Flipped before sending so getCheckedValue reports the new state; a checked button
		// becomes unchecked and sends 0. The callback receives the button and key.
		button.setChecked(!button.isChecked());
		ApiClient.updateNotificationSetting(setting, getCheckedValue(button), new UpdateNotificationSettingCallback(this, button, setting));
	}
	
	/**
	 * Only the three known keys change a preference; any other key does nothing, and a null key
	 * throws on equals.
	 */
	private void saveSetting(String setting, boolean enabled){
		if(setting.equals(ApiKeys.CHEERED_BY_ME_NOTIFICATION)){
			GenderPrefs.setCheeredByMeNotificationOn(enabled);
		}
		else if(setting.equals(ApiKeys.COMMENTED_BY_ME_NOTIFICATION)){
			GenderPrefs.setCommentedByMeNotificationOn(enabled);
		}
		else if(setting.equals(ApiKeys.CREW_VIBINGS_NOTIFICATION)){
			GenderPrefs.setCrewVibingsNotificationOn(enabled);
		}
	}
	
	/**
	 * Buttons and stored preferences are set from the same three values so they agree.
	 */
	private void setAllSettings(boolean cheered, boolean comment, boolean crewVibe){
		cheeredByMeButton.setChecked(cheered);
		commentedByMeButton.setChecked(comment);
		crewVibingsButton.setChecked(crewVibe);
		GenderPrefs.setCheeredByMeNotificationOn(cheered);
    	GenderPrefs.setCommentedByMeNotificationOn(comment);
    	GenderPrefs.setCrewVibingsNotificationOn(crewVibe);
	}

    /**
     * Bound to the whole row, not the toggle, through the injector's listener.
     */
    @OnClick(R.id.vibings_cheered_by_me_notification) public void cheeredByMeLayoutPressed() {
    	toggleSetting(ApiKeys.CHEERED_BY_ME_NOTIFICATION, cheeredByMeButton);
    }
    
    @OnClick(R.id.vibings_commented_by_me_notification) public void commentedByMeLayoutPressed() {
    	toggleSetting(ApiKeys.COMMENTED_BY_ME_NOTIFICATION, commentedByMeButton);
    }
    
    @OnClick(R.id.crew_vibings_notification) public void crewVibingsLayoutPressed() {
    	toggleSetting(ApiKeys.CREW_VIBINGS_NOTIFICATION, crewVibingsButton);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast assumes the host is MainActivity; the drawer stays locked while this screen is
        // shown.
        MainActivity activity = (MainActivity) getActivity();
        activity.lockDrawer();
    }
    
}
