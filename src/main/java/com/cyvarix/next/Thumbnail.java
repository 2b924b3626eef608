/*
 * Keeps an image address, a downloaded flag and the bitmap; the flag starts false and changes only
 * through setDownloaded, not through setBitmap.
 */
package com.cyvarix.next;

import android.graphics.Bitmap;

public class Thumbnail {
	private String url;
	private boolean downloaded = false;
	private Bitmap bitmap = null;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
