/*
 * Robolectric tests of phone sign-in starting from the splash screen. openPhoneSignIn gives each
 * test a fresh sign-in screen: it signs out whatever user the app's static state still holds, runs
 * the splash, and taps the phone button. The current step is read as the fragment in signin_frame.
 * SMS codes are read from the server with lastCode, and otherCode turns one into a wrong code.
 * Waits poll the main looper until a toast, a fragment or a started activity appears. The static
 * helpers at the end are reused by the sign-up tests.
 */
package com.vellanex.sobrr;

import android.accounts.Account;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.activity.UsSplashScreenActivity;
import com.vellanex.sobrr.base.activity.TutorialActivity;
import com.vellanex.sobrr.base.fragment.ForgotPasswordFragment;
import com.vellanex.sobrr.base.fragment.SignInFragment;
import com.vellanex.sobrr.base.fragment.VerifyPhoneFragment;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone sign-in from the app's start: country picker, wrong password, reset password, first sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * Shared by the class; its members persist between tests, so each test registers its own
	 * number.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void phoneSignInWithPickedCountryRejectsWrongPasswordThenOpensTutorial() throws Exception {
		server.register("+442071234567", "secret", "alice", "female");
		final UsSignInActivity signIn = openPhoneSignIn();

		// The country picker opens inside the sign-in screen, so its search field and list are
		// found on the same activity.
		signIn.findViewById(R.id.country_code_label).performClick();
		// Lets the picker finish showing before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) signIn.findViewById(R.id.country_picker_search)).setText("United Kingdom");
		ListView countries = (ListView) signIn.findViewById(R.id.country_picker_listview);
		// Picks the first row after filtering, so the search must leave the wanted country at the
		// top.
		countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+44", text(signIn, R.id.country_code_text));

		// Only the national part is typed; the picked country code supplies the prefix.
		type(signIn, R.id.phone_number_text, "2071234567");
		type(signIn, R.id.password_text, "wrong");
		signIn.findViewById(R.id.continue_button).performClick();
		// A wrong password shows a toast, and the button is enabled again so the user can retry.
		TestSupport.waitForToast(signIn, R.string.wrong_password_error);
		assertTrue(signIn.findViewById(R.id.continue_button).isEnabled());

		type(signIn, R.id.password_text, "secret");
		signIn.findViewById(R.id.continue_button).performClick();
		// A verified member who signs in for the first time goes to the tutorial.
		Intent next = TestSupport.waitForNextActivity(signIn);
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		// The stored account is named by the full international number, and the saved token equals
		// the server's.
		assertEquals("+442071234567", accounts()[0].name);
		assertEquals(server.memberByPhone("+442071234567").getToken(), SobrrSharedPreferences.getAccountToken());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		server.register("+12125550101", "oldpass", "bob", "male");
		final UsSignInActivity signIn = openPhoneSignIn();
		type(signIn, R.id.phone_number_text, "2125550101");
		// With the phone filled in, forgot-password asks for a code and shows the reset form.
		signIn.findViewById(R.id.forgot_password_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(signIn) instanceof ForgotPasswordFragment;
			}
		});

		// A wrong code is refused and the reset form stays.
		type(signIn, R.id.code_text, otherCode(server.lastCode("+12125550101")));
		type(signIn, R.id.password_text, "newpass");
		signIn.findViewById(R.id.confirm_button).performClick();
		TestSupport.waitForToast(signIn, R.string.Wrong_Code_Error);
		assertTrue(shown(signIn) instanceof ForgotPasswordFragment);

		// The password typed earlier is still in the field, so only the right code is entered
		// here.
		type(signIn, R.id.code_text, server.lastCode("+12125550101"));
		signIn.findViewById(R.id.confirm_button).performClick();
		// A successful reset returns to the sign-in form.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(signIn) instanceof SignInFragment;
			}
		});

		// Back while a right code is being checked: the reply finds the screen gone, and the form stays.
		signIn.findViewById(R.id.forgot_password_button).performClick();
		// A second request sends a new code, and lastCode returns the newest one.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(signIn) instanceof ForgotPasswordFragment;
			}
		});
		type(signIn, R.id.code_text, server.lastCode("+12125550101"));
		type(signIn, R.id.password_text, "newpass");
		final View confirm = signIn.findViewById(R.id.confirm_button);
		// Back is pressed right after confirm, before the reply arrives.
		confirm.performClick();
		signIn.findViewById(R.id.go_back_button).performClick();
		// The confirm button is enabled again once the late reply has been handled.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return confirm.isEnabled();
			}
		});
		assertTrue(shown(signIn) instanceof SignInFragment);

		// Signing in with the new password shows that the reset took effect.
		type(signIn, R.id.password_text, "newpass");
		signIn.findViewById(R.id.continue_button).performClick();
		Intent next = TestSupport.waitForNextActivity(signIn);
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void firstSignInAsksForThePhoneCodeThenOpensMain() throws Exception {
		// The trailing false registers a member whose first sign-in asks for a phone code, as the
		// flow below shows.
		server.register("+12125550102", "secret", "carol", "female", false);
		final UsSignInActivity signIn = openPhoneSignIn();
		type(signIn, R.id.phone_number_text, "2125550102");
		type(signIn, R.id.password_text, "secret");
		signIn.findViewById(R.id.continue_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(signIn) instanceof VerifyPhoneFragment;
			}
		});
		// The verify screen shows the member's name.
		assertTrue(TestSupport.texts(signIn).contains("carol"));

		type(signIn, R.id.verify_phone_code_edittext, otherCode(server.lastCode("+12125550102")));
		signIn.findViewById(R.id.verify_phone_login_button).performClick();
		TestSupport.waitForToast(signIn, R.string.Verify_Code_Error);
		// A wrong code stores no account.
		assertEquals(0, accounts().length);

		type(signIn, R.id.verify_phone_code_edittext, server.lastCode("+12125550102"));
		signIn.findViewById(R.id.verify_phone_login_button).performClick();
		Intent next = TestSupport.waitForNextActivity(signIn);
		// This path leads to the main screen, not the tutorial.
		assertEquals(UsMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("+12125550102", accounts()[0].name);
	}

	@Test
	public void usNumberIsGroupedAsTypedAndShortOrUnknownNumbersAreRefused() throws Exception {
		final UsSignInActivity signIn = openPhoneSignIn();
		EditText phone = (EditText) signIn.findViewById(R.id.phone_number_text);
		// Appending digit by digit lets the number formatter see each keystroke; seven digits are
		// too few.
		for (char digit : "2125550".toCharArray()) {
			phone.append(String.valueOf(digit));
		}
		type(signIn, R.id.password_text, "secret");
		signIn.findViewById(R.id.continue_button).performClick();
		// The too-short number is refused at once, with no server trip, so the toast is read
		// without waiting.
		assertEquals(signIn.getString(R.string.phone_digits_error), ShadowToast.getTextOfLatestToast());
		signIn.findViewById(R.id.forgot_password_button).performClick();
		assertEquals(signIn.getString(R.string.reset_passsword_us_number_error), ShadowToast.getTextOfLatestToast());

		// Three more digits make ten, which the field shows grouped.
		for (char digit : "199".toCharArray()) {
			phone.append(String.valueOf(digit));
		}
		assertEquals("(212) 555-0199", phone.getText().toString());
		// A well-formed number that has no member is refused by the server, and the form stays.
		signIn.findViewById(R.id.forgot_password_button).performClick();
		TestSupport.waitForToast(signIn, R.string.No_This_Member_Error);
		assertTrue(shown(signIn) instanceof SignInFragment);
	}

	/**
	 * The launcher, its way to the sign-in choice, and (openPhoneSignIn) the phone button. The app's static
	 * state (AccountUtil's AccountManager, the signed-in member) outlives a method, so an earlier method's
	 * user signs out first.
	 */
	static UsSignInActivity openPhoneSignIn() {
		UsSignInActivity signIn = openSignInChoice();
		signIn.findViewById(R.id.phone_number_button).performClick();
		// Runs the fragment change that the button posted.
		shadowOf(Looper.getMainLooper()).idle();
		return signIn;
	}

	static UsSignInActivity openSignInChoice() {
		// Clears the previous test's user from the app's static state before the splash decides
		// where to go.
		SobrrActionUtil.signOut(false);
		Intent next = TestSupport.afterSplash(UsSplashScreenActivity.class);
		// With nobody signed in, the splash leads to the sign-in choice.
		assertEquals(UsSignInActivity.class.getName(), next.getComponent().getClassName());
		UsSignInActivity signIn = Robolectric.buildActivity(UsSignInActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return signIn;
	}

	static Fragment shown(UsSignInActivity signIn) {
		// The fragment in this frame is the current sign-in step.
		return signIn.getSupportFragmentManager().findFragmentById(R.id.signin_frame);
	}

	/**
	 * setText replaces the whole field in one step, unlike the appending in the grouping test.
	 */
	static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(android.app.Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** A four-digit code that is not the one sent. */
	static String otherCode(String code) {
		// Adds one modulo 10000 and pads to four digits, so the result always differs from the
		// code: "0042" gives "0043", and "9999" gives "0000"; a non-numeric code throws.
		return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
	}

	/**
	 * Only accounts of the app's own account type are counted.
	 */
	static Account[] accounts() {
		return AccountUtil.getMyAccountManager()
				.getAccountsByType(RuntimeEnvironment.getApplication().getString(R.string.account_type));
	}
}
