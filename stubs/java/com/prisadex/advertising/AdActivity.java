/* Stand-in for the prisadex ad SDK's activity: starts and stops its AdManager as AdService does. */
package com.prisadex.advertising;

import android.app.Activity;
import android.os.Bundle;

public abstract class AdActivity extends Activity {

	private AdManager mAdManager;

	public AdManager getAdManager() {
		return mAdManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdManager = AdManager.getInstance(getAppId(), getAppVersion());
		if (useTestServers()) {
			mAdManager.useTestServers();
		}
		mAdManager.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdManager.stop();
	}

	public abstract String getAppId();

	public abstract String getAppVersion();

	public abstract boolean useTestServers();
}
