/*
 * Loads every country from PhoneNumberUtil into a CountryPicker adapter and wires the search field
 * to it through CountryPicker.bindSearch. A tap reads the country at that position back from the
 * adapter, posts it, and closes the screen.
 */
package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.event.SelectCountryCodeEvent;
import com.vellanex.sobrr.base.util.PhoneNumberUtil;
import com.vellanex.sobrr.base.widget.countrypicker.Country;
import com.vellanex.sobrr.base.widget.countrypicker.CountryPicker;

import de.greenrobot.event.EventBus;

/**
 * Country list of the bind-phone screen. The picked country reaches BindPhoneActivity as a
 * sticky SelectCountryCodeEvent (name and ISO code), delivered when that screen starts again.
 */
public class SelectCountryCodeActivity extends SobrrBasicActivity {

	EditText searchEditText;
	ListView countryListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_picker);
		setActionBarTitle(SobrrConstants.getSobrrString(R.string.select_country));
		initContentView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the keyboard on stop so it does not stay open over the screen the user returns to.
		SobrrConstants.hideKeyBoard(searchEditText);
	}

	private void initContentView() {
		searchEditText = (EditText) findViewById(R.id.country_picker_search);
		countryListView = (ListView) findViewById(R.id.country_picker_listview);
		final CountryPicker.CountryAdapter adapter = new CountryPicker.CountryAdapter(this,
				PhoneNumberUtil.getAllCountries(this));
		// Typing in the search field works on this same adapter, which the list then displays.
		CountryPicker.bindSearch(searchEditText, adapter);
		countryListView.setAdapter(adapter);
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Read from the adapter the list draws, not from the country list, so the position
				// matches the row that was tapped.
				Country country = adapter.getItem(position);
				// Sticky, so EventBus holds the event until the receiving screen is active again.
				EventBus.getDefault().postSticky(new SelectCountryCodeEvent(country.getName(), country.getCode()));
				finish();
			}
		});
	}
}
