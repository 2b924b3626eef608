/*
 * Holds one forecast entry: high, low, date and conditions, all as text through plain accessors
 * with no parsing, so each stays null until set.
 */
package com.cyvarix.next;

public class ForecastWeatherItem {
	private String high;
	private String low;
	private String date;
	private String conditions;

	public String getHigh() {
		return high;
	}

	public void setHigh(String high) {
		this.high = high;
	}

	public String getLow() {
		return low;
	}

	public void setLow(String low) {
		this.low = low;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}
}
