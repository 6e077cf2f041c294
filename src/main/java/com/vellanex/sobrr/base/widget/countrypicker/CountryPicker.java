/*
 * Shows all countries from PhoneNumberUtil in a list with a search box above it. bindSearch hooks
 * the box to the adapter, and on each edit the adapter's filter rebuilds the shown list from the
 * full one, so list positions index the filtered list. A tap hides the keyboard, passes the
 * country's name and ISO code to the listener set with setListener, and pops the back stack.
 */
package com.vellanex.sobrr.base.widget.countrypicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A searchable list of countries with their dialling codes, shown over another screen. A tap
 * hands the country's name and ISO code to the listener and closes the picker (it pops the back
 * stack entry it was added with).
 */
public class CountryPicker extends Fragment {

    private CountryPickerListener listener;

    private EditText searchEditText;
    private ListView countryListView;

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_picker, container, false);
        // The picker covers the screen it is added over, touches included.
        view.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.background));
        view.setClickable(true);
        searchEditText = (EditText) view.findViewById(R.id.country_picker_search);
        countryListView = (ListView) view.findViewById(R.id.country_picker_listview);

        final CountryAdapter adapter = new CountryAdapter(getActivity(), PhoneNumberUtil.getAllCountries(getActivity()));
        bindSearch(searchEditText, adapter);
        countryListView.setAdapter(adapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the shown, filtered countries, so the country comes from
                // the adapter, not from the full list.
                Country country = adapter.getItem(position);
                SobrrConstants.hideKeyBoard(searchEditText);
                // With no listener set, a tap only closes the picker.
                if (listener != null) {
                    listener.onSelectCountry(country.getName(), country.getCode());
                }
                // getFragmentManager returns null once the fragment is detached, so a late tap
                // doesn't pop anything.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        return view;
    }

    /**
     * Filters the adapter on each change of the search text.
     */
    public static void bindSearch(EditText searchEditText, final CountryAdapter adapter) {
        // Static and given both views, so any search field can drive any CountryAdapter; it also
        // gives the field the regular font.
        searchEditText.setTypeface(FontUtil.getRegularTypeFace());
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the full list again, so deleting characters brings countries
                // back.
                adapter.filter(s.toString());
            }
        });
    }

    /**
     * Rows of country name and "+code". filter keeps the countries whose name contains the text,
     * or whose "+code" starts with it.
     */
    public static class CountryAdapter extends BaseAdapter {

        private Context context;
        private List<Country> allCountries;
        private List<Country> shownCountries;

        public CountryAdapter(Context context, List<Country> countries) {
            this.context = context;
            this.allCountries = countries;
            // The shown list starts as a copy of all countries; filter replaces it and never
            // changes allCountries.
            this.shownCountries = new ArrayList<Country>(countries);
        }

        public void filter(String text) {
            // The query is trimmed and lowercased in the device locale and then compared with
            // lowercased names. E.g. "  +44 " becomes "+44", which matches dial code "44" through
            // its "+44" form, while "44" would match that dial code directly.
            String query = text.trim().toLowerCase(Locale.getDefault());
            shownCountries = new ArrayList<Country>();
            for (Country country : allCountries) {
                // A query that is empty after trimming shows every country.
                if (query.length() == 0
                        || country.getName().toLowerCase(Locale.getDefault()).contains(query)
                        || ("+" + country.getDialCode()).startsWith(query)
                        || country.getDialCode().startsWith(query)) {
                    shownCountries.add(country);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shownCountries.size();
        }

        @Override
        public Country getItem(int position) {
            return shownCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the current filtered list, so the same country can get another
            // id after a new filter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fonts are set once, when a row is built, and recycled rows keep them; only the texts
            // are set on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.country_picker_row, parent, false);
                TextView nameTextView = (TextView) convertView.findViewById(R.id.country_picker_row_name);
                TextView codeTextView = (TextView) convertView.findViewById(R.id.country_picker_row_code);
                nameTextView.setTypeface(FontUtil.getRegularTypeFace());
                codeTextView.setTypeface(FontUtil.getLightTypeFace());
            }
            Country country = getItem(position);
            ((TextView) convertView.findViewById(R.id.country_picker_row_name)).setText(country.getName());
            ((TextView) convertView.findViewById(R.id.country_picker_row_code)).setText("+" + country.getDialCode());
            return convertView;
        }
    }
}
