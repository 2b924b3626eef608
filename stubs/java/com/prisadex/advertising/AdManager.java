/* Stand-in for the prisadex ad SDK's manager: serves no ads, so every banner it prepares hears onNoAdsAvailable. */
package com.prisadex.advertising;

public class AdManager {

	private static AdManager sInstance;
	private AdListener mAdListener;

	public static synchronized AdManager getInstance(String appId, String appVersion) {
		if (sInstance == null) {
			sInstance = new AdManager();
		}
		AdLogger.log("AdManager for " + appId + " " + appVersion);
		return sInstance;
	}

	public void useTestServers() {
		AdLogger.log("using test servers");
	}

	public void start() {
	}

	public void stop() {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void prepare(AdView adView) {
		if (mAdListener != null) {
			mAdListener.onNoAdsAvailable();
		}
	}
}
