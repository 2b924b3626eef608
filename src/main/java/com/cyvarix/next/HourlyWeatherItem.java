/*
 * Holds one hourly weather entry: temperature, day, time and conditions, all as text through plain
 * accessors with no parsing, so unset values stay null.
 */
package com.cyvarix.next;

public class HourlyWeatherItem {
	private String temperature;
	private String day;
	private String time;
	private String conditions;

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}
}
