/*
 * Shows current, hourly and forecast weather for the market held by AppProperties, switching
 * between three containers from a submenu of images. getWeather enqueues three tasks on a shared
 * 20-thread pool; each downloads and DOM-parses an XML feed, then enqueues a second download of
 * the same feed that is written to external storage, and that saved file is parsed instead when
 * fetching or parsing throws. Worker tasks do not touch views: they post messages to MainHandler,
 * which updates the views and copies parsed item lists into the lists backing the two adapters.
 * Condition text maps through mWeatherIcon to an icon file; icons are cached as files while
 * storage is mounted writable, otherwise in the in-memory mWeatherThumbnails list. onDestroy sets
 * a flag, stops the pool and drops pending messages so late results are ignored.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvarix.next.util.BaseMarket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lifecycle order matters: onCreate sets the storage flags and builds the icon map and adapters
 * before getWeather runs, and onStart selects the current tab so mSelectedWeatherDataView is
 * non-null before any submenu click can arrive.
 */
public class WeatherActivity extends Activity {

    private static final String TAG = WeatherActivity.class.getSimpleName();
    /**
     * Registered in startWatchingExternalStorage and unregistered from onDestroy through
     * stopWatchingExternalStorage; on mount and removal it only refreshes the two storage flags.
     */
    BroadcastReceiver mExternalStorageReceiver;
    private AppProperties appProperties = AppProperties.getSingleInstance();
    /**
     * Read once when the activity is constructed; it supplies every feed URL, icon URL base,
     * storage directory and the time zone used for sunrise and sunset.
     */
    private BaseMarket market = appProperties.getMarket();
    private Resources mResources;
    /**
     * Created during activity construction with no explicit Looper, so it is bound to the
     * constructing thread's looper, the main one; pool tasks post here so view changes happen on
     * that thread.
     */
    private Handler mMainHandler = new MainHandler();
    /**
     * Filled field by field by parseAndUpdateCurrentWeather on a pool thread and read by
     * MainHandler on message 400. The one instance is reused across refreshes, so a field missing
     * from a newer feed keeps its earlier value.
     */
    CurrentWeatherItem mCurrentWeather = new CurrentWeatherItem();
    /**
     * Used as a plain string map from lowercase condition text, such as "partly cloudy", to an
     * icon file name; filled by setupWeatherIcons, which onCreate runs before the first
     * getWeather.
     */
    Bundle mWeatherIcon = new Bundle();
    /**
     * Current-conditions icon: written by the icon task, shown on message 401, recycled in
     * onDestroy.
     */
    Bitmap mCurrentWeatherBitmap = null;
    /**
     * The one container among current, hourly and forecast that is visible; each submenu click
     * hides it and replaces it with the chosen container.
     */
    View mSelectedWeatherDataView = null;
    /**
     * Backing list of the hourly adapter; its contents change only in MainHandler, on a 402
     * message that carries a list.
     */
    private ArrayList<HourlyWeatherItem> mHourlyWeatherItems = new ArrayList<HourlyWeatherItem>();
    private HourlyWeatherListArrayAdapter mHourlyWeatherListArrayAdapter = null;
    private ArrayList<ForecastWeatherItem> mForecastWeatherItems = new ArrayList<ForecastWeatherItem>();
    private ForecastWeatherListArrayAdapter mForecastWeatherListArrayAdapter = null;
    /**
     * In-memory icon cache, used only while storage is not both available and writable. Entries
     * are keyed by icon URL, added before the download starts with downloaded set to false, and
     * given the bitmap when it finishes. Individual calls are synchronized; parse tasks, download
     * tasks and the adapters on the main thread all use it.
     */
    private List<Thumbnail> mWeatherThumbnails = Collections.synchronizedList(new ArrayList<Thumbnail>());
    /**
     * Set first in onDestroy; MainHandler returns at once while it is true, so a message that
     * slipped past removeMessages changes nothing.
     */
    private Boolean mOnDestroyTriggered = false;
    /**
     * Every fetch, save and icon download runs here; at most 20 run at once and further tasks wait
     * in the queue. shutdownNow in onDestroy interrupts the running ones.
     */
    ExecutorService mExecutorService = Executors.newFixedThreadPool(20);

    // used to check if app currently has write access to external sdcard
    private boolean mExternalStorageAvailable = false;
    /**
     * Both flags are recomputed only by updateExternalStorageState. Writing files and the
     * file-based icon cache need both true; reading cached files needs only
     * mExternalStorageAvailable.
     */
    private boolean mExternalStorageWriteable = false;
    /**
     * Second storage receiver, registered once by registerExternalStorageListener and set back to
     * null after onDestroy unregisters it.
     */
    private BroadcastReceiver mSDCardMountEventReceiver = null;

    // message ids
    private static final int CURRENT_WEATHER_PARSED = 400;
    private static final int CURRENT_WEATHER_ICON_DOWNLOADED = 401;
    private static final int HOURLY_WEATHER_PARSED_AND_ICONS_DOWNLOADED = 402;
    /**
     * Ids 402 and 403 are sent in two ways: with the parsed list as obj when a parse finishes, and
     * without obj after each icon download, when they only trigger a redraw.
     */
    private static final int FORECAST_WEATHER_PARSED_AND_ICONS_DOWNLOADED = 403;

    /**
     * Turns a feed time like "12:30", taken as GMT, into the market's clock time. It appends "
     * GMT", parses with "HH:mm zz" to 12:30 GMT on the epoch day, adds the market zone's offset at
     * the current moment (so today's daylight-saving rule applies), then formats in GMT as "hh:mm
     * a". With an offset of -18000000 ms (minus five hours) the result is "07:30 AM". On a
     * ParseException the input is returned with " GMT" already appended.
     */
    private String getGMTConvertedToMarketSpecificTime(String time) {
	time += " GMT";
	SimpleDateFormat in_formatter = new SimpleDateFormat("HH:mm zz");
	SimpleDateFormat out_formatter = new SimpleDateFormat("hh:mm a");
	out_formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	Date d1;
	try {
	    d1 = in_formatter.parse(time);
	    long market_tz_offset_from_gmt = TimeZone.getTimeZone(market.getTimeZone()).getOffset(System.currentTimeMillis());
	    d1.setTime(d1.getTime() + market_tz_offset_from_gmt);
	    time = out_formatter.format(d1.getTime());
	} catch (ParseException e) {
	    e.printStackTrace();
	}

	return time;
    }

