/*
 * Drives the start screen. onCreate fills the shared AppProperties with device and market data,
 * wires the buttons, search box and section picker, then starts loading sections. Worker threads
 * fetch sections, headlines and pictures and send the results back as numbered messages to
 * MainHandler. MainHandler runs on the main thread, so view updates happen there rather than on
 * the workers. A successful section load selects the first section; selecting a section fetches
 * its headlines, and parsing those fills the list and starts the picture downloads.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvarix.next.util.BaseMarket;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.omniture.android.AppMeasurement;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen: the selected section's headlines, search, and the way to every other screen.
 */
public class next extends Activity {
	private final static String TAG = next.class.getSimpleName();

	public static int mTextSize = 16;

	private AppProperties appProperties = AppProperties.getSingleInstance();
	/**
	 * Field initializers run in declaration order, so appProperties is already set when this line
	 * asks it for the market.
	 */
	private BaseMarket market = appProperties.getMarket();
	/**
	 * Created while the activity is being built on the main thread, so its messages are handled on
	 * that thread.
	 */
	private Handler mMainHandler = new MainHandler();
	private Facebook mFacebook;
	private ArticleList mArticleList;
	private IndicatorView mIndicatorView;
	/**
	 * Index of the section whose headlines are wanted now; case 2 drops replies tagged with any
	 * other index.
	 */
	private int mSelectedSection = 0;
	/**
	 * Raw text of the last headline feed that parsed, passed along when a headline is tapped.
	 */
	private String mSectionFeed = null;
	/**
	 * Set in onDestroy; after that MainHandler ignores every message, so late worker replies do
	 * not touch a finished screen.
	 */
	private Boolean mOnDestroyTriggered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		appProperties.setResources(getResources());
		appProperties.setPixelDensity(dm.density);
		appProperties.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		appProperties.setDeviceVersion(Build.VERSION.RELEASE);
		appProperties.setDeviceOs("Android");
		appProperties.setLanguage(Locale.getDefault().getLanguage());
		appProperties.setAppMeasurement(new AppMeasurement());
		appProperties.setDefaultAdZone(market.getDefaultAdZone());
		// The Twitter OAuth consumer and provider are built only once, so a later onCreate keeps
		// whatever state the existing pair already holds.
		if (appProperties.getTwitterOAuthConsumer() == null) {
			appProperties.setTwitterOAuthConsumer(new CommonsHttpOAuthConsumer(market.getTwitterConsumerKey(), market.getTwitterConsumerSecret()));
			appProperties.setTwitterOAuthProvider(new CommonsHttpOAuthProvider(market.getTwitterRequestTokenUrl(), market.getTwitterAccessTokenUrl(), market.getTwitterAuthorizeUrl()));
		}
		create_sdcard_directories();

		mFacebook = appProperties.getFacebook();
		appProperties.setWeatherButtonText((TextView) findViewById(R.id.main_weather_button));
		appProperties.setFacebookLoginLogoutButton((ImageView) findViewById(R.id.main_facebook_button));
		appProperties.setTwitterLoginLogoutButton((ImageView) findViewById(R.id.main_twitter_button));
		// Messages 7 and 8 paint the Facebook and Twitter buttons for the current login state.
		// They are queued, so they run after onCreate returns and read back the buttons stored
		// just above.
		mMainHandler.sendEmptyMessage(7);
		mMainHandler.sendEmptyMessage(8);

		mIndicatorView = (IndicatorView) findViewById(R.id.main_section_indicator);
		mIndicatorView.setDisplaySizeAndResize(dm.widthPixels, dm.heightPixels);

		mArticleList = new ArticleList(this);
		// Gives the list a way to send messages back; case 6 treats arg1 as the tapped row.
		mArticleList.setHandler(mMainHandler);
		((FrameLayout) findViewById(R.id.main_headlines)).addView(mArticleList.listView);

