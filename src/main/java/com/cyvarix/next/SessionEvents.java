/*
 * Logs a login error message, but only when logging is on.
 */
package com.cyvarix.next;

import android.util.Log;

public class SessionEvents {

	public static void onLoginError(String error) {
		if (globals.ENABLE_LOGS) Log.e("Facebook", "login error: " + error);
	}
}