    // parser factory with external entities and external DTD loading disabled where supported
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
	// Each setFeature throws ParserConfigurationException when the parser lacks that feature;
	// since one try covers all three, the first unsupported feature skips the ones after it and
	// the factory is returned with whatever was already set.
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	try {
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (ParserConfigurationException e) {
	    // feature not supported by this parser
	}
	return dbf;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Order matters here: startWatchingExternalStorage sets the storage flags before getWeather
	// reads them, and setupWeatherIcons and both list setups must run before getWeather because
	// the parse tasks read mWeatherIcon and their messages drive adapters created here.
	super.onCreate(savedInstanceState);
	if (globals.ENABLE_LOGS)
	    Log.e(TAG, "onCreate");

	// requestWindowFeature must come before setContentView, or the framework throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.weather);

	mResources = getResources();

	/** CHECKS FOR SD CARD AVAILABILITY */
	startWatchingExternalStorage();
	// Adds a second receiver that also covers eject, unmount and shared states; like the first
	// one, it only refreshes the flags.
	registerExternalStorageListener();

	((ImageView) findViewById(R.id.weather_submenu_current)).setOnClickListener(new View.OnClickListener() {
	    // Each submenu listener follows the same steps: swap the three button drawables so only
	    // the chosen one shows its on state, hide the selected container, then show the chosen one
	    // and remember it. mSelectedWeatherDataView is set in onStart, so it is non-null when a
	    // click arrives.
	    public void onClick(View v) {
		((ImageView) findViewById(R.id.weather_submenu_hourly)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_hourly_button));
		((ImageView) findViewById(R.id.weather_submenu_forecast)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_forecast_button));
		((ImageView) findViewById(R.id.weather_submenu_current)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_current_button_on));
		mSelectedWeatherDataView.setVisibility(View.GONE);
		findViewById(R.id.weather_current_container).setVisibility(View.VISIBLE);
		mSelectedWeatherDataView = findViewById(R.id.weather_current_container);

		// When measurement is enabled, fills the shared measurement object's page name, channel
		// and properties and sends them with track(); the three tabs differ only in the page name.
		if (globals.ENABLE_OAM) {
		    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Weather / Current";
		    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
		    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
		    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
		    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
		    appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
		    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
		    appProperties.getAppMeasurement().track();
		}

	    }
	});

	((ImageView) findViewById(R.id.weather_submenu_hourly)).setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		((ImageView) findViewById(R.id.weather_submenu_current)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_current_button));
		((ImageView) findViewById(R.id.weather_submenu_forecast)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_forecast_button));
		((ImageView) findViewById(R.id.weather_submenu_hourly)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_hourly_button_on));
		mSelectedWeatherDataView.setVisibility(View.GONE);
		findViewById(R.id.weather_hourly_container).setVisibility(View.VISIBLE);
		mSelectedWeatherDataView = findViewById(R.id.weather_hourly_container);

		if (globals.ENABLE_OAM) {
		    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Weather / Hourly";
		    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
		    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
		    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
		    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
		    appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
		    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
		    appProperties.getAppMeasurement().track();
		}
	    }
	});

	((ImageView) findViewById(R.id.weather_submenu_forecast)).setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		((ImageView) findViewById(R.id.weather_submenu_hourly)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_hourly_button));
		((ImageView) findViewById(R.id.weather_submenu_current)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_current_button));
		((ImageView) findViewById(R.id.weather_submenu_forecast)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_forecast_button_on));
		mSelectedWeatherDataView.setVisibility(View.GONE);
		findViewById(R.id.weather_forecast_container).setVisibility(View.VISIBLE);
		mSelectedWeatherDataView = findViewById(R.id.weather_forecast_container);

		if (globals.ENABLE_OAM) {
		    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Weather / Forecast";
		    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
		    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
		    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
		    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
		    appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
		    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
		    appProperties.getAppMeasurement().track();
		}
	    }
	});

	((ImageView) findViewById(R.id.weather_refresh_button)).setOnClickListener(new View.OnClickListener() {
	    // Refresh enqueues all three fetches again without cancelling earlier tasks, so both
	    // rounds post messages and whichever arrives last is what the screen shows.
	    public void onClick(View v) {
		getWeather();
	    }
	});

	setupWeatherIcons();
	setupHourlyWeatherList();
	setupForecastWeatherList();
	getWeather();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back finishes the activity and the event is still passed to super; other keys go straight to
	// super.
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    finish();
	    break;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
	// Each start resets the screen to the current tab: button drawables, container visibility and
	// mSelectedWeatherDataView, whatever tab was chosen before.
	super.onStart();
	((ImageView) findViewById(R.id.weather_submenu_current)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_current_button_on));
	((ImageView) findViewById(R.id.weather_submenu_hourly)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_hourly_button));
	((ImageView) findViewById(R.id.weather_submenu_forecast)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_forecast_button));
	// Null only on the first start; after that it hides the tab that was last chosen.
	if (mSelectedWeatherDataView != null)
	    mSelectedWeatherDataView.setVisibility(View.GONE);
	mSelectedWeatherDataView = findViewById(R.id.weather_current_container);
	mSelectedWeatherDataView.setVisibility(View.VISIBLE);
	findViewById(R.id.weather_container).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    protected void onPause() {
	super.onPause();
    }

    @Override
    protected void onStop() {
	super.onStop();
    }

    @Override
    protected void onDestroy() {
	if (globals.ENABLE_LOGS)
	    Log.e(TAG, "onDestroy");

	// Teardown order: the flag is set first so any message still delivered is ignored, then pool
	// tasks are stopped and queued messages dropped, and only then are bitmaps freed and receivers
	// unregistered.
	mOnDestroyTriggered = true;
	// Queued tasks never start; running ones see the interrupt at their Thread.interrupted checks,
	// which come after each blocking request.
	mExecutorService.shutdownNow();
	mMainHandler.removeMessages(CURRENT_WEATHER_PARSED); // 400
	mMainHandler.removeMessages(CURRENT_WEATHER_ICON_DOWNLOADED); // 401
	mMainHandler.removeMessages(HOURLY_WEATHER_PARSED_AND_ICONS_DOWNLOADED); // 402
	mMainHandler.removeMessages(FORECAST_WEATHER_PARSED_AND_ICONS_DOWNLOADED); // 403

	// Only the in-memory cache mode adds entries here, so in file mode this loop finds nothing to
	// recycle.
	for (int i = 0; i < mWeatherThumbnails.size(); i++) {
	    Bitmap bm = mWeatherThumbnails.get(i).getBitmap();
	    if (bm != null)
		bm.recycle();
	}
	mWeatherThumbnails.clear();

	if (mCurrentWeatherBitmap != null)
	    mCurrentWeatherBitmap.recycle();

	// Both receivers are unregistered; the second is also set to null, which is what
	// registerExternalStorageListener tests before registering.
	stopWatchingExternalStorage();
	if (mSDCardMountEventReceiver != null) {
	    unregisterReceiver(mSDCardMountEventReceiver);
	    mSDCardMountEventReceiver = null;
	}
	System.gc();
	super.onDestroy();
    }

    /**
     * Enqueues three independent tasks that share no data, so they finish and post their messages
     * in any order.
     */
    private void getWeather() {
	getWeatherCurrent();
	getWeatherHourly();
	getWeatherForecast();
    }

    private void setupHourlyWeatherList() {
	final ListView lv = (ListView) findViewById(R.id.weather_hourly_list);
	// The adapter wraps mHourlyWeatherItems itself, so MainHandler's clear and addAll on that
	// list, followed by notifyDataSetChanged, is what refreshes the rows. Item clicks are accepted
	// and ignored.
	mHourlyWeatherListArrayAdapter = new HourlyWeatherListArrayAdapter(this, R.layout.hourlyweatherlistrow, mHourlyWeatherItems);
	lv.setAdapter(mHourlyWeatherListArrayAdapter);
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    }
	});
    }

    private void setupForecastWeatherList() {
	final ListView lv = (ListView) findViewById(R.id.weather_forecast_list);
	// Inflated rows use the hourly row layout; the forecast adapter inflates the same layout and
	// reuses its view ids.
	mForecastWeatherListArrayAdapter = new ForecastWeatherListArrayAdapter(this, R.layout.hourlyweatherlistrow, mForecastWeatherItems);
	lv.setAdapter(mForecastWeatherListArrayAdapter);
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    }
	});
    }

    /**
     * Reports whether a cached icon file exists in the market's weather directory on external
     * storage, and false when storage is unavailable. Read-only media still counts, since only
     * mExternalStorageAvailable is checked.
     */
    private Boolean weather_photo_saved(String filename) {
	Boolean return_value = false;
	if (mExternalStorageAvailable) {
	    String sdpath = Environment.getExternalStorageDirectory().toString();
	    String fullpath = sdpath + market.getStorageDirectoryWeather();
	    File f = new File(fullpath, filename);
	    return_value = f.exists();
	}
	return return_value;
    }

    /**
     * Decodes a cached icon from the weather directory; returns null when storage is unavailable,
     * and BitmapFactory.decodeFile also gives null when the file is missing or cannot be decoded.
     */
    private Bitmap get_weather_photo_from_sdcard(String filename) {
	Bitmap bitmap;
	if (mExternalStorageAvailable) {
	    String sdpath = Environment.getExternalStorageDirectory().toString();
	    String fullpath = sdpath + market.getStorageDirectoryWeather();
	    bitmap = BitmapFactory.decodeFile(fullpath + "/" + filename);
	} else {
	    bitmap = null;
	}
	return bitmap;
    }

    private void getWeatherCurrent() {
	// The Thread subclass reaches the executor only as a Runnable, so run executes on a pool
	// thread, and Thread.interrupted tests that pool thread's flag, which shutdownNow sets.
	Thread t = new Thread() {
	    public void run() {
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    URL url = new URL(market.getWeatherCurrentUrl());
		    // A network error or malformed XML lands in the catch below and triggers the
		    // saved-file fallback; exceptions inside parseAndUpdateCurrentWeather are caught there
		    // and never reach it.
		    Document doc = db.parse(new InputSource(url.openStream()));
                    // Checked after the blocking fetch and parse so nothing is parsed or posted
                    // once teardown has started; the exception is then skipped without fallback.
                    if (Thread.interrupted()) {throw new InterruptedException();}
		    parseAndUpdateCurrentWeather(doc);
		    // The parsed data is already posted; this enqueues a second download of the same URL
		    // that writes the raw feed to current.xml, the file the fallback below reads after a
		    // later failure.
		    getWeatherAndSaveToSD(market.getWeatherCurrentUrl(), "current.xml");
		} catch (Exception e) {
		    // Interruption means teardown, so there is no fallback; any other exception falls back
		    // to the last saved current.xml when storage is readable. If that file is missing or
		    // unparsable, the screen keeps its earlier values.
		    if (!(e instanceof InterruptedException)) {
			e.printStackTrace();
			// while getting the current weather from server, an Exception e was caught, so we need to load the weather xml from SDcard
			if (globals.ENABLE_LOGS)
			    Log.e(TAG, "--- weather --- try loading current weather from SD card");
			if (mExternalStorageAvailable) {
			    try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				String sdpath = Environment.getExternalStorageDirectory().toString();
				String fullpath = sdpath + market.getStorageDirectoryWeather();
				Document doc = db.parse(new File(fullpath + "/current.xml"));
				parseAndUpdateCurrentWeather(doc);
			    } catch (Exception e1) {
				e1.printStackTrace();
			    }
			}
		    }
		}
	    }
	};
	mExecutorService.execute(t);
    }

    /**
     * Same fetch, interrupt check, save and fallback flow as getWeatherCurrent, using the hourly
     * URL and hourly.xml.
     */
    private void getWeatherHourly() {
	Thread t = new Thread() {
	    public void run() {
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    URL url = new URL(market.getWeatherHourlyUrl());
		    Document doc = db.parse(new InputSource(url.openStream()));
                    if (Thread.interrupted()) {throw new InterruptedException();}
		    parseAndUpdateHourlyWeather(doc);
		    getWeatherAndSaveToSD(market.getWeatherHourlyUrl(), "hourly.xml");
		} catch (Exception e) {
		    if (!(e instanceof InterruptedException)) {
			e.printStackTrace();
			if (globals.ENABLE_LOGS)
			    Log.e(TAG, "--- weather --- try loading hourly weather from SD card");
			if (mExternalStorageAvailable) {
			    try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				String sdpath = Environment.getExternalStorageDirectory().toString();
				String fullpath = sdpath + market.getStorageDirectoryWeather();
				Document doc = db.parse(new File(fullpath + "/hourly.xml"));
				parseAndUpdateHourlyWeather(doc);
			    } catch (Exception e1) {
				e1.printStackTrace();
			    }
			}
		    }
		}
	    }
	};
	mExecutorService.execute(t);
    }

    /**
     * Same flow as getWeatherCurrent with the forecast URL and forecast.xml; a failed fallback is
     * also logged.
     */
    private void getWeatherForecast() {
	Thread t = new Thread() {
	    public void run() {
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    URL url = new URL(market.getWeatherForecastUrl());
		    Document doc = db.parse(new InputSource(url.openStream()));
                    if (Thread.interrupted()) {throw new InterruptedException();}
		    parseAndUpdateForecastWeather(doc);
		    getWeatherAndSaveToSD(market.getWeatherForecastUrl(), "forecast.xml");
		} catch (Exception e) {
		    if (!(e instanceof InterruptedException)) {
			e.printStackTrace();
			if (globals.ENABLE_LOGS)
			    Log.e(TAG, "--- weather --- try loading forecast weather from SD card");
			if (mExternalStorageAvailable) {
			    try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				String sdpath = Environment.getExternalStorageDirectory().toString();
				String fullpath = sdpath + market.getStorageDirectoryWeather();
				Document doc = db.parse(new File(fullpath + "/forecast.xml"));
				parseAndUpdateForecastWeather(doc);
			    } catch (Exception e1) {
				e1.printStackTrace();
				if (globals.ENABLE_LOGS)
				    Log.e(TAG, "--- weather --- failed loading forecast weather from SD card");
			    }
			}
		    }
		}
	    }
	};
	mExecutorService.execute(t);
    }

    /**
     * Downloads the feed as a string through BasicResponseHandler, which throws for a status of
     * 300 or more, so only a successful body is saved. Every failure is only logged, and the
     * interrupt check skips the write once teardown has started.
     */
    private void getWeatherAndSaveToSD(final String url, final String filename) {
	final String url_copy = url;
	final String filename_copy = filename;
	Thread t = new Thread() {
	    public void run() {
		try {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpget = new HttpGet(url_copy);
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    String feed = httpclient.execute(httpget, responseHandler);
                    if (Thread.interrupted()) {throw new InterruptedException();}
		    httpclient.getConnectionManager().shutdown();
		    if (feed != null) {
			save_weather_feed_to_sdcard(filename_copy, feed); // write the weather xml to sdcard
		    }
		} catch (InterruptedException e) {
		    if (globals.ENABLE_LOGS)
			Log.e(TAG, "Interrupted by InterruptedException " + this);
		} catch (Exception e) {
		    if (globals.ENABLE_LOGS)
			Log.e(TAG, "Interrupted by Exception " + this);
		}
	    }
	};
	mExecutorService.execute(t);
    }

    /**
     * Writes only when storage is mounted read-write, replacing any earlier file of that name and
     * encoding with the platform default charset. The weather directory must already exist;
     * otherwise FileOutputStream throws and the failure is only printed.
     */
    private void save_weather_feed_to_sdcard(String filename, String feed) {
	if (mExternalStorageAvailable && mExternalStorageWriteable) {
	    try {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String fullpath = sdpath + market.getStorageDirectoryWeather();
		File f = new File(fullpath, filename);
		FileOutputStream fOut = new FileOutputStream(f);
		OutputStreamWriter osw = new OutputStreamWriter(fOut);
		osw.write(feed);
		osw.flush();
		osw.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Reads the root's request_time attribute and its direct child elements, matching tag names
     * without regard to case and copying each known value into mCurrentWeather; unknown tags are
     * ignored. Units come from each element's units attribute, so a temp of 72 with units F
     * becomes "72° F" and an rh of 65 becomes "65%". Message 400 is posted even when no child
     * matched; any exception is printed and nothing is posted.
     */
    private void parseAndUpdateCurrentWeather(Document doc) {
	try {
	    // get the root element
	    Element sfc_ob = doc.getDocumentElement();

	    // get request_time attribute
	    mCurrentWeather.setLastUpdatedTime(sfc_ob.getAttribute("request_time"));

	    // get a nodelist of elements
	    NodeList nodes = sfc_ob.getChildNodes();

	    if (nodes.getLength() > 0) {
		for (int i = 0; i < nodes.getLength(); i++) {
		    Node node = nodes.item(i);
		    if (node.getNodeType() == Node.ELEMENT_NODE) {

			if (((Element) node).getTagName().equalsIgnoreCase("temp")) {
			    mCurrentWeather.setTemperature(getCharacterDataFromElement((Element) node) + '\u00B0' + " " + ((Element) node).getAttribute("units"));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("wx")) {
			    mCurrentWeather.setConditions(getCharacterDataFromElement((Element) node));
			    // The icon URL is the base plus the mapped file name; a condition missing from
			    // mWeatherIcon gives null from the Bundle, which concatenation turns into the text
			    // "null".
			    mCurrentWeather.setIconUrl(market.getWeatherCurrentIconUrlBase() + (mWeatherIcon.getString(getCharacterDataFromElement((Element) node).toLowerCase())));
			    // Enqueued before the remaining elements are read; the task takes the icon URL
			    // from mCurrentWeather when it runs.
			    load_current_weather_icon();
			}
			if (((Element) node).getTagName().equalsIgnoreCase("wnd_dir")) {
			    mCurrentWeather.setWindDirection(getCharacterDataFromElement((Element) node));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("wnd_spd")) {
			    mCurrentWeather.setWindSpeed(getCharacterDataFromElement((Element) node) + " " + ((Element) node).getAttribute("units"));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("sunrise")) {
			    mCurrentWeather.setSunrise(getCharacterDataFromElement((Element) node));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("sunset")) {
			    mCurrentWeather.setSunset(getCharacterDataFromElement((Element) node));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("visibility")) {
			    mCurrentWeather.setVisibility(getCharacterDataFromElement((Element) node) + " " + ((Element) node).getAttribute("units"));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("dewp")) {
			    mCurrentWeather.setDewpoint(getCharacterDataFromElement((Element) node) + " " + ((Element) node).getAttribute("units"));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("press")) {
			    mCurrentWeather.setBarometer(getCharacterDataFromElement((Element) node) + " " + ((Element) node).getAttribute("units"));
			}
			if (((Element) node).getTagName().equalsIgnoreCase("rh")) {
			    mCurrentWeather.setHumidity(getCharacterDataFromElement((Element) node) + "%");
			}
		    }
		}
	    }

	    mMainHandler.sendEmptyMessage(CURRENT_WEATHER_PARSED); // 400

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Builds a fresh list with one item per forecast_period element anywhere under the root, since
     * getElementsByTagName searches all descendants, then posts it with message 402 so the shared
     * list is replaced only on the main thread. A forecast_period with no child nodes produces no
     * item.
     */
    private void parseAndUpdateHourlyWeather(Document doc) {
	try {
	    // filled here, handed to the list on the main thread
	    ArrayList<HourlyWeatherItem> items = new ArrayList<HourlyWeatherItem>();

	    // get the root element
	    Element forecast = doc.getDocumentElement();

	    NodeList fpnodes = forecast.getElementsByTagName("forecast_period");

	    if (fpnodes.getLength() > 0) {
		for (int i = 0; i < fpnodes.getLength(); i++) {
		    Node fpnode = fpnodes.item(i);
		    NodeList nodes = fpnode.getChildNodes();

		    if (nodes.getLength() > 0) {
			HourlyWeatherItem item = new HourlyWeatherItem();
			for (int j = 0; j < nodes.getLength(); j++) {
			    Node node = nodes.item(j);
			    if (node.getNodeType() == Node.ELEMENT_NODE) {

				if (((Element) node).getTagName().equalsIgnoreCase("temp")) {
				    item.setTemperature(getCharacterDataFromElement((Element) node) + '\u00B0' + " " + ((Element) node).getAttribute("units"));
				}
				if (((Element) node).getTagName().equalsIgnoreCase("day_valid")) {
				    item.setDay(getCharacterDataFromElement((Element) node));
				}
				if (((Element) node).getTagName().equalsIgnoreCase("time_valid")) {
				    item.setTime(getCharacterDataFromElement((Element) node));
				}
				if (((Element) node).getTagName().equalsIgnoreCase("wx")) {
				    item.setConditions(getCharacterDataFromElement((Element) node));
				    final String thumb_url = market.getWeatherSmallIconUrlBase() + (mWeatherIcon.getString(item.getConditions().toLowerCase()));
				    // The file name comes from the full icon URL, so every period with the same
				    // condition maps to the same cached file and the adapter can find it again.
				    final String filename = next.getMd5Hash(thumb_url) + ".png";
				    Boolean available = false;
				    // Which check applies depends on cache mode. In memory mode a URL already in
				    // mWeatherThumbnails counts even while its download is still running; in file
				    // mode only an existing file counts, so repeated conditions in one feed can
				    // each start a download before the first file is written.
				    if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
					for (int index = 0; index < mWeatherThumbnails.size(); index++) {
					    if (mWeatherThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
						available = true;
						break;
					    }
					}
				    } else {
					available = weather_photo_saved(filename);
				    }
				    if (!available) {
					Thumbnail thumb = new Thumbnail();
					// In memory mode the placeholder is added before the download starts, which
					// lets later periods with the same URL skip a second download; in file mode
					// this Thumbnail is never added and the task only saves the file.
					if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
					    thumb.setUrl(thumb_url);
					    thumb.setDownloaded(false);
					    mWeatherThumbnails.add(thumb);
					}
					final Thumbnail thumb_copy = thumb;
					Thread getImageT = new Thread(new Runnable() {
					    public void run() {
						try {
						    HttpGet httpRequest = new HttpGet(thumb_url);
						    HttpClient httpclient = new DefaultHttpClient();
						    HttpResponse response = httpclient.execute(httpRequest);
                                                    if (Thread.interrupted()) {throw new InterruptedException();}
						    HttpEntity entity = response.getEntity();
						    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						    InputStream instream = bufHttpEntity.getContent();
						    Bitmap bm = BitmapFactory.decodeStream(instream);
						    httpclient.getConnectionManager().shutdown();

						    // File mode saves the bitmap and recycles it (see save_weather_photo);
						    // memory mode keeps it on the placeholder and marks it downloaded,
						    // which is what the adapter checks before drawing it.
						    if (mExternalStorageAvailable && mExternalStorageWriteable) {
							save_weather_photo(bm, filename);
						    } else {
							thumb_copy.setDownloaded(true);
							thumb_copy.setBitmap(null);
							thumb_copy.setBitmap(bm);
						    }

						    // Sent without an object, so MainHandler only calls
						    // notifyDataSetChanged and every visible row repeats its icon lookup.
						    mMainHandler.sendEmptyMessage(HOURLY_WEATHER_PARSED_AND_ICONS_DOWNLOADED); // 402
						} catch (InterruptedException e) {
						    if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by InterruptedException " + this);
						} catch (Exception e) {
						    if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by Exception " + this);
						}
					    }
					});
					mExecutorService.execute(getImageT);
				    }
				}
			    }
			}
			// Items are added in feed order; a period whose wx element was missing gets no icon
			// task here.
			items.add(item);
		    }
		}
	    }

	    // Posted even when no forecast_period matched, which empties the shown list. Icon-download
	    // 402 messages may arrive before or after this one.
	    mMainHandler.obtainMessage(HOURLY_WEATHER_PARSED_AND_ICONS_DOWNLOADED, items).sendToTarget(); // 402

	} catch (Exception e) {
	    e.printStackTrace();
	    if (globals.ENABLE_LOGS)
		Log.e(TAG, "--- weather --- failed parsing hourly weather");
	}
    }

    /**
     * Same structure as the hourly parser, keyed on daily_summary elements and reading high, low,
     * summary_date and wx; the new list is posted with message 403.
     */
    private void parseAndUpdateForecastWeather(Document doc) {
	try {

	    // filled here, handed to the list on the main thread
	    ArrayList<ForecastWeatherItem> items = new ArrayList<ForecastWeatherItem>();

	    // get the root element
	    Element forecast = doc.getDocumentElement();

	    NodeList fpnodes = forecast.getElementsByTagName("daily_summary");

	    if (fpnodes.getLength() > 0) {
		for (int i = 0; i < fpnodes.getLength(); i++) {
		    Node fpnode = fpnodes.item(i);
		    NodeList nodes = fpnode.getChildNodes();

		    if (nodes.getLength() > 0) {
			ForecastWeatherItem item = new ForecastWeatherItem();
			for (int j = 0; j < nodes.getLength(); j++) {
			    Node node = nodes.item(j);
			    if (node.getNodeType() == Node.ELEMENT_NODE) {

				if (((Element) node).getTagName().equalsIgnoreCase("high")) {
				    item.setHigh(getCharacterDataFromElement((Element) node));
				}
				if (((Element) node).getTagName().equalsIgnoreCase("low")) {
				    item.setLow(getCharacterDataFromElement((Element) node));
				}
				if (((Element) node).getTagName().equalsIgnoreCase("summary_date")) {
				    item.setDate(getCharacterDataFromElement((Element) node));
				}
				if (((Element) node).getTagName().equalsIgnoreCase("wx")) {
				    item.setConditions(getCharacterDataFromElement((Element) node));
				    final String thumb_url = market.getWeatherSmallIconUrlBase() + (mWeatherIcon.getString(item.getConditions().toLowerCase()));
				    final String filename = next.getMd5Hash(thumb_url) + ".png";
				    Boolean available = false;
				    if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
					for (int index = 0; index < mWeatherThumbnails.size(); index++) {
					    if (mWeatherThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
						available = true;
						break;
					    }
					}
				    } else {
					available = weather_photo_saved(filename);
				    }
				    if (!available) {
					Thumbnail thumb = new Thumbnail();
					if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
					    thumb.setUrl(thumb_url);
					    thumb.setDownloaded(false);
					    mWeatherThumbnails.add(thumb);
					}
					final Thumbnail thumb_copy = thumb;
					Thread getImageT = new Thread(new Runnable() {
					    public void run() {
						try {
						    HttpGet httpRequest = new HttpGet(thumb_url);
						    HttpClient httpclient = new DefaultHttpClient();
						    HttpResponse response = httpclient.execute(httpRequest);
                                                    if (Thread.interrupted()) {throw new InterruptedException();}
						    HttpEntity entity = response.getEntity();
						    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						    InputStream instream = bufHttpEntity.getContent();
						    Bitmap bm = BitmapFactory.decodeStream(instream);
						    httpclient.getConnectionManager().shutdown();

						    if (mExternalStorageAvailable && mExternalStorageWriteable) {
							save_weather_photo(bm, filename);
						    } else {
							thumb_copy.setDownloaded(true);
							thumb_copy.setBitmap(null);
							thumb_copy.setBitmap(bm);
						    }

						    mMainHandler.sendEmptyMessage(FORECAST_WEATHER_PARSED_AND_ICONS_DOWNLOADED); // 403

						} catch (InterruptedException e) {
						    if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by InterruptedException " + this);
						} catch (Exception e) {
						    if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by Exception " + this);
						}
					    }
					});
					mExecutorService.execute(getImageT);
				    }
				}
			    }
			}
			items.add(item);
		    }
		}
	    }

	    mMainHandler.obtainMessage(FORECAST_WEATHER_PARSED_AND_ICONS_DOWNLOADED, items).sendToTarget(); // 403

	} catch (Exception e) {
	    e.printStackTrace();
	    if (globals.ENABLE_LOGS)
		Log.e(TAG, "--- weather --- failed parsing forecast weather");
	}
    }

    /**
     * Writes the bitmap as PNG to the weather directory, then recycles it even when the write
     * failed, so callers must not use the bitmap afterwards; the adapter decodes the file again.
     * PNG is lossless, so the quality value 75 has no effect. A null bitmap or unwritable storage
     * means nothing is written or recycled.
     */
    private void save_weather_photo(Bitmap bitmap, String filename) {
	if (bitmap != null && mExternalStorageAvailable && mExternalStorageWriteable) {
	    try {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String fullpath = sdpath + market.getStorageDirectoryWeather();
		File imageFile = new File(fullpath, filename);
		FileOutputStream fos;
		fos = new FileOutputStream(imageFile);
		bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
		fos.flush();
		fos.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		if (bitmap != null) {
		    bitmap.recycle();
		}
	    }
	}
    }

    /**
     * Uses the photos directory, not the weather directory used for list icons. A cached file is
     * decoded; otherwise the icon is downloaded, stored in mCurrentWeatherBitmap and saved without
     * recycling, since it stays on screen. Message 401 is posted in both cases, even when decoding
     * gave null.
     */
    private void load_current_weather_icon() {
	Thread getThumb = new Thread(new Runnable() {
	    public void run() {
		try {
		    // Read when the task runs, so it is the URL set by the most recent wx element parsed
		    // by then.
		    String stringUrl = mCurrentWeather.getIconUrl();
		    String filename = next.getMd5Hash(stringUrl) + ".png";

		    // photo_saved is false without readable storage, which forces a download every time.
		    if (photo_saved(filename)) {
			mCurrentWeatherBitmap = get_photo_from_sdcard(filename);
		    } else {
			HttpGet httpRequest = new HttpGet(stringUrl);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
                        if (Thread.interrupted()) {throw new InterruptedException();}
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			mCurrentWeatherBitmap = BitmapFactory.decodeStream(instream);
			httpclient.getConnectionManager().shutdown();

			// save icon to sdcard
			save_photo_png(mCurrentWeatherBitmap, filename);
		    }

		    mMainHandler.sendEmptyMessage(CURRENT_WEATHER_ICON_DOWNLOADED); // 401
		} catch (InterruptedException e) {
		    if (globals.ENABLE_LOGS)
			Log.e(TAG, "Interrupted by InterruptedException " + this);
		} catch (Exception e) {
		    if (globals.ENABLE_LOGS)
			Log.e(TAG, "Interrupted by Exception " + this);
		}
	    }
	});
	mExecutorService.execute(getThumb);
    }

    /**
     * Returns the first child's data when that child is a text, CDATA or comment node, else "".
     * For <temp>72</temp> it yields "72"; for an empty element, or one whose first child is an
     * element, it yields "".
     */
    public static String getCharacterDataFromElement(Element e) {
	Node child = e.getFirstChild();
	if (child instanceof CharacterData) {
	    CharacterData cd = (CharacterData) child;
	    return cd.getData();
	}
	return "";
    }

    /**
     * Keys are lowercase because every caller lowercases the condition before lookup; matching is
     * exact, so a condition with extra words or spacing finds no entry. Several conditions share
     * one file: fog, haze and light fog all map to 07.png.
     */
    public void setupWeatherIcons() {
	mWeatherIcon.putString("ice fog", "07.png");
	mWeatherIcon.putString("freezing spray", "12.png");
	mWeatherIcon.putString("smoke", "06.png");
	mWeatherIcon.putString("volcanic ash", "06.png");
	mWeatherIcon.putString("water spouts", "14.png");
	mWeatherIcon.putString("freezing fog", "07.png");
	mWeatherIcon.putString("snow showers", "10.png");
	mWeatherIcon.putString("ice pellets", "09.png");
	mWeatherIcon.putString("blowing snow", "11.png");
	mWeatherIcon.putString("ice crystals", "11.png");
	mWeatherIcon.putString("frost", "11.png");
	mWeatherIcon.putString("rain showers", "08.png");
	mWeatherIcon.putString("blowing sand", "06.png");
	mWeatherIcon.putString("overcast", "04.png");
	mWeatherIcon.putString("clear", "01.png");
	mWeatherIcon.putString("mostly clear", "02.png");
	mWeatherIcon.putString("partly cloudy", "03.png");
	mWeatherIcon.putString("mostly cloudy", "05.png");
	mWeatherIcon.putString("cloudy", "04.png");
	mWeatherIcon.putString("blowing dust", "06.png");
	mWeatherIcon.putString("haze", "07.png");
	mWeatherIcon.putString("drizzle", "08.png");
	mWeatherIcon.putString("fog", "07.png");
	mWeatherIcon.putString("freezing drizzle", "09.png");
	mWeatherIcon.putString("freezing rain", "12.png");
	mWeatherIcon.putString("heavy drizzle", "08.png");
	mWeatherIcon.putString("heavy rain", "08.png");
	mWeatherIcon.putString("heavy snow", "09.png");
	mWeatherIcon.putString("light drizzle", "08.png");
	mWeatherIcon.putString("light fog", "07.png");
	mWeatherIcon.putString("light rain", "08.png");
	mWeatherIcon.putString("light snow", "11.png");
	mWeatherIcon.putString("patchy fog", "07.png");
	mWeatherIcon.putString("rain", "08.png");
	mWeatherIcon.putString("sleet", "12.png");
	mWeatherIcon.putString("snow", "10.png");
	mWeatherIcon.putString("thunderstorms", "13.png");
    }

    /**
     * Parses "MM/dd/yyyy" in the default locale and zone and rewrites it as weekday, month name
     * and day; when parsing fails the input is returned unchanged, so the raw feed text still
     * shows.
     */
    public String format_weather_forecast_date(String in) {
	SimpleDateFormat formatter_in = new SimpleDateFormat("MM/dd/yyyy");
	Date date = null;
	try {
	    date = formatter_in.parse(in);
	} catch (ParseException e) {
	    if (globals.ENABLE_LOGS)
		Log.e(TAG, "date parse exception: " + e);
	}
	String out;
	if (date != null) {
	    SimpleDateFormat formatter_out = new SimpleDateFormat("EEEE, MMMM d");
	    out = formatter_out.format(date);
	} else {
	    out = in;
	}
	return out;
    }

    /**
     * Input is time_valid and day_valid joined by a space, like "15:00:00 Monday". Appending
     * "-0000" lets the Z field read it as UTC, and the output is formatted as hour, AM/PM and
     * weekday in the device's default zone. Unparsable input is shown as it is.
     */
    public String format_weather_hourly_date(String in) {
	SimpleDateFormat formatter_in = new SimpleDateFormat("HH:mm:ss EEEEZ");
	Date date = null;
	try {
	    date = formatter_in.parse(in + "-0000");
	} catch (ParseException e) {
	    if (globals.ENABLE_LOGS)
		Log.e(TAG, "date parse exception: " + e);
	}
	String out;
	if (date != null) {
	    SimpleDateFormat formatter_out = new SimpleDateFormat("h a EEEE");
	    out = formatter_out.format(date);
	} else {
	    out = in;
	}
	return out;
    }

    /**
     * Maps the storage state to the two flags: mounted gives read and write, mounted read-only
     * gives read only, and every other state gives neither. Both receivers call it, and so does
     * startWatchingExternalStorage once.
     */
    void updateExternalStorageState() {
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    // We can read and write the media
	    mExternalStorageWriteable = true;
	    mExternalStorageAvailable = true;
	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    // We can only read the media
	    mExternalStorageAvailable = true;
	    mExternalStorageWriteable = false;
	} else {
	    // Something else is wrong. It may be one of many other states, but all we need
	    // to know is we can neither read nor write
	    mExternalStorageWriteable = false;
	    mExternalStorageAvailable = false;
	}
    }

    /**
     * Registers for mount and removal broadcasts and then sets the flags once right away, since
     * the receiver fires only on later changes.
     */
    void startWatchingExternalStorage() {
	mExternalStorageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		if (globals.ENABLE_LOGS)
		    Log.i("test", "Storage: " + intent.getData());
		updateExternalStorageState();
	    }
	};
	IntentFilter filter = new IntentFilter();
	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	// Media broadcasts carry a file: URI, so the filter needs this scheme to match them.
	filter.addDataScheme("file");
	registerReceiver(mExternalStorageReceiver, filter);
	updateExternalStorageState();
    }

    void stopWatchingExternalStorage() {
	// Called once from onDestroy; the receiver must already have been registered by
	// startWatchingExternalStorage, because unregistering an unknown receiver throws
	// IllegalArgumentException.
	unregisterReceiver(mExternalStorageReceiver);
    }

    private void registerExternalStorageListener() {
	// The null check keeps repeated calls from registering twice. The branches for each action are
	// empty; every action ends in the same flag refresh.
	if (mSDCardMountEventReceiver == null) {
	    mSDCardMountEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
		    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
		    } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
		    } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
		    } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
			// SD Card was removed no need to do anything as updateExternalStorageState() will handle the heavy lifting here
		    }
		    updateExternalStorageState();
		}
	    };
	    IntentFilter iFilter = new IntentFilter();
	    iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	    iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
	    iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    iFilter.addDataScheme("file");
	    registerReceiver(mSDCardMountEventReceiver, iFilter);
	}
    }

    /**
     * Same check as weather_photo_saved, but in the photos directory that holds the
     * current-weather icon.
     */
    private Boolean photo_saved(String filename) {
	Boolean return_value = false;
	if (mExternalStorageAvailable) {
	    String sdpath = Environment.getExternalStorageDirectory().toString();
	    String fullpath = sdpath + market.getStorageDirectoryPhotos();
	    File f = new File(fullpath, filename);
	    return_value = f.exists();
	}
	return return_value;
    }

    /**
     * Same as get_weather_photo_from_sdcard, but reading from the photos directory.
     */
    private Bitmap get_photo_from_sdcard(String filename) {
	Bitmap bitmap;
	if (mExternalStorageAvailable) {
	    String sdpath = Environment.getExternalStorageDirectory().toString();
	    String fullpath = sdpath + market.getStorageDirectoryPhotos();
	    bitmap = BitmapFactory.decodeFile(fullpath + "/" + filename);
	} else {
	    bitmap = null;
	}
	return bitmap;
    }

    /**
     * Unlike save_weather_photo it does not recycle the bitmap, because the caller keeps showing
     * it; nothing is written when storage is not writable or the bitmap is null.
     */
    private void save_photo_png(Bitmap bitmap, String filename) {
	if (mExternalStorageAvailable && mExternalStorageWriteable) {
	    if (bitmap != null) {
		try {
		    String sdpath = Environment.getExternalStorageDirectory().toString();
		    String fullpath = sdpath + market.getStorageDirectoryPhotos();
		    File imageFile = new File(fullpath, filename);
		    FileOutputStream fos;
		    fos = new FileOutputStream(imageFile);
		    bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
		    fos.flush();
		    fos.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Runs on the main thread and is the only place where parsed results reach the views and the
     * adapters' backing lists.
     */
    private class MainHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    if (mOnDestroyTriggered)
		return;
	    switch (msg.what) {
	    case CURRENT_WEATHER_PARSED: // 400

		if (mCurrentWeather != null) {
		    // Also sets the weather button text held by AppProperties, a view outside this
		    // activity's layout.
		    appProperties.getWeatherButtonText().setText(mCurrentWeather.getTemperature());
		    // update last updated time
		    Date now = new Date();
		    // The "Last updated" line shows the device time when the message was handled, not the
		    // feed's request_time.
		    SimpleDateFormat formatter_out = new SimpleDateFormat("h:mm a, EEEE, MMMM dd");

		    // update current weather pane with most recent information
		    ((TextView) findViewById(R.id.weather_last_updated)).setText("Last updated: " + formatter_out.format(now));
		    ((TextView) findViewById(R.id.weather_current_temp_conditions)).setText(mCurrentWeather.getTemperature() + " " + mCurrentWeather.getConditions());
		    ((TextView) findViewById(R.id.weather_current_wind)).setText("Wind " + mCurrentWeather.getWindDirection() + " at " + mCurrentWeather.getWindSpeed());
		    ((TextView) findViewById(R.id.sunrise)).setText("Sunrise at " + getGMTConvertedToMarketSpecificTime(mCurrentWeather.getSunrise()));
		    ((TextView) findViewById(R.id.sunset)).setText("Sunset at " + getGMTConvertedToMarketSpecificTime(mCurrentWeather.getSunset()));
		    ((TextView) findViewById(R.id.weather_current_humidity)).setText(mCurrentWeather.getHumidity());
		    ((TextView) findViewById(R.id.weather_current_barometer)).setText(mCurrentWeather.getBarometer());
		    ((TextView) findViewById(R.id.weather_current_dewpoint)).setText(mCurrentWeather.getDewpoint());
		    ((TextView) findViewById(R.id.weather_current_visibility)).setText(mCurrentWeather.getVisibility());
		}
		break;

	    // The placeholder background is cleared first; the image changes only when a bitmap was
	    // decoded, so a failed decode keeps the previous icon.
	    case CURRENT_WEATHER_ICON_DOWNLOADED: // 401
		((ImageView) findViewById(R.id.weather_current_icon)).setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
		ImageView imageView = ((ImageView) findViewById(R.id.weather_current_icon));
		if (mCurrentWeatherBitmap != null) {
		    imageView.setImageBitmap(null);
		    imageView.setImageBitmap(mCurrentWeatherBitmap);
		}
		break;

	    case HOURLY_WEATHER_PARSED_AND_ICONS_DOWNLOADED: // 402
		// Only the message sent at the end of a parse carries a list; icon-download messages have
		// a null obj and just redraw the rows with the current list.
		if (msg.obj != null) {
		    mHourlyWeatherItems.clear();
		    mHourlyWeatherItems.addAll((ArrayList<HourlyWeatherItem>) msg.obj);
		}
		mHourlyWeatherListArrayAdapter.notifyDataSetChanged();
		break;

	    case FORECAST_WEATHER_PARSED_AND_ICONS_DOWNLOADED: // 403
		if (msg.obj != null) {
		    mForecastWeatherItems.clear();
		    mForecastWeatherItems.addAll((ArrayList<ForecastWeatherItem>) msg.obj);
		}
		mForecastWeatherListArrayAdapter.notifyDataSetChanged();
		break;

	    default:
		break;
	    }
	}
    }

    /**
     * Shares its list with mHourlyWeatherItems through the constructor, so getView reads whatever
     * MainHandler last copied in.
     */
    class HourlyWeatherListArrayAdapter extends ArrayAdapter<HourlyWeatherItem> {
	private ArrayList<HourlyWeatherItem> items;

	public HourlyWeatherListArrayAdapter(Context context, int resId, ArrayList<HourlyWeatherItem> items) {
	    super(context, resId, items);
	    this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v;
	    // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
	    ViewHolder holder;

	    // When convertView is not null, we can reuse it directly,
	    if (convertView == null) {
		// Otherwise create a row from listrow layout
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.hourlyweatherlistrow, null);

		// Creates a ViewHolder and store references to the children views
		// we want to bind data to.
		holder = new ViewHolder();
		holder.timeandday = (TextView) v.findViewById(R.id.hourlyweatherlistrowtimeandday);
		holder.conditions = (TextView) v.findViewById(R.id.hourlyweatherlistrowconditions);
		holder.temperature = (TextView) v.findViewById(R.id.hourlyweatherlistrowtemperature);
		holder.thumbnail = (ImageView) v.findViewById(R.id.hourlyweatherlistrowthumbnail);

		// Bind the data efficiently with the holder.
		v.setTag(holder);
	    } else {
		// Get the ViewHolder back to get fast access to the TextViews.
		v = convertView;
		holder = (ViewHolder) v.getTag();
	    }

	    HourlyWeatherItem item = items.get(position);
	    if (item != null) {

		// Time and day are joined first so format_weather_hourly_date can parse them as one
		// string.
		holder.timeandday.setText(format_weather_hourly_date(item.getTime() + " " + item.getDay()));
		holder.conditions.setText(item.getConditions());
		holder.temperature.setText(item.getTemperature());
		// set thumbnail
		holder.thumbnail.setImageBitmap(null);

		if (item.getConditions() != null) {
		    // The icon lookup mirrors the parse code: the same URL and file name, and the same
		    // choice between the file cache and mWeatherThumbnails.
		    final String thumb_url = market.getWeatherSmallIconUrlBase() + (mWeatherIcon.getString(item.getConditions().toLowerCase()));
		    final String filename = next.getMd5Hash(thumb_url) + ".png";

		    Boolean available = false;
		    int index = 0;
		    // With writable storage the icon comes from the cached file; otherwise the loop's
		    // break leaves index on the matching entry, which the branch below reads.
		    if (mExternalStorageAvailable && mExternalStorageWriteable) {
			available = weather_photo_saved(filename);
		    } else {
			for (index = 0; index < mWeatherThumbnails.size(); index++) {
			    if (mWeatherThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
				available = true;
				break;
			    }
			}
		    }

		    if (available) {
			Bitmap bm = null;
			if (mExternalStorageAvailable && mExternalStorageWriteable) {
			    bm = get_weather_photo_from_sdcard(filename);
			} else {
			    // A placeholder whose download has not finished has no bitmap yet, so the row
			    // stays blank until the next 402 message redraws it.
			    if (mWeatherThumbnails.get(index).getDownloaded()) {
				bm = mWeatherThumbnails.get(index).getBitmap();
			    }
			}
			if (bm != null) {
			    holder.thumbnail.setImageBitmap(null);
			    holder.thumbnail.setImageBitmap(bm);
			}
		    }
		}
	    }
	    // Rows alternate between two background colors by position parity; it is set on every call
	    // so a reused row gets the color for its new position.
	    if (position % 2 == 0)
		v.setBackgroundColor(0xffd0d0d0);
	    else
		v.setBackgroundColor(0xffffffff);
	    return v;
	}

	/**
	 * Kept in the row's tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
	    TextView timeandday;
	    TextView conditions;
	    TextView temperature;
	    ImageView thumbnail;
	}
    }

    /**
     * Same row handling as the hourly adapter; the label comes from the summary date and the
     * temperature text from high and low.
     */
    class ForecastWeatherListArrayAdapter extends ArrayAdapter<ForecastWeatherItem> {
	private ArrayList<ForecastWeatherItem> items;

	public ForecastWeatherListArrayAdapter(Context context, int resId, ArrayList<ForecastWeatherItem> items) {
	    super(context, resId, items);
	    this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v;
	    // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
	    ViewHolder holder;

	    // When convertView is not null, we can reuse it directly,
	    if (convertView == null) {
		// Otherwise create a row from listrow layout
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.hourlyweatherlistrow, null);

		// Creates a ViewHolder and store references to the children views
		// we want to bind data to.
		holder = new ViewHolder();
		holder.timeandday = (TextView) v.findViewById(R.id.hourlyweatherlistrowtimeandday);
		holder.conditions = (TextView) v.findViewById(R.id.hourlyweatherlistrowconditions);
		holder.temperature = (TextView) v.findViewById(R.id.hourlyweatherlistrowtemperature);
		holder.thumbnail = (ImageView) v.findViewById(R.id.hourlyweatherlistrowthumbnail);

		// Bind the data efficiently with the holder.
		v.setTag(holder);
	    } else {
		// Get the ViewHolder back to get fast access to the TextViews.
		v = convertView;
		holder = (ViewHolder) v.getTag();
	    }

	    ForecastWeatherItem item = items.get(position);
	    if (item != null) {

		holder.timeandday.setText(format_weather_forecast_date(item.getDate()));
		holder.conditions.setText(item.getConditions());
		// Builds "high° / low° F"; the F is fixed here and not read from the feed.
		holder.temperature.setText(item.getHigh() + '\u00B0' + " / " + item.getLow() + '\u00B0' + " F");
		// set thumbnail
		holder.thumbnail.setImageBitmap(null);

		if (item.getConditions() != null) {
		    final String thumb_url = market.getWeatherSmallIconUrlBase() + (mWeatherIcon.getString(item.getConditions().toLowerCase()));
		    final String filename = next.getMd5Hash(thumb_url) + ".png";

		    Boolean available = false;
		    int index = 0;
		    if (mExternalStorageAvailable && mExternalStorageWriteable) {
			available = weather_photo_saved(filename);
		    } else {
			for (index = 0; index < mWeatherThumbnails.size(); index++) {
			    if (mWeatherThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
				available = true;
				break;
			    }
			}
		    }

		    if (available) {
			Bitmap bm = null;
			if (mExternalStorageAvailable && mExternalStorageWriteable) {
			    bm = get_weather_photo_from_sdcard(filename);
			} else {
			    if (mWeatherThumbnails.get(index).getDownloaded()) {
				bm = mWeatherThumbnails.get(index).getBitmap();
			    }
			}
			if (bm != null) {
			    holder.thumbnail.setImageBitmap(null);
			    holder.thumbnail.setImageBitmap(bm);
			}
		    }
		}
	    }
	    if (position % 2 == 0)
		v.setBackgroundColor(0xffd0d0d0);
	    else
		v.setBackgroundColor(0xffffffff);
	    return v;
	}

	private class ViewHolder {
	    TextView timeandday;
	    TextView conditions;
	    TextView temperature;
	    ImageView thumbnail;
	}
    }
}
