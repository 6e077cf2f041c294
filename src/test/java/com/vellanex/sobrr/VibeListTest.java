/*
 * Exercises the vibe list screen from two ways in. A hashtag span on a vibe card opens that tag's
 * vibes and fetches more when the list is scrolled to its end. A profile card opened from a card's
 * avatar lists that member's recent vibes and sends a friend request. Each test seeds the server,
 * builds a card on a bare host activity, follows the started Intent into a real UsVibeListActivity
 * through nextVibeList, and waits for the adapter's row count.
 */
package com.vellanex.sobrr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.activity.UsVibeListActivity;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.widget.ClickableHashTagText;
import com.vellanex.sobrr.widget.UsVibeCard;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vibe lists: a hashtag's vibes with load more, a member's recent vibes with a friend request. */
@RunWith(RobolectricTestRunner.class)
public class VibeListTest {

	private static BackendServer server;

	/** The open vibe list; closed after each test so it does not take the next test's events. */
	private ActivityController<UsVibeListActivity> open;

	/**
	 * Runs after every test; open stays null if a test never reached nextVibeList.
	 */
	@After
	public void closeList() {
		if (open != null) {
			open.pause().stop().destroy();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	/** Waits for the app to open the vibe list (from the Application) and builds it. */
	private UsVibeListActivity nextVibeList() throws Exception {
		Intent next = TestSupport.waitForNextActivity(RuntimeEnvironment.getApplication());
		assertEquals(UsVibeListActivity.class.getName(), next.getComponent().getClassName());
		// Kept in open so closeList can tear the screen down.
		open = Robolectric.buildActivity(UsVibeListActivity.class, next).setup();
		// Runs work the screen posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return open.get();
	}

	private static void waitForRows(final ListView list, final int count) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter adds a spacer row after the last vibe.
				return list.getAdapter() != null && list.getAdapter().getCount() == count + 1;
			}
		});
	}

	@Test
	public void aHashtagOnAVibeOpensItsVibesAndScrollingToTheEndLoadsMore() throws Exception {
		Store.Member ann = server.register("+15550004001", "secret1", "ann", "female");
		server.register("+15550004002", "secret2", "me", "male");
		long first = 0;
		// Twenty-one tagged vibes, so a first page of twenty leaves one for load more; first keeps
		// only the id of the first post, with 0 read as not yet set.
		for (int i = 0; i < 21; i++) {
			long id = server.postFeed(ann.getToken(), "day " + i + " #sun", null, null, null);
			first = first == 0 ? id : first;
		}
		// The later untagged vibe must never be counted; the exact count of 21 at the end shows it
		// stayed out.
		server.postFeed(ann.getToken(), "no tag here", null, null, null);
		TestSupport.signIn("+15550004002", "secret2");

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UsVibeCard card = TestSupport.onACard(host, first);
		TextView body = (TextView) card.findViewById(R.id.feed_body);
		Spanned text = (Spanned) body.getText();
		ClickableHashTagText[] tags = text.getSpans(0, text.length(), ClickableHashTagText.class);
		// The body holds only the "#sun" tag, so the first span is that tag.
		tags[0].onClick(body);

		UsVibeListActivity screen = nextVibeList();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitForRows(list, 20);
		assertTrue(screen.getActionBar().getTitle() + "", TestSupport.texts(screen).toString().contains("#sun"));

		// The list's private scroll listener is called directly instead of scrolling a real list.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 16 plus 5 visible reaches 21, the total of 20 vibes and the spacer, so the
		// last row is on screen when scrolling stops.
		scroll.onScroll(list, 16, 5, 21);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 21);
	}

	/** A vibe card's avatar opens the profile card, whose recent-vibes button lists them; a request is sent from there. */
	@Test
	public void aMembersRecentVibesFromTheirProfileCardSendAFriendRequest() throws Exception {
		Store.Member me = server.register("+15550004003", "secret1", "mo", "male");
		Store.Member bea = server.register("+15550004004", "secret2", "bea", "female");
		server.postFeed(bea.getToken(), "bea's morning", null, null, null);
		long last = server.postFeed(bea.getToken(), "bea's day", null, null, null);
		TestSupport.signIn("+15550004003", "secret1");

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UsVibeCard card = TestSupport.onACard(host, last);
		card.findViewById(R.id.feed_avatar_view).performClick();
		// The avatar click starts the profile card from the host; its Intent is built into a real
		// activity.
		ProfileCardActivity profile = Robolectric.buildActivity(ProfileCardActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		profile.findViewById(R.id.right_button).performClick();

		UsVibeListActivity screen = nextVibeList();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Both of the member's vibes are listed.
		waitForRows(list, 2);
		assertEquals("bea", ((TextView) screen.findViewById(R.id.recent_user_info_name)).getText().toString());
		screen.findViewById(R.id.recent_user_info_add_image).performClick();
		final TextView subText = (TextView) screen.findViewById(R.id.recent_user_info_subtext);
		// The subtext is expected to read the request-sent string in lower case.
		final String sent = screen.getString(R.string.request_sent).toLowerCase();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sent.equals(subText.getText().toString());
			}
		});
		// The request is checked on the server too, not only on screen.
		assertEquals("requested", server.friendshipStatus(me.getId(), bea.getId()));
	}
}
