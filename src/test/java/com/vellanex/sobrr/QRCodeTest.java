/*
 * Robolectric tests of the member's own QR code and of the QR scanner, run against a local backend
 * server started once per class with one registered member. The first test decodes the code the
 * screen shows with ZXing, checks it names the member, and feeds the same image to the scanner.
 * The scan helper builds a QR code of any text and, with frameOf, turns it into a camera preview
 * frame handed to the scanner through the preview callback of the camera shadow; outcomes are
 * checked through started intents, toasts, whether the scanner is finishing and the sticky
 * ProfileCardEvent.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vellanex.sobrr.base.activity.MyQRCodeActivity;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.activity.ScanQRCodeActivity;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.qrcode.ZXingView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My QR code and scanning one. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

	private static BackendServer server;
	private static Store.Member me;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		me = server.register("+15550000101", "secret", "qrme", "female");
	}

	@Test
	public void myQRCodeEncodesMyLinkAndScanningItOpensMyCard() throws Exception {
		UsMainActivity main = TestSupport.signInToMain("+15550000101", "secret");
		MyQRCodeActivity mine = Robolectric.buildActivity(MyQRCodeActivity.class,
				new Intent(main, MyQRCodeActivity.class)).setup().get();
		final ImageView pic = (ImageView) mine.findViewById(R.id.qrcode_pic);
		// The code image appears asynchronously; the wait holds until the view shows a bitmap.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pic.getDrawable() instanceof BitmapDrawable;
			}
		});
		Bitmap code = ((BitmapDrawable) pic.getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		// The link's id is the Base64 text after the first '?'; with no '?', indexOf gives -1 and
		// the whole link would be decoded.
		String link = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		String id = new String(Base64.decode(link.substring(link.indexOf('?') + 1), Base64.DEFAULT));
		// The decoded id must equal the member's id.
		assertEquals(String.valueOf(me.getId()), id);

		ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class,
				new Intent(main, ScanQRCodeActivity.class)).setup().get();
		ZXingView view = (ZXingView) scan.findViewById(R.id.zxingview);
		// The camera is read from the view's "camera" field by reflection, so the frame can be fed
		// through its shadow.
		Camera camera = ReflectionHelpers.getField(view, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is sized to the camera's preview size so the scanner reads it as a real
		// preview.
		shadowOf(camera).invokePreviewCallback(frameOf(code, size.width, size.height));
		final ScanQRCodeActivity scanning = scan;
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A member code makes the scanner finish, after which it has started the profile
				// card.
				return scanning.isFinishing();
			}
		});
		Intent card = shadowOf(scan).getNextStartedActivity();
		assertEquals(ProfileCardActivity.class.getName(), card.getComponent().getClassName());
		ProfileCardEvent event = EventBus.getDefault().getStickyEvent(ProfileCardEvent.class);
		// The card's member reaches it as a sticky ProfileCardEvent, whose remote id must be the
		// scanned member's.
		assertEquals(Long.valueOf(me.getId()), event.member.getRemote_id());
	}

	@Test
	public void scannedWebLinkOpensTheBrowserAndPlainTextIsShown() throws Exception {
		UsMainActivity main = TestSupport.signInToMain("+15550000101", "secret");
		ScanQRCodeActivity scan = scan(main, "https://example.org/page");
		Intent browser = shadowOf(scan).getNextStartedActivity();
		// A web link is handed to a view intent for that same URL, and the scanner closes.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/page", browser.getData().toString());
		assertTrue(scan.isFinishing());

		ShadowToast.reset();
		// Plain text starts nothing; it is shown as a toast and the scanner closes.
		scan = scan(main, "just some words");
		assertEquals(null, shadowOf(scan).getNextStartedActivity());
		assertEquals("just some words", ShadowToast.getTextOfLatestToast());
		assertTrue(scan.isFinishing());

		// A member link whose id can't be read is passed over; one to nobody tells so.
		scan = scan(main, "https://app.example/m?abc");
		assertEquals(null, shadowOf(scan).getNextStartedActivity());
		assertFalse(scan.isFinishing());
		// A well-formed member link whose id matches no member: the scanner asks the server, hides
		// its spinner when the answer comes, says so in a toast and stays open.
		scan = scan(main, "https://app.example/m?" + Base64.encodeToString("999999".getBytes(), Base64.NO_WRAP));
		final View spinner = scan.findViewById(R.id.send_friend_request_progress);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return spinner.getVisibility() == View.GONE;
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("does not exist"));
		assertFalse(scan.isFinishing());
	}

	/** Opens the scanner and shows its camera one frame holding a QR code of the text. */
	static ScanQRCodeActivity scan(UsMainActivity main, String text) throws Exception {
		// Encodes the text as a 200 by 200 QR matrix, paints it black on white, shows it to the
		// new scanner as one preview frame and idles the main looper so the result is handled
		// before returning.
		ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class,
				new Intent(main, ScanQRCodeActivity.class)).setup().get();
		Camera camera = ReflectionHelpers.getField(scan.findViewById(R.id.zxingview), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		shadowOf(camera).invokePreviewCallback(frameOf(code, size.width, size.height));
		shadowOf(Looper.getMainLooper()).idle();
		return scan;
	}

	/** An NV21 preview frame (white, the code in its middle): the luminance plane then the chroma plane. */
	static byte[] frameOf(Bitmap code, int width, int height) {
		// Example: a 640 by 480 preview needs 640 * 480 * 3 / 2 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		// The square's side is the smaller preview side, capped at the code's width; for 640 by
		// 480 and a 200-pixel code it is 200, at left 220 and top 140.
		int side = Math.min(Math.min(width, height), code.getWidth());
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Nearest-pixel sampling scales the code into the square; the low byte of the
				// pixel (its blue channel) decides black under 128, white otherwise.
				int pixel = code.getPixel(x * code.getWidth() / side, y * code.getHeight() / side);
				frame[(top + y) * width + left + x] = (byte) ((pixel & 0xff) < 128 ? 0 : 255);
			}
		}
		// Every chroma byte is 128, the neutral value, so the frame carries no color.
		for (int i = width * height; i < frame.length; i++) {
			frame[i] = (byte) 128;
		}
		return frame;
	}
}
