/*
 * Drives the weather screen reached through the start screen's weather button: current conditions,
 * the hourly and forecast tabs, a refresh, and the temperature copied onto that button, all from
 * StubServer feeds. openWeather also checks that a feed arriving on a worker thread changes the
 * hourly list only once the main looper runs. The offline test relies on the current, hourly and
 * forecast feeds saved as XML under next/weather being read back when the server cannot be
 * reached.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	private static WeatherActivity openWeather(next start) {
		start.findViewById(R.id.main_weather_button).performClick();
		// Throws an AssertionError unless WeatherActivity is the activity the start screen started
		// last.
		WeatherActivity weather = Ui.follow(start, WeatherActivity.class);
		// the hourly feed comes in meanwhile; the list it fills changes only when the main thread runs
		ListView hourly = (ListView) weather.findViewById(R.id.weather_hourly_list);
		int rows = hourly.getAdapter().getCount();
		Ui.sleep(500);
		// The row count is read before a sleep that runs no main looper tasks; an unchanged count
		// shows the fetched feed reaches the adapter only on the main thread.
		assertEquals(rows, hourly.getAdapter().getCount());
		// Non-empty current text marks the current feed as shown.
		Ui.waitFor(() -> Ui.text(weather.getWindow().getDecorView(), R.id.weather_current_temp_conditions).length() > 0);
		return weather;
	}

	private static ListView list(WeatherActivity weather, int id) {
		ListView list = (ListView) weather.findViewById(id);
		// Both the hourly and the forecast feed hold three entries, so the wait is for exactly
		// three rows.
		Ui.waitFor(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	@Test
	public void showsCurrentHourlyAndForecastAndTheStartButtonTemperature() {
		next start = Ui.launch();
		WeatherActivity weather = openWeather(start);
		View screen = weather.getWindow().getDecorView();
		assertEquals("72\u00B0 F Partly Cloudy", Ui.text(screen, R.id.weather_current_temp_conditions));
		assertEquals("Wind NW at 10 mph", Ui.text(screen, R.id.weather_current_wind));
		assertTrue(Ui.text(screen, R.id.sunrise).startsWith("Sunrise at "));
		assertEquals("65%", Ui.text(screen, R.id.weather_current_humidity));
		assertEquals("30.01 in", Ui.text(screen, R.id.weather_current_barometer));
		// The start screen's weather button takes on the current temperature.
		assertEquals("72\u00B0 F", Ui.text(start.getWindow().getDecorView(), R.id.main_weather_button));

		weather.findViewById(R.id.weather_submenu_hourly).performClick();
		assertEquals(View.VISIBLE, weather.findViewById(R.id.weather_hourly_container).getVisibility());
		assertEquals(View.GONE, weather.findViewById(R.id.weather_current_container).getVisibility());
		ListView hourly = list(weather, R.id.weather_hourly_list);
		// Item 2 is the third hourly entry.
		assertEquals("Light Rain", ((HourlyWeatherItem) hourly.getAdapter().getItem(2)).getConditions());

		weather.findViewById(R.id.weather_submenu_forecast).performClick();
		assertEquals(View.VISIBLE, weather.findViewById(R.id.weather_forecast_container).getVisibility());
		ListView forecast = list(weather, R.id.weather_forecast_list);
		// One row is built here and then reused for items 0 and 1.
		View row = forecast.getAdapter().getView(0, null, forecast);
		// A forecast row shows the day's high and low.
		assertEquals("75\u00B0 / 55\u00B0 F", Ui.text(row, R.id.hourlyweatherlistrowtemperature));
		// a recycled row keeps no icon of its former day
		Ui.waitFor(() -> Ui.bitmap(forecast.getAdapter().getView(0, row, forecast), R.id.hourlyweatherlistrowthumbnail) != null);
		((ForecastWeatherItem) forecast.getAdapter().getItem(1)).setConditions("Meteor Shower");
		// Item 0's icon is loaded into the row first, so the null check shows that rebinding to
		// the changed item 1 cleared it.
		forecast.getAdapter().getView(1, row, forecast);
		assertNull(Ui.bitmap(row, R.id.hourlyweatherlistrowthumbnail));

		weather.findViewById(R.id.weather_submenu_current).performClick();
		assertEquals(View.VISIBLE, weather.findViewById(R.id.weather_current_container).getVisibility());
		weather.findViewById(R.id.weather_refresh_button).performClick();
		// After the refresh the current text is awaited until it reads the same feed value again.
		Ui.waitFor(() -> Ui.text(screen, R.id.weather_current_temp_conditions).equals("72\u00B0 F Partly Cloudy"));
	}

	@Test
	public void showsTheFeedsSavedOnTheCardWhenTheServerCannotBeReached() {
		next start = Ui.launch();
		WeatherActivity online = openWeather(start);
		File card = new File(Environment.getExternalStorageDirectory(), "next/weather");
		// All three files must be written before going offline, or the offline screen would have
		// nothing to read.
		Ui.waitFor(() -> new File(card, "current.xml").length() > 0 && new File(card, "hourly.xml").length() > 0
				&& new File(card, "forecast.xml").length() > 0);
		// The online screen is finished, so openWeather starts a fresh one without network.
		online.finish();
		StubServer.setOffline(true);
		try {
			WeatherActivity weather = openWeather(start);
			// These values can come only from the saved current.xml and forecast.xml.
			assertEquals("72\u00B0 F Partly Cloudy", Ui.text(weather.getWindow().getDecorView(), R.id.weather_current_temp_conditions));
			weather.findViewById(R.id.weather_submenu_forecast).performClick();
			assertEquals("Rain", ((ForecastWeatherItem) list(weather, R.id.weather_forecast_list).getAdapter().getItem(1)).getConditions());
		} finally {
			// Restored even if an assertion above fails.
			StubServer.setOffline(false);
		}
	}
}
