// Stand-in for the game engine's helpers: a plain HTTP GET that answers the response body.
package net.asantee.ethanon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Utils {
	public static String executeGetRequest(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
