package com.vellanex.sobrr.base.emdir;

import com.vellanex.sobrr.base.callback.ChatFileDownloadCallback;
import com.vellanex.sobrr.base.network.NetworkUtil;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The GIFs of chat messages, downloaded once into EMConstant.DOWNLOAD_FILE_PATH and kept there by
 * their URL.
 */
public class GifCacheUtil {

	public interface GifDownloadCallback {
		void onSuccess();

		void onFailed();

		void onProgress(int degree);
	}

	private static GifCacheUtil instance;

	/** One lock a URL, so a GIF shown in two rows is downloaded once. */
	private final Map<String, Object> locks = new HashMap<String, Object>();

	private GifCacheUtil() {
	}

	public static synchronized GifCacheUtil getInstance() {
		if (instance == null) {
			instance = new GifCacheUtil();
		}
		return instance;
	}

	/**
	 * The downloaded GIF of url, or null while it is not (fully) downloaded.
	 */
	public File get(String url) {
		File file = fileFor(url);
		return file.isFile() ? file : null;
	}

	/**
	 * Downloads the GIF unless it is there already. Blocks, so it runs off the main thread; the
	 * callback is told on this thread.
	 */
	public void downloadGif(String url, final GifDownloadCallback callback) {
		Object lock;
		synchronized (locks) {
			lock = locks.get(url);
			if (lock == null) {
				lock = new Object();
				locks.put(url, lock);
			}
		}
		synchronized (lock) {
			final File file = fileFor(url);
			if (file.isFile()) {
				callback.onSuccess();
				return;
			}
			// Written under another name first, so get() never returns half a file.
			final File partFile = new File(file.getPath() + ".part");
			NetworkUtil.downloadChatFile(partFile.getName(), url, 1, new ChatFileDownloadCallback() {
				@Override
				public void success() {
					if (partFile.isFile() && partFile.renameTo(file)) {
						callback.onSuccess();
					} else {
						callback.onFailed();
					}
				}

				@Override
				public void failed() {
					callback.onFailed();
				}

				@Override
				public void onProgress(int progress) {
					callback.onProgress(progress);
				}
			});
		}
	}

	/**
	 * Forgets the GIF of url, so the next download starts afresh.
	 */
	public void clearKeyUri(String url) {
		File file = fileFor(url);
		file.delete();
		new File(file.getPath() + ".part").delete();
	}

	private static File fileFor(String url) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			name = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			name = Integer.toHexString(url.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			name = Integer.toHexString(url.hashCode());
		}
		return new File(EMConstant.DOWNLOAD_FILE_PATH, "gif_" + name + ".gif");
	}
}
