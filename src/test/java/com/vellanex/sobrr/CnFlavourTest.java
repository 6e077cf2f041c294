/*
 * Runs the Cn flavour from its own Application and splash screen against the test backend. The
 * first test signs in through the flavour's sign-in screen, restarts from the splash to reach the
 * main screen, has a vibe card show a city found by reverse geocoding, then signs out from
 * settings. The second binds the flavour's push service and checks that the channel id is stored
 * as the member's device token. Each test leaves the app signed out, because the other expects to
 * start from the sign-in screen.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellanex.sobrr.activity.CnProfileSettingActivity;
import com.vellanex.sobrr.activity.CnSignInActivity;
import com.vellanex.sobrr.activity.CnSplashScreenActivity;
import com.vellanex.sobrr.base.activity.TutorialActivity;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.ProfileSettingItemType;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.util.UsLocationManager;
import com.vellanex.sobrr.widget.CnVibingCard;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Cn flavour from its own Application and splash: sign-in, a vibe card with its city, sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CnSobrrApp.class)
public class CnFlavourTest {

	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void cnAppSignsInShowsTheVibesCityAndSignsOut() throws Exception {
		Store.Member poster = server.register("+12125550901", "secret", "poster", "female");
		// The poster's location, which becomes the vibe's location that the card geocodes into a
		// city.
		server.updateLocation(poster.getToken(), 31.23, 121.47);
		// The vibe has only text: no media, category or fourth argument.
		server.postFeed(poster.getToken(), "hello from the bund", null, null, null);
		server.register("+12125550902", "secret", "viewer", "male");

		// With no account stored, the splash hands off to the Cn sign-in screen.
		Intent next = TestSupport.afterSplash(CnSplashScreenActivity.class);
		assertEquals(CnSignInActivity.class.getName(), next.getComponent().getClassName());
		CnSignInActivity signIn = Robolectric.buildActivity(CnSignInActivity.class, next).setup().get();
		// Runs tasks the screen posted during setup before the button is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		signIn.findViewById(R.id.phone_number_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The number is typed without the +1 prefix used when registering.
		SignInJobsTest.type(signIn, R.id.phone_number_text, "2125550902");
		SignInJobsTest.type(signIn, R.id.password_text, "secret");
		signIn.findViewById(R.id.continue_button).performClick();
		// After sign-in the next screen started is the tutorial.
		assertEquals(TutorialActivity.class.getName(), TestSupport.waitForNextActivity(signIn).getComponent().getClassName());
		// The invite card (shown at random, once a day) is not this job's.
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());

		// A second pass through the splash, now signed in, leads to the Cn main screen.
		next = TestSupport.afterSplash(CnSplashScreenActivity.class);
		assertEquals(CnMainActivity.class.getName(), next.getComponent().getClassName());
		final CnMainActivity main = Robolectric.buildActivity(CnMainActivity.class, next).setup().get();
		// The vibe card is found by type anywhere in the main screen's view tree.
		final CnVibingCard card = find(main.getWindow().getDecorView(), CnVibingCard.class);
		Address shanghai = new Address(Locale.CHINA);
		shanghai.setLocality("Shanghai");
		// The city comes from the vibe's location through both of the flavour's geocoders: the card's and the
		// location manager's, which the vibe tab's controller asks first.
		shadowOf((Geocoder) field(field(card, "geocodeSearch"), "geocoder")).setFromLocation(Collections.singletonList(shanghai));
		// Both geocoders must be stubbed; with only one, either the card or the vibe tab's
		// controller would get no locality back.
		shadowOf((Geocoder) field(UsLocationManager.getInstance(), "geocoder")).setFromLocation(Collections.singletonList(shanghai));

		// The body must be visible and read the vibe text, " ~ ", then the city, as in "hello from
		// the bund ~ Shanghai".
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView body = (TextView) card.findViewById(R.id.feed_body);
				return body.isShown() && body.getText().toString().equals("hello from the bund ~ Shanghai");
			}
		});

		CnProfileSettingActivity settings = Robolectric.buildActivity(CnProfileSettingActivity.class).setup().get();
		// Taps the settings row for sign-out, which should finish the main screen and return to
		// sign-in.
		TestSupport.clickRow(settings, ProfileSettingItemType.SIGNOUT);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.isFinishing();
			}
		});
		assertEquals(CnSignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Sign-out removes every stored account, so the list is empty.
		assertTrue(SignInJobsTest.accounts().length == 0);
	}

	/** Push in this flavour is Baidu's: the main screen binds it and the server gets the channel id. */
	@Test
	public void cnMainScreenSendsTheBaiduChannelAsThePushToken() throws Exception {
		// This member is signed in straight away, without going through the sign-in screens.
		final Store.Member me = server.register("+12125550903", "secret", "pushed", "male");
		TestSupport.signIn("+12125550903", "secret");
		Intent next = TestSupport.afterSplash(CnSplashScreenActivity.class);
		Robolectric.buildActivity(CnMainActivity.class, next).setup();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls until the server has any device token for the member, which is set once
				// the main screen has bound push and sent it.
				return server.deviceToken(me.getId()) != null;
			}
		});
		assertTrue(SobrrSharedPreferences.getBaiduPushServiceBindFlag());
		// The token the server holds equals the channel id saved in preferences, so that id is the
		// one sent.
		assertEquals(SobrrSharedPreferences.getBaiduChannelId(), server.deviceToken(me.getId()));
		// Signed out again, as the other test starts from the sign-in screen.
		MemberController.getInstance().deleteAll();
		AccountUtil.clearAccount();
	}

	/**
	 * Depth-first search from the given view, parent before children; returns the first view of
	 * the type, or null if the tree has none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
	 * so a field declared in a superclass throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
