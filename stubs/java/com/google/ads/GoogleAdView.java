/* Stand-in for Google's DoubleClick ad view: an empty view that fetches no ads. */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View {

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdViewListener(AdViewListener listener) {
	}

	public void showAds(DoubleClickSpec spec) {
	}
}
