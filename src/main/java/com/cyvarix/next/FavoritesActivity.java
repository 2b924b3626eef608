/*
 * Shows the user's saved favorites in three tabs (articles, photos and blogs), backed by a
 * database opened on external storage, and lets the user read, page through, delete, refresh and
 * share entries. onCreate wires each control either to a direct action or to a message for
 * MainHandler, which makes the view changes on the UI thread. Background threads for network and
 * image loading report back only through that handler. The database helper exists only between
 * onStart and onStop, so every database path checks it for null along with the storage flags that
 * two broadcast receivers keep current.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvarix.next.util.BaseMarket;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selection state is kept in fields: the selected tab, article index and blog entry index, and the
 * feeds they index. List click listeners, the handler and the sharing dialog all read and write
 * these same fields.
 */
public class FavoritesActivity extends Activity {

	/**
	 * Marker cut from saved blog-post bodies: when present, everything up to and including it is
	 * dropped before the body goes into the page template, so "<html><head /><body><p>Hi</p>"
	 * becomes "<p>Hi</p>".
	 */
	private static final String mHtmlToReplace = "<head /><body>";

	private static final String TAG = FavoritesActivity.class.getSimpleName();
	
	/**
	 * Tab ids compared against mSelectedTab; onStart uses them to choose which list to reload.
	 */
	private static int FAVORITES_TAB_ARTICLES = 0;
	private static int FAVORITES_TAB_PHOTOS = 1;
	private static int FAVORITES_TAB_BLOGS = 2;
	
	/**
	 * Created by startWatchingExternalStorage and unregistered in onDestroy; it refreshes the two
	 * storage flags on mount and removal broadcasts.
	 */
	BroadcastReceiver mExternalStorageReceiver;

	private Facebook mFacebook;
	/**
	 * JSON text built by the sharing dialog's Facebook row and read by facebook_post, either at
	 * once or after a login completes.
	 */
	private String mFacebookPostAttachment;
	/**
	 * Row count of the favorite articles cursor, set by fillFavoriteArticlesData; paging messages
	 * and arrow graying use it as the upper bound.
	 */
	private int mFavoriteArticlesCount;
	/**
	 * Number of blog refresh threads that have finished; it is changed only under the activity's
	 * lock so that exactly one thread, the one reaching the total, posts the completion message.
	 */
	private int mFavoriteBlogsCount;
	private Cursor mFavoritePhotoRecordsCursor;
	private GridView mFavoritePhotosGridView;
	private FavoritePhotosGridViewAdapter mFavoritePhotosGridViewAdapter;
	private IntentFilter mIntentFilter;

	private MyBroadcastReceiver mReceiver;
	private Resources mResources;
	/**
	 * Index into mBlogItems of the entry shown in the blog detail view; the heart button and the
	 * sharing dialog also act on this entry.
	 */
	private int mSelectedBlog;
	/**
	 * uuid of the last tapped favorite blog row, taken from cursor column 1; the minus button
	 * deletes the blog by this value.
	 */
	private String mSelectedBlogUuid;
	private String mSelectedFavoriteArticleFeed;
	/**
	 * Position of the shown favorite article in the articles cursor, moved by the previous and
	 * next messages.
	 */
	private int mSelectedFavoriteArticleIndex;
	private ArticleItem mSelectedFavoriteArticleItem;
	/**
	 * Database row id of the shown favorite article, from cursor column 0; the trash button
	 * deletes by it.
	 */
	private long mSelectedFavoriteArticleRowId;
	/**
	 * Stored JSON array text of the selected favorite blog; parseBlogsFeed turns it into
	 * mBlogItems and add_article_to_favorites indexes it with mSelectedBlog.
	 */
	private String mSelectedFavoriteBlogFeed;
	private long mSelectedFavoriteBlogRowId;
	private String mSelectedFavoriteBlogSectionName;
	/**
	 * Current tab, one of the FAVORITES_TAB_ values.
	 */
	private int mSelectedTab;
	private ListView mSharingListView;

	// Context
	private Context mContext = null;

	/**
	 * Shared app-wide properties; the market object supplies the domain, storage directories,
	 * analytics names and section banners used throughout.
	 */
	private AppProperties appProperties = AppProperties.getSingleInstance();
	private BaseMarket market = appProperties.getMarket();

	// UI thread Handler and messages
	private Handler mMainHandler = new MainHandler();
	/**
	 * Screen width in pixels and density, read in onCreate. The page template divides 90% of the
	 * width by the density to get the image limit in CSS pixels; for example, 480 px at density
	 * 1.5 gives 288.
	 */
	private int mDisplayWidth = 0;
	private float mPixelDensity = 1;

	/**
	 * Null whenever storage was not writable at onStart, and after onStop; every database path
	 * tests this before use.
	 */
	public FavoriteArticlesDbAdapter mFavoriteArticlesDbHelper = null;
	private SimpleCursorAdapter mFavoriteArticlesListSimpleCursorAdapter = null;
	private SimpleCursorAdapter mFavoriteBlogsListSimpleCursorAdapter = null;
	/**
	 * The list or grid of the active tab; tab switches hide the old one and assign the new one
	 * before refilling it.
	 */
	private View mSelectedFavoritesDataView = null;
	/**
	 * Entries parsed from the selected blog's feed. It backs mBlogListArrayAdapter, so it is
	 * cleared and refilled in place rather than replaced.
	 */
	private ArrayList<ArticleItem> mBlogItems = new ArrayList<ArticleItem>();
	private BlogListArrayAdapter mBlogListArrayAdapter = null;
	
	/**
	 * Photo records loaded from the database for the photos grid. The grid adapter reads it at
	 * draw time, and a grid tap hands this list to the gallery.
	 */
	public ArrayList<PhotoItem> mFavoritePhotos = new ArrayList<PhotoItem>();
	
	/**
	 * Set by MyBroadcastReceiver; onStart rebuilds the photos grid only when this is set and
	 * otherwise just shows the existing grid again.
	 */
	private Boolean mUpdateFavoritesPhotosGridView = false;
		
	/**
	 * Holds the latest lead photo with the uuid of the article it was loaded for, so the display
	 * message can reject an image that belongs to an article no longer shown.
	 */
	private TaggedBitmap mArticlePhoto = new TaggedBitmap();

	/**
	 * Set first in onDestroy; MainHandler ignores every message once it is true, so messages
	 * posted later by still-running threads do nothing.
	 */
	private Boolean mOnDestroyTriggered = false;
	
	/**
	 * Photos of the shown article fetched from the server by getArticlePhotos and passed to the
	 * gallery when they have loaded.
	 */
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
	
	/**
	 * Set together by updateExternalStorageState: mounted sets both, read-only sets only the
	 * first, and any other state clears both.
	 */
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	/**
	 * Null until registerExternalStorageListener creates it; onDestroy unregisters it and sets it
	 * back to null.
	 */
	private BroadcastReceiver mSDCardMountEventReceiver = null;
	
	/**
	 * Set when a Facebook share must wait for login; LoginDialogListener clears it and posts on
	 * success.
	 */
	private Boolean mFacebookPostAfterLogin = false;
	
	/**
	 * Rows of the sharing dialog. Their order (email, Facebook, Twitter) is the position order the
	 * dialog's click handler relies on.
	 */
	private ArrayList<SharingItem> mSharing = new ArrayList<SharingItem>();
	private SharingListArrayAdapter mSharingListArrayAdapter = null;

	Dialog mSharingDialog = null;

