/*
 * Supplies the fixed settings for one build of the app: server domain, storage folders, weather
 * feed addresses, measurement and ad names, service keys and OAuth endpoints. Each getter returns
 * a constant or builds an address from getDomainName, so overriding that one method moves every
 * derived address with it. getSectionBanner picks a section-specific drawable by name at run time.
 */
package com.cyvarix.next.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cyvarix.next.R;

/**
 * The market the app is built for: its servers, keys, names and storage folders.
 */
public class BaseMarket {

	public String getMarketName() { return "Next"; }
	public String getDomainName() { return "next.cyvarix.com"; }
	public String getTimeZone() { return "America/New_York"; }
	public String getSharedPreferencesFileName() { return "next_preferences"; }

	/**
	 * These paths are relative to external storage: next.create_sdcard_directories puts the
	 * storage root in front of them, so each must start with a slash.
	 */
	public String getStorageDirectoryPhotos() { return "/next/photos"; }
	public String getStorageDirectoryFavorites() { return "/next/favorites"; }
	public String getStorageDirectoryTwitterFeeds() { return "/next/twitter"; }
	public String getStorageDirectoryWeather() { return "/next/weather"; }

	public String getWeatherCurrentUrl() { return "http://" + getDomainName() + "/weather/current.xml"; }
	public String getWeatherHourlyUrl() { return "http://" + getDomainName() + "/weather/hourly.xml"; }
	public String getWeatherForecastUrl() { return "http://" + getDomainName() + "/weather/forecast.xml"; }
	public String getWeatherCurrentIconUrlBase() { return "http://" + getDomainName() + "/weather/icons/large/"; }
	public String getWeatherSmallIconUrlBase() { return "http://" + getDomainName() + "/weather/icons/small/"; }

	public String getOAMAppName() { return "Next"; }
	public String getOAMAppVersion() { return "1.0"; }
	public String getFacebookAppId() { return "115042911868471"; }
	public String getPrisadexAppId() { return "next-android"; }
	public boolean getPrisadexEnabled() { return true; }
	public String getDefaultAdZone() { return "next.cyvarix.android/default"; }

	public String getTwitterConsumerKey() { return "nextconsumerkey"; }
	public String getTwitterConsumerSecret() { return "nextconsumersecret"; }
	public String getTwitterRequestTokenUrl() { return "https://api.twitter.com/oauth/request_token"; }
	public String getTwitterAccessTokenUrl() { return "https://api.twitter.com/oauth/access_token"; }
	public String getTwitterAuthorizeUrl() { return "https://api.twitter.com/oauth/authorize"; }
	public String getTwitterOauthCallbackUrl() { return "http://" + getDomainName() + "/twitter/callback"; }
	public String getBitlyLogin() { return "cyvarixnext"; }
	public String getBitlyApiKey() { return "R_nextbitlykey"; }

	/** The section's own banner (drawable ms_banner_<name>), else the plain one. */
	public Drawable getSectionBanner(String name, Resources res, Context ctx) {
		int id = 0;
		if (name != null) {
			// Lowercases the name and drops every non-letter, so "Local News 2" looks up
			// ms_banner_localnews.
			id = res.getIdentifier("ms_banner_" + name.toLowerCase().replaceAll("[^a-z]", ""), "drawable", ctx.getPackageName());
		}
		// getIdentifier gives 0 when no such drawable exists, which falls back to the generic
		// banner; a null name skips the lookup.
		return res.getDrawable(id != 0 ? id : R.drawable.ms_banner);
	}
}
