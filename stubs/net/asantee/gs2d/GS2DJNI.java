// Stand-in for the game engine's native bridge: shared data is kept in memory and each write is logged.
package net.asantee.gs2d;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class GS2DJNI {
	private static final ConcurrentHashMap<String, String> sharedData = new ConcurrentHashMap<String, String>();

	public static void setSharedData(String key, String value) {
		sharedData.put(key, value);
		Log.i("GS2DJNI", key + "=" + value);
	}

	public static String getSharedData(String key) {
		return sharedData.getOrDefault(key, "");
	}
}