    /**
     * Builds the screen and starts storage monitoring before any control can read the flags. It
     * then wires each control, registers the photos-grid update receiver and starts on the
     * articles tab. The database itself is opened later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (globals.ENABLE_LOGS) {
            Log.e(TAG, "onCreate");
        }
                
        mFacebook = appProperties.getFacebook();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favorites);
        
        mContext = getBaseContext();
        
        mResources = this.getResources();
        
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mPixelDensity = dm.density;

        // Sets both storage flags from the current state as well as registering for changes, so
        // the flags are correct before the first click.
        startWatchingExternalStorage();
        
        registerExternalStorageListener();
        
        // The entry list adapter wraps mBlogItems once here; later updates only change that list's
        // contents.
        init_blogs_view();
        
        ((ImageView) findViewById(R.id.detail_blogview_favorite_button)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The heart button saves the shown blog entry as a favorite article.
						// add_article_to_favorites returns 1 if the uuid is already saved, 2 when
						// the insert succeeds, 0 when nothing was saved, and -1 after it has shown
						// its own toast, which matches no branch here.
						if (mExternalStorageAvailable && mExternalStorageWriteable) {
							int ret = add_article_to_favorites();
							if (ret == 0) {
								// Error
								mMainHandler.sendEmptyMessage(313);
							}
							else if (ret == 1) {
								// Favorite already in database
								mMainHandler.sendEmptyMessage(314);
							}
							else if (ret == 2) {
								// Added succesfully
								mMainHandler.sendEmptyMessage(315);
							}
						}
						else {
							// Storage is missing or read-only, so only a toast is shown and the
							// database is not touched.
							mMainHandler.sendEmptyMessage(316);
						}
					}
				});

		((ImageView) findViewById(R.id.favorite_article_prev)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Paging goes through the handler, which checks the bounds against
						// mFavoriteArticlesCount before moving.
						mMainHandler.sendEmptyMessage(304);
					}
				});

		((ImageView) findViewById(R.id.favorite_article_next)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mMainHandler.sendEmptyMessage(305);
					}
				});

		((ImageView) findViewById(R.id.detail_blogview_prev)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Blog entry paging also goes through the handler, which stops at the
						// first and last entry of mBlogItems.
						mMainHandler.sendEmptyMessage(301);
					}
				});

		((ImageView) findViewById(R.id.detail_blogview_next)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mMainHandler.sendEmptyMessage(302);
					}
				});

		((ImageView) findViewById(R.id.favorite_trash_button)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The delete returns 0 when storage or the helper is unavailable and 1
						// otherwise. On success, the reload message and then the close-article
						// message are queued, so the list is refilled before the article view is
						// hidden.
						int ret = delete_favorite_article_from_sdcard(mSelectedFavoriteArticleRowId);
						if (ret == 0) {
							// Error
							mMainHandler.sendEmptyMessage(318);
						}
						else if (ret == 2) {
							// Error while deleting
							mMainHandler.sendEmptyMessage(319);
						}
						else {
							// Deleted succesfully
							mMainHandler.sendEmptyMessage(307);
							mMainHandler.sendEmptyMessage(308);
						}
					}
				});

		((ImageView) findViewById(R.id.favorite_more_photos)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Fetches this article's photo list on a background thread and opens the
						// gallery when it arrives.
						getArticlePhotos();
					}
				});
		
        //*****************
        // favorites submenu
        //*****************

		((ImageView) findViewById(R.id.favorites_submenu_articles)).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				// A tab switch highlights this tab's button, hides the previous tab's view
        				// and the blogs-only refresh button, and retargets
        				// mSelectedFavoritesDataView. It then refills the tab, which shows the
        				// view again only if there are rows.
        				mSelectedTab = FAVORITES_TAB_ARTICLES;
        				
        				((ImageView) findViewById(R.id.favorites_submenu_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_photos_button));
						((ImageView) findViewById(R.id.favorites_submenu_blogs)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_blogs_button));
        				((ImageView) findViewById(R.id.favorites_submenu_articles)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_articles_button_on));

        				mSelectedFavoritesDataView.setVisibility(View.GONE);
        				findViewById(R.id.favorite_blog_refresh_button).setVisibility(View.GONE);
        				mSelectedFavoritesDataView = findViewById(R.id.favoriteslist);
        				((TextView) findViewById(R.id.favorites_no_items)).setText("NO STORIES HAVE BEEN SAVED TO YOUR FAVORITES");

        				fillFavoriteArticlesData();
						
						// When analytics is enabled, records a page view whose name ends in the
						// tab path, with device and app properties attached.
						if (globals.ENABLE_OAM) {
							// Tracking code to be gathered
			        	    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Favorites / Articles";
			        	    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
			        	    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
			        	    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
			        	    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
			        	    appProperties.getAppMeasurement().prop6 = "" + market.getOAMAppName() + ":" + market.getOAMAppVersion(); 
			        	    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage(); 
			        	    
							appProperties.getAppMeasurement().track();
						}
        			}
        		});

		((ImageView) findViewById(R.id.favorites_submenu_photos)).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				// Same switch sequence for the photos tab; the grid container becomes the
        				// view whose visibility the fill controls.
        				mSelectedTab = FAVORITES_TAB_PHOTOS;
        				
						((ImageView) findViewById(R.id.favorites_submenu_articles)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_articles_button));
						((ImageView) findViewById(R.id.favorites_submenu_blogs)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_blogs_button));
        				((ImageView) findViewById(R.id.favorites_submenu_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_photos_button_on));

        				mSelectedFavoritesDataView.setVisibility(View.GONE);
        				findViewById(R.id.favorite_blog_refresh_button).setVisibility(View.GONE);
        				mSelectedFavoritesDataView = findViewById(R.id.favoritephotosgrid_container);
        				((TextView) findViewById(R.id.favorites_no_items)).setText("NO PHOTOS HAVE BEEN SAVED TO YOUR FAVORITES");

        				fillFavoritePhotosData();
						
						if (globals.ENABLE_OAM) {
							// Tracking code to be gathered
			        	    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Favorites / Photos";
			        	    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
			        	    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
			        	    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
			        	    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
			        	    appProperties.getAppMeasurement().prop6 = "" + market.getOAMAppName() + ":" + market.getOAMAppVersion(); 
			        	    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage(); 
			        	    
							appProperties.getAppMeasurement().track();
						}
        			}
        		});

		((ImageView) findViewById(R.id.favorites_submenu_blogs)).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				// Same switch sequence for the blogs tab, except that the refresh button
        				// is made visible here.
        				mSelectedTab = FAVORITES_TAB_BLOGS;

						((ImageView) findViewById(R.id.favorites_submenu_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_photos_button));
						((ImageView) findViewById(R.id.favorites_submenu_articles)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_articles_button));
        				((ImageView) findViewById(R.id.favorites_submenu_blogs)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_blogs_button_on));

        				mSelectedFavoritesDataView.setVisibility(View.GONE);
        				findViewById(R.id.favorite_blog_refresh_button).setVisibility(View.VISIBLE);
        				mSelectedFavoritesDataView = findViewById(R.id.favoriteblogslist_container);
        				((TextView) findViewById(R.id.favorites_no_items)).setText("NO BLOGS HAVE BEEN SAVED TO YOUR FAVORITES");
        				
        				// Hides the view, refills it from the database and then clears the refresh
        				// spinner through a handler message.
        				show_favorite_blogs_list_data();
						
						if (globals.ENABLE_OAM) {
							// Tracking code to be gathered
			        	    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Favorites / Blogs";
			        	    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
			        	    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
			        	    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
			        	    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
			        	    appProperties.getAppMeasurement().prop6 = "" + market.getOAMAppName() + ":" + market.getOAMAppVersion(); 
			        	    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage(); 
			        	    
							appProperties.getAppMeasurement().track();
						}
        			}
        		});

        ((ImageView) findViewById(R.id.favorite_blog_refresh_button)).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				// Refresh needs writable storage and at least one saved blog. The spinner
        				// shown here is hidden once every refresh thread has finished and the list
        				// is rebuilt.
        				if (mExternalStorageAvailable && mExternalStorageWriteable && (mFavoriteBlogsListSimpleCursorAdapter.getCursor().getCount() > 0)) {
        					findViewById(R.id.favorite_blogs_refresh_twirly).setVisibility(View.VISIBLE);
        					refresh_favorite_blogs();
        				}
        			}
        		});

		((ImageView) findViewById(R.id.blogslist_minus_button)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Deletes the blog whose row was last tapped. On success the favorites
						// list is rebuilt and the open entry list is closed, which brings back the
						// refresh button.
						int ret = delete_favorite_blog_from_sdcard();
						if (ret == 0) {
							// Error
							mMainHandler.sendEmptyMessage(318);
						}
						else if (ret == 2) {
							// Error while deleting
							mMainHandler.sendEmptyMessage(319);
						}
						else {
							// Deleted succesfully
							show_favorite_blogs_list_data();
							findViewById(R.id.blogslist_container).setVisibility(View.GONE);
							findViewById(R.id.favorite_blog_refresh_button).setVisibility(View.VISIBLE);
						}
					}
				});

		((ImageView) findViewById(R.id.detail_blogview_share_button)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Opens the sharing dialog that setupSharingDialog built once.
						mMainHandler.sendEmptyMessage(311);				
					}
				});

        //*********************************
        // Install broadcast receiver
        //*********************************
        mReceiver = new MyBroadcastReceiver();
        // This receiver only sets a flag; the photos grid is rebuilt on the next onStart while the
        // photos tab is selected.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.cyvarix.next.broadcastmessagenextactivityupdatefavoritephotosgridview");
        registerReceiver(mReceiver, mIntentFilter);

        // Consumes long presses on the main containers by returning true from their listeners.
        stop_event_propagation();
        
        // The initial tab is articles. mSelectedFavoritesDataView must be assigned here because
        // onStart hides it before filling.
        mSelectedTab = FAVORITES_TAB_ARTICLES;
        
		findViewById(R.id.favorites_container).setVisibility(View.VISIBLE);
		findViewById(R.id.favorite_blog_refresh_button).setVisibility(View.GONE);
		findViewById(R.id.favoriteblogslist_container).setVisibility(View.GONE);
		findViewById(R.id.favoritephotosgrid_container).setVisibility(View.GONE);

		((ImageView) findViewById(R.id.favorites_submenu_articles)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_articles_button_on));
		((ImageView) findViewById(R.id.favorites_submenu_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_photos_button));
		((ImageView) findViewById(R.id.favorites_submenu_blogs)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_favorites_blogs_button));

		mSelectedFavoritesDataView = findViewById(R.id.favoriteslist);
		((TextView) findViewById(R.id.favorites_no_items)).setText("NO STORIES HAVE BEEN SAVED TO YOUR FAVORITES");
		
		// Built once; the rows it adds define the position order its click handler expects.
		setupSharingDialog();
    }
    
    /**
     * Downloads the photo list of the shown favorite article on a new thread. The response is read
     * line by line into one string, with line breaks dropped, and parsePhotos fills photos from
     * it. The result reaches the UI thread as a message that either opens the gallery or shows an
     * error toast; any exception also ends in the error toast.
     */
    private void getArticlePhotos() {
		// The URL is built on the calling thread from mSelectedFavoriteArticleItem, so it names
		// the article that was shown at the moment of the click.
		String url = "http://" + market.getDomainName() + "/article/" + mSelectedFavoriteArticleItem.get_uuid() + "/photos";
		Thread t = new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					InputStream is = response.getEntity().getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					String feed = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					feed = sb.toString();
					httpclient.getConnectionManager().shutdown();
					if (feed != null) {
						if (!parsePhotos(feed)) {
							// Error loading article photos
							mMainHandler.sendEmptyMessage(325);
						}
						else {
							// Load article photos
							mMainHandler.sendEmptyMessage(324);
						}
					}
					else {
						// Error loading article photos
						mMainHandler.sendEmptyMessage(325);
					}
				} catch (Exception e) {
					if (globals.ENABLE_LOGS) {
						Log.e(TAG, "Interrupted by Exception " + this);
					}
					// Error loading article photos
					mMainHandler.sendEmptyMessage(325);
				}
			}
		};
		t.start();    	
    }
    
    /**
     * Replaces the contents of photos with one PhotoItem per element of a top-level JSON array,
     * and every listed key must be present. On a JSONException it returns false, and photos keeps
     * the items parsed before the failing element; for example, two of five if the third element
     * lacks "credit".
     */
    private Boolean parsePhotos(String feed) {
    	Boolean ret = true;

    	// Cleared first so that a second fetch does not append to the previous article's photos.
    	photos.clear();
    	try {
    		JSONArray jsonPhotos = new JSONArray(feed);
			PhotoItem photo;
			for (int j = 0; j < jsonPhotos.length(); j++) {
				JSONObject jsonPhoto = jsonPhotos.getJSONObject(j);
				photo = new PhotoItem();
				photo.set_uuid(jsonPhoto.getString("uuid"));
				photo.set_slug(jsonPhoto.getString("slug"));
				photo.set_title(jsonPhoto.getString("title"));
				photo.set_body(jsonPhoto.getString("body"));
				photo.set_url(jsonPhoto.getString("url"));
				photo.set_brief(jsonPhoto.getString("brief"));
				photo.set_credit(jsonPhoto.getString("credit"));
				photo.set_created_on(jsonPhoto.getString("created_on"));
				photo.set_type(jsonPhoto.getString("type"));
				photo.set_thumbnail(jsonPhoto.getString("thumbnail"));
				photo.set_pub_date(jsonPhoto.getString("pub_date"));
				photo.set_file_url(jsonPhoto.getString("file_url"));
				photos.add(photo);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			ret = false;
		}
    	
    	return ret;
    }

    /**
     * Gives four containers long-click listeners that return true, so each long press on them
     * counts as handled at that view.
     */
    private void stop_event_propagation() {
		((RelativeLayout) findViewById(R.id.favoritephotosgrid_container)).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
		
		((RelativeLayout) findViewById(R.id.favorite_articleview_container)).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});

		((ListView) findViewById(R.id.blogslist)).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});

		((RelativeLayout) findViewById(R.id.detail_blogview_container)).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
    }

    /**
     * Back closes the innermost open layer first: the article view, then the blog entry detail,
     * then the blog entry list (restoring the refresh button). Only when none of these is shown
     * does it finish the activity; closing a layer returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.favorite_articleview_container).getVisibility() == View.VISIBLE) {
				findViewById(R.id.favorite_articleview_container).setVisibility(View.GONE);
				retval = false;
			}
			else if (findViewById(R.id.detail_blogview_container).getVisibility() == View.VISIBLE) {
				findViewById(R.id.detail_blogview_container).setVisibility(View.GONE);
				retval = false;
			}
			else if (findViewById(R.id.blogslist_container).getVisibility() == View.VISIBLE) {
				findViewById(R.id.blogslist_container).setVisibility(View.GONE);
				findViewById(R.id.favorite_blog_refresh_button).setVisibility(View.VISIBLE);
				retval = false;
			}
			else {
				finish();
				retval = super.onKeyDown(keyCode, event);
			}
		}
		else {
			retval = super.onKeyDown(keyCode, event);
		}
		
		return retval;
    }

    /**
     * Reopens the database that onStop closed and refills the current tab. The view is hidden
     * first, and the fill methods show it again only when rows exist. If storage is not writable,
     * the helper stays null and the view stays hidden. For photos, the grid is rebuilt only after
     * the update broadcast; otherwise the existing grid is just shown.
     */
    @Override
    protected void onStart() {
        super.onStart();

		open_favorites_database();

		mSelectedFavoritesDataView.setVisibility(View.GONE);
		
		if (mSelectedTab == FAVORITES_TAB_ARTICLES) {
			fillFavoriteArticlesData();
		}
		if (mSelectedTab == FAVORITES_TAB_BLOGS) {
			fillFavoriteBlogsData();
		}
		if (mSelectedTab == FAVORITES_TAB_PHOTOS) {
			if (mUpdateFavoritesPhotosGridView) {
				mUpdateFavoritesPhotosGridView = false;
				fillFavoritePhotosData();
			}
			else {
				mSelectedFavoritesDataView.setVisibility(View.VISIBLE);
			}
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Closes the helper and sets it to null, so database paths reached after this find it null and
	 * take their storage-error branches.
	 */
	@Override
	protected void onStop() {
		close_favorites_database();

		super.onStop();
	}

	/**
	 * Sets the guard flag first so that queued or late messages are ignored. It then removes
	 * pending handler messages, empties the lists, releases the lead bitmap and unregisters the
	 * three receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
        if (globals.ENABLE_LOGS) {
            Log.e(TAG, "onDestroy");
        }

		mOnDestroyTriggered = true;

		mMainHandler.removeMessages(300);
		mMainHandler.removeMessages(301);
		mMainHandler.removeMessages(302);
		mMainHandler.removeMessages(303);
		mMainHandler.removeMessages(304);
		mMainHandler.removeMessages(305);
		mMainHandler.removeMessages(306);
		mMainHandler.removeMessages(307);
		mMainHandler.removeMessages(308);
		mMainHandler.removeMessages(309);
		mMainHandler.removeMessages(310);
		mMainHandler.removeMessages(311);
		mMainHandler.removeMessages(312);
		mMainHandler.removeMessages(313);
		mMainHandler.removeMessages(314);
		mMainHandler.removeMessages(315);
		mMainHandler.removeMessages(316);
		mMainHandler.removeMessages(317);
		mMainHandler.removeMessages(318);
		mMainHandler.removeMessages(319);
		mMainHandler.removeMessages(322);
		mMainHandler.removeMessages(323);

		mBlogItems.clear();
		mFavoritePhotos.clear();
		
		if (mArticlePhoto != null) {
			mArticlePhoto.releaseBitmap();
		}

		photos.clear();

		stopWatchingExternalStorage();
		
		if (mSDCardMountEventReceiver != null) {
			unregisterReceiver(mSDCardMountEventReceiver);
			mSDCardMountEventReceiver = null;
		}

		unregisterReceiver(mReceiver);
		mIntentFilter = null;
		mReceiver = null;
		
		System.gc();
        
		super.onDestroy();
	}

	//*************************
	// Favorites database routines
	//*************************
	
	//***************************************
	// Add Article to Favorites
	//***************************************
    private int add_article_to_favorites() {
    	// Saves the blog entry at mSelectedBlog as a favorite article: it takes the element at the
    	// same index of the stored blog feed array and stores that element's JSON text with its
    	// title and uuid. It returns 1 if already saved, 2 on success and -1 after its own storage
    	// toast. It returns 0 on a parse failure or a failed insert, and a failed insert posts its
    	// toast first.
    	int retval = 0;
    	
    	if (!mExternalStorageAvailable || !mExternalStorageWriteable || (mFavoriteArticlesDbHelper == null)) {
			mMainHandler.sendEmptyMessage(318);
			return -1; // the error is shown already
		}

		// mBlogItems was parsed from mSelectedFavoriteBlogFeed in the same order, so mSelectedBlog
		// indexes both. The duplicate check uses the list's uuid, while the saved JSON comes from
		// the raw array.
		String uuid = mBlogItems.get(mSelectedBlog).get_uuid();
		int selected_article_index = mSelectedBlog;
		String feed = mSelectedFavoriteBlogFeed;

    	if (mFavoriteArticlesDbHelper.articleIsInFavorites(uuid)) {
    		retval = 1; // Already in favoritesdatabase
    	} 
    	else {
    		// Parse selected array item and save the one at searched index
    		try {
    			JSONArray jsonArticles = new JSONArray(feed);
    			String favorite_article_feed = "";
    			String favorite_article_title = "";
    			String favorite_article_uuid = "";
    			// The loop stops at the selected index; with mSelectedBlog 2, only element 2 is
    			// read.
    			for (int i = 0; i < jsonArticles.length(); i++) {
    				if (i == selected_article_index) {
    					JSONObject jsonArticle = jsonArticles.getJSONObject(i);
    					favorite_article_title = jsonArticle.getString("title");
    					favorite_article_feed = jsonArticle.toString();
    					favorite_article_uuid = jsonArticle.getString("uuid");
    					break;
    				}		
    			}
    			
    			// Empty text means no element matched the index, so nothing is saved and 0 is
    			// returned.
    			if (!favorite_article_feed.equalsIgnoreCase("")) {
	    			int ret = save_favorite_article_to_sdcard(favorite_article_title, favorite_article_feed, favorite_article_uuid);
	    			if (ret == 0) {
						// Error
						mMainHandler.sendEmptyMessage(318);
					}
					else if (ret == 2) {
						// Error while saving
						mMainHandler.sendEmptyMessage(319);
					}
					else {
						retval = 2; // Added succesfully
					}
    			}
    		} 
    		catch (JSONException e) {
    			e.printStackTrace();
    			retval = 0; // Unknown error
    		}
    	}
    	
    	return retval;
    }

    //***************************************
    // Fill Favorite Articles
    //***************************************
	private void fillFavoriteArticlesData() {
		// Builds a new cursor adapter over all favorite article rows, binding the "title" column
		// into each row. The tab's view is shown only if there is at least one row. The method
		// runs only while storage is available and the helper is open.
		if (mExternalStorageAvailable && (mFavoriteArticlesDbHelper != null)) {
			Cursor favoriteArticleRecordsCursor = mFavoriteArticlesDbHelper.fetchAllFavoriteArticleRecords();
			// The activity manages this cursor across its lifecycle, which is why it is not closed
			// here.
			startManagingCursor(favoriteArticleRecordsCursor);
	
			String[] from = new String[] { "title" };
			int[] to = new int[] { R.id.favoritearticlelistrowtitle };

			ListView listView = (ListView) findViewById(R.id.favoriteslist);
			mFavoriteArticlesListSimpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.favoritearticlelistrow, favoriteArticleRecordsCursor, from, to);
			listView.setAdapter(mFavoriteArticlesListSimpleCursorAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// On tap, cursor column 0 gives the row id. The fetched record holds the saved
					// article JSON in column 0 and the title in column 1. The JSON is parsed into
					// mSelectedFavoriteArticleItem before display, because displayFavoriteArticle
					// reads only that item.
					mSelectedFavoriteArticleIndex = position;
					mFavoriteArticlesListSimpleCursorAdapter.getCursor().moveToPosition(position);
					mSelectedFavoriteArticleRowId = mFavoriteArticlesListSimpleCursorAdapter.getCursor().getInt(0);
	
					Cursor c = mFavoriteArticlesDbHelper.fetchFavoriteArticleRecord(mSelectedFavoriteArticleRowId);
					mSelectedFavoriteArticleFeed = c.getString(0);
					String article_title = c.getString(1);
					c.close();
	
					parseFavoriteArticle();
					displayFavoriteArticle(mSelectedFavoriteArticleIndex);
	
					// Makes the article container visible after its contents have been set.
					mMainHandler.sendEmptyMessage(303);
					
					if (globals.ENABLE_OAM) {
						// Tracking code to be gathered
	        		    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Favorites / Articles / " + article_title;
	        		    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
	        		    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
	        		    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
	        		    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
	        		    appProperties.getAppMeasurement().prop6 = "" + market.getOAMAppName() + ":" + market.getOAMAppVersion(); 
	        		    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage(); 
	        		    
						appProperties.getAppMeasurement().track();
					}
				}
			});
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
			listView.setDrawSelectorOnTop(false);
			// Kept for the paging bounds and the grayed next arrow; each refill, such as the one
			// after a delete, recomputes it.
			mFavoriteArticlesCount = mFavoriteArticlesListSimpleCursorAdapter.getCursor().getCount();
	
			if (mFavoriteArticlesCount > 0) {
				mSelectedFavoritesDataView.setVisibility(View.VISIBLE);
			}
			else {
				mSelectedFavoritesDataView.setVisibility(View.GONE);
			}
		}
	}

	//***************************************
	// Parse Favorite Article
    //***************************************
	private void parseFavoriteArticle() {
		// Rebuilds mSelectedFavoriteArticleItem from mSelectedFavoriteArticleFeed. Common fields
		// are read for every type; "blogpost" adds the nested "blog" object, and "article" adds
		// the thumbnail sizes, lead thumbnail and photo count. On a JSONException the error is
		// only printed, and the item keeps the fields set before the missing key.
		JSONObject jsonArticle;
		try {
			jsonArticle = new JSONObject(mSelectedFavoriteArticleFeed);
			mSelectedFavoriteArticleItem = new ArticleItem();
			mSelectedFavoriteArticleItem.set_uuid(jsonArticle.getString("uuid"));
			mSelectedFavoriteArticleItem.set_title(jsonArticle.getString("title"));
			mSelectedFavoriteArticleItem.set_body(jsonArticle.getString("body"));
			mSelectedFavoriteArticleItem.set_url(jsonArticle.getString("url"));
			mSelectedFavoriteArticleItem.set_brief(jsonArticle.getString("brief"));
			mSelectedFavoriteArticleItem.set_credit(jsonArticle.getString("credit"));
			mSelectedFavoriteArticleItem.set_created_on(jsonArticle.getString("created_on"));
			mSelectedFavoriteArticleItem.set_type(jsonArticle.getString("type"));

			if (mSelectedFavoriteArticleItem.get_type().equalsIgnoreCase("blogpost")) {
				JSONObject jsonBlog = jsonArticle.getJSONObject("blog");
				mSelectedFavoriteArticleItem.set_blog_uuid(jsonBlog.getString("uuid"));
				mSelectedFavoriteArticleItem.set_blog_name(jsonBlog.getString("name"));
				mSelectedFavoriteArticleItem.set_blog_url(jsonBlog.getString("url"));
				mSelectedFavoriteArticleItem.set_blog_tagline(jsonBlog.getString("tagline"));
				mSelectedFavoriteArticleItem.set_blog_type(jsonBlog.getString("type"));
			}
			else if (mSelectedFavoriteArticleItem.get_type().equalsIgnoreCase("article")) {
				mSelectedFavoriteArticleItem.set_thumbnail_width(jsonArticle.getInt("thumbnail_width"));
				mSelectedFavoriteArticleItem.set_thumbnail_height(jsonArticle.getInt("thumbnail_height"));
				mSelectedFavoriteArticleItem.set_thumbnail(jsonArticle.getString("thumbnail"));
				mSelectedFavoriteArticleItem.set_lead_thumbnail_width(jsonArticle.getInt("lead_thumbnail_width"));
				mSelectedFavoriteArticleItem.set_lead_thumbnail_height(jsonArticle.getInt("lead_thumbnail_height"));
				mSelectedFavoriteArticleItem.set_lead_thumbnail(jsonArticle.getString("lead_thumbnail"));
				mSelectedFavoriteArticleItem.set_num_photos(jsonArticle.getInt("num_photos"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//***************************************
	// Display Favorite Article
    //***************************************
	private void displayFavoriteArticle(int article_index) {
		// Renders mSelectedFavoriteArticleItem; the index argument only drives the arrow images.
		// Both scroll views are hidden and scrolled to the top first, and then only the one that
		// matches the item's type is shown again.
		mSelectedFavoriteArticleIndex = article_index;

		findViewById(R.id.favorite_articleview_scrollview).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.favorite_articleview_scrollview)).scrollTo(0, 0);

		findViewById(R.id.favorite_blogview_scrollview).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.favorite_blogview_scrollview)).scrollTo(0, 0);

		// Blog posts carry HTML bodies and go into a JavaScript-enabled WebView; any other type
		// takes the text-view branch with an optional lead photo.
		if (mSelectedFavoriteArticleItem.get_type().equalsIgnoreCase("blogpost")) {
			((TextView) findViewById(R.id.favorite_blogview_title)).setText(mSelectedFavoriteArticleItem.get_title());

			String author = mSelectedFavoriteArticleItem.get_credit();
			TextView authorView = (TextView) findViewById(R.id.favorite_blogview_author);
			// A non-empty credit is shown upper-cased and prefixed with "by " unless it already
			// starts with that, ignoring case. For example, "staff" shows "BY STAFF" and "By
			// staff" shows "BY STAFF". An empty credit hides the line.
			if (!author.equalsIgnoreCase("")) {
				if (!author.regionMatches(true, 0, "by ", 0, 3)) {
					author = "by " + author;
				}
				authorView.setText(author.toUpperCase());
				authorView.setVisibility(View.VISIBLE);
			}
			else {
				authorView.setVisibility(View.GONE);
			}

			String date = "Last updated: " + next.format_article_date(mSelectedFavoriteArticleItem.get_created_on());
			((TextView) findViewById(R.id.favorite_blogview_date)).setText(date);

			((WebView) findViewById(R.id.favorite_blogview_webview)).getSettings().setJavaScriptEnabled(true);
			String body = mSelectedFavoriteArticleItem.get_body();
			WebView webView = (WebView) findViewById(R.id.favorite_blogview_webview);
			ViewGroup.LayoutParams lp = webView.getLayoutParams();
			// The WebView is set to the full display width in pixels before the page loads.
			lp.width = mDisplayWidth;
			webView.setLayoutParams(lp);
			
			int indexHtmlToReplace = body.indexOf(mHtmlToReplace);
			if (indexHtmlToReplace != -1) {
				body = body.substring(indexHtmlToReplace + mHtmlToReplace.length());
			}
			
			// Page template: the body font size comes from next.mTextSize, and an onload script
			// caps each image's width at maxW (90% of the display width converted by the density).
			// Only images at least maxW wide and no taller than wide are shrunk, keeping their
			// ratio. With maxW 288, a 600x300 image becomes 288x144, while a 300x600 image is left
			// alone.
			String html = "<html><head><style type=\"text/css\">body {font-family:\"Georgia\"; font-size:" + Integer.toString(next.mTextSize) + "px;} </style>";
			html += "<script type=\"text/javascript\">function scaleImages() {var images = document.getElementsByTagName(\"img\");var maxW = "+ (int) ((mDisplayWidth / 100.0 * 90.0) / mPixelDensity) +";for (ndx=0; ndx < images.length; ndx=ndx+1) {var image = images[ndx];scaleImageHorizontally(image, maxW);}}function scaleImageHorizontally(image, maxW) {var currW = image.width;var currH = image.height;var ratio = currH / currW;if(currW >= maxW && ratio <= 1) {currW = maxW;currH = currW * ratio;}image.style.width = currW;image.style.height = currH;}</script>";
			html += "</head><body onload=\"scaleImages()\">" + body + "</html>";
			((WebView) findViewById(R.id.favorite_blogview_webview)).loadDataWithBaseURL("http://fake.fake", html, "text/html", "utf-8", null);

			findViewById(R.id.favorite_blogview_scrollview).setVisibility(View.VISIBLE);
		}
		else {
			// An empty lead thumbnail URL hides the image area, and no loading thread is started.
			String stringUrl = mSelectedFavoriteArticleItem.get_lead_thumbnail();

			if (stringUrl.equalsIgnoreCase("")) {
				findViewById(R.id.favorite_articleview_image_separator).setVisibility(View.GONE);
				findViewById(R.id.favorite_articleview_image_container).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.favorite_articleview_image_separator).setVisibility(View.VISIBLE);
				findViewById(R.id.favorite_articleview_image_container).setVisibility(View.VISIBLE);

				int nb_photos = mSelectedFavoriteArticleItem.get_num_photos();
				// The more-photos button appears only for a positive photo count, with one
				// background for exactly one photo and another for more than one.
				if (nb_photos > 0) {
					findViewById(R.id.favorite_more_photos_container).setVisibility(View.VISIBLE);
					if (nb_photos == 1) {
						((ImageView) findViewById(R.id.favorite_more_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.enhanced_photo_background));
					}
					else {
						((ImageView) findViewById(R.id.favorite_more_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.more_photos_background));
					}
				}
				else {
					findViewById(R.id.favorite_more_photos_container).setVisibility(View.GONE);
				}

				ImageView photoView = ((ImageView) findViewById(R.id.favorite_articleview_image));
				// Placeholder until the loaded image arrives through the handler.
				photoView.setImageDrawable(mResources.getDrawable(R.drawable.ms_noimagelead));
			
				final String stringUrl_copy = stringUrl;
				// The thread uses <uuid>-lead-thumbnail.jpg from the photos directory when that
				// file exists; otherwise it downloads the image and saves it under that name for
				// next time. It then tags mArticlePhoto with the uuid and posts the display
				// message. Exceptions are only printed, so a failed download posts nothing.
				Thread getThumb = new Thread(new Runnable() {
					public void run() {
						try {
							Bitmap bm = null;
							String filename = mSelectedFavoriteArticleItem.get_uuid() + "-lead-thumbnail.jpg";
							if (photo_saved(filename)) {
								bm = get_photo_from_sdcard(filename);
							}
							else {
								HttpGet httpRequest = new HttpGet(stringUrl_copy);
								HttpClient httpclient = new DefaultHttpClient();
								HttpResponse response = httpclient.execute(httpRequest);
								HttpEntity entity = response.getEntity();
								BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
								InputStream instream = bufHttpEntity.getContent();
								bm = BitmapFactory.decodeStream(instream);
								httpclient.getConnectionManager().shutdown();
								save_photo(bm, filename);
							}
								
							if (bm != null) {
								mArticlePhoto.setBitmap(null);
								mArticlePhoto.setBitmap(bm);
							}
							mArticlePhoto.setTag(mSelectedFavoriteArticleItem.get_uuid());
							mMainHandler.sendEmptyMessage(309);
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				
				getThumb.start();
			}

			((TextView) findViewById(R.id.favorite_articleview_title)).setText(mSelectedFavoriteArticleItem.get_title());

			String author = mSelectedFavoriteArticleItem.get_credit();
			TextView authorView = (TextView) findViewById(R.id.favorite_articleview_author);
			if (!author.equalsIgnoreCase("")) {
				if (!author.regionMatches(true, 0, "by ", 0, 3)) {
					author = "by " + author;
				}
				authorView.setText(author.toUpperCase());
				authorView.setVisibility(View.VISIBLE);
			}
			else {
				authorView.setVisibility(View.GONE);
			}

			String date = "Last updated: " + next.format_article_date(mSelectedFavoriteArticleItem.get_created_on());
			((TextView) findViewById(R.id.favorite_articleview_date)).setText(date);

			((TextView) findViewById(R.id.favorite_articleview_body)).setTextSize(next.mTextSize);
			((TextView) findViewById(R.id.favorite_articleview_body)).setText(mSelectedFavoriteArticleItem.get_body());

			findViewById(R.id.favorite_articleview_scrollview).setVisibility(View.VISIBLE);
		}

		// The next arrow is grayed on the last row and the previous arrow on row 0; with 3
		// favorites, index 2 grays next.
		if (article_index == (mFavoriteArticlesCount - 1)) {
			((ImageView) findViewById(R.id.favorite_article_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.down_gray));
		}
		else {
			((ImageView) findViewById(R.id.favorite_article_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));
		}
		
		if (article_index == 0) {
			((ImageView) findViewById(R.id.favorite_article_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.up_gray));
		}
		else {
			((ImageView) findViewById(R.id.favorite_article_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));
		}
	}

	//***************************************
	// Fill Favorite Blogs
    //***************************************
	private void fillFavoriteBlogsData() {
		// Same pattern as the articles tab, but binds four summary columns per favorite blog. On
		// tap, cursor column 0 gives the row id and column 1 the blog uuid. The record then
		// supplies the stored feed (column 0) and the section name (column 1), which
		// show_blogs_list_data parses and displays as the blog's entry list.
		if (mExternalStorageAvailable && (mFavoriteArticlesDbHelper != null)) {
			Cursor favoriteBlogRecordsCursor = mFavoriteArticlesDbHelper.fetchAllFavoriteBlogRecords();
			startManagingCursor(favoriteBlogRecordsCursor);

			String[] from = new String[] { "firstblogarticle_name", "firstblogarticle_createdon",
								"firstblogarticle_tagline", "firstblogarticle_title" };
			int[] to = new int[] { R.id.favoritebloglistrowname, R.id.favoritebloglistrowcreatedon, R.id.favoritebloglistrowtagline, R.id.favoritebloglistrowtitle };

			ListView listView = (ListView) findViewById(R.id.favoriteblogslist);
			mFavoriteBlogsListSimpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.favoritebloglistrow, favoriteBlogRecordsCursor, from, to);
			listView.setAdapter(mFavoriteBlogsListSimpleCursorAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					mFavoriteBlogsListSimpleCursorAdapter.getCursor().moveToPosition(position);
					mSelectedFavoriteBlogRowId = mFavoriteBlogsListSimpleCursorAdapter.getCursor().getInt(0);
					mSelectedBlogUuid = mFavoriteBlogsListSimpleCursorAdapter.getCursor().getString(1);

					Cursor c = mFavoriteArticlesDbHelper.fetchFavoriteBlogRecord(mSelectedFavoriteBlogRowId);
					mSelectedFavoriteBlogFeed = c.getString(0);
					mSelectedFavoriteBlogSectionName = c.getString(1);
					c.close();

					show_blogs_list_data();
					
					if (globals.ENABLE_OAM) {
						// Tracking code to be gathered
		        	    appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Favorites / Blogs / " + mSelectedFavoriteBlogSectionName;
		        	    appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
		        	    appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
		        	    appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
		        	    appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
		        	    appProperties.getAppMeasurement().prop6 = "" + market.getOAMAppName() + ":" + market.getOAMAppVersion(); 
		        	    appProperties.getAppMeasurement().prop7 = appProperties.getLanguage(); 
		        	    
						appProperties.getAppMeasurement().track();
					}
				}
			});
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
			listView.setDrawSelectorOnTop(false);

			int count = mFavoriteBlogsListSimpleCursorAdapter.getCursor().getCount();
			if (count > 0) {
				mSelectedFavoritesDataView.setVisibility(View.VISIBLE);
			}
			else {
				mSelectedFavoritesDataView.setVisibility(View.GONE);
			}
		}
	}

	//***************************************
	// Show Favorite Blogs List Data
    //***************************************
	private void show_favorite_blogs_list_data() {
		// Hides the view first so that fillFavoriteBlogsData alone decides visibility, then hides
		// the refresh spinner through the handler. The same path runs after all refresh threads
		// finish.
		mSelectedFavoritesDataView.setVisibility(View.GONE);
		fillFavoriteBlogsData();
		mMainHandler.sendEmptyMessage(312);
	}

	//***************************************
	// Blogs Routines
    //***************************************
	private void init_blogs_view() {
		// Binds the entry list of an opened favorite blog to mBlogItems. A tap posts a message
		// carrying the position in arg1, and the handler opens that entry in the detail view.
		ListView listView = (ListView) findViewById(R.id.blogslist);
		mBlogListArrayAdapter = new BlogListArrayAdapter(this, R.layout.bloglistrow, mBlogItems);
		listView.setAdapter(mBlogListArrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Message m = mMainHandler.obtainMessage(300, position, 0);
				mMainHandler.sendMessage(m);
			}
		});
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
		listView.setDrawSelectorOnTop(false);
	}

	/**
	 * Refills mBlogItems in place from mSelectedFavoriteBlogFeed and expects each element to have
	 * a nested "blog" object. A parse error stops the loop and keeps the entries read so far; if
	 * element 3 lacks "blog", entries 0 to 2 remain.
	 */
	private void parseBlogsFeed() {
		ArticleItem article;
		JSONObject jsonArticle;

		mBlogItems.clear();

		try {
			JSONArray jsonArticles = new JSONArray(mSelectedFavoriteBlogFeed);
			for (int i = 0; i < jsonArticles.length(); i++) {
				jsonArticle = jsonArticles.getJSONObject(i);

				article = new ArticleItem();
				article.set_uuid(jsonArticle.getString("uuid"));
				article.set_title(jsonArticle.getString("title"));
				article.set_body(jsonArticle.getString("body"));
				article.set_url(jsonArticle.getString("url"));
				article.set_brief(jsonArticle.getString("brief"));
				article.set_credit(jsonArticle.getString("credit"));
				article.set_created_on(jsonArticle.getString("created_on"));
				article.set_type(jsonArticle.getString("type"));

				JSONObject jsonBlog = jsonArticle.getJSONObject("blog");
				article.set_blog_uuid(jsonBlog.getString("uuid"));
				article.set_blog_name(jsonBlog.getString("name"));
				article.set_blog_url(jsonBlog.getString("url"));
				article.set_blog_tagline(jsonBlog.getString("tagline"));
				article.set_blog_type(jsonBlog.getString("type"));

				mBlogItems.add(article);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parsing runs synchronously on the UI thread. The queued message then refreshes the adapter
	 * and shows the list after the current click returns.
	 */
	private void show_blogs_list_data() {
		parseBlogsFeed();
		mMainHandler.sendEmptyMessage(306);
	}
	
	/**
	 * Row adapter that shows only each entry's title. A row is inflated once and then reused
	 * through a holder stored in the view tag.
	 */
	class BlogListArrayAdapter extends ArrayAdapter<ArticleItem> {

		private ArrayList<ArticleItem> items;
		private Context mContext;
		
		public BlogListArrayAdapter(Context context, int textViewResourceId, ArrayList<ArticleItem> items) {
			super(context, textViewResourceId, items);
			// Holds the same list instance the activity mutates, so notifyDataSetChanged after
			// parseBlogsFeed shows the new entries.
			this.items = items;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// A null convertView means there is no recycled row, so one is inflated and its title
			// view cached; otherwise the cached holder is reused.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.bloglistrow, null);
				holder = new ViewHolder();
				holder.title = (TextView) v.findViewById(R.id.bloglistrowtitle);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			ArticleItem item = items.get(position);
			if (item != null) {
				holder.title.setText(item.get_title());
			}

			return v;
		}

		private class ViewHolder {
			TextView title;
		}
	}

	//*************************
	// Refresh all blogs
	//*************************
	private void refresh_favorite_blogs() {
		// Starts one download thread per saved blog. Each thread fetches the blog's current feed
		// from the market domain and writes it back with update_favorite_blog_on_sdcard. Whatever
		// the outcome, each thread counts itself as done under the activity's lock, and the thread
		// that brings the count to blogs_count posts the message that rebuilds the list. With
		// three blogs, three threads run and that message is posted once.
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			// Reset before any thread starts, so the count covers only this batch.
			mFavoriteBlogsCount = 0;
			final int blogs_count = mFavoriteBlogsListSimpleCursorAdapter.getCursor().getCount();
			for (int i = 0; i < blogs_count; i++) {
				// The cursor is moved on the UI thread before each thread starts; only the uuid
				// and URL strings are used inside the thread.
				mFavoriteBlogsListSimpleCursorAdapter.getCursor().moveToPosition(i);
				String uuid = mFavoriteBlogsListSimpleCursorAdapter.getCursor().getString(1);
				final String url = "http://" + market.getDomainName() + "/blog/" + uuid;

				Thread t = new Thread() {
					public void run() {
						String feed = null;
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet httpget = new HttpGet(url);
						try {
							HttpResponse response = httpclient.execute(httpget);
							InputStream is = response.getEntity().getContent();
							BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = br.readLine()) != null) {
								sb.append(line);
							}
							feed = sb.toString();
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
						httpclient.getConnectionManager().shutdown();
						// A failed download leaves feed null and posts the refresh-error toast,
						// and a failed update posts a storage toast. In both cases the thread
						// still counts toward completion below.
						if (feed != null) {
							int ret = update_favorite_blog_on_sdcard(uuid, feed);
							if (ret == 0) {
								// Error
								mMainHandler.sendEmptyMessage(318);
							}
							else if (ret == 2) {
								// Error while updating
								mMainHandler.sendEmptyMessage(319);
							}
						}
						else {
							// Error refreshing blogs
							mMainHandler.sendEmptyMessage(317);
						}
						synchronized (FavoritesActivity.this) {
							mFavoriteBlogsCount++;
							if (mFavoriteBlogsCount == blogs_count){
								mMainHandler.sendEmptyMessage(310);
							}
						}
					}
				};
				t.start();
			}
		}
	}

	//*****************************
	// Display Favorite Blog
	//*****************************
	private void display_favorite_blog(int article_index) {
		// Shows entry article_index of mBlogItems in the detail WebView, using the same page
		// template and credit formatting as blog-post favorites. It sets mSelectedBlog so that the
		// heart, share and paging controls act on this entry. The arrows gray out at the first and
		// last entry of mBlogItems.
		mSelectedBlog = article_index;
		
		findViewById(R.id.detail_blogview_scrollview).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.detail_blogview_scrollview)).scrollTo(0, 0);

		((TextView) findViewById(R.id.detail_blogview_title)).setText(mBlogItems.get(article_index).get_title());

		String author = mBlogItems.get(article_index).get_credit();
		TextView authorView = (TextView) findViewById(R.id.detail_blogview_author);
		if (!author.equalsIgnoreCase("")) {
			if (!author.regionMatches(true, 0, "by ", 0, 3)) {
				author = "by " + author;
			}
			authorView.setText(author.toUpperCase());
			authorView.setVisibility(View.VISIBLE);
		}
		else {
			authorView.setVisibility(View.GONE);
		}

		String date = "Last updated: " + next.format_article_date(mBlogItems.get(article_index).get_created_on());
		((TextView) findViewById(R.id.detail_blogview_date)).setText(date);

		((WebView) findViewById(R.id.detail_blogview_webview)).getSettings().setJavaScriptEnabled(true);
		String body = mBlogItems.get(article_index).get_body();
		String html = "<html><head><style type=\"text/css\">body {font-family:\"Georgia\"; font-size:" + Integer.toString(next.mTextSize) + "px;} </style>";
		html += "<script type=\"text/javascript\">function scaleImages() {var images = document.getElementsByTagName(\"img\");var maxW = "+ (int) ((mDisplayWidth / 100.0 * 90.0) / mPixelDensity) +";for (ndx=0; ndx < images.length; ndx=ndx+1) {var image = images[ndx];scaleImageHorizontally(image, maxW);}}function scaleImageHorizontally(image, maxW) {var currW = image.width;var currH = image.height;var ratio = currH / currW;if(currW >= maxW && ratio <= 1) {currW = maxW;currH = currW * ratio;}image.style.width = currW;image.style.height = currH;}</script>";
		html += "</head><body onload=\"scaleImages()\">" + body + "</html>";
		((WebView) findViewById(R.id.detail_blogview_webview)).loadDataWithBaseURL("http://fake.fake", html, "text/html", "utf-8", null);

		findViewById(R.id.detail_blogview_scrollview).setVisibility(View.VISIBLE);

		if (article_index == (mBlogItems.size() - 1)) {
			((ImageView) findViewById(R.id.detail_blogview_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.down_gray));
		}
		else {
			((ImageView) findViewById(R.id.detail_blogview_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));
		}
		if (article_index == 0) {
			((ImageView) findViewById(R.id.detail_blogview_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.up_gray));
		}
		else {
			((ImageView) findViewById(R.id.detail_blogview_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));
		}
	}

	//***************************************
	// Favorite Photos Grid View Stuff
    //***************************************

	private void setup_favorite_photos_grid_view() {
		// Creates a new adapter over mFavoritePhotos on each call. A tap hands the whole list and
		// the tapped position to the gallery through appProperties, flagged as favorite photos
		// read from storage, and starts the gallery with request code 1.
		mFavoritePhotosGridView = (GridView) findViewById(R.id.favoritephotosgrid);
		mFavoritePhotosGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mFavoritePhotosGridViewAdapter = new FavoritePhotosGridViewAdapter(this);
		mFavoritePhotosGridView.setAdapter(mFavoritePhotosGridViewAdapter);
		mFavoritePhotosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				appProperties.setSelectedGalleryPhotos(mFavoritePhotos);
				Intent i = new Intent(mContext, PhotoGalleryActivity.class);
				appProperties.setPhotoGalleryActivityStartedFromNextActivity(true);
				appProperties.setPhotoGalleryActivityShowingFavoritePhotosFromSD(true);
				appProperties.setPhotoGalleryActivityShownPhotoIndex(position);
				startActivityForResult(i, 1);		
			}
		});
	}

	/**
	 * Reloads the favorite photo rows into mFavoritePhotos, taking uuid, brief and credit from
	 * columns 1 to 3, then rebuilds the grid. The tab view is shown only when at least one row
	 * exists.
	 */
	private void fillFavoritePhotosData() {
		if (mExternalStorageAvailable && (mFavoriteArticlesDbHelper != null)) {
			mFavoritePhotoRecordsCursor = mFavoriteArticlesDbHelper.fetchAllFavoritePhotoRecords();
			startManagingCursor(mFavoritePhotoRecordsCursor);
	
			mFavoritePhotos.clear();
			for (int i = 0; i < mFavoritePhotoRecordsCursor.getCount(); i++) {
				mFavoritePhotoRecordsCursor.moveToPosition(i);

				PhotoItem photo = new PhotoItem();
				photo.set_uuid(mFavoritePhotoRecordsCursor.getString(1));
				photo.set_brief(mFavoritePhotoRecordsCursor.getString(2));
				photo.set_credit(mFavoritePhotoRecordsCursor.getString(3));
				mFavoritePhotos.add(photo);
			}
			setup_favorite_photos_grid_view();
			mFavoritePhotosGridViewAdapter.notifyDataSetChanged();
			mFavoritePhotosGridView.invalidate();
	
			int count = mFavoritePhotoRecordsCursor.getCount();
			if (count > 0) {
				mSelectedFavoritesDataView.setVisibility(View.VISIBLE);
			}
			else {
				mSelectedFavoritesDataView.setVisibility(View.GONE);
			}
		}
	}

	//***************************************
	// SD card management routines
	//***************************************
	void updateExternalStorageState() {
		// Maps the external storage state onto the two flags. On a read-only mount, only the file
		// reads that check mExternalStorageAvailable alone still work; the database opens only
		// when both flags are true.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} 
		else {
			// Something else is wrong. It may be one of many other states. 
			// But all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}

	/**
	 * Registers for mount and removal broadcasts, then reads the current state directly so the
	 * flags are set before any broadcast arrives.
	 */
	void startWatchingExternalStorage() {
		mExternalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (globals.ENABLE_LOGS) {
					Log.i("test", "Storage: " + intent.getData());
				}
				updateExternalStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry a file: URI, and a filter without this scheme would not match
		// them.
		filter.addDataScheme("file");
		registerReceiver(mExternalStorageReceiver, filter);
		updateExternalStorageState();
	}

	void stopWatchingExternalStorage() {
		unregisterReceiver(mExternalStorageReceiver);
	}

	//***************************************
	// SD Card Mount Event Receiver
    //***************************************
    private void registerExternalStorageListener() {
    	// The null check ensures this second receiver is registered only once. It listens for
    	// eject, mount, unmount, shared and removal, and whatever the action it re-reads the
    	// storage state.
    	if (mSDCardMountEventReceiver == null) {
    		mSDCardMountEventReceiver = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				String action = intent.getAction();
    				if (action.equals(Intent.ACTION_MEDIA_EJECT)) { 
    					// card is ejected
    				} 
    				else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) { 
    					// card is mounted
    				} 
    				else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) { 
    					// card is unmounted
    				} 
    				else if (action.equals(Intent.ACTION_MEDIA_SHARED)) { 
    					// card is shared
    				} 
    				else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) { 
    					// card is completely removed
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
	 * Writes the bitmap as JPEG at quality 75 into the market's photos directory under the given
	 * name. It does nothing for a null bitmap or unwritable storage, and write errors are only
	 * printed. The directory is not created here, so it must already exist.
	 */
	private void save_photo(Bitmap bitmap, String filename) {
		if (mExternalStorageAvailable && mExternalStorageWriteable && (bitmap != null)) {
			try {
				String sdpath = Environment.getExternalStorageDirectory().toString();
				String fullpath = sdpath + market.getStorageDirectoryPhotos();
				File imageFile = new File(fullpath, filename);
				FileOutputStream fos = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
				fos.flush();
				fos.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			} 		
		}
	}

	/**
	 * True only when storage is available and the file exists in the photos directory; a read-only
	 * mount still counts.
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
	 * Decodes the file from the photos directory; the result is null when storage is unavailable
	 * or the file cannot be decoded.
	 */
	private Bitmap get_photo_from_sdcard(String filename) {
		Bitmap bitmap = null;
		if (mExternalStorageAvailable) {
			String sdpath = Environment.getExternalStorageDirectory().toString();
			String fullpath = sdpath + market.getStorageDirectoryPhotos();
			bitmap = BitmapFactory.decodeFile(fullpath + "/" + filename);
		}
		return bitmap;
	}

    //***************************************
    // Favorite Articles Database
    //***************************************

	public void open_favorites_database() {
		// Opens the helper only on writable storage and leaves mFavoriteArticlesDbHelper null
		// otherwise. It is called from onStart and paired with close_favorites_database in onStop.
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			mFavoriteArticlesDbHelper = new FavoriteArticlesDbAdapter(this);
			mFavoriteArticlesDbHelper.open();
		}
	}
	
	/**
	 * Setting the helper to null after closing is what the rest of the activity tests to know the
	 * database is unusable.
	 */
	private void close_favorites_database() {
		if (mFavoriteArticlesDbHelper != null) {
			mFavoriteArticlesDbHelper.close();
			mFavoriteArticlesDbHelper = null;
		}
	}

	//***************************************
	// Get Favorite Photos Thumbnails
    //***************************************

	private Bitmap get_favorite_photo_thumb_from_sdcard(String filename) {
		// Same decode as get_photo_from_sdcard, but from the favorites directory, where the grid
		// cells look for <uuid>-thumb.jpg.
		Bitmap bitmap = null;
		if (mExternalStorageAvailable) {
			String sdpath = Environment.getExternalStorageDirectory().toString();
			String fullpath = sdpath + market.getStorageDirectoryFavorites();
			bitmap = BitmapFactory.decodeFile(fullpath + "/" + filename);
		}
		return bitmap;
	}

	//*************************
	// Save Favorite Article to SD Card
	//*************************
	private int save_favorite_article_to_sdcard(String favorite_article_title, String favorite_article_feed, String favorite_article_uuid) {
		// Returns 0 without storage or an open helper, 1 when the insert returns a row id, and 2
		// when it returns -1.
		int result = 0;
		if (mExternalStorageAvailable && mExternalStorageWriteable && (mFavoriteArticlesDbHelper != null)) {
			result = (mFavoriteArticlesDbHelper.createFavoriteArticleRecord(favorite_article_title, favorite_article_feed, favorite_article_uuid) != -1) ? 1 : 2;
		}
		return result;
	}

	//*************************
	// Delete Favorite Article from SD Card
	//*************************
	private int delete_favorite_article_from_sdcard(long rowid) {
		// Returns 1 once the delete call has been made, without checking how many rows it removed,
		// and 0 when storage or the helper is unavailable.
		int result = 0;
		if (mExternalStorageAvailable && mExternalStorageWriteable && (mFavoriteArticlesDbHelper != null)) {
			mFavoriteArticlesDbHelper.deleteFavoriteArticleRecord(rowid);
			result = 1;
		}
		return result;
	}

	//*************************
	// Delete Favorite Blog from SD Card
	//*************************
	private int delete_favorite_blog_from_sdcard() {
		// Deletes by mSelectedBlogUuid, so a blog row must have been tapped first. Returns 1 after
		// the call and 0 when storage or the helper is unavailable.
		int result = 0;
		if (mExternalStorageAvailable && mExternalStorageWriteable && (mFavoriteArticlesDbHelper != null)) {
			mFavoriteArticlesDbHelper.deleteFavoriteBlogRecord(mSelectedBlogUuid);
			mMainHandler.sendEmptyMessage(19);
			result = 1;
		}
		return result;
	}

	//***********************************
	// Update Favorite Blog on SD Card
	//***********************************
	private int update_favorite_blog_on_sdcard(String uuid, String feed) {
		// Runs on a refresh thread. It takes the blog name and tagline from element 0's nested
		// "blog" object, plus that element's formatted creation date and title, and stores them
		// with the full feed for the uuid. Returns 0 when storage or the helper is unavailable, 2
		// on any parse error including an empty array, and 1 otherwise.
		int retVal = 1;
		if (mExternalStorageAvailable && mExternalStorageWriteable && (mFavoriteArticlesDbHelper != null)) {
			try {
				JSONArray jsonArticles = new JSONArray(feed);
				JSONObject jsonArticle = jsonArticles.getJSONObject(0);
				JSONObject jsonBlog = jsonArticle.getJSONObject("blog");
				mFavoriteArticlesDbHelper.updateFavoriteBlogFeedRecord(
						uuid, 
						feed, 
						jsonBlog.getString("name"), 
						next.format_article_date(jsonArticle.getString("created_on")), 
						jsonBlog.getString("tagline"), 
						jsonArticle.getString("title"));
			} 
			catch (JSONException e) {
				e.printStackTrace();
				retVal = 2;
			}
		}
		else {
			retVal = 0;
		}
		
		return retVal;
	}

	//*************************
	// Facebook Login
	//*************************
    private void facebook_login() {
		// Starts the Facebook login with the market's app id and the permission set in globals;
		// LoginDialogListener then continues any pending post.
		mFacebook.authorize(findViewById(R.id.favoritesactivity_container).getContext(), market.getFacebookAppId(), globals.FBPERMISSIONS, new LoginDialogListener());
	}

	//*************************
	// Facebook Post
	//*************************
	private void facebook_post() {
		// Opens the stream.publish dialog with mFacebookPostAttachment as the attachment, and
		// SampleDialogListener turns the result into a success or failure toast.
		Bundle b = new Bundle();
		b.putString("attachment", mFacebookPostAttachment);
		mFacebook.dialog(findViewById(R.id.favoritesactivity_container).getContext(), "stream.publish", b, new SampleDialogListener());
	}

	//*************************
	// Set Banner Drawable object
	//*************************
	public Drawable getSectionBanner(String name) {
		// Returns null when there is no market; otherwise the market picks the banner for the
		// section name.
		Drawable drawable = null;
		if (market != null) {
			drawable = market.getSectionBanner(name, mResources, this);
		}
		return drawable;
	}

	//***********************************
	// Setup Sharing List Array Adapter
	//***********************************
	class SharingListArrayAdapter extends ArrayAdapter<SharingItem> {

		/**
		 * Rows of the sharing dialog, showing each item's title and icon, with a holder cached in
		 * the view tag.
		 */
		private ArrayList<SharingItem> items;

		public SharingListArrayAdapter(Context context, int textViewResourceId, ArrayList<SharingItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sharinglistrow, null);
				holder = new ViewHolder();
				holder.title = (TextView) v.findViewById(R.id.sharinglistrowtitle);
				holder.thumbnail = (ImageView) v.findViewById(R.id.sharinglistrowthumbnail);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			SharingItem item = items.get(position);
			if (item != null) {
				holder.title.setText(item.getTitle());
				holder.thumbnail.setBackgroundDrawable(item.getDrawableIcon());
			}

			return v;
		}

		private class ViewHolder {
			TextView title;
			ImageView thumbnail;
		}
	}

	/**
	 * Builds the dialog and its three rows once. Its click handler dispatches by position, so
	 * reordering the rows added here would change which action each row runs. Every action shares
	 * the blog entry at mSelectedBlog.
	 */
	private void setupSharingDialog() {
		mSharingDialog = new Dialog(this);

		mSharingDialog.setContentView(R.layout.sharing_dialog);
		mSharingDialog.setTitle("Share via");

		SharingItem emailSharing = new SharingItem();
		emailSharing.setTitle("Email");
		emailSharing.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_email));
		mSharing.add(emailSharing);
		
		SharingItem facebookSharing = new SharingItem();
		facebookSharing.setTitle("Facebook");
		facebookSharing.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_facebook));
		mSharing.add(facebookSharing);
		
		SharingItem twitterSharing = new SharingItem();
		twitterSharing.setTitle("Twitter");
		twitterSharing.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_twitter));
		mSharing.add(twitterSharing);
		
		mSharingListView = (ListView) mSharingDialog.findViewById(R.id.sharinglist);
		mSharingListArrayAdapter = new SharingListArrayAdapter(this, R.layout.sharinglistrow, mSharing);
		mSharingListView.setAdapter(mSharingListArrayAdapter);
		AdapterView.OnItemClickListener myListViewClickListenerHandler = new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Email uses the title as the subject. A brief longer than 200 characters is cut
				// to its first 200 characters plus "...", so a 250-character brief loses its last
				// 50.
				if (position == 0) {
					// Email
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					String subject = mBlogItems.get(mSelectedBlog).get_title();
					String brief = mBlogItems.get(mSelectedBlog).get_brief();
					if (brief.length() > 200) {
						brief = brief.substring(0, 200) + "...";
					}
					String body = "From the " + market.getMarketName() + ":"  + "\n\n" + mBlogItems.get(mSelectedBlog).get_title() + "\n\n" + brief + "\n\nThe full story can be viewed at:\n" + mBlogItems.get(mSelectedBlog).get_url() + "\n\nGet the " + market.getMarketName() + " Android app from the Android Market.";
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					mSharingDialog.dismiss();
				}
				else if (position == 1) {
					// Facebook
					mSharingDialog.dismiss();
					String name = mBlogItems.get(mSelectedBlog).get_title();
					String href = mBlogItems.get(mSelectedBlog).get_url();
					String description = mBlogItems.get(mSelectedBlog).get_brief();
					// Double quotes are backslash-escaped and the text is URL-encoded before it
					// goes into the hand-built JSON attachment; the href is inserted as is.
					name = name.replace("\"", "\\\"");
					description = description.replace("\"", "\\\"");
					try {
						name = URLEncoder.encode(name, "UTF-8");
						description = URLEncoder.encode(description, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					mFacebookPostAttachment = "{ \"name\":\"" + name + "\",\"href\":\"" + href + "\",\"description\":\"" + description + "\"}";
					// Without a valid session the post waits: the flag makes LoginDialogListener
					// post once login completes.
					if (!mFacebook.isSessionValid()) {
						mFacebookPostAfterLogin = true;
						facebook_login();
					}
					else {
						facebook_post();
					}
				}
				else if (position == 2) {
					mSharingDialog.dismiss();
					// Twitter
					appProperties.setTweetPostTitle(mBlogItems.get(mSelectedBlog).get_title());
					appProperties.setTweetPostLink(mBlogItems.get(mSelectedBlog).get_url());
					Intent i = new Intent(mContext, PostTweetActivity.class);
					startActivityForResult(i, 5);
				}
			}
		}; 
		mSharingListView.setOnItemClickListener(myListViewClickListenerHandler);
		mSharingListView.setCacheColorHint(Color.TRANSPARENT);
		mSharingListView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
		mSharingListView.setDrawSelectorOnTop(false);
		mSharingListArrayAdapter.notifyDataSetChanged();
	}

	//****************************
	// BEGIN INNER CLASSES 
	//****************************
	
	class FavoritePhotosGridViewAdapter extends BaseAdapter {

		/**
		 * Grid adapter that reads mFavoritePhotos directly at draw time, so refilling that list
		 * and then calling notifyDataSetChanged updates the grid. Its constructor assigns the
		 * activity's mContext field.
		 */
		public FavoritePhotosGridViewAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return (mFavoritePhotos != null) ? mFavoritePhotos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are left empty because the grid's click handler works only from the
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.favoritephotosgridcell, null);
			}
			
			String uuid = mFavoritePhotos.get(position).get_uuid();
			
			// Each cell decodes the thumbnail file on every getView call; a null result leaves the
			// cell's current image unchanged.
			Bitmap bm = get_favorite_photo_thumb_from_sdcard(uuid +  "-thumb.jpg");
			ImageView imageView = (ImageView) convertView.findViewById(R.id.favoritephotosgridcellimage);
			if (bm != null) {
				imageView.setImageBitmap(null);
				imageView.setImageBitmap(bm);
			}

			return convertView;
		}
	}

	/**
	 * Handles the login dialog. On success it clears mFacebookPostAfterLogin and posts only if a
	 * share was waiting; each failure path reports through SessionEvents.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
	        if (globals.ENABLE_LOGS) {
	            Log.e(TAG, "--- Facebook --- Login successfull");
	        }
	        if (mFacebookPostAfterLogin) {
	        	mFacebookPostAfterLogin = false;
	        	facebook_post();
	        }
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Result of the publish dialog: a post_id in the result means success and its absence means
	 * failure. Both handler cases also update the shared login/logout button image.
	 */
	public class SampleDialogListener extends BaseDialogListener {
		@Override
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				if (globals.ENABLE_LOGS) {
					Log.e(TAG, "--- Facebook --- Post successfull, post_id = " + postId);
				}
				mMainHandler.sendEmptyMessage(322);
			} 
			else {
				if (globals.ENABLE_LOGS) {
					Log.e(TAG, "--- Facebook --- Post failed");
				}
				mMainHandler.sendEmptyMessage(323);
			}
		}

		@Override
		public void onError(DialogError error) {
		}

		@Override
		public void onFacebookError(FacebookError error) {
		}
	}

	/**
	 * Runs on the main thread every UI update requested by listeners and background threads, keyed
	 * by the message's what value. Every message is ignored once onDestroy has started, and
	 * unknown codes fall to the default case and do nothing.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!mOnDestroyTriggered) {
				switch (msg.what) {
				case 301: // previous blog entry
					// Bounds are checked before moving, so taps at the ends do nothing; at entry
					// 0, a previous request changes nothing.
					if (mSelectedBlog > 0) {
						mSelectedBlog--;
						display_favorite_blog(mSelectedBlog);
					}
					break;

				case 302: // next blog entry
					if (mSelectedBlog < mBlogItems.size() - 1) {
						mSelectedBlog++;
						display_favorite_blog(mSelectedBlog);
					}
					break;

				case 304: // previous favorite article
					// Steps the index and updates both arrows, then reloads that cursor row's
					// record, parses it and displays it, the same sequence as a list tap.
					if (mSelectedFavoriteArticleIndex > 0) {
						mSelectedFavoriteArticleIndex--;
						if (mSelectedFavoriteArticleIndex == 0) {
							((ImageView) findViewById(R.id.favorite_article_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.up_gray));
						}
						else {
							((ImageView) findViewById(R.id.favorite_article_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));
						}
						((ImageView) findViewById(R.id.favorite_article_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));

						mFavoriteArticlesListSimpleCursorAdapter.getCursor().moveToPosition(mSelectedFavoriteArticleIndex);
						mSelectedFavoriteArticleRowId = mFavoriteArticlesListSimpleCursorAdapter.getCursor().getInt(0);

						Cursor c = mFavoriteArticlesDbHelper.fetchFavoriteArticleRecord(mSelectedFavoriteArticleRowId);
						mSelectedFavoriteArticleFeed = c.getString(0);
						c.close();

						parseFavoriteArticle();
						displayFavoriteArticle(mSelectedFavoriteArticleIndex);
					}
					break;

				case 305: // next favorite article
					// Mirror of the previous case, with the upper bound taken from
					// mFavoriteArticlesCount; at the last row, next does nothing.
					if (mSelectedFavoriteArticleIndex < mFavoriteArticlesCount - 1) {
						mSelectedFavoriteArticleIndex++;
						if (mSelectedFavoriteArticleIndex == mFavoriteArticlesCount - 1) {
							((ImageView) findViewById(R.id.favorite_article_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.down_gray));
						}
						else {
							((ImageView) findViewById(R.id.favorite_article_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));
						}
						((ImageView) findViewById(R.id.favorite_article_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));

						mFavoriteArticlesListSimpleCursorAdapter.getCursor().moveToPosition(mSelectedFavoriteArticleIndex);
						mSelectedFavoriteArticleRowId = mFavoriteArticlesListSimpleCursorAdapter.getCursor().getInt(0);

						Cursor c = mFavoriteArticlesDbHelper.fetchFavoriteArticleRecord(mSelectedFavoriteArticleRowId);
						mSelectedFavoriteArticleFeed = c.getString(0);
						c.close();

						parseFavoriteArticle();
						displayFavoriteArticle(mSelectedFavoriteArticleIndex);
					}
					break;

				case 307: // reload favorite articles
					fillFavoriteArticlesData();
					break;

				case 303: // show favorite article
					findViewById(R.id.favorite_articleview_container).setVisibility(View.VISIBLE);
					break;

				case 300: // show blog entry at msg.arg1
					// The banner text and background come from the selected blog's section name
					// before the entry at arg1 is shown.
					TextView detail_blogview_sectionbanner_textview = (TextView) findViewById(R.id.detail_blogview_sectionbanner);
					final String detail_blogview_section_name = mSelectedFavoriteBlogSectionName;
					detail_blogview_sectionbanner_textview.setText(detail_blogview_section_name);
					detail_blogview_sectionbanner_textview.setBackgroundDrawable(getSectionBanner(detail_blogview_section_name));
					display_favorite_blog(msg.arg1);
					findViewById(R.id.detail_blogview_container).setVisibility(View.VISIBLE);
					break;

				case 308: // close favorite article
					if (findViewById(R.id.favorite_articleview_container).getVisibility() == View.VISIBLE) {
						findViewById(R.id.favorite_articleview_container).setVisibility(View.GONE);
					}
					break;

				case 311: // show sharing dialog
					mSharingDialog.show();
					break;

				case 309: // article lead photo loaded
					// Shows the loaded photo only when its tag equals the uuid of the article
					// shown now, so an image that arrives after the user has paged on is dropped.
					if (mArticlePhoto.getTag().equalsIgnoreCase(mSelectedFavoriteArticleItem.get_uuid())) {
						Bitmap bm = mArticlePhoto.getBitmap();
						if (bm != null) {
							((ImageView) findViewById(R.id.favorite_articleview_image)).setImageBitmap(null);
							((ImageView) findViewById(R.id.favorite_articleview_image)).setImageBitmap(bm);
						}
					}
					break;

				case 310: // all favorite blogs refreshed
					show_favorite_blogs_list_data();
					break;

				case 312: // favorite blogs loaded
					findViewById(R.id.favorite_blogs_refresh_twirly).setVisibility(View.GONE);
					break;

				case 317:
					Toast.makeText(FavoritesActivity.this, "cannot refresh all blogs", Toast.LENGTH_SHORT).show();
					break;

				case 318:
					Toast.makeText(FavoritesActivity.this, "Error accessing SD card. Make sure you have an SD card inserted.", Toast.LENGTH_SHORT).show();
					break;

				case 319:
					Toast.makeText(FavoritesActivity.this, "Error while accessing SD card.", Toast.LENGTH_SHORT).show();
					break;

				case 313:
					Toast.makeText(FavoritesActivity.this, "Error adding article added to Favorites.", Toast.LENGTH_SHORT).show();
					break;

				case 316:
					Toast.makeText(FavoritesActivity.this, "Cannot save article save to favorites, SD card not available.", Toast.LENGTH_SHORT).show();
					break;

				case 314:
					Toast.makeText(FavoritesActivity.this, "Article already added to Favorites.", Toast.LENGTH_SHORT).show();
					break;

				case 315:
					Toast.makeText(FavoritesActivity.this, "Article added to Favorites.", Toast.LENGTH_SHORT).show();
					break;

				case 322: // Facebook post succeeded
					Toast.makeText(FavoritesActivity.this, "Facebook post successful.", Toast.LENGTH_SHORT).show();
			        // Updates the shared login/logout button image to match the session state, if
			        // that button has been registered.
			        if (appProperties.getFacebookLoginLogoutButton() != null) {
				        if (mFacebook.isSessionValid()) {
				        	appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
				        }
				        else {
				        	appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
				        }
			        }
					break;

				case 323: // Facebook post failed
					Toast.makeText(FavoritesActivity.this, "Facebook post failed. Try logging out and then logging back into Facebook from the Settings menu.", Toast.LENGTH_LONG).show();
			        if (appProperties.getFacebookLoginLogoutButton() != null) {
				        if (mFacebook.isSessionValid()) {
				        	appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
				        }
				        else {
				        	appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
				        }
			        }
					break;

				case 306: // show blogs list
					// Refreshes the entry list from mBlogItems, hides the refresh button, sets the
					// section banner, shows the list and scrolls it to the first entry.
					mBlogListArrayAdapter.notifyDataSetChanged();

					findViewById(R.id.favorite_blog_refresh_button).setVisibility(View.GONE);

					TextView blogslist_banner_textview = (TextView) findViewById(R.id.blogslist_banner);
					final String blogslist_banner_section_name = mSelectedFavoriteBlogSectionName;
					blogslist_banner_textview.setText(blogslist_banner_section_name);
					blogslist_banner_textview.setBackgroundDrawable(getSectionBanner(blogslist_banner_section_name));

					findViewById(R.id.blogslist_container).setVisibility(View.VISIBLE);

					((ListView) findViewById(R.id.blogslist)).setSelection(0);					
					break;

				case 325: // article photos failed to load
					Toast.makeText(FavoritesActivity.this, "Error loading article photos.", Toast.LENGTH_SHORT).show();
					break;

				case 324: // article photos loaded
		        	// Hands the fetched photos to the gallery starting at index 0, flagged as not
		        	// read from storage.
		        	appProperties.setSelectedGalleryPhotos(photos);
					Intent i = new Intent(mContext, PhotoGalleryActivity.class);
					appProperties.setPhotoGalleryActivityStartedFromNextActivity(true);
					appProperties.setPhotoGalleryActivityShowingFavoritePhotosFromSD(false);
					appProperties.setPhotoGalleryActivityShownPhotoIndex(0);
					startActivityForResult(i, 1);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Only marks the photos grid as stale; onStart does the rebuild.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvarix.next.broadcastmessagenextactivityupdatefavoritephotosgridview".equals(action)) {
				mUpdateFavoritesPhotosGridView = true;
			}				
		}
	}

	//****************************
	// END INNER CLASSES 
	//****************************

}
