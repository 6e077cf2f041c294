/*
 * Shows a two-row setting screen whose labels and saved value depend on an integer option type
 * from the intent: gender, location sharing or image quality. onCreate loads the current value
 * into currentChoice (0 for the first row, 1 for the second). Row clicks change that choice and
 * move the tick. The action bar's save text maps the choice through the option arrays below.
 * Gender and location changes go to the server through the inherited handleUpdateSetting, and the
 * screen closes when updateAccountFinished runs; unchanged values and image quality close it at
 * once.
 */
package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.SingleChoiceSettingOptionType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import de.greenrobot.event.EventBus;

public class SingleChoiceSettingActivity extends SobrrNormalSettingActivity{

	// female = 1, male = 0
	private Short[] genderOptions = new Short[] {
			(short) 1,
			(short) 0 };

	/**
	 * Display strings for the two location rows; saveSetting passes the chosen one to
	 * updateLocationShare, which picks city or distance by whether it contains the localized city
	 * string.
	 */
	private String[] locationShareOptionsToDisplay = SobrrConstants
			.getSobrrStringArray(R.array.location_share_setting_to_display);

	// low = 0, high = 1
	private int[] imageQualityOptions = new int[] {
			0, 1 };

	LinearLayout backgroundLayout;
	
	LinearLayout firstLayout;

	LinearLayout secondLayout;

	TextView firstTextView;

	TextView secondTextView;

	ImageView firstTickView;

	ImageView secondTickView;
	
	private int currentOptionType;
	
