package bbl.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small shared helpers.
 */
public class Util {

	/**
	 * Downloads the image at url and decodes it. Returns null for a null or empty url and on any
	 * failure. Does network I/O, so call it from a worker thread.
	 */
	public static Bitmap getbitmap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read give up after 5000 ms.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// decodeStream gives null when the bytes are not an image.
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The stream is closed before the connection is dropped; a failing close is
				// ignored.
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
