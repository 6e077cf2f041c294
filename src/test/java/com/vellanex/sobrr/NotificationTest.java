/*
 * Robolectric tests of the notification screens, run against a local backend server that is
 * started once for the whole class and shared by every test. Each test registers its own members
 * under distinct phone numbers, signs in through TestSupport, then fetches notifications through
 * the NotificationController singleton, which keeps the fetched groups between screens. Fetching
 * is asynchronous, so each test polls with TestSupport.waitFor until the expected groups are in
 * the controller before it builds NotificationActivity, taps its rows and checks the started
 * intents, sticky EventBus events and server state.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellanex.sobrr.activity.UsVibeListActivity;
import com.vellanex.sobrr.base.activity.CommentActivity;
import com.vellanex.sobrr.base.activity.HideActivity;
import com.vellanex.sobrr.base.activity.NotificationActivity;
import com.vellanex.sobrr.base.activity.NotificationSettingActivity;
import com.vellanex.sobrr.base.component.ComboNotification;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.NotificationController;
import com.vellanex.sobrr.base.enums.ComboNotificationCategory;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.ShowCommentEvent;
import com.vellanex.sobrr.base.event.VibeListEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications: the groups, opening one, a combined one, the push settings and the hidden screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/**
	 * One server for all tests in the class, so each test uses its own members rather than
	 * resetting shared data.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	/**
	 * Starts a fetch and returns a screen once the comment or tag group has arrived. The follow
	 * group can come in later, so callers that need it wait for it separately and rebuild the
	 * screen.
	 */
	private static NotificationActivity fetchAndOpenNotifications() throws Exception {
		NotificationController.getInstance().fetchData();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True once either group holds at least one notification; an empty fetch keeps the
				// poll going.
				return NotificationController.getInstance().getCommentMeNotifications().size()
						+ NotificationController.getInstance().getTagMeNotifications().size() > 0;
			}
		});
		return Robolectric.buildActivity(NotificationActivity.class).setup().get();
	}

	@Test
	public void aCommentOnMyVibeIsListedAndOpensTheVibeWithItsComments() throws Exception {
		Store.Member me = server.register("+15550001001", "secret1", "nia", "female");
		Store.Member ben = server.register("+15550001002", "secret2", "ben", "male");
		long feedId = server.postFeed(me.getToken(), "my sunset", null, null, null);
		long commentId = server.postComment(ben.getToken(), feedId, "lovely");
		TestSupport.signIn("+15550001001", "secret1");
		// The invite card (shown at random, once a day) would take the vibe's place on the card.
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());

		// The main screen fetches the notifications when the summary tells of new ones; its bell opens them.
		final UsMainActivity main = Robolectric.buildActivity(UsMainActivity.class).setup().get();
		// The fetch is started here as well, and the wait below holds until exactly one comment
		// notification has arrived, so the list shown after the bell tap already holds it.
		NotificationController.getInstance().fetchData();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return NotificationController.getInstance().getCommentMeNotifications().size() == 1;
			}
		});
		main.getActionBar().getCustomView().findViewById(R.id.action_bar_notif_icon).performClick();
		// The intent the bell started is used to build the screen, so whatever it carries reaches
		// the notification screen just as it would on a device.
		Intent bell = shadowOf(main).getNextStartedActivity();
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, bell).setup().get();
		assertTrue(TestSupport.texts(screen).toString(), TestSupport.texts(screen).toString().contains("ben"));
		ListView list = (ListView) screen.findViewById(R.id.notification_list);
		// Position 0 is the group's header, so position 1 is the first row under it, here the
		// single comment notification.
		list.performItemClick(list.getChildAt(1), 1, 1);

		// The main screen drops the vibe on its card and then opens its comments at that comment.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll advances the main looper by 200 ms so work the main screen posted with
				// a delay gets to run before its next started activity is read.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				next[0] = shadowOf(main).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertTrue(screen.isFinishing());
		assertEquals(CommentActivity.class.getName(), next[0].getComponent().getClassName());
		// The feed and comment to show are checked on the bus's sticky ShowCommentEvent, which
		// must name the vibe and the comment posted above.
		ShowCommentEvent shown = EventBus.getDefault().getStickyEvent(ShowCommentEvent.class);
		assertEquals(feedId, shown.feed.getRemote_id().longValue());
		assertEquals(commentId, shown.commentId);
	}

	/** A friend's several new vibes make one combined notification, which opens the list of their vibes. */
	@Test
	public void aCombinedNotificationOpensTheSendersVibeList() throws Exception {
		Store.Member me = server.register("+15550001007", "secret1", "max", "male");
		Store.Member liv = server.register("+15550001008", "secret2", "liv", "female");
		// The second member sends the request and the signed-in member accepts it, so the two are
		// friends before the new vibes are posted.
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(liv.getId(), me.getId()), true);
		server.postFeed(liv.getToken(), "one", null, null, null);
		server.postFeed(liv.getToken(), "two", null, null, null);
		TestSupport.signIn("+15550001007", "secret1");

		NotificationController.getInstance().fetchData();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<ComboNotification> follow = NotificationController.getInstance().getFollowedByMeNotifications();
				// Both vibes must fold into one combined notification with count 2, not into two
				// separate rows.
				return follow.size() == 1 && follow.get(0).count == 2;
			}
		});
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.notification_list);
		// The spacer under the rows opens nothing.
		list.performItemClick(null, list.getCount() - 1, list.getCount() - 1);
		// The application's shadow is checked so a start from any activity would be seen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Position 1 is the row under the follow group's header, the only group in this test.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(UsVibeListActivity.class.getName(), next[0].getComponent().getClassName());
		VibeListEvent event = EventBus.getDefault().getStickyEvent(VibeListEvent.class);
		// The vibe list arrives as a sticky VibeListEvent of recent vibes from the sender, holding
		// both posted vibes.
		assertEquals(VibingCardShowingType.RECENT_VIBING, event.type);
		assertEquals(liv.getId(), event.member.getRemote_id().longValue());
		assertEquals(2, event.feeds.size());
	}

	/** The three groups under their headers; an opened one is read and stays hidden until "show read" is tapped. */
	@Test
	public void groupsListTheirNotificationsAndReadOnesShowOnRequest() throws Exception {
		final Store.Member me = server.register("+15550001003", "secret1", "ivy", "female");
		Store.Member jon = server.register("+15550001004", "secret2", "jon", "male");
		// Friendship first, then one notification of each kind for the signed-in member: a comment
		// on her vibe, a vibe that tags her through the extra member id, and a plain new vibe from
		// a friend.
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(jon.getId(), me.getId()), true);
		final long mine = server.postFeed(me.getToken(), "my lunch", null, null, null);
		server.postComment(jon.getToken(), mine, "yum");
		server.postFeed(jon.getToken(), "look @ivy", null, null, null, me.getId());
		server.postFeed(jon.getToken(), "new day", null, null, null);
		TestSupport.signIn("+15550001003", "secret1");

		NotificationActivity screen = fetchAndOpenNotifications();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return NotificationController.getInstance().getFollowedByMeNotifications().size() == 1;
			}
		});
		// The first screen may have been built before the follow group arrived, so it is closed
		// and built again with all three groups in the controller.
		screen.finish();
		screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.notification_list);
		int tag = indexOfCategory(list, ComboNotificationCategory.Tag);
		int comment = indexOfCategory(list, ComboNotificationCategory.Comment);
		int follow = indexOfCategory(list, ComboNotificationCategory.Follow);
		// Each group holds one row under its header, so the headers sit at 0, 2 and 4: tag, then
		// comment, then follow.
		assertEquals(Arrays.asList(0, 2, 4), Arrays.asList(tag, comment, follow));
		// Nothing is read yet, so the "show read" link stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.show_read_notification_text).getVisibility());

		// Opening the comment marks it read on the server; fetched again, it is hidden until asked for.
		list.performItemClick(list.getChildAt(comment + 1), comment + 1, comment + 1);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.notificationsRead(me.getId(), mine);
			}
		});
		// Clearing the controller makes the next fetch rebuild every group from the server, which
		// now reports the comment as read.
		NotificationController.getInstance().clear();
		screen = fetchAndOpenNotifications();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return NotificationController.getInstance().getFollowedByMeNotifications().size() == 1;
			}
		});
		screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		list = (ListView) screen.findViewById(R.id.notification_list);
		TextView showRead = (TextView) screen.findViewById(R.id.show_read_notification_text);
		assertEquals(View.VISIBLE, showRead.getVisibility());
		// The read comment's row content is hidden while the unread tag row stays visible; the
		// rows are fetched fresh from the adapter.
		assertEquals(View.GONE, rowContent(list, comment + 1).getVisibility());
		assertEquals(View.VISIBLE, rowContent(list, tag + 1).getVisibility());
		showRead.performClick();
		assertEquals(View.VISIBLE, rowContent(list, comment + 1).getVisibility());
	}

	/**
	 * Asks the adapter for a new view (null convert view) rather than reading an on-screen child,
	 * so the result reflects the adapter's current state for that position.
	 */
	private static View rowContent(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.notification_item_content);
	}

	/**
	 * Returns the first adapter position holding a header notification of the category. Example:
	 * with headers at 0, 2 and 4, asking for the follow category returns 4.
	 */
	private static int indexOfCategory(ListView list, ComboNotificationCategory category) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ComboNotification && ((ComboNotification) item).getSpecialType()
					== ComboNotification.ComboSpecialType.HeaderType && ((ComboNotification) item).getCategory() == category) {
				return i;
			}
		}
		// Reaching here fails the test and names the missing category.
		throw new AssertionError("no header " + category);
	}

	/** The gear opens the push settings; a switch reaches the server. */
	@Test
	public void aPushSettingSwitchReachesTheServer() throws Exception {
		server.register("+15550001005", "secret1", "kim", "female");
		TestSupport.signIn("+15550001005", "secret1");
		NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		notifications.findViewById(R.id.action_bar_right_icon).performClick();
		Intent next = shadowOf(notifications).getNextStartedActivity();
		assertEquals(NotificationSettingActivity.class.getName(), next.getComponent().getClassName());
		// A cached "off" that the server's "on" replaces: the wait below then waits for the screen's fetch.
		SobrrSharedPreferences.setCommentedByMeSetting(false);
		NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class, next).setup().get();
		final ToggleButton commented = (ToggleButton) screen.findViewById(R.id.commented_by_me_notification_button);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return commented.isChecked() && SobrrSharedPreferences.getCommentedByMeSetting();
			}
		});

		// A click on the row, not the toggle itself, flips the switch; it must be unchecked at
		// once and the saved preference must turn false when the server call completes.
		screen.findViewById(R.id.vibings_commented_by_me_notification).performClick();
		assertFalse(commented.isChecked());
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !SobrrSharedPreferences.getCommentedByMeSetting();
			}
		});
		// One slot shared with the handler: null means no request sent yet; an empty object is put
		// in before sending so each poll sends at most one request, and the handler swaps in the
		// member's settings when the answer comes.
		final JSONObject[] state = new JSONObject[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (state[0] == null) {
					state[0] = new JSONObject();
					NetworkUtil.getNotificationSettingState(new SobrrResponseHandler() {
						@Override
						public void handle(int code, JSONArray errors, JSONObject response) throws JSONException {
							state[0] = response.getJSONObject(NetworkConstants.BACKEND_MEMBER);
						}
					});
				}
				// Polls until the answer holds the commented-post flag.
				return state[0].has(NetworkConstants.BACKEND_NOTIF_COMMENTED_POST_ENABLED);
			}
		});
		assertFalse(state[0].getBoolean(NetworkConstants.BACKEND_NOTIF_COMMENTED_POST_ENABLED));
		// Only the switched setting changed; the cheered-post setting is still on.
		assertTrue(state[0].getBoolean(NetworkConstants.BACKEND_NOTIF_CHEERED_POST_ENABLED));
	}

	/** Long press, tap, tap, long press, long press on the title opens the hidden screen. */
	@Test
	public void theTitleGestureOpensTheHiddenScreen() throws Exception {
		server.register("+15550001006", "secret1", "lee", "male");
		TestSupport.signIn("+15550001006", "secret1");
		NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
		View title = screen.findViewById(R.id.action_bar_title);

		// Start of the gesture, which is then broken by the out-of-turn long press below.
		title.performLongClick();
		title.performClick();
		// A long press out of turn starts the gesture over.
		title.performLongClick();
		title.performClick();
		title.performClick();
		title.performLongClick();
		// After long press, tap, tap and a single long press the gesture is one step short, so
		// nothing has been started yet.
		assertNull(shadowOf(screen).getNextStartedActivity());
		title.performLongClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(HideActivity.class.getName(), next.getComponent().getClassName());
		// The intent the gesture started is used to build the hidden screen, which must show its
		// video-download option.
		HideActivity hidden = Robolectric.buildActivity(HideActivity.class, next).setup().get();
		assertTrue(hidden.findViewById(R.id.hide_allow_download_video_lyt).isShown());
	}
}
