/* Stand-in for the Facebook Android SDK's error type. */
package com.facebook.android;

public class FacebookError extends Throwable {
	public FacebookError(String message) {
		super(message);
	}
}