		((EditText) findViewById(R.id.main_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search key acts here; returning false leaves other actions to their
				// default handling.
				if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
				Editable search_term = ((EditText) v).getText();
				// A blank or spaces-only term is consumed without starting a search.
				if (search_term.toString().trim().equalsIgnoreCase("")) return true;
				appProperties.setSearchTerm(search_term);
				startActivity(new Intent(next.this, SearchActivity.class));
				return true;
			}
		});
		setStartButton(R.id.main_photos_button, PhotosActivity.class);
		setStartButton(R.id.main_tweets_button, TweetsActivity.class);
		setStartButton(R.id.main_weather_button, WeatherActivity.class);
		setStartButton(R.id.main_favorites_button, FavoritesActivity.class);

		findViewById(R.id.main_facebook_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// With a valid session the button logs out; otherwise it calls authorize with the
				// market's app id and the permissions from globals. In both cases message 7
				// repaints the button when the call completes.
				if (mFacebook.isSessionValid()) {
					new AsyncFacebookRunner(mFacebook).logout(next.this, new BaseRequestListener() {
						public void onComplete(String response) {
							mMainHandler.sendEmptyMessage(7);
						}
					});
				} else {
					mFacebook.authorize(next.this, market.getFacebookAppId(), globals.FBPERMISSIONS, new BaseDialogListener() {
						public void onComplete(Bundle values) {
							mMainHandler.sendEmptyMessage(7);
						}
					});
				}
			}
		});
		findViewById(R.id.main_twitter_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// This button only logs out: it clears the stored request token, secret and
				// verifier and marks Twitter logged out. A tap while logged out does nothing here.
				if (appProperties.getTwitterLoggedIn()) {
					appProperties.setTwitterOAuthRequestToken(null);
					appProperties.setTwitterOAuthRequestTokenSecret(null);
					appProperties.setTwitterOAuthVerifier(null);
					appProperties.setTwitterLoggedIn(false);
					mMainHandler.sendEmptyMessage(8);
				}
			}
		});
		findViewById(R.id.main_section_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ArrayList<SectionItem> sections = appProperties.getSections();
				if (sections.size() == 0) return;
				String[] names = new String[sections.size()];
				for (int i = 0; i < names.length; i++) names[i] = sections.get(i).getName();
				new AlertDialog.Builder(next.this).setTitle(R.string.sections).setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row, the same index as in the section list.
						select_section(which);
					}
				}).show();
			}
		});

		// Started last, once the list and indicator exist, because case 1 and case 2 use both.
		loadSections();
	}

	@Override
	protected void onDestroy() {
		mOnDestroyTriggered = true;
		super.onDestroy();
	}

	/**
	 * Makes the view with this id open the given activity when clicked.
	 */
	private void setStartButton(int id, final Class<?> activity) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(next.this, activity));
			}
		});
	}

	private void create_sdcard_directories() {
		// Without mounted external storage, no folders are made and no error is raised.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return;
		String sdpath = Environment.getExternalStorageDirectory().toString();
		// mkdirs also creates missing parents and just returns false when the folder already
		// exists, so repeated starts do no harm.
		new File(sdpath + market.getStorageDirectoryPhotos()).mkdirs();
		new File(sdpath + market.getStorageDirectoryFavorites()).mkdirs();
		new File(sdpath + market.getStorageDirectoryTwitterFeeds()).mkdirs();
		new File(sdpath + market.getStorageDirectoryWeather()).mkdirs();
	}

	/**
	 * Fetches a URL's body as text on the calling thread. BasicResponseHandler throws for any
	 * status of 300 or more, so callers see failed requests as exceptions.
	 */
	private static String getFeed(String url) throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			return httpclient.execute(new HttpGet(url), new BasicResponseHandler());
		} finally {
			// A new client is made for each call, and shutting down its connection manager frees
			// the connection whether the request succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
	}

	private void loadSections() {
		// Runs on a worker thread because getFeed blocks on the network; success is reported as
		// message 1 and any failure as message 3.
		new Thread() {
			public void run() {
				try {
					// A missing key or a wrong type throws JSONException, so one bad entry fails
					// the whole load and nothing is stored.
					JSONArray jsonSections = new JSONArray(getFeed("http://" + market.getDomainName() + "/sections"));
					ArrayList<SectionItem> sections = new ArrayList<SectionItem>();
					ArrayList<Integer> active = new ArrayList<Integer>();
					for (int i = 0; i < jsonSections.length(); i++) {
						JSONObject jsonSection = jsonSections.getJSONObject(i);
						SectionItem section = new SectionItem();
						section.setUuid(jsonSection.getString("uuid"));
						section.setName(jsonSection.getString("name"));
						section.setHasGalleries(jsonSection.getBoolean("has_galleries"));
						sections.add(section);
						// Every loaded section starts active under its index in load order: three
						// sections give [0, 1, 2].
						active.add(i);
					}
					// Both lists are stored before message 1 is sent, so case 1 finds them in
					// place.
					appProperties.setSections(sections);
					appProperties.setActiveSectionsIndexes(active);
					mMainHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					if (globals.ENABLE_LOGS) Log.e(TAG, "cannot load sections: " + e);
					mMainHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Called on the main thread from the section dialog and from case 1. It updates the button,
	 * stored title and indicator at once, then fetches the headlines off the main thread.
	 */
	private void select_section(final int section_index) {
		// Set before the fetch starts, so case 2 can drop replies for a section picked earlier.
		mSelectedSection = section_index;
		SectionItem section = appProperties.getSections().get(section_index);
		appProperties.setSectionTitle(section.getName());
		((Button) findViewById(R.id.main_section_button)).setText(section.getName());
		mIndicatorView.setHighlighted(section_index);
		// Taps stay off until case 2 fills the list with the new section's headlines.
		mArticleList.disableItemsSelection();
		final String url = "http://" + market.getDomainName() + "/section/" + section.getUuid() + "/articles";
		new Thread() {
			public void run() {
				try {
					// arg1 carries the section index the reply belongs to, and obj carries the raw
					// feed text.
					mMainHandler.sendMessage(mMainHandler.obtainMessage(2, section_index, 0, getFeed(url)));
				} catch (Exception e) {
					if (globals.ENABLE_LOGS) Log.e(TAG, "cannot load headlines: " + e);
					mMainHandler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	/** Fetches each headline's picture (the lead one for the first row) and refreshes the list as they come. */
	private void load_thumbnails(final ArrayList<ArticleItem> articles) {
		new Thread() {
			public void run() {
				// Pictures load one at a time in list order, each with its own client; a failure
				// is logged, the picture is skipped and the loop goes on.
				for (int i = 0; i < articles.size(); i++) {
					ArticleItem article = articles.get(i);
					String url = i == 0 ? article.get_lead_thumbnail() : article.get_thumbnail();
					// Skips rows whose address is empty, which is what the parser stores when the
					// key is absent.
					if (url.equalsIgnoreCase("")) continue;
					DefaultHttpClient httpclient = new DefaultHttpClient();
					try {
						// BufferedHttpEntity reads the whole body into memory first; decodeStream
						// returns null for data it cannot decode, and the next line skips that
						// case.
						Bitmap bm = BitmapFactory.decodeStream(new BufferedHttpEntity(httpclient.execute(new HttpGet(url)).getEntity()).getContent());
						if (bm == null) continue;
						// The bitmap is set on the article from this worker thread, and message 5
						// then redraws the list on the main thread.
						if (i == 0) article.set_lead_thumbnailbitmap(bm);
						else article.set_thumbnailbitmap(bm);
						mMainHandler.sendEmptyMessage(5);
					} catch (Exception e) {
						if (globals.ENABLE_LOGS) Log.e(TAG, "cannot load thumbnail: " + e);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
				}
			}
		}.start();
	}

	/**
	 * Turns a JSON array into articles in feed order. uuid, title, body, url, brief, credit, type
	 * and created_on are required, and any missing one throws. The other fields fall back to
	 * defaults: created_on for the timestamp, empty text for thumbnails and 0 for the photo count.
	 */
	private static ArrayList<ArticleItem> parseArticles(String feed) throws JSONException {
		ArrayList<ArticleItem> articles = new ArrayList<ArticleItem>();
		JSONArray jsonArticles = new JSONArray(feed);
		for (int i = 0; i < jsonArticles.length(); i++) {
			JSONObject jsonArticle = jsonArticles.getJSONObject(i);
			ArticleItem article = new ArticleItem();
			article.set_uuid(jsonArticle.getString("uuid"));
			article.set_title(jsonArticle.getString("title"));
			article.set_body(jsonArticle.getString("body"));
			article.set_url(jsonArticle.getString("url"));
			article.set_brief(jsonArticle.getString("brief"));
			article.set_credit(jsonArticle.getString("credit"));
			article.set_type(jsonArticle.getString("type"));
			article.set_created_on(jsonArticle.getString("created_on"));
			article.set_timestamp(jsonArticle.optString("last_modified", article.get_created_on()));
			article.set_thumbnail(jsonArticle.optString("thumbnail", ""));
			article.set_lead_thumbnail(jsonArticle.optString("lead_thumbnail", ""));
			article.set_num_photos(jsonArticle.optInt("num_photos", 0));
			// Only blog posts need a blog object with a uuid; if one of them lacks it, the whole
			// feed fails to parse.
			if (article.get_type().equalsIgnoreCase("blogpost")) {
				article.set_blog_uuid(jsonArticle.getJSONObject("blog").getString("uuid"));
			}
			articles.add(article);
		}
		return articles;
	}

	/**
	 * Performs every view update the worker threads ask for, chosen by msg.what.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mOnDestroyTriggered) return;

			switch (msg.what) {
			case 1:
				// ---- sections loaded ----
				mIndicatorView.init(next.this, appProperties.getSections().size());
				mIndicatorView.setVisibility(View.VISIBLE);
				// Selecting the first section starts its headline fetch; with no sections, the
				// list stays empty.
				if (appProperties.getSections().size() > 0) select_section(0);
				break;
			case 2:
				// ---- headlines of the selected section loaded ----
				if (msg.arg1 != mSelectedSection) break;
				try {
					// The feed is parsed before the list is touched, so bad JSON keeps the old
					// headlines and only shows a message.
					ArrayList<ArticleItem> articles = parseArticles((String) msg.obj);
					mSectionFeed = (String) msg.obj;
					mArticleList.articleItems.clear();
					mArticleList.articleItems.addAll(articles);
					mArticleList.articleListArrayAdapter.notifyDataSetChanged();
					mArticleList.enableItemsSelection();
					// Picture downloads start only after the rows are shown, so the text appears
					// first.
					load_thumbnails(articles);
				} catch (JSONException e) {
					Toast.makeText(next.this, R.string.cannot_load_headlines, Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				Toast.makeText(next.this, R.string.cannot_load_sections, Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(next.this, R.string.cannot_load_headlines, Toast.LENGTH_LONG).show();
				break;
			case 5:
				// ---- a headline's picture loaded ----
				mArticleList.articleListArrayAdapter.notifyDataSetChanged();
				break;
			case 6: {
				// ---- headline tapped ----
				String section_name = appProperties.getSections().get(mSelectedSection).getName();
				// Stores the tapped index, the current list and its raw feed, then opens the
				// detail screen with the section name as the banner text.
				appProperties.setSelectedArticle(msg.arg1);
				appProperties.setSelectedArticlesList(mArticleList.articleItems);
				appProperties.setSelectedArticlesFeed(mSectionFeed);
				Intent i = new Intent(next.this, ArticleDetailActivity.class);
				i.putExtra("banner_text", section_name);
				startActivityForResult(i, 2);
				break;
			}
			case 7:
				// Shows the logout picture while the session is valid and the login picture
				// otherwise.
				appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(
						mFacebook.isSessionValid() ? R.drawable.facebook_logout_background : R.drawable.facebook_login_background));
				break;
			case 8:
				// Same rule for Twitter, based on the logged-in flag in AppProperties.
				appProperties.getTwitterLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(
						appProperties.getTwitterLoggedIn() ? R.drawable.twitter_logout_background : R.drawable.twitter_login_background));
				break;
			}
		}
	}

	/**
	 * Reads yyyy-MM-dd HH:mm:ss followed by a numeric zone such as -0500. It writes the full month
	 * name, the day, the year and a 12-hour time with AM/PM, in the device's default time zone and
	 * language, so 15:06 becomes 3:06 PM.
	 */
	public static String format_article_date(String in)
	{
		SimpleDateFormat formatter_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		Date date = null;
		try {
			date = formatter_in.parse(in);
		} catch (ParseException e) {
			if(globals.ENABLE_LOGS) Log.e(TAG,"date parse exception: "+e);
		}

		String out;
		if(date != null) {
			SimpleDateFormat formatter_out = new SimpleDateFormat("MMMM d, yyyy h:mm a");
			out = formatter_out.format(date);
		} else {
			// Text that does not match the input pattern, such as text with no zone offset, is
			// returned as it came.
			out = in;
		}

		return out;
	}

	/**
	 * Returns the MD5 of the input's UTF-8 bytes as 32 lowercase hex digits. %032x adds the
	 * leading zeros that BigInteger's own text would drop when the digest starts with zero bits.
	 */
	public static String getMd5Hash(String input)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md.digest(input.getBytes("UTF-8"))));
		} catch (Exception e) {
			// MD5 and UTF-8 are both required on every Java platform, so this is not expected in
			// practice.
			throw new IllegalStateException(e);
		}
	}
}
