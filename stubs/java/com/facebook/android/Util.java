/* Stand-in for the Facebook Android SDK's URL helper: reads a URL's query and fragment into a Bundle. */
package com.facebook.android;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public final class Util {

	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		try {
			URL u = new URL(url.replace("fbconnect", "http"));
			addParameters(values, u.getQuery());
			addParameters(values, u.getRef());
		} catch (MalformedURLException e) {
			// an unreadable URL carries no values
		}
		return values;
	}

	private static void addParameters(Bundle values, String encoded) {
		if (encoded == null) return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			try {
				values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always there
			}
		}
	}
}
