/*
 * Shows a popup with two radio groups, gender and sort order, that edit a set of backend filter
 * strings for the vibing list. On construction the saved set is copied from shared preferences
 * into filterParams, the layout is inflated, and the radios are checked to match the saved set.
 * Only after that is the change listener attached. Each radio change swaps the strings of its own
 * group in filterParams. When the popup is dismissed, the activity window is restored; if the set
 * differs from the saved one, it is written back and the activity reloads its vibing data.
 */
package com.vellanex.sobrr.base.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.MainActivity;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The filter in the vibing view
 * 
 */
public class VibingFilterView extends PopupWindow {

    /**
     * The six constants are all distinct, so one switch in the shared listener can tell apart
     * buttons from both groups: values 0 to 2 are gender and 3 to 5 are sort.
     */
    private static final int GENDER_FEMALE = 0;
    private static final int GENDER_MALE = 1;
    private static final int GENDER_BOTH = 2;
    
    private static final int SORT_POPULAR = 3;
    private static final int SORT_LOCAL = 4;
    private static final int SORT_LATEST = 5;

    /**
     * Backend filter strings copied from NetworkConstants. The listener and updateFilterStatus
     * compare against these fields, so they must be set before the radio groups are initialised.
     */
    private String female;
    private String male;
    private String popular;
    private String local;
    private String latest;
    /**
     * Working copy of the saved params, edited by the listener and compared with preferences on
     * dismiss. Through the listener it holds at most one gender string and one sort string.
     */
    private Set<String> filterParams;

    private MainActivity mainActivity;

    private LayoutInflater inflater;
    private RelativeLayout filterContainerLayout;

    private RadioGroup genderRadioGroup;
    private RadioGroup sortRadioGroup;
    private RadioGroup.OnCheckedChangeListener radioButtonListener;

    /**
     * Turns a checked view id into one of the six internal constants, so a single switch handles
     * both radio groups.
     */
    private HashMap<Integer, Integer> buttonIdInternalUseMap;

    /**
     * Constructor
     * @param context	the main activity
     */
    public VibingFilterView(MainActivity context) {
        super(context);

        mainActivity = context;

        initMainWindow();
    }

