/*
 * Checks that picking the female gender in the action bar's vibe filter reloads the vibe tab with
 * a female member's vibe in place of a male one, and that the title then joins the popular
 * position with the female gender. The test seeds two posters and a signed-in picker on the shared
 * server, waits for the unfiltered first card, then drives the filter popup through pick.
 */
package com.vellanex.sobrr;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.fragment.UsVibeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The vibe filter: picking a gender in the action bar's filter changes what loads. */
@RunWith(RobolectricTestRunner.class)
public class VibeFilterTest {

	/**
	 * Started once for the class and shared by its tests, so each test uses its own phone numbers.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void femaleFilterLoadsOnlyFemaleMembersVibes() throws Exception {
		Store.Member her = server.register("+15550000401", "secret", "she", "female");
		server.postFeed(her.getToken(), "her vibe", null, null, null);
		Store.Member him = server.register("+15550000402", "secret", "he", "male");
		server.postFeed(him.getToken(), "his vibe", null, null, null);
		server.register("+15550000403", "secret", "picker", "male");
		TestSupport.signIn("+15550000403", "secret");
		// Marks an invite as just offered, so the deck starts with vibes and not an invite card.
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());

		UsMainActivity main = TestSupport.startFromSplash();
		UsVibeFragment tab = VibeCardTest.vibeTab(main);
		// Seeing this card first proves the unfiltered feed loaded before the filter changes it.
		VibeCardTest.waitForCard(tab, "his vibe");

		pick(main, R.id.filter_gender_female);

		VibeCardTest.waitForCard(tab, "her vibe");
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.action_bar_title);
		// The expected title keeps the popular position, so picking a gender leaves the position
		// choice as it was.
		assertEquals(SobrrConstants.getSobrrString(R.string.position_popular) + " & "
				+ SobrrConstants.getSobrrString(R.string.gender_female), title.getText().toString());
	}

	/** Opens the filter from the action bar, picks one of its choices and closes it. */
	static void pick(UsMainActivity main, int filterId) {
		main.getActionBar().getCustomView().findViewById(R.id.action_bar_vibing_filter_indicator).performClick();
		// Takes the newest popup of the application as the filter, so the click above must open it
		// first.
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		filter.getContentView().findViewById(filterId).performClick();
		filter.dismiss();
	}
}
