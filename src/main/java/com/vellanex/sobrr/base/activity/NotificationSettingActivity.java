/*
 * Shows three notification toggles. Each toggle is first set from the stored preferences and then
 * overwritten, along with those preferences, by the server's values once they arrive. Tapping a
 * row flips its toggle at once and sends the new 1/0 value to the server. On failure the flip is
 * undone and an error banner shown; on success the matching preference is stored. A separate
 * gesture on the action bar title opens HideActivity: a long press, two taps and two more long
 * presses, each within ten seconds of the previous step.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends SobrrBasicActivity {

    LinearLayout cheeredByMeLayout;
    LinearLayout commentedByMeLayout;
    LinearLayout crewVibingsLayout;
    LinearLayout backGroundLayout;
    ToggleButton cheeredByMeButton;
    ToggleButton commentedByMeButton;
    ToggleButton crewVibingsButton;

    /**
     * Longest gap in milliseconds allowed between two steps of the title gesture; a gap of 10000
     * or more resets the sequence.
     */
    private static final long WAIT_TIME = 10000;
    /**
     * Time of the last accepted gesture step, from System.currentTimeMillis.
     */
    private long preActionTime;
    /**
     * Number of gesture steps completed so far: 1 after the first long press, 2 and 3 after the
     * taps, 4 after the next long press.
     */
    private int stepFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.notification_setting));
        setContentView(R.layout.notification_setting_layout);
        // The views must be looked up after setContentView and before the next two calls, which
        // use the button fields and actionBarTitle listeners.
        initContentView();
        initSettingButtonsState();
        initHideFunc();
    }

    private void initContentView() {
        cheeredByMeLayout = (LinearLayout) findViewById(R.id.vibings_cheered_by_me_notification);
        commentedByMeLayout = (LinearLayout) findViewById(R.id.vibings_commented_by_me_notification);
        crewVibingsLayout = (LinearLayout) findViewById(R.id.crew_vibings_notification);
        backGroundLayout = (LinearLayout) findViewById(R.id.notification_setting_fragment_layout);
        cheeredByMeButton = (ToggleButton) findViewById(R.id.cheered_by_me_notification_button);
        commentedByMeButton = (ToggleButton) findViewById(R.id.commented_by_me_notification_button);
        crewVibingsButton = (ToggleButton) findViewById(R.id.crew_vibings_notification_button);

        // The listener sits on the whole row, and the toggle state is changed in code by
        // updateSetting rather than by touching the button itself.
        cheeredByMeLayout.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {
                 cheeredByMeLayoutPressed();
             }
         });

        commentedByMeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentedByMeLayoutPressed();
            }
        });

        crewVibingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crewVibingsLayoutPressed();
            }
        });
    }

    private void initSettingButtonsState() {
        // Stored values are shown straight away, so the toggles are populated while the request
        // below is still pending.
        cheeredByMeButton.setChecked(SobrrSharedPreferences.getCheeredByMeSetting());
        commentedByMeButton.setChecked(SobrrSharedPreferences.getCommentedByMeSetting());
        crewVibingsButton.setChecked(SobrrSharedPreferences.getCrewVibingsSetting());

        NetworkUtil.getNotificationSettingState(new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    try {
                        // getJSONObject throws if the member object is absent; the exception is
                        // only printed and the stored values stay on screen.
                        JSONObject memberNotification = response.getJSONObject(NetworkConstants.BACKEND_MEMBER);
                        // optBoolean falls back to true when the key is missing or not a boolean,
                        // so an absent setting counts as enabled.
                        boolean cheeredSetting = memberNotification.optBoolean(NetworkConstants.BACKEND_NOTIF_CHEERED_POST_ENABLED, true);
                        boolean commentedSetting = memberNotification.optBoolean(NetworkConstants.BACKEND_NOTIF_COMMENTED_POST_ENABLED, true);
                        boolean crewSetting = memberNotification.optBoolean(NetworkConstants.BACKEND_NOTIF_CREW_ENABLED, true);
                        updateButtonStatus(cheeredSetting, commentedSetting, crewSetting);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void cheeredByMeLayoutPressed() {
        updateSetting(NetworkConstants.BACKEND_NOTIF_CHEERED_POST_ENABLED, cheeredByMeButton);
    }

    private void commentedByMeLayoutPressed() {
        updateSetting(NetworkConstants.BACKEND_NOTIF_COMMENTED_POST_ENABLED, commentedByMeButton);
    }

    private void crewVibingsLayoutPressed() {
        updateSetting(NetworkConstants.BACKEND_NOTIF_CREW_ENABLED, crewVibingsButton);
    }

    private void updateSetting(final String updatingKey, final ToggleButton updatingButton) {
        // The toggle is flipped before the request, so the value sent is the new state.
        updatingButton.setChecked(!updatingButton.isChecked());
        // For example, an unchecked button becomes checked and 1 is sent.
        NetworkUtil.updateNotificationSettingState(updatingKey, getButtonCheckedState(updatingButton), new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    // Flipping again returns the button to its state before the tap; the
                    // preference is not written in this branch.
                    updatingButton.setChecked(!updatingButton.isChecked());
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.Update_Notification_Error);
                } else {
                    // The button's current state is the value that was sent, so the preference
                    // matches what the server accepted.
                    updateSharedPreference(updatingKey, updatingButton.isChecked());
                }
            }
        });
    }

    /**
     * Views and preferences are set together so the next time the screen opens it starts from the
     * server's values.
     */
    private void updateButtonStatus(boolean cheeredSetting, boolean commentedSetting, boolean crewSetting) {
        cheeredByMeButton.setChecked(cheeredSetting);
        commentedByMeButton.setChecked(commentedSetting);
        crewVibingsButton.setChecked(crewSetting);

        SobrrSharedPreferences.setCheeredByMeSetting(cheeredSetting);
        SobrrSharedPreferences.setCommentedByMeSetting(commentedSetting);
        SobrrSharedPreferences.setCrewVibingsSetting(crewSetting);
    }

    /**
     * Maps the backend key back to its preference setter; a key outside the three known ones
     * stores nothing.
     */
    private void updateSharedPreference(String updatingKey, boolean setting) {
        if (updatingKey.equals(NetworkConstants.BACKEND_NOTIF_CHEERED_POST_ENABLED)) {
            SobrrSharedPreferences.setCheeredByMeSetting(setting);
        } else if (updatingKey.equals(NetworkConstants.BACKEND_NOTIF_COMMENTED_POST_ENABLED)) {
            SobrrSharedPreferences.setCommentedByMeSetting(setting);
        } else if (updatingKey.equals(NetworkConstants.BACKEND_NOTIF_CREW_ENABLED)) {
            SobrrSharedPreferences.setCrewVibingsSetting(setting);
        }
    }

    /**
     * The server expects an integer flag rather than a boolean: checked gives 1, unchecked gives
     * 0.
     */
    private int getButtonCheckedState(ToggleButton button) {
        return button.isChecked() ? 1 : 0;
    }

    private void initHideFunc() {
        actionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only advances at steps 1 and 2. For example, a long press at t=0 and a tap
                // at t=4000 give step 2, but a tap at t=15000 sees 11000 ≥ 10000 and resets to 0.
                if(stepFlag == 1) {
                    long currentTime = System.currentTimeMillis();
                    if(currentTime - preActionTime < WAIT_TIME) {
                        stepFlag = stepFlag + 1;
                        preActionTime = currentTime;
                    } else {
                        stepFlag = 0;
                    }
                } else if(stepFlag == 2) {
                    long currentTime = System.currentTimeMillis();
                    if(currentTime - preActionTime < WAIT_TIME) {
                        stepFlag = stepFlag + 1;
                        preActionTime = currentTime;
                    } else {
                        stepFlag = 0;
                    }
                } else {
                    // A tap at step 0, 3 or 4 cancels the sequence.
                    stepFlag = 0;
                }
            }
        });

        actionBarTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(stepFlag == 3) {
                    long currentTime = System.currentTimeMillis();
                    if(currentTime - preActionTime < WAIT_TIME) {
                        stepFlag = stepFlag + 1;
                        preActionTime = currentTime;
                    } else {
                        stepFlag = 0;
                    }
                } else if(stepFlag == 4) {
                    // The flag is cleared before the time check, so this long press ends the
                    // sequence whether or not HideActivity opens.
                    stepFlag = 0;
                    long currentTime = System.currentTimeMillis();
                    if(currentTime - preActionTime < WAIT_TIME) {
                        Intent intent = new Intent(NotificationSettingActivity.this, HideActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // Any other long press, at step 0, 1 or 2, starts a fresh sequence at step 1.
                    preActionTime = System.currentTimeMillis();
                    stepFlag = 1;
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same touch.
                return true;
            }
        });
    }
}
