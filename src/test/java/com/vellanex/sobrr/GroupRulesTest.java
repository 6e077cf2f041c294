/*
 * Tests group chat from the side of a member who does not own the group. groupChatFromBob saves a
 * group on the local backend and sends a welcome message into it. It waits until that group heads
 * the signed-in member's chat list, then opens it. A counter gives each call a fresh group id. One
 * test tags a member with "@" and checks the relayed attributes. The other saves the group again
 * without the signed-in member, sends a removal notice, and expects the chat to close.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.widget.ListView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.activity.SelectMemberActivity;
import com.vellanex.sobrr.base.widget.chatinputmenu.ChatInputMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Chat: a group another member made: tagging a member with "@", and being taken out. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

	private static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;
	private static Store.Member cat;
	/**
	 * Incremented before use, so with the "77" prefix the calls get group ids 771, 772 and so on,
	 * one per call.
	 */
	private static int groups;

	@BeforeClass
	public static void threeFriends() throws Exception {
		server = TestSupport.startServer();
		ChatTextTest.server = server;
		me = server.register("+15550007001", "secret1", "ann", "female");
		bob = server.register("+15550007002", "secret2", "bob", "male");
		cat = server.register("+15550007003", "secret3", "cat", "female");
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(cat.getId(), me.getId()), true);
	}

	/** Bob makes a group with ann and cat and writes in it, as his app would; ann opens it from her chat list. */
	private static ChatActivity groupChatFromBob() throws Exception {
		UsMainActivity main = ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");
		final String groupId = "77" + (++groups);
		String bobId = String.valueOf(bob.getId());
		server.saveChatGroup(groupId, "", "", bobId, bobId, String.valueOf(me.getId()), String.valueOf(cat.getId()));
		// The welcome message is built as a group chat message addressed to the group id, with the
		// sender's name in its attributes.
		JSONObject hello = new JSONObject();
		hello.put("msgId", "bob-" + groupId);
		hello.put("from", bobId);
		hello.put("to", groupId);
		hello.put("chatType", "GroupChat");
		hello.put("body", "welcome");
		hello.put("attributes", new JSONObject().put("senderName", "bob"));
		// Relayed to the two other members, so the signed-in member's chat list gets a
		// conversation for the group.
		server.sendChatMessage(bobId, hello.toString(), String.valueOf(me.getId()), String.valueOf(cat.getId()));
		final ListView list = (ListView) main.getChatListFragment().getView().findViewById(R.id.fragment_chat_list);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the top row is this group's conversation, so an older group from the
				// other test cannot satisfy it.
				return list.getCount() > 0 && ((EMConversation) list.getItemAtPosition(0)).getUserName().equals(groupId);
			}
		});
		// Opening the first row yields an intent whose userId extra is the group id, as the
		// removal test reads back.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(2, open.getIntExtra("chatType", 0));
		return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
	}

	@Test
	public void anAtTagsThePickedMemberOnly() throws Exception {
		ChatActivity chat = groupChatFromBob();
		// Called once beforehand with its result dropped; the check below then reads the first
		// relayed entry as the tagged message.
		ChatTextTest.relayedTo(cat);
		ChatInputMenu input = (ChatInputMenu) chat.findViewById(R.id.activity_chat_input_menu);
		// Typing a lone "@" is expected to start the member picker with selectMemberEventType 4.
		input.inputEditText.setText("@");
		Intent pickIntent = shadowOf(chat).getNextStartedActivity();
		assertEquals(4, pickIntent.getIntExtra("selectMemberEventType", 0));
		SelectMemberActivity pick = Robolectric.buildActivity(SelectMemberActivity.class, pickIntent).setup().get();
		ChatTextTest.tapMember((ListView) pick.findViewById(R.id.member_list), cat.getId());
		// The pick inserts "@cat " with a trailing space, so the appended text follows directly.
		assertEquals("@cat ", input.inputEditText.getText().toString());
		input.inputEditText.append("and bob, lunch?");
		input.findViewById(R.id.chat_input_menu_send_button).performClick();
		final JSONArray[] relayed = new JSONArray[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				relayed[0] = ChatTextTest.relayedTo(cat);
				return relayed[0].length() > 0;
			}
		});
		JSONObject attributes = relayed[0].getJSONObject(0).getJSONObject("attributes");
		// memberIds must hold only cat's id, even though the text also mentions bob, because only
		// picked members are tagged.
		assertEquals(String.valueOf(cat.getId()), attributes.getString("memberIds"));
		assertEquals("ann", attributes.getString("senderName"));
	}

	@Test
	public void takenOutOfTheGroupItsChatCloses() throws Exception {
		final ChatActivity chat = groupChatFromBob();
		final String groupId = chat.getIntent().getStringExtra("userId");
		String bobId = String.valueOf(bob.getId());
		// The group is saved again without the signed-in member, and the removal notice goes to
		// that member alone.
		server.saveChatGroup(groupId, "", "", bobId, bobId, String.valueOf(cat.getId()));
		JSONObject notice = new JSONObject();
		notice.put("groupEvent", "removed");
		notice.put("groupId", groupId);
		notice.put("groupName", "");
		server.sendChatMessage(bobId, notice.toString(), String.valueOf(me.getId()));
		// The chat is still open right after sending, so its closing must come from the notice
		// arriving later.
		assertFalse(chat.isFinishing());
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.isFinishing();
			}
		});
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
	}
}
