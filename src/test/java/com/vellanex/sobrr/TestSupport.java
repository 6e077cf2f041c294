package com.vellanex.sobrr;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.activity.UsSplashScreenActivity;
import com.vellanex.sobrr.base.adapter.ProfileSettingAdapter;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.event.SignInEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.widget.UsVibeCard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the server replacement, signing in and opening the main screen, waiting on the app's async
 * calls, settings rows, a vibe on its card, and reading a screen.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the server replacement on a free port and points the app at it. */
	public static BackendServer startServer() throws Exception {
		BackendServer server = BackendServer.start(0);
		System.setProperty("sobrr.server", server.getAddress());
		NetworkConstants.DOMAIN_NAME = server.getAddress();
		return server;
	}

	/** Signs in a registered member through the app's client and keeps the account as the sign-in screen does. */
	public static void signIn(String phone, String password) throws Exception {
		// A member left from the previous test method is dropped, as a sign-out does.
		MemberController.getInstance().deleteAll();
		SobrrActionUtil.clearAllGlobalTags();
		final JSONObject[] reply = new JSONObject[1];
		NetworkUtil.signInOrSignUp(phone, password, new SobrrResponseHandler() {
			@Override
			public void handle(int code, JSONArray errors, JSONObject response) {
				reply[0] = response;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		});
		AccountUtil.addSobrrAccount(new SignInEvent(reply[0].getJSONObject(NetworkConstants.BACKEND_MEMBER),
				phone, password, null, null, AccountUtil.ACCOUNT_TYPE_PHONE));
	}

	/** Runs a flavour's launcher (its splash) and returns what it starts. */
	public static Intent afterSplash(Class<? extends Activity> splash) {
		Activity launcher = Robolectric.buildActivity(splash).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** From the launcher: the splash routes a signed-in member to the main screen. */
	public static UsMainActivity startFromSplash() {
		Intent next = afterSplash(UsSplashScreenActivity.class);
		assertEquals(UsMainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(UsMainActivity.class, next).setup().get();
	}

	/** Signs in through the app's own sign-in call and account store, then runs the splash to the main screen. */
	public static UsMainActivity signInToMain(String phone, String password) throws Exception {
		signIn(phone, password);
		return startFromSplash();
	}

	/** How long a wait may take in wall time: the app's HTTP calls run on their own threads, slow on a busy machine. */
	private static final long WAIT_MILLIS = 60000;

	/** Runs the main looper until the condition holds (the app's HTTP calls answer on it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Lets the clock run (card animations, delayed drops) until the condition holds. */
	public static void settle(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Waits for the screen (or the Application) to start an activity and returns its intent. */
	public static Intent waitForNextActivity(final ContextWrapper screen) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(screen).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	public static void waitForToast(final Activity screen, final int text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Taps the settings row of the given type (the adapter's type codes). */
	public static void clickRow(Activity settings, int type) {
		ListView rows = (ListView) settings.findViewById(R.id.profile_setting_list);
		ProfileSettingAdapter adapter = (ProfileSettingAdapter) rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemType(i) == type) {
				rows.performItemClick(adapter.getView(i, null, rows), i, i);
				return;
			}
		}
		throw new AssertionError("no row of type " + type);
	}

	/** The vibe as the app reads it from the server, shown on a vibe card in the host. */
	public static UsVibeCard onACard(Activity host, long feedId) throws Exception {
		final DBFreeFeed[] feed = new DBFreeFeed[1];
		NetworkUtil.getFeed(feedId, new SobrrResponseHandler() {
			@Override
			public void handle(int code, JSONArray errors, JSONObject response) throws JSONException {
				feed[0] = new DBFreeFeed(response.getJSONObject(NetworkConstants.BACKEND_FEED));
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return feed[0] != null;
			}
		});
		UsVibeCard card = new UsVibeCard(host);
		host.setContentView(card);
		card.fillWithFeed(feed[0]);
		shadowOf(Looper.getMainLooper()).idle();
		return card;
	}

	/** The texts of the shown text views of a screen, in order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
