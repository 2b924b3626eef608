/* Stand-in for Google's ad view listener. */
package com.google.ads;

public interface AdViewListener {
	void onClickAd();
	void onFinishFetchAd();
	void onStartFetchAd();
	void onAdFetchFailure();
}
