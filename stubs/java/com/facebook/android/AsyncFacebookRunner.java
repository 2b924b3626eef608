/* Stand-in for the Facebook Android SDK's request runner: only logout, which ends the session. */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response);
		void onFacebookError(FacebookError e);
		void onFileNotFoundException(FileNotFoundException e);
		void onIOException(IOException e);
		void onMalformedURLException(MalformedURLException e);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Replies on the caller's thread; the SDK logs out on a background thread.
	 */
	public void logout(Context context, RequestListener listener) {
		mFacebook.setSessionValid(false);
		listener.onComplete("true");
	}
}
