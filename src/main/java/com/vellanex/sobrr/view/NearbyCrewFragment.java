/*
 * Crew screen for nearby people. buildList is replaced by one asynchronous fetch through
 * ApiClient.fetchNearby, guarded by a loading flag, and the options menu shows a styled title and
 * a gender filter spinner in place of the search item. NearbyCallback receives this fragment, and
 * static accessors expose nearbyCrew and loading to other classes. onStart and onStop keep
 * AppState.nearbyOpen in step with the fragment being started and lock or unlock the main
 * activity's drawer.
 */
package com.vellanex.sobrr.view;

import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClient;
import unnamed.AppState;
import unnamed.ChatThread;
import unnamed.FontManager;
import unnamed.GenderAdapter;
import unnamed.ResourceUtils;
import unnamed.GenderPrefs;
import unnamed.GenderOption;
import unnamed.NearbyCallback;
import unnamed.GenderSelectListener;

public class NearbyCrewFragment extends CrewFragment {

	/**
	 * The last fetched list; it is set only through setNearbyCrew.
	 */
	private List<ChatThread> nearbyCrew;
	private boolean loading = false;

	@Override
	public void buildList() {
		// The inherited onCreateView calls this through reload before the view exists, so
		// getView() is null and no fetch starts then. A call while a fetch is pending is also
		// ignored.
		if (loading || getView() == null)
            return;

		// Set before the request is sent; only setLoading clears it.
		loading = true;
		progressBar.setVisibility(View.VISIBLE);

		ApiClient.fetchNearby(new NearbyCallback(this));
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items already in the menu, so the parent's search item isn't added here.
        menu.clear();
        // sets title with correct typeface
        SpannableString s = new SpannableString(ResourceUtils.getString(R.string.people_nearby));
        // The span covers the whole title, so the app typeface applies to every character.
        s.setSpan(new CustomTypefaceSpan("", FontManager.getTypeface()), 0,
                s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // some actions on the action bar title
        try {
            // If the bar rejects the styled title with IllegalArgumentException, the plain text is
            // set instead.
            try {
                getActivity().getActionBar().setTitle(s);
            } catch (IllegalArgumentException e) {
                getActivity().getActionBar().setTitle(s.toString());
            }
        } catch (NullPointerException npe) {
            // A missing activity or action bar is logged instead of crashing the menu setup.
            if (getActivity() == null)
                Log.e("action bar set title", "nearby fragment getActivity() is null");
            else if (getActivity().getActionBar() == null)
                Log.e("action bar set title", "nearby fragment getActionBar() is null");
        }
        inflater.inflate(R.menu.gender, menu);
        // adds the drop down to the action bar
        View spinnerView = menu.findItem(R.id.gender_spinner).getActionView();
        // The spinner is filled only when the item's action view really is a Spinner.
        if(spinnerView instanceof Spinner) {
            Spinner spinner = (Spinner) spinnerView;
            // Order is female, male, all; GenderPrefs.getSelected is used as an index into this
            // order.
            ArrayList<GenderOption> items = new ArrayList<>();
            items.add(new GenderOption(ResourceUtils.getString(R.string.female), R.drawable.nav_filter_female));
            items.add(new GenderOption(ResourceUtils.getString(R.string.male), R.drawable.nav_filter_male));
            items.add(new GenderOption(ResourceUtils.getString(R.string.all), R.drawable.nav_filter_both));
            spinner.setBackgroundDrawable(ResourceUtils.getDrawable(R.drawable.spinner_ab_default_sobrr_action_bar));
            GenderAdapter genderAdapter = new GenderAdapter(getActivity(), items);
            spinner.setAdapter(genderAdapter);
            // The saved choice is applied before the listener is attached.
            spinner.setSelection(GenderPrefs.getSelected());
            spinner.setOnItemSelectedListener(new GenderSelectListener(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // when the back button in the bar pressed
            case android.R.id.home:
                // Home counts as handled even when AppState has no fragment manager.
                if (AppState.getFragmentManager() != null)
                    AppState.getFragmentManager().d();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	@Override
    public void onStart(){
        super.onStart();
        AppState.nearbyOpen = true;
        ((MainActivity) this.getActivity()).lockDrawer();
        // The host activity must be a MainActivity, or the cast fails.
        setHasOptionsMenu(true);
    }
	
	@Override
    public void onStop() {
        super.onStop();
        AppState.nearbyOpen = false;
        ((MainActivity) this.getActivity()).unlockDrawer();
    }

    /**
     * Returns the raw list field, which may be null before the first fetch.
     */
    public static List getNearbyCrew(NearbyCrewFragment crewFragment) {
        return crewFragment.nearbyCrew;
    }

    /**
     * Returns the list it was given.
     */
    public static List setNearbyCrew(NearbyCrewFragment crewFragment, List l) {
        crewFragment.nearbyCrew = l;
        return l;
    }

    /**
     * Returns the value it was given.
     */
    public static boolean setLoading(NearbyCrewFragment crewFragment, boolean b) {
        crewFragment.loading = b;
        return b;
    }
}
