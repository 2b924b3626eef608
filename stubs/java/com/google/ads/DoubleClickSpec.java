/* Stand-in for Google's DoubleClick ad request spec. */
package com.google.ads;

public class DoubleClickSpec {

	public enum SizeProfile { XL }

	public DoubleClickSpec(String keyname) {
	}

	public void setSizeProfile(SizeProfile sizeProfile) {
	}
}
