/*
 * Tests the main screen as reached from the splash screen after the app's own sign-in, against a
 * local backend shared by the class. Timed work is driven by idling Robolectric's main looper, and
 * by advancing it 61 seconds to pass the once-a-minute summary refresh. Short real sleeps and
 * waitFor polls cover replies that are not on the looper. Cases cover the four tabs and the bell,
 * red dots lit by a later refresh, sign-out, a session dropped on the server, the once-a-day
 * update offer, a contact who joins later, and the vibe queue after a filter change.
 */
package com.vellanex.sobrr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.base.activity.NotificationActivity;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.event.PhoneContactsJoinedEvent;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.fragment.UsVibeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen for a member signed in the way the app signs one in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void signedInMemberGetsFourTabsAndTheBellOpensNotifications() throws Exception {
		server.register("+15550000001", "secret1", "mainuser", "female");
		TestSupport.signIn("+15550000001", "secret1");
		UsMainActivity main = TestSupport.startFromSplash();
		// Idling the main looper runs the tasks posted during startup, so the tabs are laid out
		// and shown.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.findViewById(R.id.main_tab_vibe).isShown());
		assertTrue(main.findViewById(R.id.main_tab_chat).isShown());
		assertTrue(main.findViewById(R.id.main_tab_crew).isShown());
		assertTrue(main.findViewById(R.id.main_tab_profile).isShown());

		View bell = main.getActionBar().getCustomView().findViewById(R.id.action_bar_notif_icon);
		assertEquals(View.VISIBLE, bell.getVisibility());
		bell.performClick();
		assertEquals(NotificationActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backgroundRefreshLightsTheBellAndTheCrewTab() throws Exception {
		final Store.Member me = server.register("+15550000002", "secret2", "refreshed", "male");
		TestSupport.signIn("+15550000002", "secret2");
		long mine = server.postFeed(me.getToken(), "look at this", null, null, null);
		final UsMainActivity main = TestSupport.startFromSplash();
		final View bellDot = main.getActionBar().getCustomView().findViewById(R.id.red_dot_view);
		final View crewDot = main.findViewById(R.id.main_tab_crew_red_dot);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getCrewFragment().hasGetFriend;
			}
		});
		// Both dots are checked only after the crew fragment has fetched friends, so GONE reflects
		// a finished load.
		assertEquals(View.GONE, bellDot.getVisibility());
		assertEquals(View.GONE, crewDot.getVisibility());

		Store.Member other = server.register("+15550000003", "secret3", "commenter", "female");
		server.postComment(other.getToken(), mine, "nice one");
		// A comment on my vibe and a friend request to me give the bell and the crew tab something
		// new at the next refresh.
		server.sendFriendRequest(other.getId(), me.getId());
		// The next refresh of the summary (once a minute while the main screen is started).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bellDot.getVisibility() == View.VISIBLE && crewDot.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void signOutReturnsToSignIn() throws Exception {
		server.register("+15550000004", "secret4", "leaving", "female");
		TestSupport.signIn("+15550000004", "secret4");
		final UsMainActivity main = TestSupport.startFromSplash();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getCrewFragment().hasGetFriend;
			}
		});
		// The short real sleep lets pending replies arrive before the looper is idled.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		SobrrActionUtil.signOut(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UsSignInActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Signing out must leave no account of the app's account type in the account manager.
		assertEquals(0, AccountUtil.getMyAccountManager().getAccountsByType(
				SobrrConstants.getSobrrString(R.string.account_type)).length);
	}

	@Test
	public void sessionEndedOnTheServerLeadsToSignInAtTheNextRefresh() throws Exception {
		server.register("+15550000005", "secret5", "expired", "male");
		TestSupport.signIn("+15550000005", "secret5");
		final UsMainActivity main = TestSupport.startFromSplash();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!main.isFinishing());

		// The server forgets the session (as after a sign-in elsewhere); the app still holds its token.
		NetworkUtil.signOutFromBackend();
		// Sleeping, then advancing past 61 seconds, lets the next summary refresh meet the dropped
		// session.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.isFinishing();
			}
		});
		Intent next = shadowOf(main).getNextStartedActivity();
		// Other activities may be started first, so started intents are drained until the sign-in
		// one; null means it was never started.
		while (next != null && !UsSignInActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(main).getNextStartedActivity();
		}
		assertTrue(next != null);
	}

	@Test
	public void newerVersionIsOfferedOnceADay() throws Exception {
		server.register("+15550000006", "secret6", "outdated", "female");
		TestSupport.signIn("+15550000006", "secret6");
		server.publishVersion("9.0.0", false, "Version 9 is out");
		UsMainActivity main = TestSupport.startFromSplash();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer's message is the text published with the version.
		assertEquals("Version 9 is out", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The positive button opens the server's /v/app path in a view intent.
		assertEquals(server.getAddress() + "/v/app", link.getDataString());

		// Refreshes within the next 24 hours don't ask again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == offer);
	}

	/** A phone contact who joins after my contacts went to the server lights the crew tab's dot. */
	@Test
	public void contactWhoJoinsLaterLightsTheCrewDot() throws Exception {
		server.register("+15550000007", "secret5", "listing", "male");
		TestSupport.signIn("+15550000007", "secret5");
		final boolean[] sent = new boolean[1];
		// Contacts go up as a JSON list of names with phone lists; the handler only records that a
		// reply came, whatever its code.
		NetworkUtil.getContactsFriendShips("[{\"n\":\"Newcomer\",\"p\":[\"+15550000008\"]}]", new SobrrResponseHandler() {
			@Override
			public void handle(int code, JSONArray errors, JSONObject response) {
				sent[0] = true;
			}
		});
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sent[0];
			}
		});
		// The contact registers only after the upload, so only a later check on the server can
		// find them.
		server.register("+15550000008", "secret6", "newcomer", "female");
		final View crewDot = TestSupport.startFromSplash().findViewById(R.id.main_tab_crew_red_dot);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return crewDot.getVisibility() == View.VISIBLE;
			}
		});
		// Removing the sticky event keeps it from reaching later tests in the same process.
		EventBus.getDefault().removeStickyEvent(PhoneContactsJoinedEvent.class);
	}

	/** The vibe queue starts afresh on a filter change: a vibe shown and not swiped comes back. */
	@Test
	public void aVibeShownButNotSwipedComesBackAfterAFilterChange() throws Exception {
		Store.Member her = server.register("+15550000009", "secret9", "shown", "female");
		server.postFeed(her.getToken(), "shown once", null, null, null);
		server.register("+15550000010", "secret10", "filterer", "male");
		TestSupport.signIn("+15550000010", "secret10");
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());
		UsMainActivity main = TestSupport.startFromSplash();
		final UsVibeFragment tab = VibeCardTest.vibeTab(main);
		// The first card's body is read only once it is non-empty.
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return VibeCardTest.cardText(tab, R.id.feed_body).length() > 0;
			}
		});
		String first = VibeCardTest.cardText(tab, R.id.feed_body);
		// Switching to male and then back to both changes the filter twice, and the card shown
		// first must appear again.
		VibeFilterTest.pick(main, R.id.filter_gender_male);
		VibeFilterTest.pick(main, R.id.filter_gender_both);
		VibeCardTest.waitForCard(tab, first);
	}
}
