package com.vellanex.sobrr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.fragment.UsVibeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vibe tab: cards of other members' vibes, cheered, passed, reported, hidden; my own deleted. */
@RunWith(RobolectricTestRunner.class)
public class VibeCardTest {

	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	/** The vibe tab's fragment of a main screen. */
	static UsVibeFragment vibeTab(UsMainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof UsVibeFragment) {
				return (UsVibeFragment) f;
			}
		}
		throw new AssertionError("no vibe tab");
	}

	/** The text on the vibe card: the vibe's body, or the top line of a special card. */
	static String cardText(UsVibeFragment tab, int id) {
		TextView text = (TextView) tab.getView().findViewById(id);
		return text.isShown() ? text.getText().toString() : "";
	}

	static void waitForCard(final UsVibeFragment tab, final String body) throws Exception {
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return body.equals(cardText(tab, R.id.feed_body));
			}
		});
	}

	/** Drags the card by (dx, dy) as a finger would: through the window, from the middle of the card's place on the screen. */
	static void drag(UsVibeFragment tab, int dx, int dy) {
		// The card lands first (its drop takes 250 ms), as a user waits for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		View handle = tab.getView().findViewById(R.id.touch_event_handle_view);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		int x = at[0] + handle.getWidth() / 2;
		int y = at[1] + handle.getHeight() / 2;
		Activity screen = tab.getActivity();
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	static Store.Member member(String phone, String name, String gender) {
		return server.register(phone, "pw" + phone.substring(phone.length() - 4), name, gender);
	}

	@Test
	public void anotherMembersVibesAreCheeredAndPassed() throws Exception {
		Store.Member other = member("+15550000101", "poster", "female");
		final long first = server.postFeed(other.getToken(), "first vibe", null, null, null);
		final long second = server.postFeed(other.getToken(), "second vibe", null, null, null);
		member("+15550000102", "viewer", "male");
		TestSupport.signIn("+15550000102", "pw0102");
		final Store.Member me = server.memberByPhone("+15550000102");
		// The invite card (shown at random, once a day) is not this job's.
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());

		UsMainActivity main = TestSupport.startFromSplash();
		final UsVibeFragment tab = vibeTab(main);
		waitForCard(tab, "second vibe");

		drag(tab, 200, 10);
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "cheer".equals(server.attitude(second, me.getId()));
			}
		});
		waitForCard(tab, "first vibe");

		drag(tab, -200, 10);
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "pass".equals(server.attitude(first, me.getId()));
			}
		});
	}

	@Test
	public void reportHideAndDeleteMyOwn() throws Exception {
		Store.Member quiet = member("+15550000201", "quiet", "male");
		final long quietVibe = server.postFeed(quiet.getToken(), "quiet vibe", null, null, null);
		final Store.Member loud = member("+15550000202", "loud", "female");
		server.postFeed(loud.getToken(), "loud one", null, null, null);
		server.postFeed(loud.getToken(), "loud two", null, null, null);
		final long loudThree = server.postFeed(loud.getToken(), "loud three", null, null, null);
		final Store.Member me = member("+15550000203", "judge", "male");
		TestSupport.signIn("+15550000203", "pw0203");
		final long mine = server.postFeed(server.memberByPhone("+15550000203").getToken(), "my vibe", null, null, null);
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());
		// Newest first: the other test's vibes, which this member never swiped, come after these.
		SobrrSharedPreferences.setVibingFilterParams(
				new HashSet<String>(Collections.singleton(NetworkConstants.BACKEND_FILTER_LATEST)));

		UsMainActivity main = TestSupport.startFromSplash();
		final UsVibeFragment tab = vibeTab(main);
		waitForCard(tab, "my vibe");

		// Down on my own vibe: delete it.
		drag(tab, 0, 400);
		TestSupport.settle(dialogShown());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.feedDeleted(mine);
			}
		});

		// Down on another's vibe: report it.
		waitForCard(tab, "loud three");
		drag(tab, 0, 400);
		TestSupport.settle(dialogShown());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.reported(loudThree, me.getId());
			}
		});

		// Down again: hide the sender; their last vibe no longer comes.
		waitForCard(tab, "loud two");
		drag(tab, 0, 400);
		TestSupport.settle(dialogShown());
		Callable<Boolean> confirmShown = dialogShown();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.settle(confirmShown);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForCard(tab, "quiet vibe");
		assertTrue(server.hides(me.getId(), loud.getId()));
		assertEquals("pass", server.attitude(loudThree, me.getId()));
		assertTrue(server.attitude(quietVibe, me.getId()) == null);
	}

	/** Holds once an alert dialog other than the one shown now is showing. */
	static Callable<Boolean> dialogShown() {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && latest != before && latest.isShowing();
			}
		};
	}
}
