/* Stand-in for the prisadex ad SDK's ad view: an empty view. */
package com.prisadex.advertising;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
