/*
 * Reuses CrewFragment to list either hidden or blocked users, as chosen by userType. Each onStart
 * locks the drawer, turns on the options menu and reloads the list from the API, so setUserType
 * must be called before the fragment starts. The action bar title is picked from the same type.
 */
package com.vellanex.sobrr.view;

import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;

import unnamed.ApiClient;
import unnamed.AppState;
import unnamed.FontManager;
import unnamed.ResourceUtils;
import unnamed.SpecialUsersCallback;
import unnamed.UserType;

public class SpecialUsersFragment extends CrewFragment {

	/**
	 * The type is read when the list is built and again when the title is chosen, so it has to be
	 * set before onStart.
	 */
	private UserType userType;
	
	public static UserType getUserType(SpecialUsersFragment fragment) {
		return fragment.userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}
	
	@Override
	public void buildList(){
		//build a special callback
		SpecialUsersCallback callback = new SpecialUsersCallback(this);
		// Only Hidden and Blocked start a request, and any other value, null included, loads
		// nothing.
		if(userType == UserType.Hidden) {
			ApiClient.loadHiddenUsers(callback);
		}
		else if(userType == UserType.Blocked) {
			ApiClient.loadBlockedUsers(callback);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()){
			// Up navigation resets the shared AppState if one exists, and every other item goes to
			// the parent class.
			case android.R.id.home:
				if(AppState.getInstance() != null) {
					AppState.getInstance().reset();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override 
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is emptied, so this screen shows no action items and only sets its title.
		menu.clear();
		
		SpannableString s;
		// Any type other than Hidden, null included, gets the blocked-users title.
		if(userType == UserType.Hidden) {
			s = new SpannableString(ResourceUtils.getString(R.string.hidden_users));
		}
		else {
			s = new SpannableString(ResourceUtils.getString(R.string.blocked_users));
		}
		s.setSpan(new CustomTypefaceSpan("", FontManager.getTypeface()), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	    try {
	    	try {
	    		getActivity().getActionBar().setTitle(s);
	    	}
	    	catch(IllegalArgumentException e) {
	    		getActivity().getActionBar().setTitle(s.toString());
	    	}
    	}
    	catch(NullPointerException e) {
    		if(getActivity() == null) {
    			Log.e("action bar set title", "special user fragment getActivity() is null");
    		}
    		else if(getActivity().getActionBar() == null) {
    			Log.e("action bar set title", "special user fragment getActionBar() is null");
    		}
    	}
	}
	
	/**
	 * Building the list on every start reloads it from the API each time the fragment becomes
	 * visible again.
	 */
	@Override 
	public void onStart() {
		super.onStart();
		//disable drawer
		((MainActivity)getActivity()).lockDrawer();
		//change action bar title
		setHasOptionsMenu(true);
		//call build list
		buildList();
	}
}
