/*
 * Drives the full-screen vibe screen end to end against a local backend that is started once for
 * the class. Each test registers members on the server, posts a vibe as one member and signs in as
 * another. It then opens the screen by clicking the picture on a vibe card placed in a bare host
 * activity. Options are reached through the option button's popup list. Results are checked on the
 * screen (toasts, finishing, started activities) and on the server.
 */
package com.vellanex.sobrr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.vellanex.sobrr.base.activity.FeedImageShowActivity;
import com.vellanex.sobrr.base.activity.SelectConversionActivity;
import com.vellanex.sobrr.base.event.PostVibingEvent;
import com.vellanex.sobrr.widget.UsVibeCard;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import backend.Store;
import cn.sharesdk.framework.ShareSDK;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A vibe full screen: opened from its card, reported, hidden, deleted, shared. */
@RunWith(RobolectricTestRunner.class)
public class FeedImageShowTest {

	/**
	 * Shared by every test in the class; each test registers members with its own phone numbers so
	 * that no two tests collide on the same server.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	/** The vibe as the app reads it from the server, on a vibe card; tapping its picture opens it full screen. */
	private static FeedImageShowActivity openFullScreen(long feedId) throws Exception {
		// A plain activity is enough to host the card, and the click on its picture is only
		// recorded as a started intent.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UsVibeCard card = TestSupport.onACard(host, feedId);
		card.findViewById(R.id.feed_image_view).performClick();
		// The recorded intent is replayed into a real FeedImageShowActivity, so the screen gets
		// exactly the extras the card put in.
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(FeedImageShowActivity.class, intent).setup().get();
	}

	/** Taps the option button and the menu row at that position. */
	private static void pickOption(FeedImageShowActivity screen, int position) {
		screen.findViewById(R.id.activity_feed_image_options).performClick();
		// Robolectric records popups on the application's shadow, so the latest one is fetched
		// there rather than from the activity.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView().findViewById(R.id.layout_pop_list_view);
		// With a null view, performItemClick still calls the list's item-click listener for that
		// position. The adapter's own id is passed so that a listener reading the id sees the
		// matching row. These tests use row 0 to share, row 1 to hide or delete, and row 2 to
		// report.
		menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
	}

	@Test
	public void anotherMembersVibeOpensFullScreenAndIsReported() throws Exception {
		Store.Member ada = server.register("+15550002001", "secret1", "ada", "female");
		Store.Member me = server.register("+15550002002", "secret2", "me", "male");
		long feedId = server.postFeed(ada.getToken(), "hello #sun", null, null, null);
		TestSupport.signIn("+15550002002", "secret2");

		FeedImageShowActivity screen = openFullScreen(feedId);
		assertTrue(TestSupport.texts(screen).contains("hello #sun"));
		pickOption(screen, 2);
		// The report is only sent after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast(screen, R.string.report_feed_done);
		// The server records the report against the reporting member, so the check uses my id, not
		// the author's.
		assertTrue(server.reported(feedId, me.getId()));
	}

	/** The second menu row hides another member's vibes but deletes my own vibe. */
	@Test
	public void secondOptionHidesTheAuthorOrDeletesMyOwnVibe() throws Exception {
		Store.Member bo = server.register("+15550002003", "secret1", "bo", "male");
		Store.Member me = server.register("+15550002004", "secret2", "cy", "female");
		long theirs = server.postFeed(bo.getToken(), "theirs", null, null, null);
		long mine = server.postFeed(me.getToken(), "mine", null, null, null);
		TestSupport.signIn("+15550002004", "secret2");

		FeedImageShowActivity screen = openFullScreen(theirs);
		pickOption(screen, 1);
		TestSupport.waitForToast(screen, R.string.hide_member_done);
		assertTrue(server.hides(me.getId(), bo.getId()));
		// Hiding the author leaves the full screen open.
		assertFalse(screen.isFinishing());

		// On my own vibe the same row deletes instead, and the screen closes.
		screen = openFullScreen(mine);
		pickOption(screen, 1);
		TestSupport.waitForToast(screen, R.string.delete_feed_done);
		assertTrue(server.feedDeleted(mine));
		assertTrue(screen.isFinishing());
		// The delete is announced as a sticky PostVibingEvent, which the test can read back
		// without subscribing.
		assertTrue(EventBus.getDefault().getStickyEvent(PostVibingEvent.class).postSuccessfully);
	}

	/** Sharing: the web link joins the text only for the platforms that need it; "share to chat" picks a chat. */
	@Test
	public void sharingRunsTheAppsCustomizationAndShareToChat() throws Exception {
		Store.Member di = server.register("+15550002005", "secret1", "di", "female");
		server.register("+15550002006", "secret2", "ed", "male");
		long feedId = server.postFeed(di.getToken(), "beach day", null, null, null);
		TestSupport.signIn("+15550002006", "secret2");

		FeedImageShowActivity screen = openFullScreen(feedId);
		pickOption(screen, 0);
		// Row 0 opens the share sheet as an AlertDialog whose list items are the share targets.
		AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String[] names = { "Twitter", "Wechat" };
		// Both platform items are clicked on the same sheet, and each platform's recorded share
		// params are read back below.
		for (String name : names) {
			shadowOf(sheet).clickOnItem(indexOf(sheet, name));
		}
		String webUrl = ShareSDK.getPlatform("Twitter").getSharedParams().get(0).getUrl();
		assertTrue(webUrl.length() > 0);
		// The first platform's text must be the body, a space, then the web link; the second
		// platform gets the bare body.
		assertEquals("beach day " + webUrl, ShareSDK.getPlatform("Twitter").getSharedParams().get(0).getText());
		assertEquals("beach day", ShareSDK.getPlatform("Wechat").getSharedParams().get(0).getText());

		// The share-to-chat label comes from resources, so it is looked up with getString.
		shadowOf(sheet).clickOnItem(indexOf(sheet, screen.getString(R.string.share_to_chat)));
		assertEquals(SelectConversionActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Finds a sheet row by comparing the string form of each adapter item with the label. It
	 * throws AssertionError instead of returning a sentinel, so a missing label fails the test at
	 * once.
	 */
	private static int indexOf(AlertDialog sheet, String label) {
		ListView items = sheet.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				return i;
			}
		}
		throw new AssertionError("no share item " + label);
	}
}
