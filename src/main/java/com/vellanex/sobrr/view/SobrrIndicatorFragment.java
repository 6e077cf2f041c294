/*
 * Shows the indicator layout with its circle image bound by injection. Its other lifecycle
 * overrides only call through to the framework.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.R;

public class SobrrIndicatorFragment extends Fragment {
	@InjectView(R.id.circle) ImageView circle;
	
	public static SobrrIndicatorFragment newInstance(Fragment fragment, int page) {
		SobrrIndicatorFragment instance = new SobrrIndicatorFragment();
		return instance;
	}
	
	public void refresh() {
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout's root uses no layout params taken from
		// the container.
		View view = inflater.inflate(R.layout.sobrr_indicator, null);
		ButterKnife.inject(this, view);
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}
	
}
