/* Stand-in for the prisadex ad SDK's logger. */
package com.prisadex.advertising;

import android.util.Log;

public class AdLogger {
	public static void log(String message) {
		Log.d("AdLogger", message);
	}
}
