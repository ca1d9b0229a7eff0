/*
 * Static helpers: a hex SHA-1 digest of a string, and a form-encoded HTTP POST that runs on its
 * own thread.
 */
package com.obrerex.base.magicrampage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class Util {

	public static String sha1Hash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// The text is hashed as UTF-8, and "%02x" gives two lowercase hex digits per digest
			// byte, negative bytes included, so the result is always 40 characters.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Posts the pairs form-encoded from a background thread; a failure is printed, not thrown.
	 */
	public static void postData(final String url, final List<NameValuePair> pairs) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					UrlEncodedFormEntity form = new UrlEncodedFormEntity(pairs, "UTF-8");
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", form.getContentType().getValue());
					form.writeTo(connection.getOutputStream());
					// Writing the body made this a POST; opening the response completes the
					// request, and an error status throws into the catch below.
					connection.getInputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}
