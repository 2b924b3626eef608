/*
 * Shows one article or blog post from the shared selected-articles list and lets the user step
 * through that list, save articles and blogs as favorites in a local database, open a photo
 * gallery and share by email, Facebook or Twitter. Background threads never touch views: they post
 * integer message codes to a main-thread Handler, whose switch shows toasts, swaps button images
 * and moves the index. Network fetches run on a five-thread pool that onDestroy shuts down, and
 * the handler ignores every message once onDestroy has begun. Favorites work only while external
 * storage is mounted writable, a state two broadcast receivers keep current, and the database
 * adapter exists only between onStart and onStop. The index of the shown article,
 * mSelectedArticle, is the shared state most methods read to find the current ArticleItem.
 */
package com.cyvarix.next;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvarix.next.util.BaseMarket;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdViewListener;
import com.google.ads.DoubleClickSpec;
import com.google.ads.GoogleAdView;
import com.prisadex.advertising.AdActivity;
import com.prisadex.advertising.AdListener;
import com.prisadex.advertising.AdView;
import com.prisadex.advertising.BannerAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
 * Extends the ad library's AdActivity, so it overrides getAppId, getAppVersion and useTestServers
 * near the end; getAdManager, used by setup_prisadex, is not declared here and so comes from this
 * base.
 */
public class ArticleDetailActivity extends AdActivity { 
	private static final String TAG = ArticleDetailActivity.class.getSimpleName();
	
	private Context mContext = null;
	private Resources mResources;
	
	// context variables
	private AppProperties appProperties = AppProperties.getSingleInstance();
	/**
	 * Market-specific settings (domain, photo folder, ad, analytics and Facebook ids), read once
	 * from the singleton when the activity object is built.
	 */
	private BaseMarket market = appProperties.getMarket();
	/**
	 * Built during field initialisation on the main thread, so it handles messages on the main
	 * looper; worker threads post codes here instead of changing views themselves.
	 */
	private Handler mHandler = new ArticleDetailHandler();
	/**
	 * Screen width in physical pixels and the density scale, filled in onCreate and used only to
	 * compute the image width limit in the blog HTML.
	 */
	private int mDisplayWidth = 0;
	private float mPixelDensity = 1;
	/**
	 * Non-null only between onStart and onStop, and only if storage was writable at onStart; the
	 * favorites paths, or their callers, check it for null before use.
	 */
	private FavoriteArticlesDbAdapter mFavoriteArticlesDbHelper = null; // SQLite favorites 
	/**
	 * True while a blog download for favorites is in flight, so repeated taps on the blog button
	 * start no second fetch; handler cases 220, 222, 224, 225 and 226 clear it.
	 */
	private Boolean mAddingBlogToFavorites = false;
	/**
	 * Last lead thumbnail loaded by a worker, tagged with its article uuid; also the lock shared
	 * by that worker and handler case 213.
	 */
	private TaggedBitmap mArticlePhoto = new TaggedBitmap();
	private String mSectionName = "";
	private String mSelectedBlogUuid;
	/**
	 * True when the shown blog is already a favorite, which makes the blog button delete instead
	 * of add. Set in display_article and by handler cases 225 and 227.
	 */
	private Boolean mBlogAlreadyFavorite;
	private int mSelectedArticle;
	/**
	 * Set first thing in onDestroy; once true the handler drops every message.
	 */
	private Boolean mOnDestroyTriggered = false;
	/**
	 * Lets onStart render the article only on the first start after onCreate, not again when the
	 * activity comes back from the stopped state.
	 */
	private Boolean mOnCreateTriggered = false;
	private GoogleAdView mAdView;
	private BannerAdView mBanner;
	/**
	 * Runs the photo-list, thumbnail and blog downloads; shutdownNow in onDestroy interrupts
	 * whatever is still running.
	 */
	ExecutorService mExecutorService = Executors.newFixedThreadPool(5);
	DoubleClickSpec mDoubleClickSpec = null;
	/**
	 * Filled by parsePhotos on a worker thread and handed to the gallery by handler case 230.
	 */
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>(); 
	
	// External storage-related member variables
	BroadcastReceiver mExternalStorageReceiver;
	/**
	 * Both flags are kept current by updateExternalStorageState; read-only media leaves the first
	 * true and the second false.
	 */
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	private BroadcastReceiver mSDCardMountEventReceiver = null; // external storage related
	
	// Facebook
	private Facebook mFacebook;
	/**
	 * Set when the user shares to Facebook without a valid session, so the login listener posts
	 * once login completes.
	 */
	private Boolean mFacebookPostAfterLogin = false;
	/**
	 * JSON attachment built when the Facebook share row is tapped, then sent by facebook_post.
	 */
	private String mFacebookPostAttachment;
	
	// Sharing
	private ArrayList<SharingItem> mSharing = new ArrayList<SharingItem>();
	private ListView mSharingListView;
	private SharingListArrayAdapter mSharingListArrayAdapter = null;
	Dialog mSharingDialog = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(globals.ENABLE_LOGS) Log.e(TAG,"onCreate");
		
		mFacebook = appProperties.getFacebook();
		
		// Must run before setContentView, because the platform refuses window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this.getBaseContext();
		mResources = this.getResources();
		
		// Get current dimensions of display
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Widths here are physical pixels; the blog HTML divides by density to get CSS pixels.
        mDisplayWidth = dm.widthPixels;
        mPixelDensity = dm.density;
		 
		setContentView(R.layout.articledetail);

		// sd card related
		startWatchingExternalStorage();
		// A second receiver for more media actions; both receivers only refresh the same two
		// flags.
		registerExternalStorageListener();
		
