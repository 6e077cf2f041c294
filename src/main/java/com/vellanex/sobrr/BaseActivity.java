/*
 * Sets up an activity with a sliding behind-menu whose content is a ChatListFragment in the
 * menu_frame container, then styles the menu and hides the action bar. A fresh start creates and
 * commits the fragment; after a restore the fragment manager has already re-attached it.
 */
package com.vellanex.sobrr;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.vellanex.sobrr.view.ChatListFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import android.support.v4.app.FragmentTransaction;

public class BaseActivity extends SlidingFragmentActivity {

	private int titleRes;
	protected ListFragment menuFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (titleRes != 0) setTitle(titleRes);
		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		// menuFragment is set in both branches, so subclasses can rely on it after onCreate.
		if (savedInstanceState == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			menuFragment = new ChatListFragment();
			t.replace(R.id.menu_frame, menuFragment);
			t.commit();
		} else {
			// Looking the fragment up by container id keeps a second copy from being stacked on
			// the restored one.
			menuFragment = (ListFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(1);
		getActionBar().hide();
	}
}
