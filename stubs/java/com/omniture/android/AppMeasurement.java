/* Stand-in for Omniture's analytics: track() only logs the page name. */
package com.omniture.android;

import android.util.Log;

public class AppMeasurement {

	public String pageName;
	public String channel;
	public String prop1;
	public String prop2;
	public String prop3;
	public String prop6;
	public String prop7;

	public void track() {
		Log.i("AppMeasurement", "track: " + pageName);
	}
}