		// Previous button
        ImageView prev = (ImageView) findViewById(R.id.articledetailactivity_article_prev);
        prev.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
				// Navigation goes through the handler: 215 steps back, 214 steps forward, and each
				// case checks the index bounds itself.
				mHandler.sendEmptyMessage(215);
        	}
        }); 

        // Next button
        ImageView next = (ImageView) findViewById(R.id.articledetailactivity_article_next);
        next.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
				mHandler.sendEmptyMessage(214);
        	}
        }); 

        // Favorite button
        ImageView favorite_article_button = (ImageView) findViewById(R.id.articledetailactivity_favorite_button);
        favorite_article_button.setOnClickListener(new OnClickListener() {
        	public void onClick(View v)
        	{
        		// Return codes map to toasts: 0 to 216, 1 (already saved) to 217, 2 (saved) to
        		// 218; -1 means add_article_to_favorites already posted 220, so nothing more is
        		// sent.
        		if(mExternalStorageAvailable && mExternalStorageWriteable)
        		{
					int ret = add_article_to_favorites();
					if(ret == 0)
		    			mHandler.sendEmptyMessage(216);
		    		else if(ret == 1)
		    			mHandler.sendEmptyMessage(217);
		    		else if(ret == 2)
		    			mHandler.sendEmptyMessage(218);
        		}
        		else
        			mHandler.sendEmptyMessage(203);
        	}
        });
        
        // Favorite blog button
        ImageView favorite_blog_button = (ImageView) findViewById(R.id.articledetailactivity_favorite_blog_button);
        favorite_blog_button.setOnClickListener(new OnClickListener() {
        	public void onClick(View v)
        	{
        		// Without writable storage or an open database only the SD card error appears.
        		// Otherwise a favorite blog is deleted at once, and a non-favorite starts the
        		// background download in add_blog_to_favorites, during which the flag makes
        		// further taps do nothing.
        		if(mExternalStorageAvailable && mExternalStorageWriteable && mFavoriteArticlesDbHelper != null)
        		{
        			if(!mAddingBlogToFavorites)
        			{
        				if(mBlogAlreadyFavorite)
	        			{
        					// The delete posts 227 itself for the button image and toast; here
        					// only its storage failure code 219 becomes message 220.
        					int ret = delete_favorite_blog_from_sdcard();
		        			if(ret == 219)
		      					mHandler.sendEmptyMessage(220);
		      				else if(ret == 221)
		      					mHandler.sendEmptyMessage(222);
	        			}
        				else
        				{
        					mAddingBlogToFavorites = true;
        					add_blog_to_favorites();
        				}
        			}
        		}
        		else
        		{
        			mHandler.sendEmptyMessage(220);
        		}
        	}
        });

        // Share button
        ImageView share = (ImageView) findViewById(R.id.articledetailactivity_share_button);
        share.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
				mHandler.sendEmptyMessage(228);
        	}
        }); 
        
        // 'More photos' button
        ImageView more_photos = (ImageView) findViewById(R.id.articledetailactivity_more_photos);
        more_photos.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
				// Downloads the photo list in the background; the gallery opens only after the
				// list parses, through message 230.
				getArticlePhotos();
        	}
        }); 
        
		TextView bannertextview = (TextView) findViewById(R.id.articledetailactivity_articleview_sectionbanner);
		
		// retrieve banner name passed in the intent extras
		Bundle extras = getIntent().getExtras();
        // The banner_text extra names the section; it becomes the banner text and background, the
        // prefix of emailed subjects, and the section stored with favorite blogs.
        if (extras != null) {
            mSectionName = extras.getString("banner_text");
        	bannertextview.setText(mSectionName);
        	bannertextview.setBackgroundDrawable(getSectionBanner(mSectionName));
        }
        
		// Index into the shared selected-articles list, read by navigation, favorites and sharing
		// to find the current article.
		mSelectedArticle = appProperties.getSelectedArticle();
		
		mOnCreateTriggered = true;
		
		// The sharing dialog is built once here; message 228 only shows it.
		setupSharingDialog();
		
		 // Ads
	    if(globals.ENABLE_ADS)
	    {
	    	Boolean ads_available = false;
	    	
	    	// Prefers the subsection ad zone, then the default one; null, empty or the literal
	    	// text null in any case counts as no zone, and with neither the ad view is hidden.
	    	if(appProperties.getAdZone() != null && !appProperties.getAdZone().equalsIgnoreCase("")
	    			&& !appProperties.getAdZone().equalsIgnoreCase("null"))
			{
	    		mDoubleClickSpec = new DoubleClickSpec(appProperties.getAdZone());
	    		ads_available = true;
	    		
	    		if(globals.ENABLE_LOGS)
					Log.e(TAG, "show ads from subsection ad zone "+appProperties.getAdZone());
			}
	    	else if(appProperties.getDefaultAdZone() != null && !appProperties.getDefaultAdZone().equalsIgnoreCase("")
	    			&& !appProperties.getDefaultAdZone().equalsIgnoreCase("null"))
	    	{
	    		mDoubleClickSpec = new DoubleClickSpec(appProperties.getDefaultAdZone());
	    		ads_available = true;
	    		
	    		if(globals.ENABLE_LOGS)
					Log.e(TAG, "show ads from default ad zone "+appProperties.getDefaultAdZone());
	    	}
	    	
			// Looked up even without a zone so it can be hidden; the navigation cases later call
			// showAds on it whenever ENABLE_ADS is set.
			mAdView = (GoogleAdView) findViewById(R.id.adview);
			
	    	if(ads_available)
			{
				 // Set the size profile to extra large.
			    mDoubleClickSpec.setSizeProfile(DoubleClickSpec.SizeProfile.XL);
	
		      	// Optional: Set a listener for catching ad events.
			    AdViewListener mAdViewListener = new AdViewListener() {
					public void onClickAd() { }
			        public void onFinishFetchAd() {
			        	if(globals.ENABLE_LOGS)
							Log.e(TAG,"ON FINISH FETCH AD");
			        }
			        public void onStartFetchAd() { }
					public void onAdFetchFailure() { }
			    };
			    
			    mAdView.setAdViewListener(mAdViewListener);
			    
			    // Show ads for the DoubleClickSpec on this AdView.
			    
			    try {
					// Any exception from showAds is printed and swallowed, so a failing ad request
					// does not abort onCreate.
					mAdView.showAds(mDoubleClickSpec);
				} catch (Exception e) { e.printStackTrace(); }
				
				mAdView.setVisibility(View.VISIBLE);	
	    	}
	    	else
	    	{
	    		mAdView.setVisibility(View.GONE);
	    	}
		}
	}
	
	/**
	 * Fetches the photo list of the article shown at tap time on the pool and reports through the
	 * handler: 230 when it parses, 231 on any other outcome except an interrupt, which posts
	 * nothing.
	 */
	private void getArticlePhotos()
	{
		// The URL is built on the main thread before the task runs, so it names the article on
		// screen at the moment of the tap, at path article, uuid, photos on the market domain.
		final String url = "http://"+market.getDomainName()+"/article/"+appProperties.getSelectedArticlesList().get(mSelectedArticle).get_uuid()+"/photos";
		// A Thread used only as a Runnable: the pool calls run on one of its own threads and never
		// starts it, so the interrupt check below reads the pool thread's flag.
		Thread t = new Thread() {
	         public void run() {
	            try 
	            {
	            	 HttpClient httpclient = new DefaultHttpClient();
		    		 HttpGet httpget =  new HttpGet(url);
		    		 HttpResponse rs = httpclient.execute(httpget);
			  
	            	 // After shutdownNow the pool thread is interrupted; throwing here drops the
	            	 // response so nothing is posted to a dying activity.
	            	 if (Thread.interrupted())
	            		 throw new InterruptedException();

	        		 InputStream is = rs.getEntity().getContent();
	        		 BufferedReader br = new BufferedReader(new InputStreamReader(is,"utf-8"));
	        		 StringBuilder sb = new StringBuilder();
	        		 String l;
	        		 // readLine strips line breaks, so the lines are joined without them before
	        		 // parsing.
	        		 while ((l = br.readLine()) != null) {
	        		   sb.append(l);
	        		 }
	        		 String feed = sb.toString();
	        		 httpclient.getConnectionManager().shutdown();
	        		 
       				if(feed != null)
       				{
       					// An empty or non-array body makes parsePhotos return false and ends in
       					// message 231.
       					if(parsePhotos(feed))
       					{
       						mHandler.sendEmptyMessage(230);
       					}
       					else
        				{
          					mHandler.sendEmptyMessage(231);
        				}
       				}
       				else
       				{
       					mHandler.sendEmptyMessage(231);
       				}
	            } 
	            catch (InterruptedException e)
	            { 
	            	// Interrupts come from onDestroy, so no error toast is posted.
	            	if(globals.ENABLE_LOGS) Log.e(TAG,"Interrupted by InterruptedException " + this);
	            }
	            catch (Exception e)
	            { 
	            	if(globals.ENABLE_LOGS) Log.e(TAG,"Interrupted by Exception " + this);
	            	// Network, encoding and stream failures all show the photo error toast through
	            	// 231.
	            	mHandler.sendEmptyMessage(231);
	            }
		 	}
	   	 };
	   	mExecutorService.execute(t);
	}
	
	/**
	 * Refills the shared photos list from a JSON array of photo objects, each needing every listed
	 * key. The first missing key throws, the method returns false and the list keeps the photos
	 * parsed so far: for three photos with the second lacking credit, one photo remains. An empty
	 * array gives true and an empty list.
	 */
	private Boolean parsePhotos(final String feed) 
	{
		Boolean ret = true;
			
		photos.clear();
					
		JSONArray jsonPhotos = null;
		try {
			jsonPhotos = new JSONArray(feed);
			for(int j = 0; j < jsonPhotos.length(); j++)
    		{
				JSONObject jsonPhoto = jsonPhotos.getJSONObject(j);
				PhotoItem photo = new PhotoItem();
							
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
	 * Opens the favorites database when storage is writable and, on the first start after onCreate
	 * only, sets up the banner, renders the current article and sets the images of the edge
	 * buttons.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		if(globals.ENABLE_LOGS) Log.e(TAG,"onStart");
		
		// open SQLite db
		if(mExternalStorageAvailable && mExternalStorageWriteable)
		{
			// When storage is not writable the adapter stays null and every favorites action shows
			// an SD card error until the next onStart.
			mFavoriteArticlesDbHelper = new FavoriteArticlesDbAdapter(this);
			mFavoriteArticlesDbHelper.open();
		}
		
		if(mOnCreateTriggered)
		{
			mOnCreateTriggered = false;
			
			// The banner is only set up when the market enables it.
			if(market.getPrisadexEnabled())
				setup_prisadex();
			
			// display article
			display_article(mSelectedArticle);
			
			// At the last index next shows the gray down image and at index 0 prev shows the gray
			// up image; a list of one item grays both.
			if(mSelectedArticle == appProperties.getSelectedArticlesList().size()-1)
			{
				ImageView next = (ImageView) findViewById(R.id.articledetailactivity_article_next);
				next.setBackgroundDrawable(mResources.getDrawable(R.drawable.down_gray));
			}
			else
			{
				ImageView next = (ImageView) findViewById(R.id.articledetailactivity_article_next);
				next.setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));
			}
			
			if(mSelectedArticle == 0)
			{
				ImageView prev = (ImageView) findViewById(R.id.articledetailactivity_article_prev);
				prev.setBackgroundDrawable(mResources.getDrawable(R.drawable.up_gray));
			}
			else
			{
				ImageView prev = (ImageView) findViewById(R.id.articledetailactivity_article_prev);
				prev.setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(globals.ENABLE_LOGS) Log.e(TAG,"onResume");
	}
	
	@Override
	public void onPause()
	{
		if(globals.ENABLE_LOGS) Log.e(TAG,"onPause");
		super.onPause();
	}
	
	/**
	 * Closes the database before super.onStop; nulling the field makes clicks while stopped take
	 * the storage-error path instead of using a closed adapter.
	 */
	@Override
	protected void onStop()
	{
		if(globals.ENABLE_LOGS) Log.e(TAG,"onStop");
		
		//close SQLite db
		if(mFavoriteArticlesDbHelper != null)
		{
			mFavoriteArticlesDbHelper.close();
			mFavoriteArticlesDbHelper = null;
		}

		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		if(globals.ENABLE_LOGS) Log.e(TAG,"onDestroy");
		
		// Set before anything else, so messages already queued or posted by tasks still finishing
		// are ignored.
		mOnDestroyTriggered = true;
		
		// Interrupts running tasks; each checks the flag after its HTTP call and exits without
		// posting.
		mExecutorService.shutdownNow();

		// Drops queued messages for the listed codes; any code arriving later is still caught by
		// the flag above.
		mHandler.removeMessages(200);
		mHandler.removeMessages(201);
		mHandler.removeMessages(202);
		mHandler.removeMessages(203);
		mHandler.removeMessages(204);
		mHandler.removeMessages(205);
		mHandler.removeMessages(206);
		mHandler.removeMessages(213);
		mHandler.removeMessages(214);
		mHandler.removeMessages(215);
		mHandler.removeMessages(216);
		mHandler.removeMessages(217);
		mHandler.removeMessages(218);
		mHandler.removeMessages(219);
		mHandler.removeMessages(220);
		mHandler.removeMessages(221);
		mHandler.removeMessages(222);
		mHandler.removeMessages(223);
		mHandler.removeMessages(224);
		mHandler.removeMessages(225);
		mHandler.removeMessages(226);
		mHandler.removeMessages(227);
		mHandler.removeMessages(228);
		
        // Guarded by null so the second receiver is unregistered at most once.
        if (mSDCardMountEventReceiver != null)
		{
			unregisterReceiver(mSDCardMountEventReceiver);
        	mSDCardMountEventReceiver = null;
		}
        
        // Unregisters the first storage receiver, registered in onCreate.
        stopWatchingExternalStorage();
        
        if(mArticlePhoto != null)
        {
        	// Releases the last loaded thumbnail bitmap before the activity goes away.
        	mArticlePhoto.releaseBitmap();
        	mArticlePhoto = null;
        }
        
        photos.clear();
        
        // Requests garbage collection after the bitmaps and photo list are dropped.
        System.gc();
        
        super.onDestroy();
	}
	
	/**
	 * Back with the container visible hides it, returns RESULT_OK with an empty intent and
	 * finishes; returning false reports the key as not consumed. Any other key, or back with the
	 * container already hidden, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean retval = true;
		
	    if (keyCode == KeyEvent.KEYCODE_BACK && findViewById(R.id.articledetailactivity_container).getVisibility() == View.VISIBLE) 
	    {
	    	findViewById(R.id.articledetailactivity_container).setVisibility(View.GONE);
	    	
	    	Intent mIntent = new Intent();
			setResult(RESULT_OK, mIntent);
			
	        finish();
	        retval = false;
	    }
	    else
	    {
	    	retval = super.onKeyDown(keyCode, event);
	    }
	    
	    return retval;
	}	
	
	/**
	 * Maps the platform storage state to the two flags: mounted gives read and write, mounted
	 * read-only gives read only, any other state gives neither. Called at startup and from both
	 * receivers on the main thread.
	 */
	void updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        mExternalStorageAvailable = mExternalStorageWriteable = true; // We can read and write the media
	    } 
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	    {
	        mExternalStorageAvailable = true; // We can only read the media
	        mExternalStorageWriteable = false;
	    } 
	    else 
	    {
	        mExternalStorageAvailable = mExternalStorageWriteable = false; // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	    }
	}
	
	/**
	 * Watches for the external storage being mounted or removed and updates the storage state
	 */
	void startWatchingExternalStorage() {
	    // Each mount or removal broadcast simply re-reads the state, so the flags never depend on
	    // which action arrived.
	    mExternalStorageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if(globals.ENABLE_LOGS) Log.i("test", "Storage: " + intent.getData());
	            updateExternalStorageState();
	        }
	    };
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    // Media broadcasts carry a file URI, so without this data scheme the filter would match
	    // none of them.
	    filter.addDataScheme("file");
	    registerReceiver(mExternalStorageReceiver, filter);
	    // Reads the state right away, since no broadcast arrives for media that was already
	    // mounted.
	    updateExternalStorageState();
	}

	/**
	 * Stops watching for external storage changes
	 */
	void stopWatchingExternalStorage() {
	    // Called once from onDestroy to pair the registration in startWatchingExternalStorage.
	    unregisterReceiver(mExternalStorageReceiver);
	}
	
	/*
     * Register the SDCard mount event listener
     */
	private void registerExternalStorageListener(){  
		
        // The null check keeps a second call from registering a duplicate receiver.
        if(mSDCardMountEventReceiver == null) {
            mSDCardMountEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
         
                    if(action.equals(Intent.ACTION_MEDIA_EJECT)){
                    	
                    }else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){
                    	
                    }else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
                    	
                    }else if(action.equals(Intent.ACTION_MEDIA_SHARED)){
                    	 
                    }else if(action.equals(Intent.ACTION_MEDIA_REMOVED)){
                    	
                    }

                    // Whatever the action, the flags are re-read from the platform state.
                    updateExternalStorageState();
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            
            // Same file data scheme as the other receiver, needed for media intents to match.
            iFilter.addDataScheme("file");
         
            registerReceiver(mSDCardMountEventReceiver, iFilter);
        }
    }
	
	/**
	 * Starts Facebook login with the container's context, the market app id and the shared
	 * permission list; LoginDialogListener continues to the post when mFacebookPostAfterLogin is
	 * set.
	 */
	private void facebook_login()
	{
		mFacebook.authorize(findViewById(R.id.articledetailactivity_container).getContext(), market.getFacebookAppId(), globals.FBPERMISSIONS,
				new LoginDialogListener());
	}
	
	/**
	 * Opens the stream.publish dialog with the prepared attachment; SampleDialogListener turns the
	 * result into message 205 when a post id comes back, 206 otherwise.
	 */
	private void facebook_post()
	{
		Bundle b = new Bundle();
		b.putString("attachment", mFacebookPostAttachment);
		mFacebook.dialog(findViewById(R.id.articledetailactivity_container).getContext(), "stream.publish", b, 
				new SampleDialogListener());
	}
	
	/**
	 * Renders the entry at article_index, hiding both scroll views and scrolling them to the top
	 * first so a switch between blog post and article never leaves the other view shown or
	 * scrolled. Blog posts go to a WebView, every other type to native text views with a lead
	 * image loaded in the background if needed.
	 */
	private void display_article(final int article_index)
	{
		// Stored first because favorites, sharing and handler case 213 read the index to find what
		// is on screen.
		mSelectedArticle = article_index;
		ArticleItem article;
		
		findViewById(R.id.articledetailactivity_articleview_scrollview).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.articledetailactivity_articleview_scrollview)).scrollTo(0, 0);
		findViewById(R.id.articledetailactivity_blogview_scrollview).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.articledetailactivity_blogview_scrollview)).scrollTo(0, 0);
		
		article = appProperties.getSelectedArticlesList().get(article_index);
		
		// Each display reports a page view with section, subsection and title to the analytics
		// singleton.
		if(globals.ENABLE_OAM)
    	{
    		// OAM ANALYTICS
        	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() +" - " + appProperties.getSectionTitle() + " / " + appProperties.getSubsectionTitle() + " / " + article.get_title();   
        	appProperties.getAppMeasurement().channel = market.getOAMAppName()+":"+"product";
        	appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId(); // Device Id;
        	appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion(); // Device Version
        	appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs(); // OS Version
        	appProperties.getAppMeasurement().prop6 = market.getOAMAppName()+":"+market.getOAMAppVersion(); // App Version
        	appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
        	appProperties.getAppMeasurement().track();
    	}
		
		// The type match ignores case; anything but blogpost takes the native article path.
		if(article.get_type().equalsIgnoreCase("blogpost")) // BLOG
		{
			// save blog id
			mSelectedBlogUuid = article.get_blog_uuid();
			
			// The favorite state is only queried with an open database; without one the plus image
			// is shown and a tap gives the SD card error.
			if(mExternalStorageAvailable && mExternalStorageWriteable && mFavoriteArticlesDbHelper != null)
			{	
				mBlogAlreadyFavorite = mFavoriteArticlesDbHelper.blogIsInFavorites(mSelectedBlogUuid);
				if(mBlogAlreadyFavorite)
					((ImageView) findViewById(R.id.articledetailactivity_favorite_blog_button)).setBackgroundDrawable(mResources.getDrawable(R.drawable.minus_background));
				else
					((ImageView) findViewById(R.id.articledetailactivity_favorite_blog_button)).setBackgroundDrawable(mResources.getDrawable(R.drawable.plus_background));
				
				findViewById(R.id.articledetailactivity_favorite_blog_button).setVisibility(View.VISIBLE);
			}
			else
			{
				((ImageView) findViewById(R.id.articledetailactivity_favorite_blog_button)).setBackgroundDrawable(mResources.getDrawable(R.drawable.plus_background));
				findViewById(R.id.articledetailactivity_favorite_blog_button).setVisibility(View.VISIBLE);
			}
			
			((TextView) findViewById(R.id.articledetailactivity_blogview_title)).setText(article.get_title());
    		
    		String author = article.get_credit();
    		TextView authorView = (TextView) findViewById(R.id.articledetailactivity_blogview_author);
    		if(!author.equalsIgnoreCase(""))
    		{
    			// Adds a by prefix unless one exists in any case, then upper-cases: Staff becomes
    			// BY STAFF and By Staff also becomes BY STAFF; an empty credit hides the author
    			// line.
    			if(!author.regionMatches(true, 0, "by ", 0, 3))
    				author = "by "+author;
    			authorView.setText(author.toUpperCase());
    			authorView.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			authorView.setVisibility(View.GONE);
    		}
    		
    		// Falls back to the raw timestamp text when it does not parse.
    		String date = "Last updated: "+format_article_date(article.get_timestamp());
    		((TextView) findViewById(R.id.articledetailactivity_blogview_date)).setText(date); 
			
			findViewById(R.id.articledetailactivity_blogview_webview).setFocusable(false);
			
			WebSettings settings = ((WebView) findViewById(R.id.articledetailactivity_blogview_webview)).getSettings();
			// JavaScript is needed for the inline scaleImages function that runs on page load.
			settings.setJavaScriptEnabled(true);
			
			String body = article.get_body();
			
			// maxW is 90 percent of the screen width in CSS pixels: width 480 at density 1.5 gives
			// 480 / 100 * 90 = 432, divided by 1.5 is 288. Images at least that wide and not
			// taller than wide shrink to 288 with height kept in ratio; narrower or portrait
			// images keep their size. Font size comes from next.mTextSize.
			String html = "<html><head>" +
					"<style type=\"text/css\">" +
					"body {font-family:\"Georgia\"; font-size:"+Integer.toString(next.mTextSize)+"px;} </style>" +
					"<script type=\"text/javascript\">" +
					"function scaleImages() {var images = document.getElementsByTagName(\"img\");var maxW = "+((int)(((double)mDisplayWidth/(double)100) * (double)90/(double)mPixelDensity))+";for (ndx=0; ndx < images.length; ndx=ndx+1) {var image = images[ndx];scaleImageHorizontally(image, maxW);}}function scaleImageHorizontally(image, maxW) {var currW = image.width;var currH = image.height;var ratio = currH / currW;if(currW >= maxW && ratio <= 1) {currW = maxW;currH = currW * ratio;}image.style.width = currW;image.style.height = currH;}" +
					"</script>" +
					"</head><body onload=\"scaleImages()\">" +
					body +
					"</html>";
			
			((WebView)findViewById(R.id.articledetailactivity_blogview_webview)).loadDataWithBaseURL("http://fake.fake", html, "text/html", "utf-8",null);
			
			findViewById(R.id.articledetailactivity_blogview_scrollview).setVisibility(View.VISIBLE);
		}
		else // ARTICLE
		{
			// The blog favorite button only applies to blog posts.
			findViewById(R.id.articledetailactivity_favorite_blog_button).setVisibility(View.GONE);
			
			String stringUrl = article.get_lead_thumbnail();
    		
    		// An empty thumbnail URL hides the image and its separator.
    		if(stringUrl.equalsIgnoreCase(""))
    		{
    			findViewById(R.id.articledetailactivity_articleview_image_separator).setVisibility(View.GONE);
        		findViewById(R.id.articledetailactivity_articleview_image_container).setVisibility(View.GONE);
    		}
    		else
    		{
    			findViewById(R.id.articledetailactivity_articleview_image_separator).setVisibility(View.VISIBLE);
    			findViewById(R.id.articledetailactivity_articleview_image_container).setVisibility(View.VISIBLE);
    			
    			// One photo shows the enhanced-photo image, more than one the more-photos image,
    			// and zero hides the button.
    			int nb_photos = article.get_num_photos();
    			if(nb_photos > 0)
    			{
    				findViewById(R.id.articledetailactivity_more_photos_container).setVisibility(View.VISIBLE);
    				
    				if(nb_photos == 1)
    				{
    					((ImageView) findViewById(R.id.articledetailactivity_more_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.enhanced_photo_background));
    				}
    				else
    				{
    					((ImageView) findViewById(R.id.articledetailactivity_more_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.more_photos_background));
    				}
    			}
    			else
    			{
    				findViewById(R.id.articledetailactivity_more_photos_container).setVisibility(View.GONE);
    			}
    			
    			ImageView photoView = (ImageView) findViewById(R.id.articledetailactivity_articleview_image);
    			
    			// A bitmap already held by the article is shown at once; otherwise a placeholder
    			// appears and a pool task loads the image.
    			Bitmap bm = article.get_lead_thumbnailbitmap();
    			if(bm != null)
    			{
    				photoView.setImageBitmap(null);
	    			photoView.setImageBitmap(bm);
    			}
    			else
    			{
	    			photoView.setImageDrawable(mResources.getDrawable(R.drawable.ms_noimagelead));
	    			
	    			// Final copies for the inner class; the uuid is captured now so the result can
	    			// be matched against the article still on screen.
	    			final String stringUrl_copy = stringUrl;
	    			final String article_uuid = article.get_uuid();
	    			
	    			Thread getThumb = new Thread(new Runnable() 
	    			{
	    			  public void run() 
	    			  {
	    				  try 
	    				  {
	    					  Bitmap bm;
	    					  // One cache file per article uuid, so a thumbnail saved on an
	    					  // earlier visit is reused without a download.
	    					  String filename = article_uuid+"-lead-thumbnail.jpg";
	    					  
	    					  // Reading the cache only needs readable storage; saving below also
	    					  // needs writable storage.
	    					  if(photo_saved(filename))
	    					  {
	    						  bm = get_photo_from_sdcard(filename);
	    					  }
	    					  else
	    					  {
	    						  HttpGet httpRequest = new HttpGet(stringUrl_copy);
			    		    		
			    		    	  HttpClient httpclient = new DefaultHttpClient();
			    		    	  HttpResponse response = 
			    		              httpclient.execute(httpRequest);   

			    		    	  if (Thread.interrupted())
			    		    		 throw new InterruptedException();
			    		             			
			    		          HttpEntity entity = response.getEntity();
			    		           
			    		          BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			    		          InputStream instream = bufHttpEntity.getContent();
			    		      	  // decodeStream returns null for data it cannot decode;
			    		      	  // save_photo skips a null bitmap and case 213 then shows
			    		      	  // nothing, leaving the placeholder.
			    		      	  bm = BitmapFactory.decodeStream(instream);
			    		      	  httpclient.getConnectionManager().shutdown();
			    		      	  
			    		      	  save_photo(bm, filename);
	    					  }
	    		          	  
	    					  // The lock shared with case 213 keeps the handler from reading a
	    					  // bitmap and tag from two different loads.
	    					  synchronized(mArticlePhoto)
	    					  {
	    						  mArticlePhoto.setBitmap(null);
	    						  mArticlePhoto.setBitmap(bm);
	    						  mArticlePhoto.setTag(article_uuid);
	    					  }
	    					  // The message carries the uuid so case 213 can ignore thumbnails for
	    					  // articles no longer shown.
	    					  Message m = new Message();
	    					  m.what = 213;
	    					  m.obj = article_uuid;
	    					  mHandler.sendMessage(m);
	    				  } 
	    				  catch (InterruptedException e) { if(globals.ENABLE_LOGS) Log.e(TAG,"Interrupted by InterruptedException " + this); } 
	    				  catch (Exception e) {  if(globals.ENABLE_LOGS) Log.e(TAG,"Interrupted by Exception " + this); }
	    			  }
	    			});	
	    			mExecutorService.execute(getThumb);
    			}
    		}
    		
    		((TextView) findViewById(R.id.articledetailactivity_articleview_title)).setText(article.get_title());
    		
    		String author = article.get_credit();
    		TextView authorView = (TextView) findViewById(R.id.articledetailactivity_articleview_author);
    		if(!author.equalsIgnoreCase(""))
    		{
    			if(!author.regionMatches(true, 0, "by ", 0, 3))
    				author = "by "+author;
    			authorView.setText(author.toUpperCase());
    			authorView.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			authorView.setVisibility(View.GONE);
    		}
    		
    		String date = "Last updated: "+format_article_date(article.get_timestamp());
    		((TextView) findViewById(R.id.articledetailactivity_articleview_date)).setText(date); 
    		
    		((TextView) findViewById(R.id.articledetailactivity_articleview_body)).setTextSize(next.mTextSize);
    		((TextView) findViewById(R.id.articledetailactivity_articleview_body)).setText(article.get_body());
    		
    		findViewById(R.id.articledetailactivity_articleview_scrollview).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Parses the pattern year-month-day hour:minute:second followed by a numeric zone offset and
	 * rewrites it as full month name, day, year and 12-hour time with AM or PM, in the default
	 * locale and time zone. Text that fails to parse comes back unchanged.
	 */
	public String format_article_date(String in) 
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
			out = in;
		}
		
		return out;
	}
	
	/**
	 * True only when storage is at least readable and the file exists in the market's photo folder
	 * on external storage.
	 */
	private Boolean photo_saved(String filename)
	{
		Boolean return_value = false;
		
		if(mExternalStorageAvailable)
		{
			String sdpath = Environment.getExternalStorageDirectory().toString();
			String fullpath = sdpath+market.getStorageDirectoryPhotos();
			File f = new File(fullpath, filename);
			return_value = f.exists();
		}
		
		return return_value;
	}
	
	/**
	 * Null when storage is unavailable, and decodeFile also gives null when the file is missing or
	 * cannot be decoded.
	 */
	private Bitmap get_photo_from_sdcard(String filename)
	{
		Bitmap bitmap;
		
		if(mExternalStorageAvailable)
		{
			String sdpath = Environment.getExternalStorageDirectory().toString();
			String fullpath = sdpath+market.getStorageDirectoryPhotos();
			bitmap = BitmapFactory.decodeFile(fullpath+"/"+filename);
		}
		else
		{
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 75, replacing any file of that name; with a missing
	 * folder or any write error the exception is only printed and no file is kept.
	 */
	private void save_photo(Bitmap bitmap, String filename)
	{
		if(mExternalStorageAvailable && mExternalStorageWriteable && bitmap != null)
		{
		    try 
		    {
		    	String sdpath = Environment.getExternalStorageDirectory().toString();
		    	String fullpath = sdpath+market.getStorageDirectoryPhotos();
				File imageFile = new File(fullpath, filename);
				FileOutputStream fos = new FileOutputStream(imageFile);
				try
				{
					bitmap.compress(CompressFormat.JPEG, 75, fos);
					fos.flush();
				}
				finally
				{
					// Closed in finally so the stream is released even when compress or flush
					// throws.
					fos.close();
				}
		    } 
		    catch (Exception e) 
		    {
				e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Saves the shown article's raw JSON as a favorite. Returns -1 after posting 220 itself when
	 * storage or the database is missing, 1 when the uuid is already saved, 2 when a record was
	 * created, and 0 otherwise, including parse errors and an index missing from the feed.
	 */
	private int add_article_to_favorites()
	{
		int ret;
		if(!mExternalStorageAvailable || !mExternalStorageWriteable || mFavoriteArticlesDbHelper == null)
		{
			mHandler.sendEmptyMessage(220);
			return -1; // the error is shown already
		}
		
		/* save selected article data locally */
		final String uuid = appProperties.getSelectedArticlesList().get(mSelectedArticle).get_uuid();
		
		// Duplicates are detected by article uuid, so saving the same article twice only gives the
		// already-added toast.
		if(mFavoriteArticlesDbHelper.articleIsInFavorites(uuid))
		{
			ret = 1;
		}
		else
		{
			// The saved record is the object at the same index as mSelectedArticle in the raw feed
			// array, not rebuilt from the ArticleItem.
			final int selected_article_index = mSelectedArticle;
			final String feed = appProperties.getSelectedArticlesFeed();
			
			JSONArray jsonArticles = null;
	    	try {
	    		jsonArticles = new JSONArray(feed);
	    		String favorite_article_title="";
	    		String favorite_article_feed="";
	    		String favorite_article_uuid="";
	    		
	    		int i = 0;
	    		// With an index past the end of the array nothing is found, the feed text stays
	    		// empty, nothing is saved and the result is 0.
	    		while(i < jsonArticles.length())
	    		{
	    			if(i == selected_article_index)
	    			{		    		    			
	    				JSONObject jsonArticle = jsonArticles.getJSONObject(i);
    					favorite_article_title = jsonArticle.getString("title");
    					favorite_article_feed = jsonArticle.toString();
    					favorite_article_uuid = jsonArticle.getString("uuid");
	    				    				
		    			break;
	    			}
	    			i++;
	    		}
	    		
		    	// Stays 0 unless the save returns something other than 219 or 221, that is 223,
		    	// which gives 2.
		    	ret = 0;
	    		if(!favorite_article_feed.equalsIgnoreCase(""))
	    		{
    				int ret2 = save_favorite_article_to_sdcard(favorite_article_title, favorite_article_feed, favorite_article_uuid);

    				// Storage and database failures get their own toasts here, 220 and 222.
    				if(ret2 == 219)
    					mHandler.sendEmptyMessage(220);
    				else if(ret2 == 221)
    					mHandler.sendEmptyMessage(222);
    				else
    					ret = 2;
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
				// A feed that is not a JSON array also yields 0.
				ret = 0;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns 223 when the adapter creates the record, 221 when it reports -1, and 219 when
	 * storage or the database is unavailable.
	 */
	private int save_favorite_article_to_sdcard(final String favorite_article_title, final String favorite_article_feed, final String favorite_article_uuid)
	{
		int result;
		
		if(mExternalStorageAvailable && mExternalStorageWriteable && mFavoriteArticlesDbHelper != null)
		{
			if(mFavoriteArticlesDbHelper.createFavoriteArticleRecord(favorite_article_title, favorite_article_feed, favorite_article_uuid) != -1)
				result = 223;
			else
				result = 221;
		}
		else
		{
			result = 219;
		}
		
		return result;
	}
	
	/**
	 * If the blog is already saved, posts 224; otherwise downloads the blog at path blog, uuid on
	 * the market domain on the pool and stores it. Every outcome except an interrupt posts a code
	 * that clears mAddingBlogToFavorites. Its only caller has already checked that the database is
	 * open.
	 */
	private void add_blog_to_favorites()
	{
		String blog_uuid = appProperties.getSelectedArticlesList().get(mSelectedArticle).get_blog_uuid();
		
		final String blog_uuid_copy = blog_uuid;
		
		if(mFavoriteArticlesDbHelper.blogIsInFavorites(blog_uuid))
		{
			mHandler.sendEmptyMessage(224);
		}
		else
		{
			final String url = "http://"+market.getDomainName()+"/blog/"+blog_uuid;
			Thread t = new Thread() {
		         public void run() {
		            try 
		            {
		            	 HttpClient httpclient = new DefaultHttpClient();
			    		 HttpGet httpget =  new HttpGet(url);
			    		 HttpResponse rs = httpclient.execute(httpget);
				  
		            	 // As with the photo fetch, an interrupt from onDestroy ends the task
		            	 // without posting anything.
		            	 if (Thread.interrupted())
		            		 throw new InterruptedException();

		        		 InputStream is = rs.getEntity().getContent();
		        		 BufferedReader br = new BufferedReader(new InputStreamReader(is,"utf-8"));
		        		 StringBuilder sb = new StringBuilder();
		        		 String l;
		        		 while ((l = br.readLine()) != null) {
		        		   sb.append(l);
		        		 }
		        		 String feed = sb.toString();
		        		 httpclient.getConnectionManager().shutdown();
		        		 
    					if(feed != null)
    					{
    		    			// mSectionName is read on the worker thread when the save runs.
    		    			int ret = save_favorite_blog_to_sd_card(blog_uuid_copy, feed, mSectionName);
    		    			// 219 maps to the SD card toast 220, 221 to 222, and success to 225,
    		    			// which turns the button into the minus image.
    		    			if(ret == 219)
    		    				mHandler.sendEmptyMessage(220);
    		    			else if(ret == 221)
    		    				mHandler.sendEmptyMessage(222);
    		    			else
    		    				mHandler.sendEmptyMessage(225);
    					}
    					else
    					{
    						mHandler.sendEmptyMessage(226);
    					}
		            } 
		            catch (InterruptedException e)
		            { 
		            	if(globals.ENABLE_LOGS) Log.e(TAG,"Interrupted by InterruptedException " + this);
		            }
		            catch (Exception e)
		            { 
		            	if(globals.ENABLE_LOGS) Log.e(TAG,"Interrupted by Exception " + this);
		            	// Network or stream failures show the cannot-add toast and clear the
		            	// in-flight flag.
		            	mHandler.sendEmptyMessage(226);
		            }
			 	}
		   	 };
		   	mExecutorService.execute(t);
		}
	}
	
	/**
	 * Extracts display fields from the first entry of the blog feed: author from the nested blog
	 * object's name, subtitle from its tagline, title and a formatted created_on date from the
	 * entry. An empty array, a missing key or a non-array feed throws and gives 221; 219 means
	 * storage or the database is unavailable.
	 */
	private int save_favorite_blog_to_sd_card(final String blog_uuid, final String feed, String section_name)
	{
		int result;
		
		/* save blog data locally */
		JSONArray jsonArticles = null;
		String favorite_blog_author="";
		String favorite_blog_post_date="";
		String favorite_blog_title;
		String favorite_blog_subtitle;

		if(mExternalStorageAvailable && mExternalStorageWriteable && mFavoriteArticlesDbHelper != null)
		{
			try {
				jsonArticles = new JSONArray(feed);
				JSONObject jsonArticle = jsonArticles.getJSONObject(0);
				JSONObject jsonBlog = jsonArticle.getJSONObject("blog");
				favorite_blog_author = jsonBlog.getString("name");
				favorite_blog_post_date = format_article_date(jsonArticle.getString("created_on"));
				favorite_blog_subtitle = jsonBlog.getString("tagline");
				favorite_blog_title = jsonArticle.getString("title");
				
				// The whole feed is stored alongside the extracted fields and the section name,
				// and 223 follows this call.
				mFavoriteArticlesDbHelper.createFavoriteBlogRecord(blog_uuid, feed, section_name, favorite_blog_author, favorite_blog_post_date, 
						favorite_blog_subtitle, favorite_blog_title);
				
				result = 223;
			} catch (JSONException e) {
				e.printStackTrace();

				result = 221;
			}
		}
		else
		{
			result = 219;
		}
		
		return result;
	}
	
	/**
	 * Deletes the shown blog by mSelectedBlogUuid and posts 227, which flips the button back to
	 * plus; returns 223, or 219 without storage or database.
	 */
	private int delete_favorite_blog_from_sdcard()
	{
		int result;
		
		if(mExternalStorageAvailable && mExternalStorageWriteable && mFavoriteArticlesDbHelper != null)
		{
			mFavoriteArticlesDbHelper.deleteFavoriteBlogRecord(mSelectedBlogUuid);
			mHandler.sendEmptyMessage(227);
			result = 223;
		}
		else
		{
			result = 219;
		}
		
		return result;
	}
	
	/**
	 * Sets up the bottom banner slot at 320 by 50, shows it once its view loads and hides it on
	 * download failure or when no ads are available; prepare starts the load.
	 */
	private void setup_prisadex()
	{
		mBanner = (BannerAdView) findViewById(R.id.banner_view_one);
		mBanner.width = 320;
		mBanner.height = 50;
		mBanner.slotName = "ViewOneBottom";
		mBanner.loadWhenReady(true);
		
		getAdManager().setAdListener(new AdListener() {
			public void onDownloadFailed(int errorCode) {
				mBanner.setVisibility(View.GONE);
			}
			
			public void onFinishedLoadingView(AdView adView) {
				mBanner.setVisibility(View.VISIBLE);
			}
			
			public void onInterstitialDismissed() { }
			
			public void onNoAdsAvailable() {
				mBanner.setVisibility(View.GONE);
			}
		});
		
		getAdManager().prepare(mBanner);
	}
	
	/**
	 * Runs on the main thread and is the only place worker results reach views; codes without a
	 * case are ignored, and so is everything once onDestroy has started.
	 */
	private class ArticleDetailHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			if(!mOnDestroyTriggered)
			{
				switch (msg.what) {
				case 203:
					Toast.makeText(ArticleDetailActivity.this, "Cannot save article save to favorites, SD card not available." , Toast.LENGTH_SHORT).show();
				break;
				
				case 205:
					Toast.makeText(ArticleDetailActivity.this, "Facebook post successful." , Toast.LENGTH_SHORT).show();
					
					// The shared login/logout button lives outside this activity, so after a post
					// attempt its image is refreshed from the current session validity.
					if(appProperties.getFacebookLoginLogoutButton() != null)
					{
						if(mFacebook.isSessionValid())
						{
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
						}
						else
						{
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
						}
					}
				break;
				
				case 206:
					Toast.makeText(ArticleDetailActivity.this, "Facebook post failed. Try logging out and then logging back into Facebook from the Settings menu." , Toast.LENGTH_LONG).show();
					
					if(appProperties.getFacebookLoginLogoutButton() != null)
					{
						if(mFacebook.isSessionValid())
						{
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
						}
						else
						{
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
						}
					}
				break;
					
				case 213:
					// Shows the loaded thumbnail only when its tag and the message uuid both match
					// the article now on screen, so a slow load for an article the user already
					// left never overwrites the current image; a null bitmap changes nothing.
					synchronized(mArticlePhoto)
					{
						// only the photo of the article on screen
						if(mArticlePhoto.getTag().equalsIgnoreCase((String)msg.obj) && msg.obj.equals(appProperties.getSelectedArticlesList().get(mSelectedArticle).get_uuid()))
						{
							Bitmap bm = mArticlePhoto.getBitmap();
							if(bm != null)
							{
								ImageView imageView = (ImageView) findViewById(R.id.articledetailactivity_articleview_image);
			    				imageView.setImageBitmap(bm);
							}
						}
					}
				break; 
								
				case 214:
					
					// Forward step: with 5 articles at index 3, 3 < 4 passes and 3 + 1 == 4 grays
					// next before index 4 is shown; at index 4 nothing happens. Prev always
					// regains its active image.
					if(mSelectedArticle < appProperties.getSelectedArticlesList().size() - 1)
					{	
						if(mSelectedArticle+1 == appProperties.getSelectedArticlesList().size() - 1)
						{
							ImageView next = (ImageView) findViewById(R.id.articledetailactivity_article_next);
							next.setBackgroundDrawable(mResources.getDrawable(R.drawable.down_gray));
						}
						else
						{
							// switch next button back
							ImageView next = (ImageView) findViewById(R.id.articledetailactivity_article_next);
							next.setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));
						}
						
						ImageView prev = (ImageView) findViewById(R.id.articledetailactivity_article_prev);
						prev.setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));
						
						display_article(mSelectedArticle + 1);
						
						if(globals.ENABLE_ADS)
						{
							try {
								mAdView.showAds(mDoubleClickSpec);
							} catch (Exception e) { e.printStackTrace(); }
						}
					}
				break;
						
				case 215:
					
					// Backward step mirrors the forward one: at index 1, prev turns gray because
					// index 0 is next; at index 0 nothing happens.
					if(mSelectedArticle > 0)
					{
						if(mSelectedArticle-1 == 0)
						{
							ImageView prev = (ImageView) findViewById(R.id.articledetailactivity_article_prev);
							prev.setBackgroundDrawable(mResources.getDrawable(R.drawable.up_gray));
						}
						else
						{
							// switch prev button back
							ImageView prev = (ImageView) findViewById(R.id.articledetailactivity_article_prev);
							prev.setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));
						}
						
						ImageView next = (ImageView) findViewById(R.id.articledetailactivity_article_next);
						next.setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));
						
						display_article(mSelectedArticle - 1);
						
						if(globals.ENABLE_ADS)
						{
							try {
								mAdView.showAds(mDoubleClickSpec);
							} catch (Exception e) { e.printStackTrace(); }
						}
					}
				break;
				
				case 216:
					Toast.makeText(ArticleDetailActivity.this, "Error adding article added to Favorites." , Toast.LENGTH_SHORT).show();
				break;
					
				case 217:
					Toast.makeText(ArticleDetailActivity.this, "Article already added to Favorites." , Toast.LENGTH_SHORT).show();
				break;
				
				case 218:
					Toast.makeText(ArticleDetailActivity.this, "Article added to Favorites." , Toast.LENGTH_SHORT).show();
				break;
				
				case 220:
					Toast.makeText(ArticleDetailActivity.this, "Error accessing SD card. Make sure you have an SD card inserted." , Toast.LENGTH_SHORT).show();
					// Cleared here because the blog add path reports storage failures through this
					// code.
					mAddingBlogToFavorites = false;
				break;
				
				case 222:
					Toast.makeText(ArticleDetailActivity.this, "Error while accessing SD card." , Toast.LENGTH_SHORT).show();
					mAddingBlogToFavorites = false;
				break;
				
				case 224:
					Toast.makeText(mContext, "Blog already in favorites" , Toast.LENGTH_LONG).show();
					mAddingBlogToFavorites = false;
				break;
			
				case 225:
					// Record saved: flip the stored state and the button to minus so the next tap
					// deletes.
					mBlogAlreadyFavorite = true;
					( (ImageView) findViewById( R.id.articledetailactivity_favorite_blog_button ) ).setBackgroundDrawable(mResources.getDrawable(R.drawable.minus_background));
					Toast.makeText(mContext, "Blog added to favorites" , Toast.LENGTH_LONG).show();
					mAddingBlogToFavorites = false;
				break;
				
				case 226:
					Toast.makeText(mContext, "Blog cannot be added to favorites" , Toast.LENGTH_LONG).show();
					mAddingBlogToFavorites = false;
				break;		
				
				case 227:
					mBlogAlreadyFavorite = false;
					( (ImageView) findViewById( R.id.articledetailactivity_favorite_blog_button ) ).setBackgroundDrawable(mResources.getDrawable(R.drawable.plus_background));
					Toast.makeText(mContext, "Blog removed from favorites" , Toast.LENGTH_LONG).show();
				break;
				
				case 228:
					// The dialog and its rows were built once in setupSharingDialog.
					mSharingDialog.show();
				break;
				
				case 229:
					if(globals.ENABLE_ADS)
					{
						try {
							mAdView.showAds(mDoubleClickSpec);
							// Each handling schedules another one 5000 ms later, so once started
							// the ad refresh repeats until the activity is destroyed.
							mHandler.sendEmptyMessageDelayed(229,5000);
						} catch (Exception e) { e.printStackTrace(); }
					}
				break;
				
				case 230:
					// Hands the parsed list over through the shared properties and opens the
					// gallery at its first photo, with request code 1.
					appProperties.setSelectedGalleryPhotos(photos);
	        		Intent i = new Intent(mContext, PhotoGalleryActivity.class); 
	        		
	        		appProperties.setPhotoGalleryActivityStartedFromNextActivity(true);
	        		appProperties.setPhotoGalleryActivityShowingFavoritePhotosFromSD(false);
	        		appProperties.setPhotoGalleryActivityShownPhotoIndex(0);
	        		
	                startActivityForResult(i, 1);
				break;
				
				case 231:
					Toast.makeText(ArticleDetailActivity.this, "Error loading article photos." , Toast.LENGTH_SHORT).show();
				break;
				}
			}
		}
	}

	/**
	 * Login result for the Facebook share flow: success continues to the pending post, and errors
	 * or cancel go to SessionEvents as login errors.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
        	if(globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- Login successfull");
        	
			// Cleared before posting so the post runs once per share tap.
			if(mFacebookPostAfterLogin)
			{
				mFacebookPostAfterLogin = false;
				facebook_post();
			}
        }

        public void onFacebookError(FacebookError error) {
            // mFacebookPostAfterLogin is not cleared on error or cancel, so it stays set until a
            // later successful login.
            SessionEvents.onLoginError(error.getMessage());
        }
        
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }
	
	/**
	 * Turns the publish dialog result into a handler code: a post_id in the result bundle means
	 * success (205), none means failure (206).
	 */
	public class SampleDialogListener extends BaseDialogListener {

        
        public void onComplete(Bundle values) {
             final String postId = values.getString("post_id");
             if (postId != null) 
             {
            	if(globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- Post successfull, post_id = "+postId);
           		mHandler.sendEmptyMessage(205);
             } 
             else 
             {    
            	 if(globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- Post failed");
            	 mHandler.sendEmptyMessage(206);
             }
        }


        public void onError(DialogError e) {

        }

        public void onFacebookError(FacebookError e) {

        }
    }
	
	/**
	 * Ad library hook: the app id comes from the market settings.
	 */
	@Override
	public String getAppId() {
		return market.getPrisadexAppId();
	}
	
	/**
	 * Ad library hook: the version name, with null turned into an empty string.
	 */
	@Override
	public String getAppVersion() 
	{
		String appVersion = AppUtil.getAppVersionName(this);
		if(appVersion == null) {
			appVersion = "";
		}
		return appVersion;
	}
	
	/**
	 * Ad library hook: the test-server choice is a compile-time global.
	 */
	@Override
	public boolean useTestServers() 
	{
		return globals.USE_PRISADEX_TEST_SERVERS;
	}
	
	/**
	 * Delegates to the market, returning null when no market is set.
	 */
	public Drawable getSectionBanner(String name)
	{
		Drawable drawable = null;
		if(market != null)
		{
			drawable = market.getSectionBanner(name, mResources, this);
		}
		return drawable;
	}
	
	/**
	 * Builds the Share via dialog once with rows Email, Facebook and Twitter; the listener acts on
	 * the row position, so these add calls fix the meaning of positions 0, 1 and 2. Each branch
	 * reports its own analytics page first.
	 */
	private void setupSharingDialog()
	{	
		mSharingDialog = new Dialog(this);
	 
		mSharingDialog.setContentView(R.layout.sharing_dialog);
		mSharingDialog.setTitle("Share via");

		SharingItem s = new SharingItem();
		s.setTitle("Email");
		s.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_email));
		mSharing.add(s);

		SharingItem s1 = new SharingItem();
		s1.setTitle("Facebook");
		s1.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_facebook));
		mSharing.add(s1);
		
		SharingItem s2 = new SharingItem();
		s2.setTitle("Twitter");
		s2.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_twitter));
		mSharing.add(s2);
  
		mSharingListView = (ListView) mSharingDialog.findViewById(R.id.sharinglist);
 
		mSharingListArrayAdapter = new SharingListArrayAdapter(this, R.layout.sharinglistrow, mSharing);
		
		mSharingListView.setAdapter(mSharingListArrayAdapter);
 
		OnItemClickListener myListViewClickListenerHandler = new OnItemClickListener() {
			
			// Position 0 opens an email chooser, 1 posts to Facebook, 2 opens PostTweetActivity
			// with request code 5.
			public void onItemClick(AdapterView<?> parent,View v,final int position, long id) {
				
				if(position == 0)
				{
			    	if(globals.ENABLE_OAM)
			    	{
			    		// OAM ANALYTICS
			        	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() +" - Share (Email) screen";   
			        	appProperties.getAppMeasurement().channel = market.getOAMAppName()+":"+"product";
			        	appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId(); // Device Id;
			        	appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion(); // Device Version
			        	appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs(); // OS Version
			        	appProperties.getAppMeasurement().prop6 = market.getOAMAppName()+":"+market.getOAMAppVersion();
			        	appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
			        	appProperties.getAppMeasurement().track();
			    	}
					
					// Email
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					String brief = appProperties.getSelectedArticlesList().get(mSelectedArticle).get_brief();
					// Briefs over 200 characters are cut: a 250-character brief becomes its first
					// 200 characters plus three dots, 203 in all.
					if(brief.length() > 200)
						brief = brief.substring(0, 200)+"...";
					
					// Subject is the section name, a colon and the title.
					String subject = mSectionName+": "+appProperties.getSelectedArticlesList().get(mSelectedArticle).get_title();
					String body = "From the " + market.getMarketName() + ":\n\n" +
							appProperties.getSelectedArticlesList().get(mSelectedArticle).get_title()+"\n\n" +
							brief+"\n\n"+
							"The full story can be viewed at:\n"+
							appProperties.getSelectedArticlesList().get(mSelectedArticle).get_url() + "\n\n" +
							"Get the " + market.getMarketName() + " Android app from the Android Market.";
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					ArticleDetailActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					mSharingDialog.dismiss();
				}
				else if(position == 1)
				{
			    	if(globals.ENABLE_OAM)
			    	{
			    		// OAM ANALYTICS
			        	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() +" - Share (Facebook) screen";   
			        	appProperties.getAppMeasurement().channel = market.getOAMAppName()+":"+"product";
			        	appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId(); // Device Id;
			        	appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion(); // Device Version
			        	appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs(); // OS Version
			        	appProperties.getAppMeasurement().prop6 = market.getOAMAppName()+":"+market.getOAMAppVersion();
			        	appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
			        	appProperties.getAppMeasurement().track();
			    	}
					
					// Dismissed before any Facebook login or post dialog appears.
					mSharingDialog.dismiss();
					
					String name = appProperties.getSelectedArticlesList().get(mSelectedArticle).get_title();
					String href = appProperties.getSelectedArticlesList().get(mSelectedArticle).get_url();
					String description = appProperties.getSelectedArticlesList().get(mSelectedArticle).get_brief();
					
					// escape double quotes in "name" and "description"
	            	name = name.replace("\"", "\\\"");
	            	// Quotes in title and brief are backslash-escaped, then the text is
	            	// URL-encoded: a title Say "hi" becomes Say \"hi\" and then
	            	// Say+%5C%22hi%5C%22. The href goes in unchanged.
	            	description = description.replace("\"", "\\\"");
					
					// need to encode string
					try {
						// The Java platform always supports UTF-8, so the catch keeps the escaped
						// text only in theory.
						name = URLEncoder.encode(name, "UTF-8");
						description = URLEncoder.encode(description, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// Kept in a field because a post may have to wait for login to finish.
					mFacebookPostAttachment = "{" +
							" \"name\":\""+name+"\"," +
							"\"href\":\""+href+"\"," +
							"\"description\":\""+description+"\"" +
							"}";
						
					// Without a valid session the post is deferred until LoginDialogListener sees
					// a successful login.
					if(!mFacebook.isSessionValid())
					{
						mFacebookPostAfterLogin = true;
						facebook_login();
					}
					else
					{
						facebook_post();
					}
				}
				else if(position == 2)
				{
			    	if(globals.ENABLE_OAM)
			    	{
			    		// OAM ANALYTICS
			        	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() +" - Share (Twitter) screen";   
			        	appProperties.getAppMeasurement().channel = market.getOAMAppName()+":"+"product";
			        	appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId(); // Device Id;
			        	appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion(); // Device Version
			        	appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs(); // OS Version
			        	appProperties.getAppMeasurement().prop6 = market.getOAMAppName()+":"+market.getOAMAppVersion();
			        	appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
			        	appProperties.getAppMeasurement().track();
			    	}
					
					mSharingDialog.dismiss();
					
					// Title and link go through the shared properties, where PostTweetActivity can
					// read them.
					appProperties.setTweetPostTitle(appProperties.getSelectedArticlesList().get(mSelectedArticle).get_title());
					appProperties.setTweetPostLink(appProperties.getSelectedArticlesList().get(mSelectedArticle).get_url());
					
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
	
	
	/**
	 * Row adapter for the sharing list, reusing row views through a tag-held ViewHolder.
	 */
	class SharingListArrayAdapter extends ArrayAdapter<SharingItem> {
		private ArrayList<SharingItem> items;
		
		public SharingListArrayAdapter(Context context, int resId,ArrayList<SharingItem>items)
		{
			super(context, resId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			ViewHolder holder;
			
			// A new row is inflated only without a recycled view; the holder caches its two child
			// views so later binds skip findViewById.
			if (convertView == null) 
			{
				LayoutInflater vi = (LayoutInflater)ArticleDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sharinglistrow, null);
				holder = new ViewHolder();
				holder.title = (TextView) v.findViewById(R.id.sharinglistrowtitle);
				holder.thumbnail = (ImageView) v.findViewById(R.id.sharinglistrowthumbnail);
				v.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) v.getTag();
			}
			
			SharingItem item = items.get(position);

			// A null item leaves the recycled row showing its previous title and icon.
			if (item != null) 
			{	   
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
}
