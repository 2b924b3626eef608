/*
 * Ties an AdManager to this service's lifecycle: onCreate gets one for the app id and version that
 * subclasses supply, switches it to test servers if asked, then starts it, and onDestroy stops it.
 */
package com.prisadex.advertising;

import android.app.Service;
import android.content.Intent;

/**
 * Service that starts the AdManager when created and stops it when destroyed.
 */
public abstract class AdService extends Service {

    /**
     * Null until onCreate runs.
     */
    public AdManager mAdManager;

    public AdManager getAdManager() {
        return mAdManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AdLogger.log("Creating the AdService...");
        mAdManager = AdManager.getInstance(getAppId(), getAppVersion());
  
        // The test-server switch is made before start().
        if (useTestServers()) {
        	mAdManager.useTestServers();
        }
        mAdManager.start();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        AdLogger.log("Starting the Ad Service...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AdLogger.log("Destroying the AdService...");
        // Relies on onCreate having set mAdManager.
        mAdManager.stop();
    }

    public abstract String getAppId();

    public abstract String getAppVersion();
    
    public abstract boolean useTestServers();
}
