/*
 * Pairs a text tag with a bitmap; releaseBitmap recycles the bitmap and clears the field, so any
 * later call does nothing.
 */
package com.cyvarix.next;

import android.graphics.Bitmap;

public class TaggedBitmap {
	private String tag;
	private Bitmap bitmap = null;
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void releaseBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
