/*
 * Runs the first-launch tutorial pager and then hands over to the main screen. Pages come from
 * TutorialPageAdapter, the continue button is shown only on the last page, and leaving through
 * either skip or continue starts the app's main activity and finishes this one.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.TutorialPageAdapter;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.widget.CirclePageIndicator;

public class TutorialActivity extends SobrrBasicActivity {
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private TutorialPageAdapter mAdapter;
	private Button continueButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		getActionBar().hide();
		initView();
		initEvent();
	}

	private void initView() {
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
		continueButton = (Button) findViewById(R.id.continue_button);
		mAdapter = new TutorialPageAdapter(this);
		viewPager.setAdapter(mAdapter);
		// The indicator is bound to the pager here, before initEvent registers the page listener
		// on the indicator.
		indicator.setViewPager(viewPager);
	}

	private void initEvent() {
		mAdapter.setOnSkipListener(new TutorialPageAdapter.OnSkipListener() {

			@Override
			public void OnSkip() {
				// Only the skip path records these two first-login flags; the continue path leaves
				// them as they are.
				SobrrSharedPreferences.setFirstLoginToShowShareNotice();
				SobrrSharedPreferences.setFirstLoginToShowTutorial();
				// The target class is read from the app instance instead of being fixed in this
				// activity.
				Intent intent = new Intent(TutorialActivity.this,SobrrActionUtil.getSobrrAppInstance().getMainActivity());
				startActivity(intent);
				// Finishing removes the tutorial from the back stack, so Back from the main screen
				// does not return to it.
				finish();
			}

		});

		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TutorialActivity.this,SobrrActionUtil.getSobrrAppInstance().getMainActivity());
				startActivity(intent);
				// ContactFriendsActivity is started after the main activity with sign_up set to
				// true, so it sits on top and closing it returns to the main screen.
				Intent i = new Intent(TutorialActivity.this,
						ContactFriendsActivity.class);
				i.putExtra("sign_up", true);
				startActivity(i);
				finish();
			}
		});

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only the last page, at index getCount() - 1, shows the button: with 4 pages that
				// is position 3.
				if (position == mAdapter.getCount() - 1) {
					continueButton.setVisibility(View.VISIBLE);
				} else {
					continueButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

}
