/*
 * Runs an article search and a photo search for a term against the market's domain, each as an
 * HTTP fetch on a shared thread pool whose raw response is posted to a main-thread handler for
 * JSON parsing. Parsed articles fill a list view and parsed photos fill a grid view; the term
 * starts from the shared app properties and can be replaced from the search box. Thumbnails are
 * downloaded on the same pool and kept either as JPEG files in the market's photo folder on
 * external storage, when it is mounted writable, or as tagged bitmaps in memory. Two broadcast
 * receivers keep the storage flags current, and onDestroy shuts the pool down, drops pending
 * messages and frees the in-memory thumbnails, with the handler ignoring anything that arrives
 * afterwards.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvarix.next.util.BaseMarket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
 * Lifecycle work happens only in onCreate and onDestroy; onStart, onResume, onPause and onStop
 * just call through to the superclass.
 */
public class SearchActivity 
	extends Activity {

	private static final String TAG = SearchActivity.class.getSimpleName();

	// MAIN HANDLER MESSAGE IDS
	private static final int MSG_DISPLAY_ARTICLE_DETAIL = 800;
	/**
	 * Message ids for mMainHandler; every worker result reaches the views through one of these,
	 * and onDestroy removes each of them from the queue.
	 */
	private static final int MSG_FINISHED_GENERATING_GRID_SEARCHPHOTOS = 801;
	private static final int MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED = 802;
	private static final int MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED = 803;
	private static final int MSG_FINISHED_GETTING_ITEM_THUMBNAIL = 804;
	private static final int MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED_FAILED = 805;
	private static final int MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED_FAILED = 806;

	/**
	 * Set to the base context in onCreate; used to build intents and, from pool threads, to decode
	 * the bundled no-image drawable.
	 */
	private Context mContext = null;
	/**
	 * Shared singleton holding the search term and the selections handed to the detail and gallery
	 * activities; the market it supplies gives the domain, the photo folder and the measurement
	 * names.
	 */
	private AppProperties appProperties = AppProperties.getSingleInstance();
	private BaseMarket market = appProperties.getMarket();
	/**
	 * Receiver created by startWatchingExternalStorage in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver mExternalStorageReceiver;
	/**
	 * Created during field initialization, so the no-argument Handler binds to the looper of the
	 * thread constructing the activity, the main thread; pool threads post here to reach the
	 * views.
	 */
	private Handler mMainHandler = new MainHandler();
	private Resources mResources;
	/**
	 * Screen size in pixels from onCreate; a quarter of the shorter side is the edge length of
	 * every grid thumbnail.
	 */
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;

	/**
	 * Backing list of the article list adapter; parseSearchArticlesFeed clears and refills it, and
	 * the detail message hands this same list to the app properties.
	 */
	private ArrayList<ArticleItem> mSearchArticlesList = new ArrayList<ArticleItem>();
	
	private ArticleListArrayAdapter mSearchArticlesListArrayAdapter = null;
	/**
	 * Raw JSON of the latest article and photo responses, copied from the worker's message on the
	 * main thread just before parsing.
	 */
	private String mSearchedArticlesFeed = null;
	private String mSearchedPhotosFeed = null;
	private GridView mSearchPhotosGridView;
	private SearchPhotosGridViewAdapter mSearchPhotosGridViewAdapter;
	private ArrayList<PhotoItem> mSearchPhotosList = new ArrayList<PhotoItem>();
	/**
	 * In-memory thumbnails keyed by photo uuid, holding placeholders after failed downloads and
	 * every thumbnail when storage is not writable; pool threads add to it while the main thread
	 * looks up and clears it, so multi-step traversals lock on the list itself, which is the mutex
	 * a synchronizedList uses.
	 */
	private List<TaggedBitmap> mSearchPhotosListThumbs = Collections.synchronizedList(new ArrayList<TaggedBitmap>());
	/**
	 * Counts finished feeds of the current search, successful or not; it is reset to 0 before each
	 * pair of searches and the spinner hides when it reaches 2.
	 */
	private int mTypeOfDataParsed = 0;
	/**
	 * Set in onDestroy; MainHandler drops every message once it is true.
	 */
	private Boolean mOnDestroyTriggered = false;
	/**
	 * Pool of 20 threads shared by feed fetches and thumbnail downloads; the Thread objects given
	 * to it are used only as Runnables, so their run methods execute on pool threads.
	 */
	ExecutorService mExecutorService = Executors.newFixedThreadPool(20);
	//================================================
	// SDCARD RELATED VALUES
	//================================================
	private boolean mExternalStorageAvailable = false;
	/**
	 * Written only by updateExternalStorageState and read by getView and by pool threads through
	 * save_photo, photo_saved and get_photo_from_sdcard.
	 */
	private boolean mExternalStorageWriteable = false;
	/**
	 * Second storage receiver; the null checks in registerExternalStorageListener and onDestroy
	 * keep it registered at most once.
	 */
	private BroadcastReceiver mSDCardMountEventReceiver = null;	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Back finishes the activity but still returns the superclass result, so the default back
    	// handling also runs.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * The order matters: storage flags are set before any adapter reads them, the views and
	 * adapters exist before the feeds are fetched, and the feed counter is reset just before both
	 * searches start, each of which later adds one to it.
	 */
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		if (globals.ENABLE_LOGS) Log.e(TAG,"onCreate");

        // The title bar has to be removed before setContentView; requesting a window feature after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.search);

		mContext = getBaseContext();
		mResources = getResources();

		//======================================================
		// GET DISPLAY DIMENSIONS
		//======================================================
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels;
		
        //====================================================
    	// SDCARD STORAGE
        //==================================================== 
        startWatchingExternalStorage();
        // Both receivers listen for media events with the file scheme and both only refresh the
        // storage flags.
        registerExternalStorageListener();

		
		((ImageView) findViewById(R.id.search_submenu_articles)).setOnClickListener(new View.OnClickListener(){
			// The two tab handlers only swap the tab backgrounds and which results view is
			// visible; both result sets stay loaded, so switching tabs fetches nothing.
			public void onClick(View v){
				((ImageView) findViewById(R.id.search_submenu_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_search_photos_button));
				((ImageView) findViewById(R.id.search_submenu_articles)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_search_articles_button_on));

				findViewById(R.id.searchphotosgrid_container).setVisibility(View.GONE);
				findViewById(R.id.searcharticleslist).setVisibility(View.VISIBLE);
			}
		});

		((ImageView) findViewById(R.id.search_submenu_photos)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				((ImageView) findViewById(R.id.search_submenu_articles)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_search_articles_button));
				((ImageView) findViewById(R.id.search_submenu_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_search_photos_button_on));
				
				findViewById(R.id.searcharticleslist).setVisibility(View.GONE);
				findViewById(R.id.searchphotosgrid_container).setVisibility(View.VISIBLE);
				
			}
		});

		//====================================================================
		// INIT SEARCH RESULTS VIEW (LISTVIEW AND GRIDVIEW)
		//====================================================================
		init_search_view();

		//=======================================================
		// DISPLAY INITIAL SEARCH TERM AND FETCH SEARCH RESULTS
		//======================================================= 
		((EditText) findViewById(R.id.search_editable)).setText(appProperties.getSearchTerm());
		//========================================
		// MAKE LAYOUTS VISIBLE
		//========================================
		findViewById(R.id.search_container).setVisibility(View.VISIBLE);
		// The spinner stays visible until MainHandler has counted both feeds.
		findViewById(R.id.search_twirly).setVisibility(View.VISIBLE);
		findViewById(R.id.searchphotosgrid_container).setVisibility(View.GONE);
		findViewById(R.id.searcharticleslist).setVisibility(View.VISIBLE);

		((ImageView) findViewById(R.id.search_submenu_articles)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_search_articles_button_on));
		((ImageView) findViewById(R.id.search_submenu_photos)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_search_photos_button));
		
		//=====================================================
		// STOP EVENT PROPAGATION OF TWIRLY
		//=====================================================
		this.stop_event_propagation();
		
		//=====================================================
		// SEARCH ARTICLES
		//=====================================================
		mTypeOfDataParsed = 0;
		// Both searches use the stored term and run concurrently on the pool, so their results may
		// arrive in either order.
		searchArticles(appProperties.getSearchTerm());
		//=====================================================
		// SEARCH PHOTOS
		//=====================================================
		searchPhotos(appProperties.getSearchTerm());	
	}

    /**
     * A long-click listener that returns true marks the long press on the spinner as handled.
     */
    private void stop_event_propagation()
    {
		//=====================================================
		// STOP EVENT PROPAGATION OF TWIRLY
		//=====================================================
		((RelativeLayout) findViewById(R.id.search_twirly)).setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                        return true;
                }
        });
    }

	protected void onStart() {
		super.onStart();
	}
	
	protected void onResume() {
	    super.onResume();
	}

	protected void onPause() {
	    super.onPause();
	}

	protected void onStop() {
	    super.onStop();
	}
	
	/**
	 * The flag is set first because workers still running after shutdownNow can post new messages
	 * after the queue is emptied below; the handler runs on this same thread, so no message
	 * handling overlaps this method.
	 */
	protected void onDestroy() {
		if (globals.ENABLE_LOGS) Log.e(TAG,"onDestroy");

		mOnDestroyTriggered = true;
		
		// shutdownNow drops queued tasks and interrupts running ones; a worker that finds its
		// interrupt flag set right after its request returns stops without posting.
		mExecutorService.shutdownNow();

		// empty queue messages
		mMainHandler.removeMessages(MSG_DISPLAY_ARTICLE_DETAIL);
		mMainHandler.removeMessages(MSG_FINISHED_GENERATING_GRID_SEARCHPHOTOS);
		mMainHandler.removeMessages(MSG_FINISHED_GETTING_ITEM_THUMBNAIL);
		mMainHandler.removeMessages(MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED);
		mMainHandler.removeMessages(MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED_FAILED);
		mMainHandler.removeMessages(MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED);
		mMainHandler.removeMessages(MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED_FAILED);

        //====================================================
    	// SDCARD STORAGE
        //===================================================== 
        stopWatchingExternalStorage();

        //====================================================
    	// SDCARD MOUNT/UNMOUNT EVENT RECEIVER
        //===================================================== 
        if(mSDCardMountEventReceiver != null)
        {	
        	// Nulled after unregistering so the null check again reflects that no mount receiver
        	// is registered.
        	unregisterReceiver(mSDCardMountEventReceiver);	
        	mSDCardMountEventReceiver = null;
        }
		
		mSearchedArticlesFeed = null;
		
		mSearchArticlesList.clear();

		mSearchedPhotosFeed = null;
		
		mSearchPhotosList.clear();

		// Each thumbnail bitmap is released before the list is emptied.
		for(int i=0; i<mSearchPhotosListThumbs.size(); i++) {
			mSearchPhotosListThumbs.get(i).releaseBitmap();
		}
		mSearchPhotosListThumbs.clear();
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Wires both adapters to the shared result lists and sets up the search box; it must run
	 * before the first search so the handler's notifyDataSetChanged calls have adapters to
	 * refresh.
	 */
	private void init_search_view()
	{	
		ListView list = (ListView) findViewById(R.id.searcharticleslist);
		mSearchArticlesListArrayAdapter = new ArticleListArrayAdapter(this,R.layout.articlelistrow,mSearchArticlesList);
		list.setAdapter(mSearchArticlesListArrayAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// The click goes through the handler, which publishes the selected position, the
				// result list and the raw feed before starting the detail activity.
				Message m = mMainHandler.obtainMessage(MSG_DISPLAY_ARTICLE_DETAIL,position,0);
				mMainHandler.sendMessage(m);
			}
		});
	    // Transparent cache hint and a highlight selector drawn under the row content.
	    list.setCacheColorHint(Color.TRANSPARENT);
		list.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
	    list.setDrawSelectorOnTop(false);

		mSearchPhotosGridView = (GridView) findViewById(R.id.searchphotosgrid);
		mSearchPhotosGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mSearchPhotosGridViewAdapter = new SearchPhotosGridViewAdapter(this);
		mSearchPhotosGridView.setAdapter(mSearchPhotosGridViewAdapter);
		mSearchPhotosGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// The gallery gets the whole photo result list plus the clicked position as its
				// starting index; request code 1 marks the gallery and 2 the article detail.
				appProperties.setSelectedGalleryPhotos(mSearchPhotosList); 
				Intent i = new Intent(mContext, PhotoGalleryActivity.class);
				appProperties.setPhotoGalleryActivityStartedFromNextActivity(true);
				appProperties.setPhotoGalleryActivityShowingFavoritePhotosFromSD(false);
				appProperties.setPhotoGalleryActivityShownPhotoIndex(position);
				startActivityForResult(i,1);
			}
		});	

		((EditText) findViewById(R.id.search_editable)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    			// Only the keyboard's search action triggers a search; the term is stored in
	    			// app properties even when blank, but a blank or whitespace-only term starts
	    			// no fetch, and returning false leaves the action unconsumed.
	    			if(actionId == EditorInfo.IME_ACTION_SEARCH) {
	    				Editable search_term = ((EditText) findViewById(R.id.search_editable)).getText();
	    				appProperties.setSearchTerm(search_term);
	    				// hide soft keyboard manually on search button press
	    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    				if((search_term.toString().trim().equalsIgnoreCase("")) == false) {
	    					findViewById(R.id.search_twirly).setVisibility(View.VISIBLE);

	    					// Reset before both new fetches so the spinner hides after their two
	    					// results.
	    					mTypeOfDataParsed = 0;
	    					searchArticles(search_term);
	    					searchPhotos(search_term);
	    				}
	    			}
	    			return false;
	    		}
	    });
	}

    /**
     * Builds the articles URL, queues one fetch on the pool and returns at once; the worker reads
     * the whole body as UTF-8 and posts it as msg.obj, and any other failure posts the same
     * message with no object, which the handler treats as a failed parse. Measurement tracking
     * runs right after queuing, on the caller's thread.
     */
    public void searchArticles(Editable search_term)
    {
    	// The term is trimmed, unquoted and URL-encoded first; for the input red car the URL ends
    	// with term=red+car&api=v2.
    	String url = "http://" + market.getDomainName() + "/search/articles?term=" + this.preProcessSearchString(search_term) + "&api=v2";
    	Thread t = new Thread()
    	{
    		public void run() 
    		{
    			try {
    			        HttpClient httpclient = new DefaultHttpClient();
    					HttpGet httpget = new HttpGet(url);
    					HttpResponse rs = httpclient.execute(httpget);

    					// Checked once after the response arrives, so a task interrupted by
    					// shutdownNow during the request stops here without posting anything.
    					if(Thread.interrupted()) {
							throw new InterruptedException();
						}
						
    					InputStream is = rs.getEntity().getContent();
						BufferedReader br = new BufferedReader(new InputStreamReader(is,"utf-8"));
						//==========================================
						// WRITE RESPONSE TO A STRINGBUILDER
						// AND PASS TO VIEWS FOR DISPLAY
						//==========================================
						StringBuilder sb = new StringBuilder();
	         			String l;
						// readLine drops line terminators, so the body is rebuilt as one line;
						// JSON parsing does not depend on them.
						while ((l = br.readLine()) != null) {
	         		         sb.append(l);
	         		    }
						// the feed goes with the message, so a newer search cannot swap it before it is parsed
						String feed = sb.toString();
	         		    httpclient.getConnectionManager().shutdown();
	         			mMainHandler.obtainMessage(MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED, feed).sendToTarget();
    			} catch (InterruptedException e) {
    				if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by InterruptedException " + this);
    			} catch (Exception e) {
    				if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by Exception " + this);
    				// no feed: the handler reports the failure
    				mMainHandler.sendEmptyMessage(MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED);
    			}
    		}
    	};
    	mExecutorService.execute(t);
    	
		// The page name carries the raw term, not the encoded one; each field is set through a
		// separate getAppMeasurement call before track.
		if(globals.ENABLE_OAM) {
			// Track fetch articles.
    		appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Search / Articles / " + search_term.toString();
    		appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
    		appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
    		appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
    		appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
    		appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
    		appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
    		appProperties.getAppMeasurement().track();
        }
    }

    /**
     * Trims, strips one leading and one trailing double quote, escapes remaining quotes with a
     * backslash, then URL-encodes as UTF-8, which turns spaces into plus signs. Example: "big
     * "red" car" loses its outer quotes to big "red" car, becomes big \"red\" car, and encodes to
     * big+%5C%22red%5C%22+car.
     */
    private String preProcessSearchString(Editable search_term)
    {
    	String search_string = search_term.toString();
    	// TRIM
    	search_string = search_string.trim();
    	// SPACES BECOME "+" IN THE URL ENCODING BELOW

    	if(search_string.length() > 0 && search_string.substring(0,1).equalsIgnoreCase("\"")) {
    		search_string = search_string.substring(1,search_string.length());
    	}
    	if(search_string.length() > 0 && search_string.substring(search_string.length()-1,search_string.length()).equalsIgnoreCase("\"")) {
    		search_string = search_string.substring(0,search_string.length()-1);
    	}
    	// REPLACE "\"" with "\\\""    	
    	search_string = search_string.replace("\"","\\\"");
    	// UTF-8 is a charset every Java platform must support, so this catch is not reached in
    	// practice; if it were, the string would be returned unencoded.
    	try {
			search_string = URLEncoder.encode(search_string,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	
    	return search_string;
    }

    /**
     * Same flow as searchArticles against the photos path, without the api parameter, posting
     * MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED.
     */
    public void searchPhotos(Editable search_term)
    {
    	String url = "http://" + market.getDomainName() + "/search/photos?term=" + this.preProcessSearchString(search_term);
    	Thread t = new Thread()
    	{
    		public void run() 
    		{
    			try {
    			        HttpClient httpclient = new DefaultHttpClient();
    					HttpGet httpget = new HttpGet(url);
    					HttpResponse rs = httpclient.execute(httpget);
    					
    					if(Thread.interrupted()) {
							throw new InterruptedException();
						}
						
    					InputStream is = rs.getEntity().getContent();
						BufferedReader br = new BufferedReader(new InputStreamReader(is,"utf-8"));
						//==========================================
						// WRITE RESPONSE TO A STRINGBUILDER
						// AND PASS TO VIEWS FOR DISPLAY
						//==========================================
						StringBuilder sb = new StringBuilder();
	         			String l;
						while ((l = br.readLine()) != null) {
	         		         sb.append(l);
	         		    }
						// the feed goes with the message, so a newer search cannot swap it before it is parsed
						String feed = sb.toString();
	         		    httpclient.getConnectionManager().shutdown();
	         			mMainHandler.obtainMessage(MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED, feed).sendToTarget();
    			} catch (InterruptedException e) {
    				if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by InterruptedException " + this);
    			} catch (Exception e) {
    				if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by Exception " + this);
    				// no feed: the handler reports the failure
    				mMainHandler.sendEmptyMessage(MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED);
    			}
    		}
    	};
    	mExecutorService.execute(t);
    	if(globals.ENABLE_OAM) {
			// Track photo search.
    		appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Search / Photos / " + search_term.toString();
    		appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
    		appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
    		appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
    		appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
    		appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
    		appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
    		appProperties.getAppMeasurement().track();
        }
    }
    
    /**
     * Runs on the main thread from the handler; parses mSearchedArticlesFeed as a JSON array into
     * at most 50 ArticleItems and queues one thumbnail download per article with a non-empty
     * thumbnail URL. A missing required key anywhere returns false, leaving the articles added
     * before it in the list; the handler then shows the failure toast without refreshing the
     * adapter.
     */
    private Boolean parseSearchArticlesFeed()
    {
    	// Cleared before parsing so a new search replaces rather than appends; thumbnail workers
    	// from an earlier search hold their own article references and post only a list refresh.
    	mSearchArticlesList.clear();
    	
    	try {
			JSONArray jsonArticles = new JSONArray(mSearchedArticlesFeed);
			// The cap is on the array index: a feed of 80 entries yields the first 50.
			for(int i=0; i < Math.min(50,jsonArticles.length()); i++) {
				JSONObject jsonArticle = jsonArticles.getJSONObject(i);
				ArticleItem article = new ArticleItem();
				// uuid, title, body, url, brief, credit and type are required; getString throws
				// when any is missing.
				article.set_uuid(jsonArticle.getString("uuid"));
				article.set_title(jsonArticle.getString("title"));
				article.set_body(jsonArticle.getString("body"));
				article.set_url(jsonArticle.getString("url"));
				article.set_brief(jsonArticle.getString("brief"));
				article.set_credit(jsonArticle.getString("credit"));
				article.set_type(jsonArticle.getString("type"));
				// The three dates are optional and default to an empty string, so the later
				// comparisons never meet null.
				try {
					article.set_created_on(jsonArticle.getString("created_on"));
				} catch(JSONException e) {
					article.set_created_on("");
				}
				try {
					article.set_last_modified(jsonArticle.getString("last_modified"));
				} catch(JSONException e) {
					article.set_last_modified("");
				}
				try {
					article.set_pub_date(jsonArticle.getString("pub_date"));
				} catch(JSONException e) {
					article.set_pub_date("");
				}
				// A non-empty last_modified wins; otherwise blog posts use created_on and every
				// other type uses pub_date. Example: a blogpost with last_modified empty and
				// created_on X gets timestamp X.
				if(article.get_last_modified().equalsIgnoreCase("")) {
					if(article.get_type().equalsIgnoreCase("blogpost")) {
						article.set_timestamp(article.get_created_on());
					}
					else {
						article.set_timestamp(article.get_pub_date());
					}
				}
				else {
					article.set_timestamp(article.get_last_modified());
				}				
				// Only the type values blogpost and article read extra fields: blog posts require
				// a nested blog object, articles require the thumbnail sizes, URLs and photo
				// count, and any other type reads neither.
				if(article.get_type().equalsIgnoreCase("blogpost")) {
					JSONObject jsonBlog = jsonArticle.getJSONObject("blog");
					article.set_blog_uuid(jsonBlog.getString("uuid"));
					article.set_blog_name(jsonBlog.getString("name"));
					article.set_blog_url(jsonBlog.getString("url"));
					article.set_blog_tagline(jsonBlog.getString("tagline"));
					article.set_blog_type(jsonBlog.getString("type"));
				}
				else if(article.get_type().equalsIgnoreCase("article")) {
					article.set_thumbnail_width(jsonArticle.getInt("thumbnail_width"));
					article.set_thumbnail_height(jsonArticle.getInt("thumbnail_height"));
					article.set_thumbnail(jsonArticle.getString("thumbnail"));

					article.set_lead_thumbnail_width(jsonArticle.getInt("lead_thumbnail_width"));
					article.set_lead_thumbnail_height(jsonArticle.getInt("lead_thumbnail_height"));
					article.set_lead_thumbnail(jsonArticle.getString("lead_thumbnail"));

					article.set_num_photos(jsonArticle.getInt("num_photos"));
				}
				mSearchArticlesList.add(article);
				//==========================================================================
				// GET THE THUMBNAILS IN BACKGROUND AND UPDATE THE DATA STRUCTURE
				// WITH THEM
				//==========================================================================
				if(i == 0) {
					if((article.get_lead_thumbnail().equalsIgnoreCase("")) == false)
					{
						final ArticleItem article_copy = article;
						Thread getThumb = new Thread(
		    					new Runnable() {
		    						 public void run() {
		    							 try {
		    								 String stringUrl = article_copy.get_lead_thumbnail();
		    								 Bitmap bm;
		    								 String filename = article_copy.get_uuid() + "-lead-thumbnail.jpg";
		    								 // A cached file is decoded directly, which needs only
		    								 // readable storage; saving a fresh download needs
		    								 // writable storage and is skipped otherwise.
		    								 if (photo_saved(filename)){
		    									 bm = get_photo_from_sdcard(filename);
		    								 } else {
		    									 HttpGet httpRequest = new HttpGet(stringUrl);
			    								 HttpClient httpclient = new DefaultHttpClient();
			    								 HttpResponse response = httpclient.execute(httpRequest);
			    								 
			    								 if(Thread.interrupted()) {
													throw new InterruptedException();
												}

			    								 HttpEntity entity = response.getEntity();
			    								 // BufferedHttpEntity reads the whole body into
			    								 // memory before it is decoded.
			    								 HttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			    								 InputStream instream = bufHttpEntity.getContent();
			    								 
			    								 bm = BitmapFactory.decodeStream(instream);
			    								 httpclient.getConnectionManager().shutdown();
			    								 
			    								 // save_photo ignores a null bitmap, so an
			    								 // undecodable response leaves no file and is
			    								 // downloaded again on the next search.
			    								 save_photo(bm, filename);
		    								 }
		    								 // The bitmap is assigned on this pool thread to the
		    								 // shared article object; the refresh message below
		    								 // asks the list to redraw with it.
		    								 if(bm != null) {
		    									 article_copy.set_lead_thumbnailbitmap(null);
		    									 article_copy.set_lead_thumbnailbitmap(bm);
		    								 }
		    								 
		    								 // Sent even when bm is null, in which case it only
		    								 // redraws the list.
		    								 Message m = mMainHandler.obtainMessage(MSG_FINISHED_GETTING_ITEM_THUMBNAIL,0,0);
		    								 mMainHandler.sendMessage(m);
		    							 } catch(InterruptedException e) {
		    								if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by InterruptedException " + this);
		    							 } catch(Exception e) {
		    								 if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by Exception " + this);
		    							 }
		    						 }
		    					}
		    			);
						mExecutorService.execute(getThumb);						
					}
				} else {
					if((article.get_thumbnail().equalsIgnoreCase("")) == false)
					{
						final ArticleItem article_copy = article;
						Thread getThumb = new Thread(
		    					new Runnable() {
		    						 public void run() {
		    							 try {
		    								 String stringUrl = article_copy.get_thumbnail();
		    								 String filename = article_copy.get_uuid() + "-thumbnail.jpg";
		    								 Bitmap bm;
		    								 if (photo_saved(filename)){
		    									 bm = get_photo_from_sdcard(filename);
		    								 } else {
		    									 HttpGet httpRequest = new HttpGet(stringUrl);
			    								 HttpClient httpclient = new DefaultHttpClient();
			    								 HttpResponse response = httpclient.execute(httpRequest);
			    								 
			    								 if(Thread.interrupted()) {
													throw new InterruptedException();
												}

			    								 HttpEntity entity = response.getEntity();
			    								 HttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			    								 InputStream instream = bufHttpEntity.getContent();
			    								 
			    								 bm = BitmapFactory.decodeStream(instream);
			    								 httpclient.getConnectionManager().shutdown();
			    								 
			    								 save_photo(bm, filename);
		    								 }
		    								 if(bm != null) {
		    									 article_copy.set_thumbnailbitmap(null);
		    									 article_copy.set_thumbnailbitmap(bm);
		    								 }
		    								 Message m = mMainHandler.obtainMessage(MSG_FINISHED_GETTING_ITEM_THUMBNAIL,0,0);
		    								 mMainHandler.sendMessage(m);
		    							 } catch(InterruptedException e) {
		    								if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by InterruptedException " + this);
		    							 } catch(Exception e) {
		    								 if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by Exception " + this);
		    							 }
		    						 }
		    					}
		    			);
						mExecutorService.execute(getThumb);						
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }

    /**
     * Main-thread parse of mSearchedPhotosFeed into PhotoItems; it first empties the in-memory
     * thumbnail store, whose bitmaps belong to the previous result set, releasing each bitmap.
     * Entries with an empty thumbnail are skipped; every other listed key is required, and one
     * missing key returns false.
     */
    private Boolean parseSearchPhotosFeed()
    {
    	mSearchPhotosList.clear();

    	// Locked because pool threads may still be adding thumbnails for the previous grid while
    	// this loop runs.
    	synchronized (mSearchPhotosListThumbs) {
	    	for(int i=0; i<mSearchPhotosListThumbs.size(); i++) {
				mSearchPhotosListThumbs.get(i).releaseBitmap();
			}
			mSearchPhotosListThumbs.clear();
    	}

		try {
			JSONArray jsonPhotos = new JSONArray(mSearchedPhotosFeed);
			for(int j=0; j<jsonPhotos.length(); j++) {
				JSONObject jsonPhoto = jsonPhotos.getJSONObject(j);
				PhotoItem photo = new PhotoItem();
				String thumb_url = jsonPhoto.getString("thumbnail");
				if((thumb_url.equalsIgnoreCase("")) == false) {
					photo.set_thumbnail(thumb_url);
					photo.set_uuid(jsonPhoto.getString("uuid"));
					photo.set_slug(jsonPhoto.getString("slug"));
					photo.set_title(jsonPhoto.getString("title"));
					photo.set_body(jsonPhoto.getString("body"));
					photo.set_url(jsonPhoto.getString("url"));
					photo.set_brief(jsonPhoto.getString("brief"));
					photo.set_credit(jsonPhoto.getString("credit"));
					photo.set_created_on(jsonPhoto.getString("created_on"));
					photo.set_type(jsonPhoto.getString("type"));
					photo.set_pub_date(jsonPhoto.getString("pub_date"));
					photo.set_file_url(jsonPhoto.getString("file_url"));
					mSearchPhotosList.add(photo);
					// The stop is tied to index 49 and applies only when that entry was kept: with
					// 60 entries that all have thumbnails, indices 0 to 49 give 50 photos; if
					// index 49 has an empty thumbnail, the loop continues through the remaining
					// entries.
					if(j == 49)
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }

	// ********** BEGIN SDCARD METHODS *********** 
    /**
     * Called when the external storage's state changes.
     */
    void updateExternalStorageState() {
        // MEDIA_MOUNTED sets both flags, MEDIA_MOUNTED_READ_ONLY sets only availability, and any
        // other state, such as removed or shared, clears both.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
    }
    
    /**
     * Starts watching for changes to the external storage. 
     */
    void startWatchingExternalStorage() {
        // Logs the intent data and re-reads the state from Environment rather than from the
        // intent.
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (globals.ENABLE_LOGS) Log.i("test", "Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file URI, so a filter without the file scheme would match none
        // of them.
        filter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, filter);
        // Read once now, since no broadcast reports the state at registration time.
        updateExternalStorageState();
    }

    /**
     * Stops watching for changes to the external storage.
     */
    void stopWatchingExternalStorage() {
        // Called only from onDestroy, pairing the registration in onCreate.
        unregisterReceiver(mExternalStorageReceiver);
    }
    //===================================================
    // REGISTER LISTENER FOR SDCARD MOUNT/UNMOUNT
    //===================================================
    private void registerExternalStorageListener()
    {	
    	// Guarded so repeated calls register the receiver once.
    	if(mSDCardMountEventReceiver == null)
		{
			mSDCardMountEventReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	String action = intent.getAction();
		        	if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
		        	}
		        	else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
		        	}
		        	else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
		        	}
		        	else if(action.equals(Intent.ACTION_MEDIA_SHARED)) {
		        	}
		        	else if(action.equals(Intent.ACTION_MEDIA_REMOVED)) {
		        	}
		        	updateExternalStorageState();

		        } 
			};
			// Five media actions with the file scheme; each one ends in the same refresh of both
			// storage flags.
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iFilter.addDataScheme("file");
			registerReceiver(mSDCardMountEventReceiver,iFilter);
		}    	
    }
    
    //===============================================================
	// HANDLE ALL MESSAGES FROM THREADS HERE
	//===============================================================
 	private class MainHandler extends Handler {
	     @Override
	     public void handleMessage(Message msg) {
    	 	// Messages from workers that finish after onDestroy, or that were posted after the
    	 	// queue was emptied, are dropped here.
    	 	if(mOnDestroyTriggered) return;
	    	 
		    switch (msg.what) {
		        case MSG_DISPLAY_ARTICLE_DETAIL:{
		    	     // msg.arg1 is the clicked row; the detail activity also receives the raw feed
		    	     // alongside the parsed list.
		    	     appProperties.setSelectedArticle(msg.arg1); 
		     		 appProperties.setSelectedArticlesList(mSearchArticlesList); 
		     		 appProperties.setSelectedArticlesFeed(mSearchedArticlesFeed); 
		     		 Intent searched_article_detail_intent = new Intent(mContext, ArticleDetailActivity.class);
		     		 searched_article_detail_intent.putExtra("banner_text","SEARCH RESULTS");
		     		 startActivityForResult(searched_article_detail_intent,2);
		     		 break;
		        }
		        case MSG_FINISHED_GENERATING_GRID_SEARCHPHOTOS: {
		        	 // Posted by grid thumbnail workers; the redraw makes getView run again for
		        	 // visible cells, which now find the saved file or the in-memory bitmap.
		        	 mSearchPhotosGridViewAdapter.notifyDataSetChanged();
		         	 break;
		        }
		        case MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED: {
		        	Boolean result = false;
		        	// A null msg.obj means the worker failed and the parse is skipped; a failed
		        	// parse posts a separate failure message rather than toasting here, and either
		        	// way the feed counts toward the spinner.
		        	if(msg.obj != null) {
		        		mSearchedArticlesFeed = (String) msg.obj;
		        		result = parseSearchArticlesFeed();
		        	}
		        	if(result == false) {
		        		mMainHandler.sendEmptyMessage(MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED_FAILED);
		        	} else {
		         		mSearchArticlesListArrayAdapter.notifyDataSetChanged();
		         		// A valid but empty array is a success with zero rows, shown as a
		         		// no-articles toast instead of the failure toast.
		         		if(mSearchArticlesList.size() == 0) {
		        		 	String message = "No articles found."; 
		                 	Toast.makeText(SearchActivity.this, message,Toast.LENGTH_SHORT).show();
		                }
		        	}
		         	mTypeOfDataParsed=mTypeOfDataParsed+1;
		         	// Example: the article feed arrives first and raises the counter to 1; the
		         	// photo feed raises it to 2 and the spinner hides.
		         	if(mTypeOfDataParsed == 2) {
		         		findViewById(R.id.search_twirly).setVisibility(View.GONE);
		         	} 
		        	break;
		        }
		        // Mirrors the article case for photos, refreshing the grid instead of the list.
		        case MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED: {
		        	Boolean result = false;
		        	if(msg.obj != null) {
		        		mSearchedPhotosFeed = (String) msg.obj;
		        		result = parseSearchPhotosFeed();
		        	}
		        	if(result == false) {
		        		mMainHandler.sendEmptyMessage(MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED_FAILED);

		        	} else {
		         		mSearchPhotosGridViewAdapter.notifyDataSetChanged();
		         		if(mSearchPhotosList.size() == 0) {
		        		        String message = "No photos found."; 
		                        Toast.makeText(SearchActivity.this, message,Toast.LENGTH_SHORT).show();
		                }
		        	}
		         	mTypeOfDataParsed=mTypeOfDataParsed+1;
		         	if(mTypeOfDataParsed == 2) {
		         		findViewById(R.id.search_twirly).setVisibility(View.GONE);
		         	} 
		        	break;
		        }
		        case MSG_FINISHED_GETTING_ITEM_THUMBNAIL: {
		     		 // Sent by article thumbnail workers after a bitmap has been attached to its
		     		 // article, or after a download that produced none.
		     		 mSearchArticlesListArrayAdapter.notifyDataSetChanged();
		         	 break;
		        }
		        case MSG_FINISHED_PARSING_SEARCH_ARTICLES_FEED_FAILED: {
		        	String message = "Cannot load searched articles."; 
	                Toast.makeText(SearchActivity.this, message,Toast.LENGTH_SHORT).show();
		         	break;
		        }
		        case MSG_FINISHED_PARSING_SEARCH_PHOTOS_FEED_FAILED: {
		        	String message = "Cannot load searched photos."; 
	                Toast.makeText(SearchActivity.this, message,Toast.LENGTH_SHORT).show();
		         	break;
		        }
		     }
	     }
    }
		
	/**
	 * Grid adapter over mSearchPhotosList; getItem and getItemId return fixed values, so clicks
	 * rely on the position only. getView shows a cell from the file cache or the in-memory store,
	 * or queues a download that produces a square thumbnail and then posts a grid redraw.
	 */
	class SearchPhotosGridViewAdapter extends BaseAdapter {
        private Context mContext;

        public SearchPhotosGridViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // The list is created at construction and only ever cleared, so this is its current
            // size.
            return (SearchActivity.this.mSearchPhotosList == null)?0:SearchActivity.this.mSearchPhotosList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	
			if (v == null) {
        		 LayoutInflater vi = (LayoutInflater) SearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		 v = vi.inflate(R.layout.favoritephotosgridcell, null);
			}
 			
            ImageView imageView = (ImageView) v.findViewById(R.id.favoritephotosgridcellimage);
            // A recycled cell keeps its previous image, so it is reset to transparent first;
            // otherwise a cell could show another photo until its own arrives.
            imageView.setImageDrawable(mResources.getDrawable(R.drawable.transparent));
            
            final ImageView image_view_copy = imageView;
            // CHECK IF THE IMAGE IS SAVED ON THE SDCARD
        	if(mExternalStorageAvailable && mExternalStorageWriteable) {
	            // IF THE IMAGE IS PRESENT JUST DECODE IT AND SEND IT TO IMAGEVIEW
	        	String filename = mSearchPhotosList.get(position).get_uuid() + "-thumb.jpg";
	            // Grid files use the -thumb.jpg suffix, distinct from both article thumbnail
	            // suffixes, so one uuid can appear in several cached files.
	            Boolean available = photo_saved(filename);
	            final String uuid = mSearchPhotosList.get(position).get_uuid();
	            Bitmap placeholder = null;
	            if(available == false) {
	            	// When no file exists, a placeholder left by a failed download is looked up by
	            	// uuid under the list lock.
	            	synchronized (mSearchPhotosListThumbs) {
	            		for(int i=0; i<mSearchPhotosListThumbs.size(); i++) {
	            			if(mSearchPhotosListThumbs.get(i).getTag().equalsIgnoreCase(uuid)) {
	            				placeholder = mSearchPhotosListThumbs.get(i).getBitmap();
	            				break;
	            			}
	            		}
	            	}
	            }
	            if(placeholder != null) {
	            	// A FAILED DOWNLOAD LEFT ITS PLACEHOLDER IN MEMORY, NOT ON THE SDCARD
	            	imageView.setImageBitmap(placeholder);
	            } else if(available == false) {
	              	// MAKE AN ASYNC THREAD CALL FOR FETCHING THE IMAGE
	       			final String filename_copy = filename;
	       			final String url = mSearchPhotosList.get(position).get_thumbnail();
	       			// Each getView call for an uncached cell queues its own download, so a cell
	       			// redrawn before its file is saved can fetch the same photo twice; both write
	       			// the same file name.
	       			Thread getImageT = new Thread(
	       					new Runnable() {
	       						 public void run() {
	       							 try {
	       								 HttpGet httpRequest = new HttpGet(url);
	       								 HttpClient httpclient = new DefaultHttpClient();
	       								 HttpResponse response = httpclient.execute(httpRequest);
	       		
	       								 if(Thread.interrupted()) {
											throw new InterruptedException();
										 }

	       								 HttpEntity entity = response.getEntity();
	       								 HttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	       								 InputStream instream = bufHttpEntity.getContent();
	       								 Bitmap bmap = BitmapFactory.decodeStream(instream);
	       								 httpclient.getConnectionManager().shutdown();
	       								 // An undecodable body falls back to the bundled no-image
	       								 // drawable, which then goes through the same crop, scale
	       								 // and save as a real photo.
	       								 if(bmap == null) {
	       									 bmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ms_noimage);
	       								 }
	       								 if(bmap != null) {
	       									int x = 0;
	       									int y = 0;
					    					int bitmap_width;
					    					int bitmap_height;
				   							bitmap_width = bmap.getWidth();
					    					bitmap_height = bmap.getHeight();
					    					int new_bmp_size = 0;
					    					// Center square crop: for 640 by 480, x = (640 - 480)
					    					// / 2 = 80 and the 480-pixel square starts at (80, 0);
					    					// for 480 by 640, y = 80 instead.
					    					if(bitmap_width > bitmap_height) {
				   								x = (bitmap_width - bitmap_height)/2;
				   								new_bmp_size = bitmap_height;
					    					} else {
					    						y = (bitmap_height - bitmap_width)/2;
					    						new_bmp_size = bitmap_width;
					    					}
					    					Bitmap croppedBmp = Bitmap.createBitmap(bmap,x,y,new_bmp_size,new_bmp_size);
					    					
											// On a 480 by 800 screen the edge is 480 / 4 = 120, so
											// a 480-pixel square scales by 0.25 on both axes to
											// 120 by 120; the crop is square, so reading the width
											// for both sides gives the same factor.
											int container_size = (Math.min(mDisplayWidth, mDisplayHeight) / 4);
											int cropped_height = croppedBmp.getWidth();
											int cropped_width = croppedBmp.getWidth();
											float scaleWidth = ((float)container_size)/((float)cropped_width);
											float scaleHeight = ((float)container_size)/((float)cropped_height);
											// CREATE A MATRIX FOR THE MANIPULATION
											Matrix matrix = new Matrix();
											// RESIZE THE BITMAP
											matrix.postScale(scaleWidth, scaleHeight);

											Bitmap resizedCroppedBitmap = Bitmap.createBitmap(croppedBmp, 0, 0, croppedBmp.getWidth(), croppedBmp.getHeight(), matrix, true);
											// SAVE THE RESIZED PHOTO AS A FILE
											save_photo(resizedCroppedBitmap,filename_copy);
	       									// All three bitmaps are recycled after saving, since
	       									// the cell will read the file rather than these
	       									// objects.
	       									bmap.recycle();
	       									croppedBmp.recycle();
	       									resizedCroppedBitmap.recycle();
	       									
	       									// The worker never touches the view; only this redraw
	       									// message carries the result back.
	       									mMainHandler.sendEmptyMessage(MSG_FINISHED_GENERATING_GRID_SEARCHPHOTOS);
	       								 }
	       							 } catch(InterruptedException e) {
	       								if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by InterruptedException " + this);
	       							 } catch(Exception e) {
	       								 if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by Exception " + this);
	       								 // FALL BACK TO THE PLACEHOLDER IMAGE
	       								 Bitmap bmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ms_noimage);
	       								 int x = 0;
	       								 int y = 0;
	       								 int bitmap_width;
	       								 int bitmap_height;
	       								 bitmap_width = bmap.getWidth();
	       								 bitmap_height = bmap.getHeight();
	       								 int new_bmp_size = 0;
	       								 if(bitmap_width > bitmap_height) {
	       									 x = (bitmap_width - bitmap_height)/2;
	       									 new_bmp_size = bitmap_height;
	       								 } else {
	       									 y = (bitmap_height - bitmap_width)/2;
	       									 new_bmp_size = bitmap_width;
	       								 }
	       								 Bitmap croppedBmp = Bitmap.createBitmap(bmap,x,y,new_bmp_size,new_bmp_size);

	       								 int container_size = (Math.min(mDisplayWidth, mDisplayHeight) / 4);
	       								 int cropped_height = croppedBmp.getWidth();
	       								 int cropped_width = croppedBmp.getWidth();
	       								 float scaleWidth = ((float)container_size)/((float)cropped_width);
	       								 float scaleHeight = ((float)container_size)/((float)cropped_height);
	       								 // CREATE A MATRIX FOR THE MANIPULATION
	       								 Matrix matrix = new Matrix();
	       								 // RESIZE THE BITMAP
	       								 matrix.postScale(scaleWidth, scaleHeight);

	       								 Bitmap resizedCroppedBitmap = Bitmap.createBitmap(croppedBmp, 0, 0, croppedBmp.getWidth(), croppedBmp.getHeight(), matrix, true);
	       								 // KEEP THE PLACEHOLDER IN MEMORY ONLY, SO THE PHOTO IS FETCHED AGAIN NEXT TIME
	       								 TaggedBitmap tbmap = new TaggedBitmap();
	       								 tbmap.setTag(uuid);
	       								 tbmap.setBitmap(resizedCroppedBitmap);
	       								 // A plain add on the synchronized list; unlike the
	       								 // no-storage branch it does not check for an existing
	       								 // entry with this uuid.
	       								 mSearchPhotosListThumbs.add(tbmap);
	       								 bmap.recycle();
	       								 croppedBmp.recycle();

	       								 mMainHandler.sendEmptyMessage(MSG_FINISHED_GENERATING_GRID_SEARCHPHOTOS);
	       							 }
	       						 }
	       					}
	       			);
	       			mExecutorService.execute(getImageT);
	            } else {
	            	// A saved file is decoded on the main thread on each getView call; a null
	            	// decode leaves the transparent image in place.
	            	Bitmap bm = get_photo_from_sdcard(filename);
		            if(bm != null) {
		            	image_view_copy.setImageBitmap(null);
		            	image_view_copy.setImageBitmap(bm);
		            }
	            }            	
        	} else {
	        	// Without writable storage every thumbnail lives only in mSearchPhotosListThumbs,
	        	// found by a linear search on uuid.
	        	Boolean available = false;
	        	int i;
	        	for(i=0; i<mSearchPhotosListThumbs.size(); i++) {
	        		if(mSearchPhotosListThumbs.get(i).getTag().equalsIgnoreCase(mSearchPhotosList.get(position).get_uuid())) {
	        			available = true;
	        			break;
	        		}
	        	}
	 			if(available) {
	 				// ALREADY IMAGE EXISTS SO GET Bitmap FROM IT
                    if(i < mSearchPhotosListThumbs.size()) {
                    	Bitmap bm = mSearchPhotosListThumbs.get(i).getBitmap();
                    	imageView.setImageBitmap(null);
	           			imageView.setImageBitmap(bm);
                    }
	 			} else {
	       					final String url = mSearchPhotosList.get(position).get_thumbnail();
       						final String uuid = mSearchPhotosList.get(position).get_uuid();
	       					Thread getImageT = new Thread(
			    				new Runnable() {
			    					 public void run() {
			    						 try {
			    							 HttpGet httpRequest = new HttpGet(url);
			    							 HttpClient httpclient = new DefaultHttpClient();
			    							 HttpResponse response = httpclient.execute(httpRequest);
			    			
			    							 if(Thread.interrupted()) {
												throw new InterruptedException();
											 }

			    							 HttpEntity entity = response.getEntity();
			    							 HttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			    							 InputStream instream = bufHttpEntity.getContent();
			    							 Bitmap bmap = BitmapFactory.decodeStream(instream);
			    							 httpclient.getConnectionManager().shutdown();
			    							 if(bmap == null) {
			    								 bmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ms_noimage);
				    						 }
			    							 if(bmap != null) {
			    								int x = 0;
			    								int y = 0;
			    								int bitmap_width;
			    								int bitmap_height;
			    								bitmap_width = bmap.getWidth();
			    								bitmap_height = bmap.getHeight();
			    								int new_bmp_size = 0;
			    								if(bitmap_width > bitmap_height) {
			    									x = (bitmap_width - bitmap_height)/2;
			    									new_bmp_size = bitmap_height;
			    								} else {
			    									y = (bitmap_height - bitmap_width)/2;
			    									new_bmp_size = bitmap_width;
			    								}
					    						Bitmap croppedBmp = Bitmap.createBitmap(bmap,x,y,new_bmp_size,new_bmp_size);
				    							int container_size = (Math.min(mDisplayWidth, mDisplayHeight) / 4);
				    							int cropped_height = croppedBmp.getWidth();
				    							int cropped_width = croppedBmp.getWidth();
				    							float scaleWidth = ((float)container_size)/((float)cropped_width);
				    							float scaleHeight = ((float)container_size)/((float)cropped_height);
				    							// CREATE A MATRIX FOR THE MANIPULATION
				    							Matrix matrix = new Matrix();
				    							// RESIZE THE BITMAP
				    							matrix.postScale(scaleWidth, scaleHeight);

				    							Bitmap resizedCroppedBitmap = Bitmap.createBitmap(croppedBmp, 0, 0, croppedBmp.getWidth(), croppedBmp.getHeight(), matrix, true);
				    								
				    							// workers add here while the main thread looks up and clears
				    							synchronized (mSearchPhotosListThumbs) {
					    							// Two downloads of the same uuid can race here; the
					    							// first to take the lock stores its bitmap and the
					    							// later one recycles all three of its bitmaps.
					    							Boolean exists_in_gallery_array = false;
					    							for(int i=0; i<mSearchPhotosListThumbs.size(); i++) {
					    								if(mSearchPhotosListThumbs.get(i).getTag().equalsIgnoreCase(uuid)) {
					    									exists_in_gallery_array = true;
					    									break;
					    								}
					    							}
					    							if(exists_in_gallery_array == false)
					    							{
				    									TaggedBitmap tbmap = new TaggedBitmap();
				    									tbmap.setTag(uuid);
				    									tbmap.setBitmap(null);
				    									tbmap.setBitmap(resizedCroppedBitmap);
				    									mSearchPhotosListThumbs.add(tbmap);
				    									bmap.recycle();
						    						    croppedBmp.recycle();
				    								}
					    							else {
					    								bmap.recycle();
					    								croppedBmp.recycle();
					    								resizedCroppedBitmap.recycle();
					    							}
				    							}
											mMainHandler.sendEmptyMessage(MSG_FINISHED_GENERATING_GRID_SEARCHPHOTOS);
										}
									} catch(InterruptedException e) {
										if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by InterruptedException " + this);
									} catch(Exception e) {
										if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by Exception " + this);
										// Same fallback as the storage branch, but stored through
										// the same duplicate check as a successful download, so a
										// placeholder and a real image never both sit under one
										// uuid.
										Bitmap bmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ms_noimage);
	    								int x = 0;
					    				int y = 0;
					    				int bitmap_width;
					    				int bitmap_height;
					    				bitmap_width = bmap.getWidth();
					    				bitmap_height = bmap.getHeight();
					    				int new_bmp_size = 0;
					    				if(bitmap_width > bitmap_height) {
							    				x = (bitmap_width - bitmap_height)/2;
							    				new_bmp_size = bitmap_height;
					    				} else {
							    				y = (bitmap_height - bitmap_width)/2;
							    				new_bmp_size = bitmap_width;
							    		}
						    			Bitmap croppedBmp = Bitmap.createBitmap(bmap,x,y,new_bmp_size,new_bmp_size);
						    					
				    					int container_size = (Math.min(mDisplayWidth, mDisplayHeight) / 4);
		    							int cropped_height = croppedBmp.getWidth();
		    							int cropped_width = croppedBmp.getWidth();
		    							float scaleWidth = ((float)container_size)/((float)cropped_width);
		    							float scaleHeight = ((float)container_size)/((float)cropped_height);
										// CREATE A MATRIX FOR THE MANIPULATION
		    							Matrix matrix = new Matrix();
		    							// RESIZE THE BITMAP
		    							matrix.postScale(scaleWidth, scaleHeight);

		    							Bitmap resizedCroppedBitmap = Bitmap.createBitmap(croppedBmp, 0, 0, croppedBmp.getWidth(), croppedBmp.getHeight(), matrix, true);
		    								
		    							// workers add here while the main thread looks up and clears
		    							synchronized (mSearchPhotosListThumbs) {
			    							Boolean exists_in_gallery_array = false;
			    							for(int i=0; i<mSearchPhotosListThumbs.size(); i++) {
		  			    						if(mSearchPhotosListThumbs.get(i).getTag().equalsIgnoreCase(uuid)) {
		  			    							exists_in_gallery_array = true;
		  			    							break;
		  			    						}
		  			    					}
		  			    					if(exists_in_gallery_array == false)
		  			    					{
			    								TaggedBitmap tbmap = new TaggedBitmap();
			    								tbmap.setTag(uuid);
			    								tbmap.setBitmap(null);
			    								tbmap.setBitmap(resizedCroppedBitmap);
			    								mSearchPhotosListThumbs.add(tbmap);
			    								bmap.recycle();
						    					croppedBmp.recycle();
				    						}
					    					else {
					    						bmap.recycle();
					    						croppedBmp.recycle();
					    						resizedCroppedBitmap.recycle();
					    					}
		    							}
										mMainHandler.sendEmptyMessage(MSG_FINISHED_GENERATING_GRID_SEARCHPHOTOS);
		    						 }
			    				}
	       					}
	       				);
	       				mExecutorService.execute(getImageT);
	 				}
	            }
            return v;
        }
    }

    //===========================================================
    // SAVE A GIVEN BITMAP TO EXTERNAL STORAGE
    //===========================================================
    private void save_photo(Bitmap bitmap, String filename) {
    	// Writes the bitmap as a JPEG at quality 75, only when storage is writable and the name
    	// resolves inside the photos folder; a null bitmap or any I/O error leaves no file, and
    	// errors are only printed.
    	if (mExternalStorageAvailable && mExternalStorageWriteable) {
    		try {
    			File imageFile = get_photo_file(filename);
    			if(bitmap != null && imageFile != null) {
    				FileOutputStream fos;
    				fos = new FileOutputStream(imageFile);
    				try {
    					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
    					fos.flush();
    				} finally {
    					// Closed in finally so the stream is released even when compress or flush
    					// throws.
    					fos.close();
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
     	}
    }
      
    //============================================================
    // CHECK WHETHER SPECIFIED IMAGE IS SAVED ON THE MOBILE SDCARD
    //============================================================
    private Boolean photo_saved(String filename) {
    	// Readable storage is enough here; a name that resolves outside the folder gives false.
    	Boolean return_value = false;
    	if(mExternalStorageAvailable) {
    		File f = get_photo_file(filename);
    		return_value = (f != null) && f.exists();
    	}
    	return return_value;
    }
    //===========================================================
    // GET AN IMAGE FROM EXTERNAL STORAGE
    //===========================================================
    private Bitmap get_photo_from_sdcard(String filename) {
    	// Returns null when storage is unavailable, the name resolves outside the folder, or the
    	// file cannot be decoded.
    	Bitmap bitmap = null;
    	if(mExternalStorageAvailable) {
    		File f = get_photo_file(filename);
    		if(f != null) {
    			bitmap = BitmapFactory.decodeFile(f.getPath());
    		}
         }
    	return bitmap;    	
    }    
    //===========================================================
    // RESOLVE A FILE NAME INSIDE THE PHOTOS FOLDER
    //===========================================================
    private File get_photo_file(String filename) {
    	// The folder is the external storage root plus the market's photos path, joined as
    	// strings; the file is returned only if its canonical path lies inside that folder.
    	String sdpath = Environment.getExternalStorageDirectory().toString();
    	File dir = new File(sdpath + market.getStorageDirectoryPhotos());
    	File f = new File(dir, filename);
    	try {
    		String base = dir.getCanonicalPath();
    		// The trailing separator makes the prefix test exact: with base /sdcard/photos, a name
    		// resolving to /sdcard/photos2/a.jpg would pass a bare startsWith but fails against
    		// /sdcard/photos/. A name such as ../a.jpg resolves above the folder and gives null.
    		if(!base.endsWith(File.separator)) {
    			base = base + File.separator;
    		}
    		if(f.getCanonicalPath().startsWith(base)) {
    			return f;
    		}
    	} catch (IOException e) {
    		// A canonicalisation error also gives null, which every caller treats as no file.
    		e.printStackTrace();
    	}
    	return null;
    }
    // ********** END SDCARD METHODS *********** 
}
