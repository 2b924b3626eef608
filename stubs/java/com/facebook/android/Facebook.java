/* Stand-in for the Facebook Android SDK's session (sign-in and wall posts are not rebuilt here):
 * authorize() marks the session valid, dialog() reports a new post id. */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private static int sPostCount = 0;
	private boolean mSessionValid = false;

	public boolean isSessionValid() {
		return mSessionValid;
	}

	void setSessionValid(boolean valid) {
		mSessionValid = valid;
	}

	public void authorize(Context context, String appId, String[] permissions, DialogListener listener) {
		mSessionValid = true;
		listener.onComplete(new Bundle());
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		if (mSessionValid && "stream.publish".equals(action)) {
			values.putString("post_id", "post_" + (++sPostCount));
		}
		listener.onComplete(values);
	}
}
