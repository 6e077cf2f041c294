/*
 * Robolectric tests of the account kept on the device, run against a BackendServer started once
 * for the class. Members sign in through the phone sign-in screen, and the tests check what
 * follows: the account rebuilt from the signed-in member, the splash's route to the main screen,
 * and the authenticator service's add-account intent. They also cover sign-out from settings,
 * sign-out after the server ends the session, and changing the phone number. signIn and
 * assertSignedOut are shared by the tests; status asks the server directly whether a token is
 * still accepted. The tests that sign in use distinct phone numbers, so they can share the
 * server's store.
 */
package com.vellanex.sobrr;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.vellanex.sobrr.activity.UsProfileSettingActivity;
import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.activity.UsSplashScreenActivity;
import com.vellanex.sobrr.base.activity.BindPhoneActivity;
import com.vellanex.sobrr.base.activity.TutorialActivity;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.ProfileSettingItemType;
import com.vellanex.sobrr.base.service.AuthenticatationService;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account kept on the device: the authenticator service, the splash's routing, sign-out and an ended session. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test in the class, so members registered by one test stay
		// registered for the others.
		server = TestSupport.startServer();
	}

	@Test
	public void signedInAccountIsKeptAndTheSplashOpensMain() throws Exception {
		signIn("+12125550401", "henry");
		// After deleteAll, getMe must again return the signed-in member, so the assertion only
		// passes if createMyAccount restores it.
		MemberController.getInstance().deleteAll();
		AccountUtil.createMyAccount();
		assertEquals("henry", MemberController.getMe().getUsername());

		// With an account on the device, the intent started after the splash must target
		// UsMainActivity.
		assertEquals(UsMainActivity.class.getName(),
				TestSupport.afterSplash(UsSplashScreenActivity.class).getComponent().getClassName());
	}

	@Test
	public void authenticatorServiceHandsOutTheAuthenticatorThatOpensTheApp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// The service is created and bound directly, and its binder is driven as AccountManager
		// would drive it: addAccount with this app's account type.
		IBinder binder = Robolectric.buildService(AuthenticatationService.class).create().get()
				.onBind(new Intent("android.accounts.AccountAuthenticator"));
		// The lines after addAccount read result[0] without waiting, so the test relies on
		// onResult running within the addAccount call.
		final Bundle[] result = new Bundle[1];
		IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				result[0] = value;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
			}
		}, RuntimeEnvironment.getApplication().getString(R.string.account_type), null, null, new Bundle());
		// The result carries an intent under KEY_INTENT instead of a created account, and that
		// intent must open the splash screen.
		Intent start = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(UsSplashScreenActivity.class.getName(), start.getComponent().getClassName());
	}

	@Test
	public void signOutFromSettingsEndsTheSessionAndReturnsToSignIn() throws Exception {
		final String token = signIn("+12125550402", "iris");
		ActivityController<UsMainActivity> main = Robolectric.buildActivity(UsMainActivity.class).setup();
		// The main screen is paused and stopped, as when settings opens over it, so
		// assertSignedOut can later see whether it finishes.
		main.pause().stop();
		UsProfileSettingActivity settings = Robolectric.buildActivity(UsProfileSettingActivity.class).setup().get();
		TestSupport.clickRow(settings, ProfileSettingItemType.SIGNOUT);
		assertSignedOut(main);
		// Besides the device-side checks, the server must come to reject the old token with 401;
		// the check is repeated through waitFor.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return status(token) == 401;
			}
		});
	}

	@Test
	public void sessionEndedOnTheServerSignsTheUserOut() throws Exception {
		String token = signIn("+12125550403", "jack");
		assertEquals(200, status(token));
		// The session is ended on the server with a DELETE to /sessions carrying the token, and
		// the app is not told about it.
		HttpURLConnection end = (HttpURLConnection) new URL(server.getAddress() + "/sessions").openConnection();
		end.setRequestMethod("DELETE");
		end.setRequestProperty("Authorization", "Token " + token);
		assertEquals(200, end.getResponseCode());

		// Building the main screen afterwards must discover the ended session by itself and lead
		// to sign-out.
		ActivityController<UsMainActivity> main = Robolectric.buildActivity(UsMainActivity.class).setup();
		assertSignedOut(main);
	}

	@Test
	public void phoneNumberIsChangedFromSettingsButNotToItselfOrAnotherMembers() throws Exception {
		signIn("+12125550404", "kate");
		// A second member is registered so that its number can be tried as one already taken.
		server.register("+12125550405", "secret", "liam", "male");
		UsProfileSettingActivity settings = Robolectric.buildActivity(UsProfileSettingActivity.class).setup().get();
		// The phone-number row opens a dialog whose negative button leads to BindPhoneActivity
		// once the main looper runs its queued work.
		TestSupport.clickRow(settings, ProfileSettingItemType.PHONE_NUMBER);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(BindPhoneActivity.class.getName(), next.getComponent().getClassName());
		final BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, next).setup().get();
		// The change_phone_number text shows the screen opened in change mode rather than
		// first-time binding.
		assertTrue(TestSupport.texts(bind).contains(bind.getString(R.string.change_phone_number)));

		SignInJobsTest.type(bind, R.id.bind_phone_phone_number_text, "2125550404");
		bind.findViewById(R.id.bind_phone_send_code_button).performClick();
		// The member's own number is refused at once with a toast, with no wait.
		assertEquals(bind.getString(R.string.Same_Phone_Number_Error), ShadowToast.getTextOfLatestToast());

		// Another member's number is refused only after the server answers, so the toast naming
		// the full number is waited for.
		SignInJobsTest.type(bind, R.id.bind_phone_phone_number_text, "2125550405");
		bind.findViewById(R.id.bind_phone_send_code_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("+12125550405");
			}
		});

		SignInJobsTest.type(bind, R.id.bind_phone_phone_number_text, "2125550406");
		bind.findViewById(R.id.bind_phone_send_code_button).performClick();
		// A free number gets a code; the wait needs both the code on the server and the send
		// button enabled again.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.lastCode("+12125550406") != null && bind.findViewById(R.id.bind_phone_send_code_button).isEnabled();
			}
		});
		// The code is read from the server's store and typed as a user would.
		SignInJobsTest.type(bind, R.id.bind_phone_code_edit, server.lastCode("+12125550406"));
		bind.findViewById(R.id.bind_phone_function_button).performClick();
		TestSupport.waitForToast(bind, R.string.change_phone_done);
		// After the change, the device's record and the server's both carry the new number under
		// the same username, and the screen stays open.
		assertEquals("+12125550406", MemberController.getMe().getPhone_number());
		assertEquals("kate", server.memberByPhone("+12125550406").getUserName());
		assertFalse(bind.isFinishing());
	}

	/** Signs in through the app's phone sign-in; returns the session token the server gave. */
	private static String signIn(String phone, String name) throws Exception {
		server.register(phone, "secret", name, "female");
		UsSignInActivity signIn = SignInJobsTest.openPhoneSignIn();
		// substring(2) drops the two-character country prefix, e.g. "+12125550401" becomes
		// "2125550401", since the field takes the national number.
		SignInJobsTest.type(signIn, R.id.phone_number_text, phone.substring(2));
		SignInJobsTest.type(signIn, R.id.password_text, "secret");
		signIn.findViewById(R.id.continue_button).performClick();
		// A fresh sign-in goes to the tutorial first.
		assertEquals(TutorialActivity.class.getName(), TestSupport.waitForNextActivity(signIn).getComponent().getClassName());
		// The stored token must equal the one the server holds for that member, so the returned
		// token is the session's.
		assertEquals(server.memberByPhone(phone).getToken(), SobrrSharedPreferences.getAccountToken());
		return SobrrSharedPreferences.getAccountToken();
	}

	private static void assertSignedOut(final ActivityController<UsMainActivity> main) throws Exception {
		// Signed out means four things: the main screen finishes, its next started activity is
		// sign-in, SignInJobsTest.accounts() is empty, and the stored token is null or empty.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.get().isFinishing();
			}
		});
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(UsSignInActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, SignInJobsTest.accounts().length);
		assertTrue(SobrrSharedPreferences.getAccountToken() == null || SobrrSharedPreferences.getAccountToken().isEmpty());
	}

	/** What the server answers a signed-in call made with that token. */
	private static int status(String token) throws Exception {
		// /me/summary serves as a call that needs a valid token: the tests read 200 as accepted
		// and 401 as rejected.
		HttpURLConnection me = (HttpURLConnection) new URL(server.getAddress() + "/me/summary").openConnection();
		me.setRequestProperty("Authorization", "Token " + token);
		return me.getResponseCode();
	}
}
