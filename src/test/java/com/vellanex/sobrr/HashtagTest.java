/*
 * Checks the trending hashtags screen. One member posts three vibes that use one tag twice and two
 * other tags once each. A second member signs in, opens the list from the main screen's action
 * bar, and expects the most-used tag first. That row's vibe-list button opens the tag's vibes,
 * which are read back from a sticky VibeListEvent.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.widget.ListView;

import com.vellanex.sobrr.activity.UsVibeListActivity;
import com.vellanex.sobrr.base.activity.TrendingHashTagListActivity;
import com.vellanex.sobrr.base.event.VibeListEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trending hashtags: opened from the main screen, which fetches them; a hashtag opens its vibes. */
@RunWith(RobolectricTestRunner.class)
public class HashtagTest {

	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void trendingHashtagsListMostUsedFirstAndOpenTheirVibes() throws Exception {
		Store.Member ann = server.register("+15550005001", "secret1", "ann", "female");
		server.register("+15550005002", "secret2", "me", "male");
		// "#sun" appears in two posts, and "#rain" and "#sea" in one each, so "#sun" must lead the
		// list.
		server.postFeed(ann.getToken(), "#rain again", null, null, null);
		server.postFeed(ann.getToken(), "#sun at last", null, null, null);
		server.postFeed(ann.getToken(), "#sun and #sea", null, null, null);
		TestSupport.signIn("+15550005002", "secret2");
		UsMainActivity main = Robolectric.buildActivity(UsMainActivity.class).setup().get();

		main.getActionBar().getCustomView().findViewById(R.id.action_bar_right_text).performClick();
		Intent trending = shadowOf(main).getNextStartedActivity();
		assertEquals(TrendingHashTagListActivity.class.getName(), trending.getComponent().getClassName());
		final TrendingHashTagListActivity screen = Robolectric.buildActivity(TrendingHashTagListActivity.class, trending)
				.setup().get();
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter is checked for null before counting, as the list may have none right
				// after setup.
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		List<String> shown = TestSupport.texts(screen);
		// The shown texts are used as the failure message, so a wrong order prints what was
		// listed.
		assertEquals(shown.toString(), "#sun", shown.get(0));
		assertTrue(shown.toString(), shown.indexOf("#sea") > 0);

		// getChildAt(0) is the laid-out first row, which is "#sun" by the check above.
		list.getChildAt(0).findViewById(R.id.btnVibeList).performClick();
		Intent next = TestSupport.waitForNextActivity(RuntimeEnvironment.getApplication());
		assertEquals(UsVibeListActivity.class.getName(), next.getComponent().getClassName());
		VibeListEvent event = EventBus.getDefault().getStickyEvent(VibeListEvent.class);
		assertEquals("#sun", event.parameter.get(0));
		// Two feeds: the two posts that carry "#sun".
		assertEquals(2, event.feeds.size());
	}
}
