package com.cyvarix.next;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Skeleton base class for Facebook dialog listeners, providing default error handling.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onFacebookError(FacebookError e) {
		if (globals.ENABLE_LOGS) Log.e("Facebook", "" + e.getMessage());
	}

	public void onError(DialogError e) {
		if (globals.ENABLE_LOGS) Log.e("Facebook", "" + e.getMessage());
	}

	public void onCancel() {
	}
}
