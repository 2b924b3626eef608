/* Stand-in for Google's DoubleClick ad request spec. */
package com.google.ads;

public class DoubleClickSpec {

	public enum SizeProfile { XL }

	private final String mKeyname;
	private SizeProfile mSizeProfile;

	public DoubleClickSpec(String keyname) {
		mKeyname = keyname;
	}

	public void setSizeProfile(SizeProfile sizeProfile) {
		mSizeProfile = sizeProfile;
	}
}
