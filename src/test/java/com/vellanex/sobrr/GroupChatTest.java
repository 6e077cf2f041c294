/*
 * Tests group chat against a local backend. A one-time setup registers three members and makes the
 * last two friends of the first, whom every test signs in as. One test builds a group from the
 * chat tab's popup through the multi-member picker, then renames it through its chat, detail and
 * rename screens, and finally leaves it. The other test builds a group from the hidden screen's
 * picker, with the result handed back by hand. The server is also put into ChatTextTest's static
 * field, so that class's sign-in and relay helpers talk to this server.
 */
package com.vellanex.sobrr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.activity.ChatGroupDetailActivity;
import com.vellanex.sobrr.base.activity.HideActivity;
import com.vellanex.sobrr.base.activity.SelectMultiMemberActivity;
import com.vellanex.sobrr.base.activity.UserNameActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Chat: a group made from the chat tab with two crew members, renamed and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	private static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;
	private static Store.Member cat;

	@BeforeClass
	public static void memberWithTwoFriends() throws Exception {
		server = TestSupport.startServer();
		// ChatTextTest's helpers read this static field, so it must be set before any of them is
		// called.
		ChatTextTest.server = server;
		me = server.register("+15550002001", "secret1", "ann", "female");
		bob = server.register("+15550002002", "secret2", "bob", "male");
		cat = server.register("+15550002003", "secret3", "cat", "female");
		// Each friendship is a request from the other member to me, followed by my acceptance of
		// that request's id.
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(cat.getId(), me.getId()), true);
	}

	/**
	 * Clicks the row whose member has the given remote id, by asking the adapter for that row's
	 * view and clicking it. A view built this way is not attached to the list, so only a click
	 * listener set on the row view itself reacts.
	 */
	private static void tapRow(ListView list, long memberId) {
		for (int i = 0; i < list.getCount(); i++) {
			// Every item is cast to DBFreeMember, so any other item type in the list throws
			// ClassCastException.
			if (((DBFreeMember) list.getItemAtPosition(i)).getRemote_id() == memberId) {
				list.getAdapter().getView(i, null, list).performClick();
				return;
			}
		}
		throw new AssertionError("no row for member " + memberId);
	}

	@Test
	public void groupMadeRenamedAndLeft() throws Exception {
		UsMainActivity main = ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");

		// The chat tab's "+" popup: a group with bob and cat.
		main.getChatListFragment().showPop();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.fragment_chat_pop_group).performClick();
		final SelectMultiMemberActivity select = Robolectric.buildActivity(SelectMultiMemberActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView crew = (ListView) select.findViewById(R.id.activity_select_multi_list);
		tapRow(crew, bob.getId());
		tapRow(crew, cat.getId());
		select.findViewById(R.id.action_bar_right_text).performClick();
		// The chat intent is only read after the picker is finishing, so it has been started by
		// then.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return select.isFinishing();
			}
		});
		Intent open = shadowOf(select).getNextStartedActivity();
		// The test expects chatType 2 for this group chat, with the group id carried in the userId
		// extra.
		assertEquals(2, open.getIntExtra("chatType", 0));
		final String groupId = open.getStringExtra("userId");
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		// List.equals compares in order: me first, then the members in the order their rows were
		// tapped.
		assertEquals(Arrays.asList(String.valueOf(me.getId()), String.valueOf(bob.getId()), String.valueOf(cat.getId())),
				group.getMembers());
		// Bob's app hears of the new group through the relay.
		final JSONArray[] toBob = new JSONArray[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				toBob[0] = ChatTextTest.relayedTo(bob);
				return toBob[0].length() > 0;
			}
		});
		// Only the first relayed entry is checked, and it must name the new group.
		assertEquals(groupId, toBob[0].getJSONObject(0).getString("groupId"));

		// The group chat, its detail screen, and a new name through the rename screen.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		chat.findViewById(R.id.action_bar_right_icon).performClick();
		final ChatGroupDetailActivity detail = Robolectric.buildActivity(ChatGroupDetailActivity.class,
				shadowOf(chat).getNextStartedActivity()).setup().get();
		detail.findViewById(R.id.activity_chat_group_detail_group_name).performClick();
		final UserNameActivity rename = Robolectric.buildActivity(UserNameActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) rename.findViewById(R.id.username_edittext)).setText("hikers");
		rename.findViewById(R.id.action_bar_right_text).performClick();
		// The rename is complete once its screen finishes; the group name in the chat SDK is
		// checked first.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rename.isFinishing();
			}
		});
		assertEquals("hikers", EMGroupManager.getInstance().getGroup(groupId).getGroupName());
		// The detail screen's label is polled separately from the group name.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) detail.findViewById(R.id.activity_chat_group_detail_group_name_text)).getText()
						.toString().equals("hikers");
			}
		});

		// Leaving as its owner dissolves the group: it is gone here, and cat's app is told.
		detail.findViewById(R.id.activity_chat_group_detail_quit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		// After leaving, the group manager no longer returns the group.
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
		final JSONArray[] toCat = new JSONArray[1];
		// Cat's relay can hold earlier notices, such as the creation one, so every entry is
		// scanned for a destroyed event with this group's id.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				toCat[0] = ChatTextTest.relayedTo(cat);
				for (int i = 0; i < toCat[0].length(); i++) {
					JSONObject notice = toCat[0].getJSONObject(i);
					if ("destroyed".equals(notice.optString("groupEvent")) && groupId.equals(notice.optString("groupId"))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The hidden screen's "create group": made with the members its picker returns. */
	@Test
	public void hiddenScreenGroupHoldsThePickedMembers() throws Exception {
		// The static member and the server are reused from setup, so this test adds its own friend
		// on top of any earlier state.
		Store.Member dan = server.register("+15550002004", "secret4", "dan", "male");
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(dan.getId(), me.getId()), true);
		ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");
		HideActivity hidden = Robolectric.buildActivity(HideActivity.class).setup().get();
		hidden.findViewById(R.id.groupChat).performClick();
		// The hidden screen starts the picker for a result. The picker is built from that intent,
		// and its result code and intent are fed back with receiveResult, because Robolectric does
		// not route results between activities.
		ShadowActivity.IntentForResult pick = shadowOf(hidden).getNextStartedActivityForResult();
		final SelectMultiMemberActivity select = Robolectric.buildActivity(SelectMultiMemberActivity.class, pick.intent)
				.setup().get();
		tapRow((ListView) select.findViewById(R.id.activity_select_multi_list), dan.getId());
		select.findViewById(R.id.action_bar_right_text).performClick();
		shadowOf(hidden).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		final List<String> members = Arrays.asList(String.valueOf(me.getId()), String.valueOf(dan.getId()));
		// Groups from the other test can still exist, so every group is searched for an exact,
		// ordered member list of me and then dan.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
					if (group.getMembers().equals(members)) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
