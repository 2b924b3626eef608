package com.cyvarix.next;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppUtil
{
	private final static String TAG = AppUtil.class.getSimpleName();
	
	/**
	 * Gets the version name of this application
	 * 
	 * @param context
	 * @return the version name, or null if the package information is not found
	 */
	public static String getAppVersionName(Context context)
	{
		// Stays null when the package lookup fails, so callers must handle a null version name.
		String versionName = null;
		
		try 
		{
			PackageInfo packageInfo = getPackageInfo(context);
			versionName = packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException nnfe) 
		{
			if (globals.ENABLE_LOGS)
			{
				Log.e(TAG, "Couldn't find package information in " +
						"PackageManager", nnfe);
			}
		}
		
		return versionName;
	}
	
	/**
	 * Gets the package information of this application
	 * 
	 * @param context
	 * @return the package information
	 * @throws PackageManager.NameNotFoundException
	 */
	public static PackageInfo getPackageInfo(Context context) 
			throws PackageManager.NameNotFoundException
	{
		// Flags 0 requests no optional sections; versionName is still filled.
		// NameNotFoundException goes to the caller.
		return context.getPackageManager().
				getPackageInfo(context.getPackageName(), 0);
	}
}
