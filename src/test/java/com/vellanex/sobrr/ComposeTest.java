/*
 * Drives the compose flow end to end under Robolectric against a local backend. Each test signs
 * in, opens the main screen and walks the screens by hand: it builds each started activity from
 * the intent captured by the launching activity's shadow, then hands that activity's result back
 * with receiveResult. A fake media store feeds the gallery pickers, and posts are checked on the
 * server through the app's own feed request. The account is registered once for the class and
 * shared by all three tests.
 */
package com.vellanex.sobrr;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.vellanex.sobrr.activity.UsComposeFeedActivity;
import com.vellanex.sobrr.base.activity.CameraActivity;
import com.vellanex.sobrr.base.activity.ComposeFeedActivity;
import com.vellanex.sobrr.base.activity.SelectHashTagActivity;
import com.vellanex.sobrr.base.activity.VideoSelectActivity;
import com.vellanex.sobrr.base.imageselect.CropImageActivity;
import com.vellanex.sobrr.base.imageselect.ImageSelectActivity;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Compose a vibe: from the main screen's camera, a gallery photo or video, posted to the server. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	/**
	 * Credentials of the one account registered in startServer and used by signInAndOpenMain in
	 * every test.
	 */
	private static final String PHONE = "+15550100";
	private static final String PASSWORD = "secret1";
	/**
	 * Shared by all tests. Its address prefixes the media URLs the posts are checked against, and
	 * file() reads back what was uploaded.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		server.register(PHONE, PASSWORD, "alice", "female");
	}

	@Test
	public void galleryPhotoIsCroppedGivenTextAndHashTagPostedAndListed() throws Exception {
		// A 400x300 blue JPEG on external storage, listed in the images table with id 1.
		File photo = writePhoto("photo.jpg");
		Gallery gallery = new Gallery();
		gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, photo);
		UsMainActivity main = signInAndOpenMain();
		ShadowActivity.IntentForResult toCamera = openCamera(main);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();

		// Each hop follows the same pattern. The caller's shadow yields the intent it started for
		// a result, and the target is built from that intent. The target's result code and intent
		// go back to the caller, which then starts the next screen.
		camera.findViewById(R.id.photo_selector).performClick();
		ShadowActivity.IntentForResult toGallery = shadowOf(camera).getNextStartedActivityForResult();
		ImageSelectActivity images = Robolectric.buildActivity(ImageSelectActivity.class, toGallery.intent).setup().get();
		// firstCell lays the grid out first, because without a layout pass the grid has no child
		// views to click.
		firstCell((GridView) images.findViewById(R.id.grid_item_image_view)).performClick();
		shadowOf(camera).receiveResult(toGallery.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());

		ShadowActivity.IntentForResult toCrop = shadowOf(camera).getNextStartedActivityForResult();
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
		// Confirming the crop returns its result, and the camera then starts the editor.
		crop.findViewById(R.id.action_bar_right_text).performClick();
		shadowOf(camera).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		ShadowActivity.IntentForResult toEditor = shadowOf(camera).getNextStartedActivityForResult();
		// The editor is set up but not interacted with, and its result as it stands is passed
		// back. The camera must then be finishing, and its own result goes to the main screen.
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, toEditor.intent).setup().get();
		shadowOf(camera).receiveResult(toEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(camera.isFinishing());
		shadowOf(main).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		// The camera's result makes the main screen start the compose screen for a result.
		ShadowActivity.IntentForResult toCompose = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<UsComposeFeedActivity> composing = Robolectric.buildActivity(UsComposeFeedActivity.class,
				toCompose.intent).setup();
		UsComposeFeedActivity compose = composing.get();
		EditText text = (EditText) compose.findViewById(R.id.compose_feed_edit_text);
		text.setText("sunny day ");
		compose.findViewById(R.id.compose_feed_hashtag_button).performClick();
		// The compose screen is paused and stopped while the hash-tag screen is in front, as it
		// would be on a device.
		composing.pause().stop();
		SelectHashTagActivity hashTag = Robolectric.buildActivity(SelectHashTagActivity.class,
				shadowOf(compose).getNextStartedActivity()).setup().get();
		EditText tagText = (EditText) hashTag.findViewById(R.id.select_hash_tag_edit_text);
		// The tag is typed with a leading space. The expected text below is the typed body
		// followed by "#beach " with no leading space and one trailing space.
		tagText.setText(" #beach");
		// The keyboard's Done key sends no key event.
		tagText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		hashTag.findViewById(R.id.action_bar_right_text).performClick();
		// back on the compose screen: the tag, posted as a sticky event, arrives as it starts again
		composing.restart().resume();
		assertEquals("sunny day #beach ", text.getText().toString());

		// Sending finishes the compose screen right after the click, so the post is checked by
		// polling the server afterwards.
		compose.findViewById(R.id.action_bar_right_text).performClick();
		assertTrue(compose.isFinishing());
		composing.pause().stop().destroy();
		final JSONArray mine = waitForMyFeeds("sunny day #beach ");
		JSONObject feed = find(mine, "sunny day #beach ");
		// The first picture URL must point under the server's vibing media path, and its last
		// segment must name a file the server stored.
		String picture = feed.getJSONArray("picture_urls").getString(0);
		assertTrue(picture, picture.startsWith(server.getAddress() + "/media/vibing/"));
		assertNotNull(server.file("vibing", picture.substring(picture.lastIndexOf('/') + 1)));
		// the post's event refreshes my vibes on the profile tab
		final ListView myVibes = (ListView) main.findViewById(R.id.my_vibe_list);
		// Passes once the list holds as many rows, headers excluded, as the server returned feeds
		// for this account.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return myVibes.getAdapter().getCount() - myVibes.getHeaderViewsCount() == mine.length();
			}
		});
	}

	@Test
	public void galleryVideoIsPosted() throws Exception {
		// A clip file of eight bytes; its length is compared with the uploaded file's at the end.
		File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(video);
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		out.close();
		Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		// Registers a 640x360 frame at time 1 for the clip's path with the shadow retriever, which
		// returns only frames registered this way.
		ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, frame);
		Gallery gallery = new Gallery();
		// Listed in the video table with id 7, so a query on that table finds it.
		gallery.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7, video);
		UsMainActivity main = signInAndOpenMain();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, openCamera(main).intent).setup().get();

		camera.findViewById(R.id.video_selector).performClick();
		ShadowActivity.IntentForResult toVideos = shadowOf(camera).getNextStartedActivityForResult();
		final VideoSelectActivity videos = Robolectric.buildActivity(VideoSelectActivity.class, toVideos.intent).setup().get();
		// Waits until the picker's progress bar is no longer visible before confirming the
		// selection.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return videos.findViewById(R.id.activity_video_progressbar).getVisibility() != View.VISIBLE;
			}
		});
		videos.findViewById(R.id.action_bar_right_text).performClick();
		shadowOf(camera).receiveResult(toVideos.intent, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());

		// With a video, the camera starts the base compose screen itself. On the photo path, the
		// main screen starts the compose screen after the camera returns.
		ShadowActivity.IntentForResult toCompose = shadowOf(camera).getNextStartedActivityForResult();
		ActivityController<ComposeFeedActivity> composing = Robolectric.buildActivity(ComposeFeedActivity.class,
				toCompose.intent).setup();
		((EditText) composing.get().findViewById(R.id.compose_feed_edit_text)).setText("my clip");
		composing.get().findViewById(R.id.action_bar_right_text).performClick();
		assertTrue(composing.get().isFinishing());
		composing.pause().stop().destroy();
		JSONObject feed = find(waitForMyFeeds("my clip"), "my clip");
		// A video post is expected to have category "video" and its file under the voice media
		// path. Its first picture URL must be the video URL plus a query string.
		assertEquals("video", feed.getString("category"));
		String url = feed.getJSONArray("video_urls").getString(0);
		assertTrue(url, url.startsWith(server.getAddress() + "/media/voice/"));
		assertTrue(feed.getJSONArray("picture_urls").getString(0).startsWith(url + "?"));
		// The stored file's byte count must equal the clip's, eight here.
		assertEquals(video.length(), server.file("voice", url.substring(url.lastIndexOf('/') + 1)).length);
	}

	@Test
	public void composingWithoutImageOrChosenFriendsIsRefused() throws Exception {
		UsMainActivity main = signInAndOpenMain();
		ShadowActivity.IntentForResult toCamera = openCamera(main);
		// An OK result with an empty intent carries no image, so the main screen must not start
		// the compose screen.
		shadowOf(main).receiveResult(toCamera.intent, Activity.RESULT_OK, new Intent());
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// Compose is then opened directly with a photo file URI as its data, skipping the camera.
		Intent toCompose = new Intent(main, UsComposeFeedActivity.class).setData(Uri.fromFile(writePhoto("shot.jpg")));
		ActivityController<UsComposeFeedActivity> composing = Robolectric.buildActivity(UsComposeFeedActivity.class,
				toCompose).setup();
		UsComposeFeedActivity compose = composing.get();
		// Choosing to share with friends while none is chosen must block sending. The test expects
		// the empty-list toast, the send button still enabled and the screen still open.
		compose.findViewById(R.id.share_friend_radio_button).performClick();
		View send = compose.findViewById(R.id.action_bar_right_text);
		send.performClick();
		assertEquals(compose.getString(R.string.Share_Friend_List_Empty_Error), ShadowToast.getTextOfLatestToast());
		assertTrue(send.isEnabled());
		assertFalse(compose.isFinishing());
		composing.pause().stop().destroy();
	}

	/**
	 * Signs in before the main screen is built, so the main screen is created after the sign-in.
	 */
	private static UsMainActivity signInAndOpenMain() throws Exception {
		TestSupport.signIn(PHONE, PASSWORD);
		return Robolectric.buildActivity(UsMainActivity.class).setup().get();
	}

	/**
	 * Taps the action bar's right icon and returns the intent the main screen started for a
	 * result, failing unless it targets the camera screen.
	 */
	private static ShadowActivity.IntentForResult openCamera(UsMainActivity main) {
		main.findViewById(R.id.action_bar_right_icon).performClick();
		ShadowActivity.IntentForResult toCamera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
		return toCamera;
	}

	/**
	 * Measures and lays the grid out at 1080x1920 on every poll, because a GridView creates child
	 * views only during layout and nothing else lays it out here. It returns the first cell once
	 * one exists.
	 */
	private static View firstCell(final GridView grid) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
				grid.layout(0, 0, 1080, 1920);
				return grid.getChildCount() > 0;
			}
		});
		return grid.getChildAt(0);
	}

	/** My vibes on the server, asked for through the app's own call, once one has the body. */
	private static JSONArray waitForMyFeeds(final String body) throws Exception {
		// Repeats the request until a response holds a feed whose body equals the argument. The
		// one-element arrays let the anonymous callbacks write values the enclosing method reads.
		// The asking flag stops a second request while one is pending, and the handler clears it
		// so the next poll can ask again if the body is still missing.
		final JSONArray[] feeds = new JSONArray[1];
		final boolean[] asking = new boolean[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (feeds[0] != null && find(feeds[0], body) != null) {
					return true;
				}
				if (!asking[0]) {
					asking[0] = true;
					NetworkUtil.getMyFeeds(new SobrrResponseHandler() {
						@Override
						public void handle(int statusCode, JSONArray errors, JSONObject response) throws JSONException {
							feeds[0] = response.getJSONArray("feeds");
							asking[0] = false;
						}
					});
				}
				return false;
			}
		});
		return feeds[0];
	}

	/**
	 * Returns the first feed whose body equals the given text, or null if none does. A feed
	 * without a body makes getString throw JSONException.
	 */
	private static JSONObject find(JSONArray feeds, String body) throws JSONException {
		for (int i = 0; i < feeds.length(); i++) {
			if (body.equals(feeds.getJSONObject(i).getString("body"))) {
				return feeds.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Writes a solid blue 400x300 bitmap as a JPEG at quality 90 to external storage and returns
	 * the file.
	 */
	private static File writePhoto(String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The device's media store, holding the test's images and videos. */
	private static class Gallery extends ContentProvider {
		/**
		 * Parallel lists: rows.get(i) belongs to the table URI tables.get(i). Row values follow
		 * the column order of the cursor built in query.
		 */
		private final List<Object[]> rows = new ArrayList<Object[]>();
		private final List<Uri> tables = new ArrayList<Uri>();

		/**
		 * Registering in the constructor puts this provider behind the media store authority as
		 * soon as a test creates it.
		 */
		Gallery() {
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this);
		}

		/**
		 * Fills id, bucket id, bucket name, path, size, title, display name and duration in
		 * query's column order; title and display name are both the file name.
		 */
		void add(Uri table, long id, File file) {
			tables.add(table);
			rows.add(new Object[] { id, "b1", "Camera", file.getAbsolutePath(), file.length(), file.getName(),
					file.getName(), 15000L });
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.TITLE,
					MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION });
			// A row is returned when it belongs to the queried table and, if the selection filters
			// with " like ?", its path starts with the first argument minus every '%'. For
			// example, the argument "/sdcard/DCIM%" gives the prefix "/sdcard/DCIM". A null or
			// other selection returns every row of the table.
			for (int i = 0; i < rows.size(); i++) {
				boolean inFolder = selection == null || !selection.contains(" like ?")
						|| ((String) rows.get(i)[3]).startsWith(selectionArgs[0].replace("%", ""));
				if (tables.get(i).equals(uri) && inFolder) {
					cursor.addRow(rows.get(i));
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes, deletes and type lookups do nothing and return null or 0.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
