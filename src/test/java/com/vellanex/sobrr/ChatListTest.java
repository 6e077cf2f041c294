/*
 * A Robolectric test of the chat tab's list, run against a BackendServer. Before any sign-in, two
 * members became friends there and one sent the other a text chat. After signing in, the list must
 * show that conversation with its single received message, and the server must no longer hold the
 * chat. A tap must open ChatActivity for the friend, and the first option of a long press must
 * delete the conversation.
 */
package com.vellanex.sobrr;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Chat: the chat tab's list: a chat the server held is fetched, opened, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

	private static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;

	@BeforeClass
	public static void friendWroteWhileAway() throws Exception {
		server = TestSupport.startServer();
		me = server.register("+15550005001", "secret1", "ann", "female");
		bob = server.register("+15550005002", "secret2", "bob", "male");
		// The second member sends the friend request and the first accepts it, so they are friends
		// before the chat is sent.
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
		// The chat is left on the server while no app is signed in, so it can reach the device
		// only by being fetched.
		server.sendChat(bob.getId(), "text", "are you there", "", me.getId());
	}

	@Test
	public void offlineChatFetchedOpenedAndDeleted() throws Exception {
		final UsMainActivity main = ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");
		final ListView list = (ListView) main.getChatListFragment().getView().findViewById(R.id.fragment_chat_list);
		final String bobId = String.valueOf(bob.getId());
		// The wait also checks the message count, not only that one row exists, before the message
		// is inspected.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() == 1 && ((EMConversation) list.getItemAtPosition(0)).getMsgCount() == 1;
			}
		});
		EMConversation conversation = (EMConversation) list.getItemAtPosition(0);
		assertEquals(bobId, conversation.getUserName());
		EMMessage message = conversation.getLastMessage();
		assertEquals(EMMessage.Direct.RECEIVE, message.direct);
		assertEquals(bobId, message.getFrom());
		assertEquals("are you there", ((TextMessageBody) message.getBody()).getMessage());

		// Taken over from the server, which then holds it no more.
		final JSONObject[] left = new JSONObject[1];
		// The callback stores the response in the array so the wait below can see it.
		NetworkUtil.getChats("", new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				left[0] = response;
			}
		});
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return left[0] != null;
			}
		});
		// An empty BACKEND_CHATS array shows that the earlier fetch removed the chat from the
		// server.
		assertEquals(0, left[0].getJSONArray(NetworkConstants.BACKEND_CHATS).length());

		// A tap opens the chat.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		// The chat screen must receive chatType 1 and the friend's id as userId.
		assertEquals(1, open.getIntExtra("chatType", 0));
		assertEquals(bobId, open.getStringExtra("userId"));

		// A long press offers "delete", which drops the conversation.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's first option is taken as delete; the looper is idled so the list's update
		// runs before the count is read.
		options.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
		// The conversation may stay in EMChatManager's map, but only with no messages.
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(bobId)
				&& EMChatManager.getInstance().getAllConversations().get(bobId).getMsgCount() > 0);
	}
}
