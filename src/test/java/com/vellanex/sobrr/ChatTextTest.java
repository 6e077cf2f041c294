/*
 * Tests a one-to-one text between two friends in both directions and provides helpers that the
 * other chat tests reuse. signInAndOpenMain signs in, builds the main screen and waits until chat
 * is logged in and the friends list is loaded. openChatWith drives the chat tab's popup and member
 * picker to reach a ChatActivity. relayedTo reads what the test relay holds for a member. The
 * helpers depend on the static server field, which each chat test class assigns in its own setup
 * before using them.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.chat.EMChat;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.activity.SelectMemberActivity;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.widget.chatinputmenu.ChatInputMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: a 1:1 text sent to a crew member reaches the server, and the member's reply arrives. */
@RunWith(RobolectricTestRunner.class)
public class ChatTextTest {

	/**
	 * Package-private and static so the other chat test classes can point it at their own server;
	 * relayedTo builds its address from this field.
	 */
	static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;

	@BeforeClass
	public static void membersWhoAreFriends() throws Exception {
		server = TestSupport.startServer();
		me = server.register("+15550001001", "secret1", "ann", "female");
		bob = server.register("+15550001002", "secret2", "bob", "male");
		// bob sends the request and ann accepts it, making them friends, which is needed both for
		// the member picker to list bob and for the send to be allowed.
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
	}

	/** Signs in the way the sign-in screen does, then opens the main screen. */
	static UsMainActivity signInAndOpenMain(String phone, String password) throws Exception {
		TestSupport.signIn(phone, password);
		final UsMainActivity main = Robolectric.buildActivity(UsMainActivity.class).setup().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both must hold: chat must be logged in to send or receive, and the crew
				// fragment's friends must be loaded before the member picker can list them.
				return EMChat.getInstance().isLoggedIn() && main.getCrewFragment().hasGetFriend;
			}
		});
		return main;
	}

	/** What the other member's app would fetch from the chat relay. */
	static JSONArray relayedTo(Store.Member member) throws Exception {
		// Asks the test server's relay endpoint for the messages held for this member, the same
		// list their app would fetch.
		InputStream in = new URL(server.getAddress() + "/easemob/messages?user=" + member.getId()).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads in 4096-byte chunks until read returns -1 at end of stream, so a reply of any size
		// is collected whole.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Decodes the bytes as UTF-8 and returns the "messages" array of the reply object.
		return new JSONObject(out.toString("UTF-8")).getJSONArray("messages");
	}

	/** Taps the row of a member in a member list. */
	static void tapMember(ListView list, long memberId) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Skips rows that are not contacts or have no member, such as headers, and matches on
			// the member's remote id.
			if (item instanceof ContactItem && ((ContactItem) item).member != null
					&& ((ContactItem) item).member.getRemote_id() == memberId) {
				// Passes the row's real view rather than null, so a click handler that reads the
				// view still works.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// Fails the test if no row matched, rather than returning quietly.
		throw new AssertionError("no row for member " + memberId);
	}

	/** The chat tab's "+" popup, "single chat", the member picked: the chat the main screen opens. */
	static ChatActivity openChatWith(UsMainActivity main, long memberId) {
		main.getChatListFragment().showPop();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The single-chat entry starts the member picker, whose intent is then taken from the main
		// screen.
		pop.getContentView().findViewById(R.id.fragment_chat_pop_single).performClick();
		SelectMemberActivity select = Robolectric.buildActivity(SelectMemberActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		tapMember((ListView) select.findViewById(R.id.member_list), memberId);
		// Once a member is picked, the main screen starts the chat; the assertion checks that is
		// what was started.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
	}

	@Test
	public void textSentToAFriendAndReplyReceived() throws Exception {
		UsMainActivity main = signInAndOpenMain(me.getPhone(), "secret1");

		// The chat tab's "+" popup: a single chat with a picked crew member.
		final ChatActivity chat = openChatWith(main, bob.getId());
		// The chat screen shows bob's name, which confirms the chat opened with the picked member.
		assertTrue(TestSupport.texts(chat).contains("bob"));

		// Typed and sent: the relay holds it for bob.
		ChatInputMenu input = (ChatInputMenu) chat.findViewById(R.id.activity_chat_input_menu);
		input.inputEditText.setText("hi bob");
		input.findViewById(R.id.chat_input_menu_send_button).performClick();
		// A one-element array carries the fetched messages out of the anonymous Callable.
		final JSONArray[] relayed = new JSONArray[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Polls the relay until the send has reached it; the first entry is then ann's
				// text to bob.
				relayed[0] = relayedTo(bob);
				return relayed[0].length() > 0;
			}
		});
		assertEquals("hi bob", relayed[0].getJSONObject(0).getString("body"));
		assertEquals(String.valueOf(me.getId()), relayed[0].getJSONObject(0).getString("from"));

		// Bob's app answers through the relay; the reply shows in the open conversation.
		JSONObject reply = new JSONObject();
		reply.put("msgId", "bob-1");
		reply.put("from", String.valueOf(bob.getId()));
		reply.put("to", String.valueOf(me.getId()));
		reply.put("chatType", "Chat");
		reply.put("body", "hello ann");
		// The reply is pushed from bob to ann, the way bob's own app would send it through the
		// relay.
		server.sendChatMessage(String.valueOf(bob.getId()), reply.toString(), String.valueOf(me.getId()));
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestSupport.texts(chat).contains("hello ann");
			}
		});
		// The sent text is still shown beside the reply, so the incoming message was added to the
		// open chat.
		assertTrue(TestSupport.texts(chat).contains("hi bob"));
	}
}
