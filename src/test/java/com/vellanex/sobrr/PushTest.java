/*
 * Robolectric tests of push messages, run against a local backend server started once per class.
 * The helpers stand in for the device: receivePush sends the app a receive broadcast holding a
 * JSON message, notifications reads what the app posted to the notification manager, and tap fires
 * a notification's content intent and returns the activity it started. One test checks that the
 * registration id reaches the server and that a vibe push opens the main screen on that vibe; the
 * other checks that each push type selects its own tab and that a deleted-messages notice posts
 * nothing.
 */
package com.vellanex.sobrr;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vellanex.sobrr.base.activity.NotificationActivity;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.fragment.UsVibeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: the GCM id reaches the server; an incoming push becomes a notification that opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	/** Delivers a GCM message as Play services would: a broadcast to the app's receiver. */
	static void receivePush(String messageJson) {
		// The action and the app's package as category make the broadcast reach the app's push
		// receiver; the JSON goes in the "message" extra.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory("com.vellanex.sobrr");
		push.putExtra("message", messageJson);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		// Idling the main looper runs the receiver before this returns, so callers can check the
		// notifications at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications the app has posted, as recorded by the notification manager's shadow.
		return shadowOf(manager).getAllNotifications();
	}

	/** Taps the notification: its intent starts the screen it names. */
	static Intent tap(Notification notification) throws Exception {
		// Firing the pending intent and idling lets the start happen; it is read from the
		// application's shadow because no activity of the test started it.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void registrationReachesServerAndAVibePushOpensThatVibe() throws Exception {
		final Store.Member me = server.register("+15550000501", "secret", "pushed", "female");
		TestSupport.signIn("+15550000501", "secret");
		// Marks the invite as just shown so the random invite card can't take the card the pushed
		// vibe should fill.
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());
		TestSupport.startFromSplash();
		// Starting from the splash screen is what registers the device; the wait holds until the
		// server has stored a token for the member.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.deviceToken(me.getId()) != null;
			}
		});
		assertEquals(SobrrSharedPreferences.getGcmRegistrationId(), server.deviceToken(me.getId()));

		Store.Member friend = server.register("+15550000502", "secret", "pusher", "male");
		long vibe = server.postFeed(friend.getToken(), "pushed vibe", null, null, null);
		// A newer vibe makes sure the card shown below is the one the push names, not just the
		// latest vibe.
		server.postFeed(friend.getToken(), "newer vibe", null, null, null);
		// The message text goes in "m", the push type in "t", and the vibe id in "f_id".
		receivePush("{\"m\":\"pusher tagged you\",\"t\":\"f\",\"f_id\":" + vibe + "}");

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("pusher tagged you", shadowOf(notification).getContentText().toString());
		Intent opened = tap(notification);
		assertEquals(UsMainActivity.class.getName(), opened.getComponent().getClassName());

		// The tapped notification's intent is used to build the main screen, which must then show
		// the pushed vibe on its card.
		UsMainActivity main = Robolectric.buildActivity(UsMainActivity.class, opened).setup().get();
		UsVibeFragment tab = VibeCardTest.vibeTab(main);
		VibeCardTest.waitForCard(tab, "pushed vibe");
	}

	@Test
	public void pushesOpenTheirTabsAndGcmNoticesShowNothing() throws Exception {
		server.register("+15550000503", "secret", "routed", "male");
		TestSupport.signIn("+15550000503", "secret");
		ActivityController<UsMainActivity> controller = Robolectric.buildActivity(UsMainActivity.class).setup();
		UsMainActivity main = controller.get();
		// Clears the returned notification list before the count check below.
		notifications().clear();

		// A notice of deleted messages carries no "message" extra and must post no notification.
		Intent notice = new Intent("com.google.android.c2dm.intent.RECEIVE");
		notice.putExtra("message_type", "deleted_messages");
		notice.putExtra("total_deleted", "3");
		RuntimeEnvironment.getApplication().sendBroadcast(notice);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications().size());

		// A push that replaces one not tapped yet opens its own tab.
		receivePush("{\"m\":\"new chat\",\"t\":\"ch\"}");
		receivePush("{\"m\":\"new friend\",\"t\":\"cr\"}");
		// newIntent hands the tapped intent to the running main screen, as a second launch would,
		// and the crew tab must be the one selected.
		controller.newIntent(tap(notifications().get(0)));
		assertTrue(main.findViewById(R.id.main_tab_crew).isSelected());

		// Pushing one type at a time after that, each tap must select that push's own tab: chat,
		// then crew again.
		receivePush("{\"m\":\"new chat\",\"t\":\"ch\"}");
		controller.newIntent(tap(notifications().get(0)));
		assertTrue(main.findViewById(R.id.main_tab_chat).isSelected());

		receivePush("{\"m\":\"new friend\",\"t\":\"cr\"}");
		controller.newIntent(tap(notifications().get(0)));
		assertTrue(main.findViewById(R.id.main_tab_crew).isSelected());

		// A vibe notice without a vibe id opens the notification page.
		receivePush("{\"m\":\"3 cheers\",\"t\":\"f\"}");
		controller.newIntent(tap(notifications().get(0)));
		assertTrue(main.findViewById(R.id.main_tab_vibe).isSelected());
		// Besides selecting the vibe tab, the main screen starts the notification screen.
		assertEquals(NotificationActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
