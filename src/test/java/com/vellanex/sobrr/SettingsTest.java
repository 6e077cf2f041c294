package com.vellanex.sobrr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.vellanex.sobrr.activity.UsProfileSettingActivity;
import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.base.activity.SpecialMemberActivity;
import com.vellanex.sobrr.base.activity.UserNameActivity;
import com.vellanex.sobrr.base.adapter.ProfileSettingAdapter;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, names and hidden users (issue 7, jobs 41-43). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static BackendServer server;
	private static Store.Member me;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		me = server.register("+15550000301", "secret", "settingsme", "male");
	}

	/** Signs in, opens the profile tab's settings (its right icon) and returns the settings screen. */
	static UsProfileSettingActivity openSettings(UsMainActivity main) throws Exception {
		main.findViewById(R.id.main_tab_profile).performClick();
		main.findViewById(R.id.action_bar_right_icon).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UsProfileSettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UsProfileSettingActivity.class, intent).setup().get();
	}

	/** Taps the settings row of the given type (the adapter's type codes) and returns what it started. */
	static Intent tapRow(Activity settings, int type) {
		ListView list = (ListView) settings.findViewById(R.id.profile_setting_list);
		ProfileSettingAdapter adapter = (ProfileSettingAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemType(i) == type) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return shadowOf(settings).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row of type " + type);
	}

	@Test
	public void usernameChangedAndATakenNameRefused() throws Exception {
		server.register("+15550000302", "secret", "takenname", "female");
		Intent intent = tapRow(openSettings(CrewTest.signInToMain("+15550000301", "secret")), 2);
		final UserNameActivity edit = Robolectric.buildActivity(UserNameActivity.class, intent).setup().get();
		EditText name = (EditText) edit.findViewById(R.id.username_edittext);
		assertEquals("settingsme", name.getText().toString());

		ShadowToast.reset();
		name.setText("takenname");
		edit.findViewById(R.id.action_bar_right_text).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertFalse(edit.isFinishing());
		assertEquals("settingsme", server.member(me.getId()).getUserName());

		name.setText("renamed");
		edit.findViewById(R.id.action_bar_right_text).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals("renamed", server.member(me.getId()).getUserName());
	}

	@Test
	public void hiddenUserUnhidden() throws Exception {
		final Store.Member hidden = server.register("+15550000303", "secret", "hiddenone", "female");
		UsProfileSettingActivity settings = openSettings(CrewTest.signInToMain("+15550000301", "secret"));
		final boolean[] done = new boolean[1];
		// Hidden the way a vibe card's "hide" does it.
		NetworkUtil.hideFeeds(hidden.getId(), new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, org.json.JSONArray errors, org.json.JSONObject response) {
				done[0] = true;
			}
		});
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		Intent intent = tapRow(settings, 6);
		assertEquals(2, intent.getIntExtra("specialMemberType", 0));
		SpecialMemberActivity list = Robolectric.buildActivity(SpecialMemberActivity.class, intent).setup().get();
		final ListView members = (ListView) list.findViewById(R.id.member_list);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CrewTest.positionOf(members, "hiddenone") >= 0;
			}
		});
		int row = CrewTest.positionOf(members, "hiddenone");
		members.getAdapter().getView(row, null, members).findViewById(R.id.special_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !server.hides(me.getId(), hidden.getId());
			}
		});
	}

	@Test
	public void signOutAndDeletingTheAccountReturnToSignIn() throws Exception {
		final UsMainActivity main = CrewTest.signInToMain("+15550000301", "secret");
		Intent next = tapRow(openSettings(main), 14);
		assertEquals(UsSignInActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals(0, AccountUtil.getMyAccountManager().getAccounts().length);

		server.register("+15550000304", "secret", "leaver", "female");
		final UsMainActivity leaving = CrewTest.signInToMain("+15550000304", "secret");
		assertEquals("leaver", MemberController.getMe().getUsername());
		tapRow(openSettings(leaving), 13);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return leaving.isFinishing();
			}
		});
		assertEquals(null, server.memberByPhone("+15550000304"));
		assertEquals(0, AccountUtil.getMyAccountManager().getAccounts().length);
	}
}