	/**
	 * Only 0 and 1 are ever assigned, and each is a valid index into all three option arrays.
	 */
	private int currentChoice = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.two_options_setting);

		setActionBarTitle(getIntent().getStringExtra("actionBarTitle"));

		initContentView();

		initTextView();

		// Runs after initTextView and reads the same extra again; when the extra is present both
		// reads agree, so saveSetting branches on the type the labels were chosen for.
		getOptionType();

		// Ticks the row for the stored value, e.g. a member with gender 0 gets currentChoice 1 and
		// the second tick.
		setupTickPosition();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Registered while started so the inherited onEvent(SignOutEvent) can close this screen;
		// sticky registration also delivers a matching sticky event posted before this call.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}
	
	private void initContentView(){
		firstLayout = (LinearLayout) findViewById(R.id.first_linear_layout);

		secondLayout = (LinearLayout) findViewById(R.id.second_linear_layout);

		backgroundLayout = (LinearLayout) findViewById(R.id.two_options_fragment_layout);

		firstTextView = (TextView) findViewById(R.id.first_text_view);

		secondTextView = (TextView) findViewById(R.id.second_text_view);

		firstTickView = (ImageView) findViewById(R.id.first_tick_view);

		secondTickView = (ImageView) findViewById(R.id.second_tick_view);

		firstLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when the choice changes, so repeated taps on the ticked row do
				// nothing.
				if (currentChoice != 0) {
					currentChoice = 0;

					setupTickPosition();
				}
			}
		});

		secondLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentChoice != 1) {
					currentChoice = 1;
					
					setupTickPosition();
				}
			}
		});
		
		// The save text belongs to the action bar built in super.onCreate, so this must run after
		// it; nothing is stored until it is tapped.
		actionBarRightText.setVisibility(View.VISIBLE);
    	actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.save));
    	actionBarRightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveSetting();
			}
		});
	}
	
	private void initTextView(){
		if (getIntent() != null) {
			currentOptionType = getIntent().getIntExtra("singleChoiceSettingOptionType", SingleChoiceSettingOptionType.UNKNOWN_TYPE);
		}

		switch (currentOptionType) {
		case SingleChoiceSettingOptionType.GENDER:
			firstTextView.setText(SobrrConstants
					.getSobrrString(R.string.female));

			secondTextView.setText(SobrrConstants
					.getSobrrString(R.string.male));
			
			currentChoice = getGenderChoice();
			break;

		case SingleChoiceSettingOptionType.LOCATION_SHARE:
			firstTextView.setText(locationShareOptionsToDisplay[0]);

			secondTextView.setText(locationShareOptionsToDisplay[1]);
			
			currentChoice = getLocationShareChoice();
			break;
			
		case SingleChoiceSettingOptionType.IMAGE_QUALITY:
			firstTextView.setText(R.string.image_quality_low);

			secondTextView.setText(R.string.image_quality_high);
			
			currentChoice = getImageQualityChoice();
			break;

		default:
			break;
		}

		firstTextView.setTypeface(FontUtil.getRegularTypeFace());
		secondTextView.setTypeface(FontUtil.getRegularTypeFace());
	}
	
	private void getOptionType() {
		currentOptionType = getIntent().getIntExtra("singleChoiceSettingOptionType", SingleChoiceSettingOptionType.GENDER);
	}
	
	private void setupTickPosition() {
		if (currentChoice == 0) {
			firstTickView.setVisibility(View.VISIBLE);

			secondTickView.setVisibility(View.INVISIBLE);
		} else {
			firstTickView.setVisibility(View.INVISIBLE);

			secondTickView.setVisibility(View.VISIBLE);
		}
	}
	
	 private int getGenderChoice() {
	        // Gender 1 maps to row 0 (female) and any other value to row 1, the reverse mapping of
	        // genderOptions.
	        return (MemberController.getMe().getGender().shortValue() == 1) ? 0 : 1;
	    }

	    private int getLocationShareChoice() {
	        // Upper-casing makes the match case-insensitive; any value containing CITY selects row
	        // 0, anything else row 1.
	        return MemberController.getMe().getLocationShare().toUpperCase().contains("CITY") ? 0 : 1;
	    }
	    
	    private int getImageQualityChoice() {
	    	// Stored quality 0 selects row 0 (low); any other stored value selects row 1 (high).
	    	return SobrrSharedPreferences.getImageQuality() == 0 ? 0 : 1;
	    }
	
    private void saveSetting() {
        switch (currentOptionType) {
            case SingleChoiceSettingOptionType.GENDER:
                updateGender(genderOptions[currentChoice]);
                break;
            case SingleChoiceSettingOptionType.LOCATION_SHARE:
                updateLocationShare(locationShareOptionsToDisplay[currentChoice]);
                break;
            
            case SingleChoiceSettingOptionType.IMAGE_QUALITY:
            	updateImageQuality(imageQualityOptions[currentChoice]);
            	break;
            default:
                break;
        }
    
    }

    private void updateGender(Short gender) {
        // Compares the Short values with equals; when they match, no request is sent and the
        // screen closes at once. The in-memory member is changed before the server answers.
        if (!MemberController.getMe().getGender().equals(gender)) {
            MemberController.getMe().setGender(gender);
            if (gender.shortValue() == 1) {
                handleUpdateSetting(NetworkConstants.BACKEND_MEMBER_GENDER, "female");
                SobrrSharedPreferences.setMeGender("female");
            } else if (gender.shortValue() == 0) {
                handleUpdateSetting(NetworkConstants.BACKEND_MEMBER_GENDER, "male");
                SobrrSharedPreferences.setMeGender("male");
            }
        } else {
            exit();
        }
    }

    private void updateLocationShare(String share) {
        String city = SobrrConstants.getSobrrString(R.string.location_share_city);
        String updated;
        // Maps display text to a backend value, e.g. a row whose text includes the city string
        // sends BACKEND_LOCATION_SHARE_CITY and the other row sends the distance value.
        if (share.contains(city)) {
            updated = NetworkConstants.BACKEND_LOCATION_SHARE_CITY;
        } else {
            updated = NetworkConstants.BACKEND_LOCATION_SHARE_DISTANCE;
        }
        
        // Only a real change is sent; the screen then closes from updateAccountFinished after the
        // reply is applied.
        if (!MemberController.getMe().getLocationShare().equals(updated)) {
            MemberController.getMe().setLocationShare(updated);
            handleUpdateSetting(NetworkConstants.BACKEND_LOCATION_SHARE_SETTING, updated);
        } else {
        	exit();
        }
    }
    
    private void updateImageQuality(int quality) {
    	// Image quality lives only in shared preferences, so no request is made and the screen
    	// closes whether or not the value changed.
    	if (quality != SobrrSharedPreferences.getImageQuality()) {
    		SobrrSharedPreferences.setImageQuality(quality);
    	}
    	
    	exit();
    }
	
	/**
	 * Nothing to do here, because closing waits for updateAccountFinished, which runs after the
	 * member data from the response is applied.
	 */
	@Override
	protected void updateSettingFinished() {
		// do nothing
	}
	
	@Override
	protected void updateAccountFinished() {
		exit();
	}

}
