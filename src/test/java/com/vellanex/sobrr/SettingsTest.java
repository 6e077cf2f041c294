/*
 * Robolectric tests of the profile settings screen, run against one local backend server per
 * class. Each test signs in through TestSupport and opens settings. It taps a row by its type,
 * then builds the activity that the row started from the recorded intent. Server replies are
 * awaited by polling the main looper, and the results are checked both on the server and on
 * screen. The server and the member registered in startServer are static, so every test uses its
 * own extra phone numbers.
 */
package com.vellanex.sobrr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.vellanex.sobrr.activity.UsProfileSettingActivity;
import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.base.activity.SingleChoiceSettingActivity;
import com.vellanex.sobrr.base.activity.SpecialMemberActivity;
import com.vellanex.sobrr.base.activity.UserNameActivity;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.ProfileSettingItemType;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, names, single-choice settings and hidden users. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Shared by all methods of the class; data written by one test stays for the next.
	 */
	private static BackendServer server;
	/**
	 * The main signed-in member; its id is used to read its server-side state directly.
	 */
	private static Store.Member me;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		// Only the username test renames this member, and the other tests sign in by phone and
		// password, so they do not depend on its name.
		me = server.register("+15550000301", "secret", "settingsme", "male");
	}

	/** Signs in, opens the profile tab's settings (its right icon) and returns the settings screen. */
	static UsProfileSettingActivity openSettings(UsMainActivity main) throws Exception {
		// The tab click must come before the icon click; the icon opens settings only after the
		// tab is selected.
		main.findViewById(R.id.main_tab_profile).performClick();
		main.findViewById(R.id.action_bar_right_icon).performClick();
		// Robolectric records started activities instead of launching them, so the settings
		// activity is built by hand from this intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UsProfileSettingActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the whole start-up lifecycle up to a visible, resumed screen.
		return Robolectric.buildActivity(UsProfileSettingActivity.class, intent).setup().get();
	}

	@Test
	public void usernameChangedAndATakenNameRefused() throws Exception {
		// A second member owns the name that the first rename tries, so the server has to refuse
		// it.
		server.register("+15550000302", "secret", "takenname", "female");
		UsProfileSettingActivity settings = openSettings(TestSupport.signInToMain("+15550000301", "secret"));
		TestSupport.clickRow(settings, ProfileSettingItemType.USERNAME);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		final UserNameActivity edit = Robolectric.buildActivity(UserNameActivity.class, intent).setup().get();
		EditText name = (EditText) edit.findViewById(R.id.username_edittext);
		// The edit screen starts filled with the current name.
		assertEquals("settingsme", name.getText().toString());

		// Clears earlier toasts so that the wait below can only succeed on a toast from this save.
		ShadowToast.reset();
		name.setText("takenname");
		edit.findViewById(R.id.action_bar_right_text).performClick();
		// A refused name is reported by a toast; only its presence is checked, not its text.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		// On refusal the edit screen stays open and the server name is unchanged.
		assertFalse(edit.isFinishing());
		assertEquals("settingsme", server.member(me.getId()).getUserName());

		name.setText("renamed");
		// The same screen is reused; a successful save finishes it, and the test waits on that.
		edit.findViewById(R.id.action_bar_right_text).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals("renamed", server.member(me.getId()).getUserName());
	}

	/** Gender and location share are picked on their single-choice screens, kept on the server and shown in their rows. */
	@Test
	public void genderAndLocationSharePickedReachTheServerAndShowInTheirRows() throws Exception {
		// A separate member, so that changing its gender leaves the shared member untouched.
		Store.Member chooser = server.register("+15550000305", "secret", "chooser", "male");
		TestSupport.signInToMain("+15550000305", "secret");
		// The controller is kept, not just the activity, so that its lifecycle can be driven again
		// at the end; it is built without an intent.
		ActivityController<UsProfileSettingActivity> settings = Robolectric.buildActivity(UsProfileSettingActivity.class).setup();
		TestSupport.clickRow(settings.get(), ProfileSettingItemType.GENDER);
		final SingleChoiceSettingActivity gender = Robolectric.buildActivity(SingleChoiceSettingActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		// The server check below expects "female" after this first option is picked.
		gender.findViewById(R.id.first_linear_layout).performClick();
		gender.findViewById(R.id.action_bar_right_text).performClick();
		// The choice screen finishes after its save, which marks the save as done.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return gender.isFinishing();
			}
		});
		TestSupport.clickRow(settings.get(), ProfileSettingItemType.LOCATIONSHARESETTING);
		final SingleChoiceSettingActivity share = Robolectric.buildActivity(SingleChoiceSettingActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		// The second option; the server check below expects "distance".
		share.findViewById(R.id.second_linear_layout).performClick();
		share.findViewById(R.id.action_bar_right_text).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return share.isFinishing();
			}
		});

		// A one-element array lets the anonymous handler hand its reply out to the polling wait.
		final JSONObject[] reply = new JSONObject[1];
		// Reads the member through the app's own client, so the JSON field names the app receives
		// are checked too.
		NetworkUtil.getMember(String.valueOf(chooser.getId()), new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				reply[0] = response;
			}
		});
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// The reply carries the member as the first entry of "members".
		JSONObject kept = reply[0].getJSONArray("members").getJSONObject(0);
		assertEquals("female", kept.getString("gender"));
		assertEquals("distance", kept.getString("location_share_setting"));

		// Pausing and resuming the settings screen, as on a return from another screen, makes it
		// redraw its rows from the new values.
		settings.pause().stop().restart().resume();
		// Runs the work that the resume posted before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = TestSupport.texts(settings.get());
		// The full list of shown texts is the failure message.
		assertTrue(shown.toString(), shown.contains(settings.get().getString(R.string.female)));
		assertTrue(shown.toString(), shown.contains(settings.get().getString(R.string.location_share_distance)));
	}

	@Test
	public void hiddenUserUnhidden() throws Exception {
		// The member to be hidden and then shown again.
		final Store.Member hidden = server.register("+15550000303", "secret", "hiddenone", "female");
		UsProfileSettingActivity settings = openSettings(TestSupport.signInToMain("+15550000301", "secret"));
		// Set by the handler; the wait below polls it.
		final boolean[] done = new boolean[1];
		// Hidden the way a vibe card's "hide" does it.
		NetworkUtil.hideFeeds(hidden.getId(), new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				done[0] = true;
			}
		});
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		TestSupport.clickRow(settings, ProfileSettingItemType.HIDDENUSER);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// The hidden-user row starts the list with specialMemberType 2; a missing extra would read
		// as the default 0 and fail.
		assertEquals(2, intent.getIntExtra("specialMemberType", 0));
		SpecialMemberActivity list = Robolectric.buildActivity(SpecialMemberActivity.class, intent).setup().get();
		final ListView members = (ListView) list.findViewById(R.id.member_list);
		// The list fills from a server call, so the test polls until the name appears in it.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CrewTest.positionOf(members, "hiddenone") >= 0;
			}
		});
		int row = CrewTest.positionOf(members, "hiddenone");
		// getView with a null convertView builds a fresh row for that position, and its button is
		// clicked.
		members.getAdapter().getView(row, null, members).findViewById(R.id.special_button).performClick();
		// Success is checked on the server: the hide between the two members must be gone.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !server.hides(me.getId(), hidden.getId());
			}
		});
	}

	@Test
	public void signOutAndDeletingTheAccountReturnToSignIn() throws Exception {
		// Kept so that the test can check that sign-out also finishes the main screen.
		final UsMainActivity main = TestSupport.signInToMain("+15550000301", "secret");
		UsProfileSettingActivity settings = openSettings(main);
		TestSupport.clickRow(settings, ProfileSettingItemType.SIGNOUT);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(UsSignInActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Sign-out removes the local account as well.
		assertEquals(0, AccountUtil.getMyAccountManager().getAccounts().length);

		// A separate member is deleted, so the shared member survives for the other tests.
		server.register("+15550000304", "secret", "leaver", "female");
		final UsMainActivity leaving = TestSupport.signInToMain("+15550000304", "secret");
		assertEquals("leaver", MemberController.getMe().getUsername());
		// This row asks for confirmation in a dialog, which the next line confirms.
		TestSupport.clickRow(openSettings(leaving), ProfileSettingItemType.DELETEACCOUNT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The leaving main screen finishing marks the deletion as complete.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return leaving.isFinishing();
			}
		});
		// The server has no member left for that phone, and no local account remains.
		assertEquals(null, server.memberByPhone("+15550000304"));
		assertEquals(0, AccountUtil.getMyAccountManager().getAccounts().length);
	}
}
