/* Stand-in for the prisadex ad SDK's banner: an empty view that holds its slot settings. */
package com.prisadex.advertising;

import android.content.Context;
import android.util.AttributeSet;

public class BannerAdView extends AdView {

	public int width;
	public int height;
	public String slotName;

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadWhenReady(boolean loadWhenReady) {
	}
}
