/*
 * Holds one current-weather reading as a plain mutable object: twelve values, all kept as text,
 * set and read through simple accessors with no parsing, checks or defaults, so each field stays
 * null until a setter fills it.
 */
package com.cyvarix.next;

public class CurrentWeatherItem {
	private String lastUpdatedTime;
	/**
	 * Kept as text, so any unit or formatting is whatever the caller supplied; nothing here turns
	 * it into a number.
	 */
	private String temperature;
	private String conditions;
	/**
	 * Stored exactly as given; this class neither builds nor checks the address.
	 */
	private String iconUrl;
	private String windDirection;
	private String windSpeed;
	/**
	 * Sunrise and sunset are plain strings, and no time parsing or ordering check between them
	 * happens here.
	 */
	private String sunrise;
	private String sunset;
	private String visibility;
	private String dewpoint;
	private String barometer;
	private String humidity;

	public void setLastUpdatedTime(String lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public String getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(String windSpeed) {
		this.windSpeed = windSpeed;
	}

	public String getSunrise() {
		return sunrise;
	}

	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public void setSunset(String sunset) {
		this.sunset = sunset;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getDewpoint() {
		return dewpoint;
	}

	public void setDewpoint(String dewpoint) {
		this.dewpoint = dewpoint;
	}

	public String getBarometer() {
		return barometer;
	}

	public void setBarometer(String barometer) {
		this.barometer = barometer;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}
}
