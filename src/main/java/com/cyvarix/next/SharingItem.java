/*
 * Pairs a title with an icon drawable through plain accessors; both stay null until set.
 */
package com.cyvarix.next;

import android.graphics.drawable.Drawable;

public class SharingItem {
	private String title;
	private Drawable drawableIcon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getDrawableIcon() {
		return drawableIcon;
	}

	public void setDrawableIcon(Drawable drawableIcon) {
		this.drawableIcon = drawableIcon;
	}
}
