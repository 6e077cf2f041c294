package com.vellanex.sobrr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vellanex.sobrr.activity.CnSplashScreenActivity;
import com.vellanex.sobrr.activity.UsSplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's command to start a flavour under Robolectric, from its Application and
 * launcher activity, against the server at sobrr.server, and print what each screen shows.
 * Run as: mvn -q test -Dtest=AppRun#us (or #cn) (surefire's default pattern leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	@Config(application = UsSobrrApp.class)
	public void us() {
		run(UsSplashScreenActivity.class);
	}

	@Test
	@Config(application = CnSobrrApp.class)
	public void cn() {
		run(CnSplashScreenActivity.class);
	}

	private static void run(Class<? extends Activity> launcher) {
		Activity screen = Robolectric.buildActivity(launcher).setup().get();
		for (int step = 0; step < 5; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			System.out.println("== " + screen.getClass().getSimpleName() + ": " + TestSupport.texts(screen));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null) {
				return;
			}
			screen = Robolectric.buildActivity(classOf(next), next).setup().get();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
