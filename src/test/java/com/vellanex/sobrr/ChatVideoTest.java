/*
 * Sends a short video from the chat preview screen and checks the message relayed to the friend
 * carries the uploaded video's address on the test server and a thumbnail address under it. Setup
 * registers two friends and points ChatTextTest's shared server at this class's server so its
 * helpers can be reused. The test opens the chat first through ChatTextTest.openChatWith, then
 * builds the preview screen directly with the file path, taps send and polls the relay.
 */
package com.vellanex.sobrr;

import android.content.Intent;

import com.vellanex.sobrr.base.activity.ChatPreviewActivity;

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
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertTrue;

/** Chat: a video sent in a chat, in a JVM of its own as each chat sign-in keeps its relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatVideoTest {

	private static BackendServer server;
	private static Store.Member me;
	private static Store.Member bob;

	@BeforeClass
	public static void membersWhoAreFriends() throws Exception {
		server = TestSupport.startServer();
		// ChatTextTest's helpers read the relay through this static field, so it must be set
		// before they are used.
		ChatTextTest.server = server;
		me = server.register("+15550003101", "secret1", "ann", "female");
		bob = server.register("+15550003102", "secret2", "bob", "male");
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(bob.getId(), me.getId()), true);
	}

	/** A video previewed and sent goes out with the address of its upload and a thumbnail there. */
	@Test
	public void videoSentCarriesItsAddress() throws Exception {
		UsMainActivity main = ChatTextTest.signInAndOpenMain(me.getPhone(), "secret1");
		// Opening the chat with bob first makes his chat the one the preview's send goes to.
		ChatTextTest.openChatWith(main, bob.getId());
		// A small file written under the app's cache directory gives the preview a real path to
		// upload.
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		OutputStream out = new FileOutputStream(clip);
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		out.close();
		Intent previewIntent = new Intent(RuntimeEnvironment.getApplication(), ChatPreviewActivity.class);
		// The preview screen receives the video only as this file path extra.
		previewIntent.putExtra("videoPath", clip.getAbsolutePath());
		ChatPreviewActivity preview = Robolectric.buildActivity(ChatPreviewActivity.class, previewIntent).setup().get();
		preview.findViewById(R.id.activity_chat_preview_send).performClick();

		final JSONObject[] sent = new JSONObject[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONArray relayed = ChatTextTest.relayedTo(bob);
				// Scans every relayed message and keeps the attributes of the last one with
				// chatType 3, since other messages may be held for bob as well.
				for (int i = 0; i < relayed.length(); i++) {
					JSONObject attributes = relayed.getJSONObject(i).getJSONObject("attributes");
					// optInt yields 0 when chatType is absent, so messages without it are skipped
					// instead of throwing.
					if (attributes.optInt("chatType") == 3) {
						sent[0] = attributes;
					}
				}
				return sent[0] != null;
			}
		});
		String remoteUrl = sent[0].getString("remoteUrl");
		// The upload address must lie on the test server, which shows the file was uploaded rather
		// than sent as a local path.
		assertTrue(remoteUrl.startsWith(server.getAddress()));
		// The thumbnail address begins with the video's own address, so both point at the same
		// upload.
		assertTrue(sent[0].getString("thumbnailUrl").startsWith(remoteUrl));
	}
}
