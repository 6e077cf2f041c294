package com.vellanex.sobrr;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.event.SignInEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the server replacement, waiting on the app's async calls, and reading a screen. */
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

	/** Runs the main looper until the condition holds (the app's HTTP calls answer on it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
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
