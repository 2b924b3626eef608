/*
 * Build-time switches for logging, ads, measurement and test servers, plus the permissions
 * requested when the start screen asks Facebook for login.
 */
package com.cyvarix.next;

public final class globals {
	public static final boolean ENABLE_LOGS = false;
	public static final boolean ENABLE_ADS = true;
	public static final boolean ENABLE_OAM = true;
	public static final boolean USE_PRISADEX_TEST_SERVERS = false;
	public static final String[] FBPERMISSIONS = new String[] {"publish_stream", "offline_access"};
}
