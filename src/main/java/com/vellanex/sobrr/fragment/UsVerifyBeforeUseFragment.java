/*
 * Verify-before-use screen that inflates its own layout and hands it to the base class setup
 * steps.
 */
package com.vellanex.sobrr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.base.fragment.VerifyBeforeUseFragment;

public class UsVerifyBeforeUseFragment extends VerifyBeforeUseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root view gets no layout params from the container.
		View rootView = inflater.inflate(R.layout.verify_before_use_layout,
				null);
		// The content view is set up from rootView before the progress dialog and event setup run.
		initContentView(rootView);
		initProgressDialog();
		initEvent();
		return rootView;
	}
}
