/* Stand-in for the prisadex ad SDK's listener. */
package com.prisadex.advertising;

public interface AdListener {
	void onDownloadFailed(int errorCode);
	void onFinishedLoadingView(AdView adView);
	void onInterstitialDismissed();
	void onNoAdsAvailable();
}
