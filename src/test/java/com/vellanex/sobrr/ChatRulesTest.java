/*
 * Checks two chat rules against a local test backend. A member who is not a friend can reach the
 * chat list with an incoming text, but a reply to him is refused with a toast, and only a read
 * receipt reaches him. A text from another member while a different chat is open raises a
 * notification and stays out of that chat. The class setup makes ann and bob friends and leaves
 * dan a stranger; relayText plays another member's app by pushing a message to ann.
 */
package com.vellanex.sobrr;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.easemob.chat.EMConversation;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.widget.chatinputmenu.ChatInputMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat: who may be written to, and where a message for another chat goes. Each test signs in
 * afresh: Robolectric gives each test method a new Application.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

	private static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;
	private static Store.Member dan;

	@BeforeClass
	public static void aFriendAndAStranger() throws Exception {
		server = TestSupport.startServer();
		// ChatTextTest's helpers read the relay through its static server field, so it must point
		// at this class's server before they are called.
		ChatTextTest.server = server;
		me = server.register("+15550006001", "secret1", "ann", "female");
		bob = server.register("+15550006002", "secret2", "bob", "male");
		dan = server.register("+15550006003", "secret3", "dan", "male");
		// bob asks and ann accepts, so only ann and bob are friends; dan has no request either
		// way.
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
	}

	/**
	 * Builds the message JSON in the shape the relay delivers, always addressed to ann, and sends
	 * it as from the given member; the id lets a later assertion match the read receipt to this
	 * message.
	 */
	private static void relayText(Store.Member from, String id, String text) throws Exception {
		JSONObject message = new JSONObject();
		message.put("msgId", id);
		message.put("from", String.valueOf(from.getId()));
		message.put("to", String.valueOf(me.getId()));
		message.put("chatType", "Chat");
		message.put("body", text);
		server.sendChatMessage(String.valueOf(from.getId()), message.toString(), String.valueOf(me.getId()));
	}

	@Test
	public void aStrangersUnreadChatIsListedButNoReplyGoesOut() throws Exception {
		UsMainActivity main = ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");
		final ListView list = (ListView) main.getChatListFragment().getView().findViewById(R.id.fragment_chat_list);
		relayText(dan, "dan-1", "remember me?");
		// The conversation arrives asynchronously, so polling until dan's row shows in the list
		// keeps the lookup below from running too early.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getCount(); i++) {
					if (((EMConversation) list.getItemAtPosition(i)).getUserName().equals(String.valueOf(dan.getId()))) {
						return true;
					}
				}
				return false;
			}
		});
		// The loop has no upper bound because the wait above has already proven that a row for dan
		// exists.
		int row = 0;
		while (!((EMConversation) list.getItemAtPosition(row)).getUserName().equals(String.valueOf(dan.getId()))) {
			row++;
		}
		// The click makes the main screen start the chat; the started intent is then used to build
		// that ChatActivity.
		list.performItemClick(null, row, row);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ChatInputMenu input = (ChatInputMenu) chat.findViewById(R.id.activity_chat_input_menu);
		input.inputEditText.setText("who are you");
		input.findViewById(R.id.chat_input_menu_send_button).performClick();
		// The send is refused in the app itself, with the not-friend string shown as the latest
		// toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_not_friend), ShadowToast.getTextOfLatestToast());
		// Gives any send still in progress time to reach the relay, so that the count below would
		// see a stray message.
		Thread.sleep(500);
		// Dan hears that his text was read, and nothing else.
		JSONArray toDan = ChatTextTest.relayedTo(dan);
		// Exactly one entry: opening the chat sent a read acknowledgement for dan-1, and the
		// refused text added nothing.
		assertEquals(1, toDan.length());
		assertEquals("read", toDan.getJSONObject(0).getString("ack"));
		assertEquals("dan-1", toDan.getJSONObject(0).getString("msgId"));
	}

	@Test
	public void aMessageForAnotherChatIsNotShownButNotified() throws Exception {
		final ChatActivity chat = ChatTextTest.openChatWith(ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1"), bob.getId());
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notifications left by sign-in, so the wait below counts only the one raised by
		// dan's text.
		notifications.cancelAll();
		relayText(dan, "dan-2", "still there?");
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A shadow count of 1 means dan's text was posted as a notification while bob's
				// chat was open.
				return shadowOf(notifications).size() == 1;
			}
		});
		assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().endsWith("still there?"));
		// The open chat with bob has no messages, so dan's text was not added to it.
		assertEquals(0, ((ListView) chat.findViewById(R.id.chat_message_list_view)).getCount());
		assertTrue(!TestSupport.texts(chat).contains("still there?"));
	}
}