    public void clearMainWindow() {

    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // init
    // /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initialize the main window
     */
    private void initMainWindow() {
        // Order matters here. The variables and the id map must exist before initFilterView checks
        // radios and wires the listener, and the inflater must exist before the layout is
        // inflated.
        initUsedVariables();
		initLayoutInflater();
        initFilterView();

    }

   /**
     *  Initialize the used variables
     */
    private void initUsedVariables() {
        female = NetworkConstants.BACKEND_FILTER_FEMALE;
        male = NetworkConstants.BACKEND_FILTER_MALE;
        popular = NetworkConstants.BACKEND_FILTER_POPULAR;
        local = NetworkConstants.BACKEND_FILTER_LOCAL;
        latest = NetworkConstants.BACKEND_FILTER_LATEST;
        filterParams = new HashSet<String>(SobrrSharedPreferences.getVibingFilterParams());
        
        initToBeUsedHashMap();
    }

   /**
     * Initialize the layout inflater
     */
    private void initLayoutInflater() {
        if ( inflater == null) {
            inflater = LayoutInflater.from(mainActivity);
        }
    }

    /**
     * Initialize the filter view
     */
    private void initFilterView() {
    	
    	initContainerLayout();
        // compose all the contents

        initRadioGroup();
        initDecisionLayout();
        initTextViewFont();
    }

    /**
     * Container layout, the whole filter
     */
    private void initContainerLayout() {

        filterContainerLayout = (RelativeLayout) inflater.inflate(R.layout.vibing_filter_view, null);

        setContentView(filterContainerLayout);
        // Integer math multiplies before dividing, so a 1080 px wide screen gives 1080*9/10 = 972
        // px. The height is a fixed 190 dp converted to pixels.
        setWidth(SobrrConstants.getDeviceWidth() * 9/10);
        setHeight((int) (SobrrConstants.dpToPixels(190)));
        // Focusable and outside-touchable, together with the background drawable set below, let a
        // tap outside the popup dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        // Dark background with alpha 38 out of 255, so it is mostly transparent.
        Drawable dw = new ColorDrawable(Color.argb(38, 31, 31, 31));

        setBackgroundDrawable(dw);

        setAnimationStyle(R.style.vibingFilterLayout);

        setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss() {
				if ( mainActivity != null) {
					WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
					// Resets the activity window to full opacity on every dismiss, whether or not
					// the filter changed.
					lp.alpha = 1f;
					mainActivity.getWindow().setAttributes(lp);
					mainActivity.updateFilterIndicatorWhenFilterDismiss();
				}
				
				// Only a changed set is saved and triggers updateVibingData, so closing without
				// edits causes no reload. The preference is written before updateVibingData is
				// called.
				if ( !isSameFilterStatus()) {
					SobrrSharedPreferences.setVibingFilterParams(filterParams);	
					//update the vibing data
					 
					if ( mainActivity != null ) {
						mainActivity.updateVibingData();
					}
				}
			}
        });
    }

    /**
     * Filter radiogroup. contain the sort and filter on vibing item according to different attributes
     */
    private void initRadioGroup() {
        sortRadioGroup = (RadioGroup) filterContainerLayout.findViewById(R.id.filter_sort_radiogroup);
        genderRadioGroup = (RadioGroup) filterContainerLayout.findViewById(R.id.filter_gender_radiogroup);

        // Called before the listener is attached, so checking the saved radios here does not run
        // the switch. filterParams already holds the same saved values.
        updateFilterStatus();
        radioButtonListener = new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Example: with saved {female, popular}, picking the male radio maps to
				// GENDER_MALE, which removes female and adds male, giving {male, popular}.
				int buttonId = buttonIdInternalUseMap.get(checkedId);
				switch ( buttonId ) {
				case GENDER_FEMALE:
					if (filterParams.contains(male)) {
						filterParams.remove(male);
					}
					filterParams.add(female);
					break;
				case GENDER_MALE:
					if ( filterParams.contains(female)) {
						filterParams.remove(female);
					}
					filterParams.add(male);
					break;
				// Both genders is represented by the absence of either gender string, not by a
				// value of its own.
				case GENDER_BOTH:
					if ( filterParams.contains(female)) {
						filterParams.remove(female);
					}
					if ( filterParams.contains(male)) {
						filterParams.remove(male);
					}
					break;
				case SORT_POPULAR:
					if ( filterParams.contains(local)) {
						filterParams.remove(local);
					}
					if ( filterParams.contains(latest)) {
						filterParams.remove(latest);
					}
					filterParams.add(popular);
					break;
				case SORT_LOCAL:
					if ( filterParams.contains(popular)) {
						filterParams.remove(popular);
					}
					if ( filterParams.contains(latest)) {
						filterParams.remove(latest);
					}
					filterParams.add(local);
					break;
				case SORT_LATEST:
					if (filterParams.contains(popular)) {
						filterParams.remove(popular);
					}
					if (filterParams.contains(local)) {
						filterParams.remove(local);
					}
					filterParams.add(latest);
					break;
				}
			}
        };
        
        // One listener serves both groups. The mapped constant, not the group argument, selects
        // the case.
        genderRadioGroup.setOnCheckedChangeListener(radioButtonListener);
        sortRadioGroup.setOnCheckedChangeListener(radioButtonListener);
    }

    /**
     * Ok and cancel layout
     */
    private void initDecisionLayout() {

    }
    
    private boolean isSameFilterStatus(){
    	// An empty set counts as unchanged, so it is never written on dismiss. Otherwise the two
    	// containsAll calls test set equality in both directions. For example, {male} against
    	// saved {male, latest} fails the first check and counts as changed.
    	if ( filterParams.size() == 0 ) {
    		return true;
    	}
    	return (filterParams.containsAll(SobrrSharedPreferences.getVibingFilterParams()) && 
    			SobrrSharedPreferences.getVibingFilterParams().containsAll(filterParams) );
    }
    
    
    private void initTextViewFont() {
        ((TextView) 
        		filterContainerLayout.findViewById(R.id.filter_sort_title_text)).setTypeface(FontUtil.getLightTypeFace());
        					
        ((TextView) 
        		filterContainerLayout.findViewById(R.id.filter_gender_title_text)).setTypeface(FontUtil.getLightTypeFace());
        
        
        // Only children at even indexes 0, 2, 4 and so on are cast to RadioButton and given the
        // regular face. Odd-indexed children are skipped and never cast.
        for (int i = 0; i < genderRadioGroup.getChildCount(); i++) {
        	if (i % 2 == 0) {
        		((RadioButton)genderRadioGroup.getChildAt(i)).setTypeface(FontUtil.getRegularTypeFace());           	
        	}
        }
        
        for (int i = 0; i < sortRadioGroup.getChildCount(); i++) {
        	if (i % 2 == 0) {
        		((RadioButton)sortRadioGroup.getChildAt(i)).setTypeface(FontUtil.getRegularTypeFace());           	
        	}
        }
    }

    private void initToBeUsedHashMap() {
    	buttonIdInternalUseMap = new HashMap<Integer, Integer>();
    	buttonIdInternalUseMap.put(R.id.filter_gender_female, GENDER_FEMALE);
    	buttonIdInternalUseMap.put(R.id.filter_gender_male, GENDER_MALE);
    	buttonIdInternalUseMap.put(R.id.filter_gender_both, GENDER_BOTH);
    	
    	buttonIdInternalUseMap.put(R.id.filter_popular, SORT_POPULAR);
    	buttonIdInternalUseMap.put(R.id.filter_local, SORT_LOCAL);
    	buttonIdInternalUseMap.put(R.id.filter_latest, SORT_LATEST);
    }
    
    /**
     * Checks radios from the saved preferences, not from filterParams, and ignores any string
     * other than the five known ones. If no gender string is saved, the both radio is checked; an
     * empty saved set selects both and popular. Once the listener is attached, each check that
     * changes a selection also runs it and updates filterParams.
     */
    public void updateFilterStatus() {
        HashSet<String> originParams = new HashSet<String>(SobrrSharedPreferences.getVibingFilterParams());
       
    	if ( originParams.size() > 0 ) { 
    		for (String filterName : originParams) {
    			if ( filterName.equals(female)) {
    				genderRadioGroup.check(R.id.filter_gender_female);
    			} else if ( filterName.equals(male)) {
    				genderRadioGroup.check(R.id.filter_gender_male);
    			} else if ( filterName.equals(popular)) {
    				sortRadioGroup.check(R.id.filter_popular);
    			} else if ( filterName.equals(local)) {
    				sortRadioGroup.check(R.id.filter_local);
    			} else if ( filterName.equals(latest)) {
    				sortRadioGroup.check(R.id.filter_latest);
    			}
    		}    		
    		if ( !originParams.contains(female) && ! originParams.contains(male) ) {
    			genderRadioGroup.check(R.id.filter_gender_both);  
    		}
        } else {
        	genderRadioGroup.check(R.id.filter_gender_both);
        	sortRadioGroup.check(R.id.filter_popular);
        }
    }
}
