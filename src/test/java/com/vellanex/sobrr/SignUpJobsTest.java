/*
 * Robolectric tests of sign-up. They cover a new phone number activated with a code, a unique
 * name, a gender and an avatar. They also cover a social sign-up through the share SDK's Facebook
 * platform that completes a profile and binds a phone, and both ways out of the tutorial.
 * Platform.setAuthorizedUser presets the user the platform reports, so the login buttons need no
 * real sign-in. The camera is faked by handing a small JPEG back as an activity result. Screen and
 * code helpers come from SignInJobsTest, and waits from TestSupport.
 */
package com.vellanex.sobrr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.base.activity.AddProfileActivity;
import com.vellanex.sobrr.base.activity.BindPhoneActivity;
import com.vellanex.sobrr.base.activity.CameraActivity;
import com.vellanex.sobrr.base.activity.ContactFriendsActivity;
import com.vellanex.sobrr.base.activity.SelectCountryCodeActivity;
import com.vellanex.sobrr.base.activity.TutorialActivity;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.fragment.ActivateFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from the app's start: a new phone number activated, and a social sign-up completed and bound to a phone. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

	/**
	 * Shared by the class; members registered in one test stay for the next.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void newPhoneNumberIsActivatedWithSmsCodeUniqueNameGenderAndAvatar() throws Exception {
		// Registered only so that its name is already taken.
		server.register("+12125550201", "secret", "dave", "male");
		final UsSignInActivity signIn = SignInJobsTest.openPhoneSignIn();
		// An unregistered number leads to the activation form instead of signing in.
		SignInJobsTest.type(signIn, R.id.phone_number_text, "2125550202");
		SignInJobsTest.type(signIn, R.id.password_text, "secret");
		signIn.findViewById(R.id.continue_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SignInJobsTest.shown(signIn) instanceof ActivateFragment;
			}
		});

		String code = server.lastCode("+12125550202");
		// A wrong code goes in together with a taken name; the taken name is reported first, and
		// the wrong code only after an avatar is taken.
		SignInJobsTest.type(signIn, R.id.code_edittext, SignInJobsTest.otherCode(code));
		SignInJobsTest.type(signIn, R.id.username_edittext, "dave");
		signIn.findViewById(R.id.male_button).performClick();
		signIn.findViewById(R.id.activate_button).performClick();
		// The taken name stops activation before the camera opens.
		TestSupport.waitForToast(signIn, R.string.Same_Username_Error);

		SignInJobsTest.type(signIn, R.id.username_edittext, "erin");
		// A free name makes activation ask for an avatar; only after the picture does the wrong
		// code surface.
		takeAvatar(signIn);
		TestSupport.waitForToast(signIn, R.string.Wrong_Code_Error);

		SignInJobsTest.type(signIn, R.id.code_edittext, code);
		// The right code and a second picture complete the sign-up.
		takeAvatar(signIn);

		Intent next = TestSupport.waitForNextActivity(signIn);
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("erin", server.memberByPhone("+12125550202").getUserName());
		assertEquals("+12125550202", SignInJobsTest.accounts()[0].name);
		// The test expects the male button to be stored as gender 0.
		assertEquals(0, MemberController.getMe().getGender().intValue());
		// The avatar URL is read only after the sign-in screen has finished.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return signIn.isFinishing();
			}
		});
		// The avatar is served from the server's media path.
		assertTrue(MemberController.getMe().getAvatar_url().startsWith(server.getAddress() + "/media/"));
	}

	@Test
	public void socialSignUpCompletesProfileAndBindsAPhoneOfAPickedCountry() throws Exception {
		// Sets the user the Facebook platform reports as signed in: an id, a name and a gender.
		Platform.setAuthorizedUser(Facebook.NAME, "fb-301", "frank", null, "m");
		final UsSignInActivity signIn = SignInJobsTest.openSignInChoice();
		signIn.findViewById(R.id.facebook_login_button).performClick();
		Intent next = TestSupport.waitForNextActivity(signIn);
		// A social account the server does not know leads to profile completion.
		assertEquals(AddProfileActivity.class.getName(), next.getComponent().getClassName());

		AddProfileActivity addProfile = Robolectric.buildActivity(AddProfileActivity.class, next).setup().get();
		// The name field starts with the platform's name, and it is changed before going on.
		assertEquals("frank", SignInJobsTest.text(addProfile, R.id.activity_add_profile_name));
		SignInJobsTest.type(addProfile, R.id.activity_add_profile_name, "frankie");
		addProfile.findViewById(R.id.activity_add_profile_next).performClick();
		next = TestSupport.waitForNextActivity(addProfile);
		assertEquals(BindPhoneActivity.class.getName(), next.getComponent().getClassName());
		// The edited name is already the local member's before the phone is bound.
		assertEquals("frankie", MemberController.getMe().getUsername());

		// The controller is kept so that the bind screen can be paused and resumed around the
		// separate picker activity.
		ActivityController<BindPhoneActivity> bindController = Robolectric.buildActivity(BindPhoneActivity.class, next).setup();
		final BindPhoneActivity bind = bindController.get();
		bind.findViewById(R.id.bind_phone_country_code_label).performClick();
		// Here the country picker is its own activity, unlike the in-screen picker of phone
		// sign-in.
		next = shadowOf(bind).getNextStartedActivity();
		// Pauses and stops the bind screen, as when the picker covers it.
		bindController.pause().stop();
		SelectCountryCodeActivity select = Robolectric.buildActivity(SelectCountryCodeActivity.class, next).setup().get();
		((EditText) select.findViewById(R.id.country_picker_search)).setText("France");
		ListView countries = (ListView) select.findViewById(R.id.country_picker_listview);
		// Picks the first row after filtering, so the search must leave the wanted country first.
		countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
		assertTrue(select.isFinishing());
		// No activity result is delivered, so "+33" appearing after the restart shows that the
		// choice reaches the bind screen without one.
		bindController.restart().resume();
		assertEquals("+33", SignInJobsTest.text(bind, R.id.bind_phone_country_code_text));

		SignInJobsTest.type(bind, R.id.bind_phone_phone_number_text, "612345678");
		bind.findViewById(R.id.bind_phone_send_code_button).performClick();
		// Waits until the server has issued a code and the send button is enabled again.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.lastCode("+33612345678") != null && bind.findViewById(R.id.bind_phone_send_code_button).isEnabled();
			}
		});
		SignInJobsTest.type(bind, R.id.bind_phone_code_edit, server.lastCode("+33612345678"));
		bind.findViewById(R.id.bind_phone_function_button).performClick();
		next = TestSupport.waitForNextActivity(bind);
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		// The member found under the bound phone carries the edited name.
		assertEquals("frankie", server.memberByPhone("+33612345678").getUserName());
	}

	@Test
	public void unauthorisedPlatformIsLeftAndAKnownSocialAccountSignsStraightInToTheTutorial() throws Exception {
		UsSignInActivity signIn = SignInJobsTest.openSignInChoice();
		// No authorised user is set for this platform, so the click must lead nowhere.
		signIn.findViewById(R.id.twitter_login_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is no longer showing, and no activity was started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(signIn).getNextStartedActivity());

		Platform.setAuthorizedUser(Facebook.NAME, "fb-302", "gina", null, "f");
		signIn.findViewById(R.id.facebook_login_button).performClick();
		// The first sign-in with this social id is new to the server, so it leads to profile
		// completion.
		assertEquals(AddProfileActivity.class.getName(), TestSupport.waitForNextActivity(signIn).getComponent().getClassName());

		// Set again before a fresh sign-in screen tries the same social account.
		Platform.setAuthorizedUser(Facebook.NAME, "fb-302", "gina", null, "f");
		signIn = SignInJobsTest.openSignInChoice();
		signIn.findViewById(R.id.facebook_login_button).performClick();
		// The server now knows the account, so sign-in goes straight to the tutorial.
		assertEquals(TutorialActivity.class.getName(), TestSupport.waitForNextActivity(signIn).getComponent().getClassName());
		// The stored account is named by the social id.
		assertEquals("fb-302", SignInJobsTest.accounts()[0].name);
	}

	@Test
	public void tutorialSkipOpensMainAndContinueAlsoOpensContactFriends() throws Exception {
		// Built without signing in first.
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_viewpager);
		// Continue stays hidden until the last page.
		assertEquals(View.GONE, tutorial.findViewById(R.id.continue_button).getVisibility());
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.continue_button).getVisibility());
		// Continue starts two activities; getNextStartedActivity returns them in order: contact
		// friends flagged as sign-up, then main.
		tutorial.findViewById(R.id.continue_button).performClick();
		Intent contacts = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(ContactFriendsActivity.class.getName(), contacts.getComponent().getClassName());
		assertTrue(contacts.getBooleanExtra("sign_up", false));
		assertEquals(UsMainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());

		tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		pager = (ViewPager) tutorial.findViewById(R.id.tutorial_viewpager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager holds more than one page view, so every visible skip button in its children is
		// clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View skip = pager.getChildAt(i).findViewById(R.id.skip_button);
			if (skip.getVisibility() == View.VISIBLE) {
				skip.performClick();
			}
		}
		// Skip starts main only; the null after it shows that no contact-friends screen follows.
		assertEquals(UsMainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(tutorial).getNextStartedActivity());
	}

	/** Activate: the name is free, so the avatar is asked for; the camera screen hands back a picture. */
	private static void takeAvatar(UsSignInActivity signIn) throws Exception {
		// Waits for the camera screen to be started before handing a picture back.
		signIn.findViewById(R.id.activate_button).performClick();
		Intent camera = TestSupport.waitForNextActivity(signIn);
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// receiveResult delivers the result to the sign-in screen as if the camera screen had
		// returned this file's Uri.
		shadowOf(signIn).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(signIn))));
	}

	/** A picture file as the camera screen leaves it. */
	private static File picture(Activity screen) throws Exception {
		// Both takeAvatar calls write the same cache file, so the second overwrites the first.
		File file = new File(screen.getCacheDir(), "avatar.jpg");
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		// Encodes the 16 by 16 bitmap as JPEG at quality 90 into the file.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
