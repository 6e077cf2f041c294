/*
 * Robolectric tests of photos in chat, run against a BackendServer on which two members are
 * friends. On the sending side, the input menu's photo item opens the gallery, then
 * ChatPhotoPreviewActivity sends the picture, which is uploaded and relayed to the friend. On the
 * receiving side, the test posts a photo message as the friend's app would; tapped in the chat
 * list, it opens ChatShowActivity, which counts down, sends a read ack and closes. A second test
 * checks that the GIF search matches uploaded GIF names. ChatTextTest's helpers are reused, with
 * its server field set here to this class's server.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.activity.ChatPhotoPreviewActivity;
import com.vellanex.sobrr.base.activity.ChatShowActivity;
import com.vellanex.sobrr.base.activity.SearchGifActivity;
import com.vellanex.sobrr.base.imageselect.ImageSelectActivity;
import com.vellanex.sobrr.base.widget.chatinputmenu.ChatExtendMenu;
import com.vellanex.sobrr.base.widget.chatrow.ChatRow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: a photo previewed and sent, and a received one shown with its countdown and read ack. */
@RunWith(RobolectricTestRunner.class)
public class ChatPhotoTest {

	private static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;

	@BeforeClass
	public static void membersWhoAreFriends() throws Exception {
		server = TestSupport.startServer();
		// ChatTextTest.server is set to this class's server because the helpers called below
		// belong to ChatTextTest.
		ChatTextTest.server = server;
		me = server.register("+15550003001", "secret1", "ann", "female");
		bob = server.register("+15550003002", "secret2", "bob", "male");
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
	}

	/**
	 * Searches the view tree depth-first, in child order, and returns the first ChatExtendMenu
	 * found, or null if there is none under view.
	 */
	private static ChatExtendMenu extendMenu(View view) {
		if (view instanceof ChatExtendMenu) {
			return (ChatExtendMenu) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ChatExtendMenu found = extendMenu(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void photoPreviewedSentAndShownWithCountdown() throws Exception {
		UsMainActivity main = ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");
		final ChatActivity chat = ChatTextTest.openChatWith(main, bob.getId());

		// The "+" menu's photo item opens the gallery in preview mode.
		chat.findViewById(R.id.chat_input_menu_extend_button).performClick();
		// Item 0 of the extend menu is the photo item, and the intent it starts must ask the
		// gallery for preview mode.
		ChatExtendMenu menu = extendMenu(chat.findViewById(R.id.activity_chat_input_menu));
		menu.performItemClick(null, 0, 0);
		Intent gallery = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageSelectActivity.class.getName(), gallery.getComponent().getClassName());
		assertTrue(gallery.getBooleanExtra("isPreview", false));

		// A picture picked there is previewed (the gallery passes its path), then sent.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		// A real 40 by 40 JPEG is written so the preview has a file it can decode. The gallery's
		// result is reproduced by starting the preview directly with the image_path extra.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		OutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent previewIntent = new Intent(RuntimeEnvironment.getApplication(), ChatPhotoPreviewActivity.class);
		previewIntent.putExtra("image_path", picture.getAbsolutePath());
		ChatPhotoPreviewActivity preview = Robolectric.buildActivity(ChatPhotoPreviewActivity.class, previewIntent).setup().get();
		assertNotNull(((ImageView) preview.findViewById(R.id.activity_chat_photo_preview_image)).getDrawable());
		// The action bar's right text sends the photo and closes the preview.
		preview.findViewById(R.id.action_bar_right_text).performClick();
		assertTrue(preview.isFinishing());

		// Uploaded, and relayed to bob with the address of the upload.
		final JSONArray[] relayed = new JSONArray[1];
		// Messages relayed to the friend are polled until one appears. Its attributes must carry
		// chatType 1 and a remoteUrl on this server, which shows that the upload went there.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				relayed[0] = ChatTextTest.relayedTo(bob);
				return relayed[0].length() > 0;
			}
		});
		JSONObject sent = relayed[0].getJSONObject(0).getJSONObject("attributes");
		assertEquals(1, sent.getInt("chatType"));
		String remoteUrl = sent.getString("remoteUrl");
		assertTrue(remoteUrl.startsWith(server.getAddress()));

		// Bob's app sends a photo back; tapped in the list, it downloads and shows with a countdown.
		JSONObject photo = new JSONObject();
		photo.put("msgId", "bob-photo");
		photo.put("from", String.valueOf(bob.getId()));
		photo.put("to", String.valueOf(me.getId()));
		photo.put("chatType", "Chat");
		photo.put("body", "not used");
		// The attributes reuse the same remoteUrl, so the download on tap fetches the file
		// uploaded above.
		photo.put("attributes", new JSONObject().put("chatType", 1).put("remoteUrl", remoteUrl).put("desc", ""));
		server.sendChatMessage(String.valueOf(bob.getId()), photo.toString(), String.valueOf(me.getId()));
		final ListView list = (ListView) chat.findViewById(R.id.chat_message_list_view);
		// Two rows are expected: the photo sent above and the one just received.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() == 2;
			}
		});
		((ChatRow) list.getAdapter().getView(1, null, list)).bubbleLayout.performClick();
		// The tap on row 1's bubble downloads before opening the next screen, so the next started
		// activity is polled for instead of read once.
		final Intent[] show = new Intent[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				show[0] = shadowOf(chat).getNextStartedActivity();
				return show[0] != null;
			}
		});
		assertEquals(ChatShowActivity.class.getName(), show[0].getComponent().getClassName());
		final ChatShowActivity shown = Robolectric.buildActivity(ChatShowActivity.class, show[0]).setup().get();
		final TextView countdown = (TextView) shown.findViewById(R.id.countdown_text);
		// Each poll advances the main looper by one second so the countdown's timer ticks. The
		// text is parsed as a number, and the wait ends once it reads below 30.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				// The count starts at 30 or 29 (timer ticks), then goes down.
				return countdown.getText().length() > 0 && Integer.parseInt(countdown.getText().toString()) < 30;
			}
		});

		// Bob's app hears that the photo was read; the screen closes when the count ends.
		final JSONArray[] toBob = new JSONArray[1];
		// The read ack is relayed to the friend with the photo's msgId.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				toBob[0] = ChatTextTest.relayedTo(bob);
				return toBob[0].length() > 0;
			}
		});
		assertEquals("read", toBob[0].getJSONObject(0).getString("ack"));
		assertEquals("bob-photo", toBob[0].getJSONObject(0).getString("msgId"));
		// A further 30 seconds of looper time lets the countdown reach its end, after which the
		// screen must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(shown.isFinishing());
	}

	/** A GIF search finds the uploaded GIFs whose name holds the query. */
	@Test
	public void gifSearchFindsAnUploadedGif() throws Exception {
		// Two GIFs are uploaded and only one name holds "cat", so a grid of exactly one item shows
		// the query filters by name.
		server.putFile("gifs", "dancing-cat.gif", "GIF89a-dancing".getBytes("US-ASCII"));
		server.putFile("gifs", "sleeping-dog.gif", "GIF89a-sleeping".getBytes("US-ASCII"));
		// The user signs in through TestSupport without opening the main screen, since the search
		// screen is built directly.
		TestSupport.signIn(me.getPhone(), "secret1");
		SearchGifActivity search = Robolectric.buildActivity(SearchGifActivity.class).setup().get();
		EditText query = (EditText) search.findViewById(R.id.activity_search_gif_edit);
		query.setText("cat");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final GridView grid = (GridView) search.findViewById(R.id.activity_search_gif_grid);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getCount() == 1;
			}
		});
	}
}
