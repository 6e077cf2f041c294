/*
 * Checks the vibe tab under the local filter. With a device location near one member, that
 * member's vibe shows; passing it leads to the empty local card and a dialog whose positive button
 * brings a distant member's vibe. With no device location, the location-unavailable card shows.
 * The location is set on the fused location API and the filter preference saved before the main
 * screen starts.
 */
package com.vellanex.sobrr;

import android.content.DialogInterface;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.fragment.UsVibeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

/** The local filter: the location comes from UsLocationManager over the fused-location stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VibeLocalTest {

	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamped with the current time, not left at zero.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static void signInWithLocalFilter(String phone) throws Exception {
		// The user name ends with the phone's last three digits, e.g. "+15550000303" gives
		// "local303".
		server.register(phone, "secret", "local" + phone.substring(phone.length() - 3), "male");
		TestSupport.signIn(phone, "secret");
		SobrrSharedPreferences.setVibingFilterParams(
				new HashSet<String>(Collections.singleton(NetworkConstants.BACKEND_FILTER_LOCAL)));
		SobrrSharedPreferences.setRecentInviteFriendTime(SobrrConstants.getNow());
	}

	private static Callable<Boolean> topText(final UsVibeFragment tab, final int stringId) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SobrrConstants.getSobrrString(stringId).equals(VibeCardTest.cardText(tab, R.id.no_vibing_top_text));
			}
		};
	}

	@Test
	public void nearVibeShowsThenNoMoreLocalOffersPopular() throws Exception {
		Store.Member near = server.register("+15550000301", "secret", "nearby", "female");
		// About 1 km from the device location set below.
		server.updateLocation(near.getToken(), 40.7130, -74.0060);
		server.postFeed(near.getToken(), "near vibe", null, null, null);
		Store.Member far = server.register("+15550000302", "secret", "faraway", "female");
		// Thousands of kilometres away, so only popular vibes can bring it.
		server.updateLocation(far.getToken(), 34.0522, -118.2437);
		server.postFeed(far.getToken(), "far vibe", null, null, null);
		LocationServices.FusedLocationApi.setMockLocation(at(40.7200, -74.0000));
		signInWithLocalFilter("+15550000303");

		UsMainActivity main = TestSupport.startFromSplash();
		UsVibeFragment tab = VibeCardTest.vibeTab(main);
		VibeCardTest.waitForCard(tab, "near vibe");

		// Taken before the drag, so a dialog already showing does not count.
		Callable<Boolean> dialogShown = VibeCardTest.dialogShown();
		VibeCardTest.drag(tab, -200, 10);
		TestSupport.settle(topText(tab, R.string.empty_vibing_invite_top));
		TestSupport.settle(dialogShown);
		// Confirming the dialog is expected to bring the distant vibe, which the local filter had
		// left out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VibeCardTest.waitForCard(tab, "far vibe");
	}

	@Test
	public void localWithoutLocationShowsLocationUnavailableCard() throws Exception {
		// No device location at all for this test.
		LocationServices.FusedLocationApi.setMockLocation(null);
		signInWithLocalFilter("+15550000304");

		UsMainActivity main = TestSupport.startFromSplash();
		UsVibeFragment tab = VibeCardTest.vibeTab(main);
		TestSupport.settle(topText(tab, R.string.empty_vibing_location_not_available));
	}
}
