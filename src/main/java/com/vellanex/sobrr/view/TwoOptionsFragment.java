/*
 * Shows a two-choice setting, gender or a location-share option, as two clickable rows, with a
 * tick on the chosen one. Callers set the type and the initial choice, by value or by label text,
 * before the views exist; both setters reduce that choice to selectedIndex 0 or 1. onCreateView
 * binds the views, labels and ticks, and onActivityCreated attaches row listeners that read and
 * write selectedIndex through the static accessors. onDestroy posts an OptionChosenEvent through
 * bkb.a().e carrying the type, the value from optionValues and the label for the final index.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;

import unnamed.OptionChosenEvent;
import unnamed.FontManager;
import unnamed.AppState;
import unnamed.ResourceUtils;
import unnamed.FirstOptionClickListener;
import unnamed.SecondOptionClickListener;
import unnamed.TwoOptionsType;
import unnamed.bkb;

public class TwoOptionsFragment extends Fragment {
	private TwoOptionsType settingType;
	private String selectedText;
	private Short selectedValue;
	/**
	 * onDestroy reads this array by selectedIndex, so choosing the first row reports 1 and
	 * choosing the second reports 0.
	 */
	private Short[] optionValues = { 1, 0 }; // the first one corresponds to first option
	/**
	 * Loaded when the fragment is constructed and read at indices 0 and 1, so the array resource
	 * needs at least two entries.
	 */
	private String[] optionLabels = ResourceUtils.h(R.array.location_share_setting_to_display); // the first one corresponds to the first option

	// the index of which option is currently selected (0, 1)
	private int selectedIndex = 0;

	// accessors used by the option click listeners
	public static int getSelectedIndex(TwoOptionsFragment fragment) {
		return fragment.selectedIndex;
	}

	/**
	 * Returns the index it stores, so a caller can assign and use the value in one expression.
	 */
	public static int setSelectedIndex(TwoOptionsFragment fragment, int selectedIndex) {
		fragment.selectedIndex = selectedIndex;
		return selectedIndex;
	}

	/**
	 * Needs the views to be injected, because updateTickVisibility dereferences both tick images.
	 */
	public static void refreshTicks(TwoOptionsFragment fragment) {
		fragment.updateTickVisibility();
	}

	private void bindLabels() {
		// Gender uses fixed female and male strings; every other type takes its labels from
		// optionLabels.
		if (settingType == TwoOptionsType.Gender) {
			firstTextView.setText(ResourceUtils.c(R.string.female));
			secondTextView.setText(ResourceUtils.c(R.string.male));
		} else {
			firstTextView.setText(optionLabels[0]);
			secondTextView.setText(optionLabels[1]);
		}
		firstTextView.setTypeface(FontManager.c());
		secondTextView.setTypeface(FontManager.c());
	}

	private void initViews() {

	}

	@InjectView(R.id.first_linear_layout)
	LinearLayout firstLayout;

	@InjectView(R.id.first_text_view)
	TextView firstTextView;

	@InjectView(R.id.second_linear_layout)
	LinearLayout secondLayout;

	@InjectView(R.id.second_text_view)
	TextView secondTextView;

	@InjectView(R.id.first_tick_view)
	ImageView firstTickView;

	@InjectView(R.id.second_tick_view)
	ImageView secondTickView;

	private void updateTickVisibility() {
		// Any index other than 0 shows the second tick.
		if (selectedIndex == 0) {
			firstTickView.setVisibility(View.VISIBLE);
			secondTickView.setVisibility(View.INVISIBLE);
		} else {
			firstTickView.setVisibility(View.INVISIBLE);
			secondTickView.setVisibility(View.VISIBLE);
		}
	}

	public TwoOptionsFragment() {

	}

	public void setSettingType(TwoOptionsType type) {
		this.settingType = type;
	}

	public void setSelectedValue(Short value) {
		this.selectedValue = value;

		// The Short is unboxed here, so null throws NullPointerException; 1 maps to index 0 and
		// every other value maps to index 1.
		if (selectedValue == 1) {
			selectedIndex = 0;
		} else {
			selectedIndex = 1;
		}
	}
	
	public void setSelectedText(String text) {
		this.selectedText = text;
		
		// Case-insensitive substring test against the first label only; for example, "on" inside a
		// first label of "On" gives index 0, and any text not found there gives 1. A null text
		// throws NullPointerException.
		if (optionLabels[0].toUpperCase().contains(selectedText.toUpperCase())) {
			selectedIndex = 0;
		} else {
			selectedIndex = 1;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// By this point onCreateView has injected the tick views, so they can be updated safely.
		updateTickVisibility();

		firstLayout.setOnClickListener(new FirstOptionClickListener(this));

		secondLayout.setOnClickListener(new SecondOptionClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call the framework never calls onCreateOptionsMenu, and the title is never
		// set.
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		String actionbarTitle = settingType == TwoOptionsType.Gender ? ResourceUtils
				.c(R.string.gender) : ResourceUtils
				.c(R.string.location_share_setting);

		SpannableString s = new SpannableString(actionbarTitle);
		s.setSpan(new CustomTypefaceSpan("", FontManager.c()), 0,
				s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// The inner catch retries with the plain string if the styled title throws
		// IllegalArgumentException; the outer catch logs whether the activity or its action bar
		// was the null.
		try {
			try {
				getActivity().getActionBar().setTitle(s);
			} catch (IllegalArgumentException e) {
				getActivity().getActionBar().setTitle(s.toString());
			}
		} catch (NullPointerException e) {
			if (getActivity() == null) {
				Log.e("action bar set title",
						"gender fragment getActivity() is null");
			} else {
				if (getActivity().getActionBar() == null) {
					Log.e("action bar set title",
							"gender fragment getActionBar() is null");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout's root params are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.two_options_fragment, null);

		// Must run before bindLabels and updateTickVisibility, which both dereference injected
		// fields.
		ButterKnife.inject(this, view);

		initViews();

		bindLabels();

		updateTickVisibility();

		return view;
	}

	@Override
	public void onDestroy() {
		// The label is chosen the same way as in bindLabels, so the event carries the text the
		// user saw for the final index.
		bkb.a().e(
				new OptionChosenEvent(settingType, optionValues[selectedIndex],
						settingType == TwoOptionsType.Gender ? ResourceUtils
								.c(selectedIndex == 0 ? R.string.female : R.string.male)
								: optionLabels[selectedIndex]));

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// AppState.a() is null-checked before d() is called; the home press counts as
				// handled either way.
				if (AppState.a() != null) {
					AppState.a().d();
				}

				handled = true;
				break;
		}

		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		((MainActivity) this.getActivity()).q();
	}
}
