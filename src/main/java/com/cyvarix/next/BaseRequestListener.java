/*
 * Gives Facebook request listeners one shared handling for the four error callbacks, so subclasses
 * only need to implement the success path. Each callback logs the message under the "Facebook" tag
 * when globals.ENABLE_LOGS is set, and always prints the stack trace.
 */
package com.cyvarix.next;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Skeleton base class for RequestListeners, providing default error handling.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e) {
		// Logging is gated by the flag, but printStackTrace below runs regardless.
		if (globals.ENABLE_LOGS) Log.e("Facebook", e.getMessage());
		e.printStackTrace();
	}

	public void onFileNotFoundException(FileNotFoundException e) {
		if (globals.ENABLE_LOGS) Log.e("Facebook", e.getMessage());
		e.printStackTrace();
	}

	public void onIOException(IOException e) {
		if (globals.ENABLE_LOGS) Log.e("Facebook", e.getMessage());
		e.printStackTrace();
	}

	public void onMalformedURLException(MalformedURLException e) {
		if (globals.ENABLE_LOGS) Log.e("Facebook", e.getMessage());
		e.printStackTrace();
	}
}
