/*
 * Tests the comment screen of a vibe against the test backend: the list of members who cheered, a
 * reply that tags the commenter, deleting one's own comment, and paging. openComments opens the
 * screen as a vibe card does, by tapping its comment row, and keeps the controller so the
 * after-test step can close it. bodies reads the adapter and skips rows whose item id is 0, the
 * hint row above the comments, so waitForBodies counts only real comments.
 */
package com.vellanex.sobrr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.base.activity.CommentActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeComment;
import com.vellanex.sobrr.widget.UsVibeCard;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments on a vibe: who cheered, a tagged comment posted and deleted, pages of 20. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	private static BackendServer server;

	/** The open comment screen; closed after each test so it does not take the next test's events. */
	private ActivityController<CommentActivity> open;

	@After
	public void closeComments() {
		// The field is null if a test failed before a comment screen was opened.
		if (open != null) {
			// Takes the screen through pause, stop and destroy, so it stops taking events when the
			// next test starts.
			open.pause().stop().destroy();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	/** The vibe on a vibe card, as the app reads it; tapping its comment row opens its comments. */
	private CommentActivity openComments(long feedId) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// TestSupport puts the vibe with this id on a card hosted by a bare Activity, so the
		// card's own click opens comments.
		UsVibeCard card = TestSupport.onACard(host, feedId);
		card.findViewById(R.id.feed_comment_layout).performClick();
		// The intent the card started is what CommentActivity is built from, so the screen gets
		// the same extras as in the app.
		Intent intent = shadowOf(host).getNextStartedActivity();
		open = Robolectric.buildActivity(CommentActivity.class, intent).setup();
		return open.get();
	}

	private static List<String> bodies(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter is treated as an empty list, so waiting can start before the comments
		// have loaded.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Item id 0 marks the hint row, which is not a comment.
			if (adapter.getItemId(i) != 0) {
				out.add(((DBFreeComment) adapter.getItem(i)).getText());
			}
		}
		return out;
	}

	private static void waitForBodies(final ListView list, final int count) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Succeeds only at exactly this many comments; a load that goes past the count
				// does not satisfy the wait.
				return bodies(list).size() == count;
			}
		});
	}

	@Test
	public void whoCheeredShowsAndATaggedCommentIsPostedThenDeleted() throws Exception {
		Store.Member ann = server.register("+15550003001", "secret1", "ann", "female");
		Store.Member bob = server.register("+15550003002", "secret2", "bob", "male");
		server.register("+15550003003", "secret3", "cat", "female");
		long feedId = server.postFeed(ann.getToken(), "rainy day", null, null, null);
		// bob's cheer should make bob the single entry in the cheered list.
		server.giveAttitude(bob.getToken(), feedId, "cheer");
		server.postComment(bob.getToken(), feedId, "so grey");
		// cat, who neither posted nor commented, is the signed-in viewer.
		TestSupport.signIn("+15550003003", "secret3");

		final CommentActivity screen = openComments(feedId);
		final ListView list = (ListView) screen.findViewById(R.id.comment_list);
		// Waits for bob's comment to load before reading the rest of the screen.
		waitForBodies(list, 1);
		final RecyclerView cheered = (RecyclerView) screen.findViewById(R.id.cheered_member_list_scroll_view);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cheered.getAdapter() != null && cheered.getAdapter().getItemCount() == 1;
			}
		});
		// The count text starts with "1 ", matching one cheering member.
		assertTrue(((TextView) screen.findViewById(R.id.cheered_member_number_textview)).getText().toString().startsWith("1 "));

		// Tapping bob's comment starts a reply that tags him.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		EditText compose = (EditText) screen.findViewById(R.id.compose_comment_edit_text);
		// The tap fills the compose box with "@" plus bob's name and a space, so the text appended
		// next follows the tag.
		assertEquals("@bob ", compose.getText().toString());
		compose.append("me too");
		((Button) screen.findViewById(R.id.post_comment_button)).performClick();
		waitForBodies(list, 2);
		// cat's new comment comes after bob's, at index 1.
		DBFreeComment mine = (DBFreeComment) list.getAdapter().getItem(1);
		assertEquals("@bob me too", mine.getText());
		// The posted comment records bob among its tagged members, not only in its text.
		assertTrue(mine.getTaggedMembers().contains("bob"));

		// The long-click listener is called directly with position 1, cat's own comment.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
		// Confirming the dialog deletes the comment; the list then shrinks back to bob's comment
		// alone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForBodies(list, 1);
		assertEquals("so grey", bodies(list).get(0));
	}

	/** Twenty comments make a page; the hint row above them loads the older ones. Others' comments offer no delete. */
	@Test
	public void theHintRowLoadsTheOlderPageAndOthersCommentsCannotBeDeleted() throws Exception {
		Store.Member dan = server.register("+15550003004", "secret1", "dan", "male");
		server.register("+15550003005", "secret2", "eve", "female");
		long feedId = server.postFeed(dan.getToken(), "quiz night", null, null, null);
		// Twenty-one comments, one more than a page, so the oldest one falls onto a second page.
		for (int i = 0; i < 21; i++) {
			server.postComment(dan.getToken(), feedId, "answer " + i);
		}
		TestSupport.signIn("+15550003005", "secret2");

		CommentActivity screen = openComments(feedId);
		ListView list = (ListView) screen.findViewById(R.id.comment_list);
		// The first page holds twenty comments.
		waitForBodies(list, 20);
		// Row 0 is the hint row, marked by its item id of 0.
		assertEquals(0, list.getAdapter().getItemId(0));
		// The newest twenty are shown oldest first, from "answer 1" to "answer 20", so "answer 0"
		// is not yet loaded.
		assertEquals("answer 1", bodies(list).get(0));
		assertEquals("answer 20", bodies(list).get(19));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
		// eve did not write the comment, so a long click opens no delete dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Tapping the hint row loads the older page.
		list.performItemClick(null, 0, 0);
		waitForBodies(list, 21);
		// The loaded older comment is added at the top, ahead of "answer 1".
		assertEquals("answer 0", bodies(list).get(0));
		// With all comments loaded, the top row is a comment and no hint row is shown.
		assertTrue(list.getAdapter().getItemId(0) != 0);
	}
}
