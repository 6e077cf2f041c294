/*
 * Robolectric tests of the Us application's start, with the server address set to a local port
 * nothing listens on. The first test checks what the Application sets up: the crash handler, the
 * connectivity receiver and the domain taken from sobrr.server. The second checks that the splash,
 * with no signed-in account, finishes and opens sign-in, where the phone button is shown.
 */
package com.vellanex.sobrr;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.activity.UsSplashScreenActivity;
import com.vellanex.sobrr.base.exceptions.AppException;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.receiver.NetworkChangeReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Us app's start: the Application's set-up, and the splash's way to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static String unreachable;

	@BeforeClass
	public static void pointAtAClosedPort() throws Exception {
		// Binding port 0 lets the system pick a free port; closing the socket leaves it unbound,
		// so the address points where no server answers.
		ServerSocket socket = new ServerSocket(0);
		unreachable = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		// Set in @BeforeClass, so the property is in place before the Application reads it for
		// either test.
		System.setProperty("sobrr.server", unreachable);
	}

	@Test
	public void appStartsWithCrashHandlerReceiverAndDefaultDomain() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof UsSobrrApp);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppException);
		boolean registered = false;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
			// A NetworkChangeReceiver counts only if it was registered for CONNECTIVITY_ACTION;
			// the OR keeps the flag true once any wrapper matches.
			registered |= receiver instanceof NetworkChangeReceiver
					&& wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		assertTrue(registered);
		// The wait ends once DOMAIN_NAME is no longer empty, and it must then equal the
		// sobrr.server value even though that server cannot be reached.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !NetworkConstants.DOMAIN_NAME.equals("");
			}
		});
		assertEquals(unreachable, NetworkConstants.DOMAIN_NAME);
	}

	@Test
	public void splashWithoutAccountLeadsToSignInChoice() {
		UsSplashScreenActivity splash = Robolectric.buildActivity(UsSplashScreenActivity.class).setup().get();
		// 1500 ms of main-looper time lets the splash's delayed step run before its next started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(UsSignInActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		UsSignInActivity signIn = Robolectric.buildActivity(UsSignInActivity.class, next).setup().get();
		// The looper is idled so the sign-in screen's posted work runs before the phone button's
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Button phone = (Button) signIn.findViewById(R.id.phone_number_button);
		assertTrue(phone.isShown());
	}
}
