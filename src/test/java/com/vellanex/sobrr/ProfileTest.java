/*
 * Robolectric tests of the profile card and the profile tab, run against a local backend server
 * started once per class. The signed-in member is registered in startServer and shared by both
 * tests, each of which signs in and opens the main screen afresh. One test blocks a friend from
 * the profile card's options popup and checks the server and the crew list; the other feeds the
 * profile screen a camera result and checks the server for the uploaded background.
 */
package com.vellanex.sobrr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.vellanex.sobrr.base.activity.CameraActivity;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.fragment.CrewFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile card and my profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static BackendServer server;
	/**
	 * Registered once and used by both tests, so anything one test changes for this member stays
	 * for the other.
	 */
	private static Store.Member me;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		me = server.register("+15550000201", "secret", "profileme", "male");
	}

	@Test
	public void friendBlockedFromTheProfileCard() throws Exception {
		final Store.Member friend = server.register("+15550000202", "secret", "pest", "female");
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(friend.getId(), me.getId()), true);
		UsMainActivity main = TestSupport.signInToMain("+15550000201", "secret");
		main.findViewById(R.id.main_tab_crew).performClick();
		final CrewFragment crew = main.getCrewFragment();
		// The crew list loads asynchronously; CrewTest.rowOf returns the row of the named member,
		// or a negative value while it is absent.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CrewTest.rowOf(crew, "pest") >= 0;
			}
		});
		ListView list = crew.getListView();
		int row = CrewTest.rowOf(crew, "pest");
		// A row view built by the adapter is passed to the click, so the list's listener gets a
		// real view for that position.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileCardActivity.class.getName(), intent.getComponent().getClassName());
		ProfileCardActivity card = Robolectric.buildActivity(ProfileCardActivity.class, intent).setup().get();
		card.findViewById(R.id.profile_card_more_options).performClick();
		// The options popup is read from the application's shadow; it must hold four options, and
		// position 1 is the one this test expects to block the friend.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView options = (ListView) popup.getContentView().findViewById(R.id.layout_pop_list_view);
		assertEquals(4, options.getCount());
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for both results of the block: the server records it and the friend's row
				// leaves the crew list.
				return server.blocks(me.getId(), friend.getId()) && CrewTest.rowOf(crew, "pest") < 0;
			}
		});
		// The block also ends the friendship, so the server no longer has a friendship status for
		// the pair.
		assertEquals(null, server.friendshipStatus(me.getId(), friend.getId()));
	}

	@Test
	public void backgroundChangedThroughTheCameraAndAnUpload() throws Exception {
		final UsMainActivity main = TestSupport.signInToMain("+15550000201", "secret");
		main.findViewById(R.id.main_tab_profile).performClick();
		main.findViewById(R.id.profile_page_background).performClick();
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());

		// Writes a small JPEG to the cache directory and hands its URI back as the camera's
		// result, standing in for a photo taken by the camera screen.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The upload is asynchronous; this waits until the server has stored a background
				// URL for the member.
				return server.member(me.getId()).getBackgroundUrl() != null;
			}
		});
		String url = server.member(me.getId()).getBackgroundUrl();
		// The URL must start with the test server's address, showing the image was uploaded to it.
		assertTrue(url, url.startsWith(server.getAddress()));
	}
}
