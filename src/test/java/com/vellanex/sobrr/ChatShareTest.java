/*
 * Walks the full path of sharing a friend's image vibe into chat with him, from the full-screen
 * vibe through the share sheet and conversation picker to the message that reaches the relay.
 * Setup makes ann and bob friends, stores a picture on the server and posts it as bob's vibe. Bob
 * also sends a greeting first, so ann has exactly one conversation to pick from. The test then
 * checks the picker and vibe screens finish, the main screen opens bob's chat, and the message
 * relayed to bob carries the vibe's id as its attachment.
 */
package com.vellanex.sobrr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.chat.EMChatManager;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.activity.FeedImageShowActivity;
import com.vellanex.sobrr.base.activity.SelectConversionActivity;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: a friend's vibe shared from its full-screen view into the chat with that friend. */
@RunWith(RobolectricTestRunner.class)
public class ChatShareTest {

	private static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;
	private static long vibeId;

	@BeforeClass
	public static void friendWithAVibeWhoWrote() throws Exception {
		server = TestSupport.startServer();
		// ChatTextTest.relayedTo reads from this shared field, so it is pointed at this class's
		// server.
		ChatTextTest.server = server;
		me = server.register("+15550004001", "secret1", "ann", "female");
		bob = server.register("+15550004002", "secret2", "bob", "male");
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
		// A three-byte file is enough here, because the test checks only addresses and ids, not
		// the image.
		String picture = server.putFile("vibes", "sunset.jpg", new byte[] {1, 2, 3});
		// Posts the vibe as bob with body "sunset", the stored picture and category "image"; the
		// returned id is later matched against the shared attachment.
		vibeId = server.postFeed(bob.getToken(), "sunset", picture, "image", null);
		JSONObject hello = new JSONObject();
		hello.put("msgId", "bob-hello");
		hello.put("from", String.valueOf(bob.getId()));
		hello.put("to", String.valueOf(me.getId()));
		hello.put("chatType", "Chat");
		hello.put("body", "look at my vibe");
		// The greeting creates ann's conversation with bob; without it the picker would list no
		// conversation to share into.
		server.sendChatMessage(String.valueOf(bob.getId()), hello.toString(), String.valueOf(me.getId()));
	}

	@Test
	public void vibeSharedIntoAChat() throws Exception {
		UsMainActivity main = ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the greeting has been received, so that bob's conversation exists
				// before the picker reads the conversation list.
				return EMChatManager.getInstance().getConversation(String.valueOf(bob.getId())).getMsgCount() == 1;
			}
		});

		// The vibe in full screen, opened as its card opens it; its options offer "share".
		SobrrActionUtil.currentFeedBody = SpannableString.valueOf("sunset");
		// Extras as a vibe card passes them: the vibe's web and image addresses on the test
		// server, its id, poster, category, and a creation time in seconds.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), FeedImageShowActivity.class);
		open.putExtra("feedWebUrl", server.getAddress() + "/feeds/" + vibeId);
		open.putExtra("feedImageUrl", server.getAddress() + "/media/vibes/sunset.jpg");
		open.putExtra("feedId", vibeId);
		open.putExtra("feedMemberId", bob.getId());
		open.putExtra("feedMemberName", "bob");
		open.putExtra("feedCreateTime", System.currentTimeMillis() / 1000);
		open.putExtra("feedCategory", "image");
		open.putExtra("imageShowingType", 1);
		FeedImageShowActivity vibe = Robolectric.buildActivity(FeedImageShowActivity.class, open).setup().get();
		vibe.findViewById(R.id.activity_feed_image_options).performClick();
		// The options menu opens as a popup window, taken here as the latest one Robolectric
		// tracked.
		PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) options.getContentView().findViewById(R.id.layout_pop_list_view);
		// The first option is the one that opens the share sheet.
		items.performItemClick(null, 0, 0);

		// The share sheet's own entry, "share to chat", lists the conversations; bob's is picked.
		AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView platforms = sheet.getListView();
		// Share to chat is the last entry of the sheet's list, so its index is getCount() - 1.
		platforms.performItemClick(null, platforms.getCount() - 1, 0);
		SelectConversionActivity pick = Robolectric.buildActivity(SelectConversionActivity.class,
				shadowOf(vibe).getNextStartedActivity()).setup().get();
		ListView conversations = (ListView) pick.findViewById(R.id.activity_select_conversion_list);
		// Only bob's conversation exists, from the greeting, so the list holds one row.
		assertEquals(1, conversations.getCount());
		conversations.performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main thread by the confirm button, so the finish calls and
		// the main screen's start of the chat have happened before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pick.isFinishing());
		assertTrue(vibe.isFinishing());

		// The main screen opens that chat, which sends the vibe to bob.
		Intent chatIntent = shadowOf(main).getNextStartedActivity();
		// The chat to open is handed back to the main screen, which starts ChatActivity with bob's
		// id as the userId extra.
		assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
		assertEquals(String.valueOf(bob.getId()), chatIntent.getStringExtra("userId"));
		// Building the chat screen is what sends the pending vibe, so the relay check below
		// depends on this setup.
		Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
		// A one-element array lets the anonymous Callable hand the fetched messages back to the
		// test.
		final JSONArray[] relayed = new JSONArray[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				relayed[0] = ChatTextTest.relayedTo(bob);
				return relayed[0].length() > 0;
			}
		});
		JSONObject attributes = relayed[0].getJSONObject(0).getJSONObject("attributes");
		// The shared vibe is marked by chatType 5 in the message attributes, which sets it apart
		// from a plain text.
		assertEquals(5, attributes.getInt("chatType"));
		// The attachment is a JSON string in its own right, so it is parsed again to read the vibe
		// id.
		assertEquals(vibeId, new JSONObject(attributes.getString("attachment")).getLong("id"));
	}
}
