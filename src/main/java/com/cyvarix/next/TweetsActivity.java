/*
 * Shows tweets in a Latest section built from a master list, a People section and a Lists section,
 * plus the timeline of a chosen person or list and a detail overlay that can share a tweet by
 * email, Facebook or a tweet-posting screen. Fetches run as tasks on a 50-thread pool; they store
 * raw feed text in fields and post message codes to MainHandler, which parses on the main thread
 * or updates the views. Feeds and profile photos are saved under the market's feed directory on
 * external storage when it is writable, and photos are kept in the in-memory mTweetsThumbnails
 * list otherwise. The master list must be parsed before the Latest feed URL can be built, and
 * People and Lists read one shared server feed under a common lock. onDestroy stops the pool and
 * sets a flag that makes MainHandler ignore every later message.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvarix.next.util.BaseMarket;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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
 * The static lists below live as long as the process, not the activity, so a new instance sees
 * what the last one left unless onDestroy cleared it; the instance fields hold per-screen state
 * that worker threads and MainHandler both read and write.
 */
public class TweetsActivity extends Activity {
	
	/**
	 *****************************************************************************    
	 * global constants
	 *****************************************************************************
	 */	
	private static final String TAG = TweetsActivity.class.getSimpleName();

    /**
     *****************************************************************************
     * global shared variables
     *****************************************************************************
     */
    public static ArrayList<TwitterPeopleItem> 									mTwitterPeopleItems = new ArrayList<TwitterPeopleItem>();
    /**
     * One adapter per People section, built by init_people_tweets_view in the same order as
     * mTwitterPeopleItems and cleared with it in onDestroy.
     */
    public static ArrayList<TwitterPeopleItemsListArrayAdapter> 				mTwitterPeopleItemsAdapters = new ArrayList<TwitterPeopleItemsListArrayAdapter>();
    
    /**
     * Tweets of the person or list last opened; the back key clears it, and the detail view, its
     * next button and the share dialog index into it when mTweetDetailType is
     * TWEET_DETAIL_TYPE_USER_LIST.
     */
    public static ArrayList<TweetItem> 											mUserListTweets = new ArrayList<TweetItem>();
    
    /**
     * Tells show_tweet_detail_view, the next button and the share dialog which list
     * mShownDetailTweetIndex points into: mFeaturedTweets for this value, mUserListTweets for the
     * next one.
     */
    private static int 															TWEET_DETAIL_TYPE_FEATURED = 1;
    private static int 															TWEET_DETAIL_TYPE_USER_LIST = 2;
    
    /**
     * Sections of the Lists tab; parseTwitterListsFeed adds only sections that have at least one
     * entry, so a section's position here equals its section index.
     */
    public static ArrayList<TwitterListItem> 									mTwitterListItems = new ArrayList<TwitterListItem>();

	/**
	 * Maps each row of the People list to a section and item: a blank entry for every header, then
	 * one entry per item, filled by parseTwitterPeopleFeed and read by the row click handler.
	 */
	public static ArrayList<SectionedListMapItem> 								mTwitterPeopleSectionedListMap = new ArrayList<SectionedListMapItem>();
	/**
	 * Same row-to-item map for the Lists tab, filled by parseTwitterListsFeed.
	 */
	public static ArrayList<SectionedListMapItem> 								mTwitterListsSectionedListMap = new ArrayList<SectionedListMapItem>();
	
    
    /**
	 *****************************************************************************    
	 * context 
	 *****************************************************************************
	 */	
    private Context 															mContext = null;

	/**
	 *****************************************************************************    
	 * application properties
	 *****************************************************************************
	 */	
	private AppProperties appProperties = AppProperties.getSingleInstance();
	
	/**
	 *****************************************************************************    
	 * market 
	 *****************************************************************************
	 */	
	private BaseMarket market = appProperties.getMarket();

	
	// class members
	private Handler						 										mMainHandler = new MainHandler();
	
	/**
	 * Raw text of the master list feed from the app's own server or its saved copy;
	 * parseTwitterMasterListFeed reads it into the two fields below.
	 */
	private String 																mTwitterMasterListFeed = null;	
	/**
	 * Together with mTwitterMasterUserName, this names the list whose statuses make up the Latest
	 * section; getTwitterFeaturedData builds its URL from both, so they must be parsed first.
	 */
	private String 																mTwitterMasterList = null;
	private String 																mTwitterMasterUserName = null;

	/**
	 * Raw Latest feed; null means no network result, which makes MSG_TWITTER_FEATURED_LOAD_DATA
	 * fall back to the saved copy, and the parsers set it to an empty string once done.
	 */
	private String 																mTwitterFeaturedListFeed = null;	
	/**
	 * Backing list of mFeaturedTweetsListArrayAdapter; every parse clears and refills this same
	 * list, so the adapter only needs notifyDataSetChanged.
	 */
	private ArrayList<TweetItem> 												mFeaturedTweets = new ArrayList<TweetItem>();
	private FeaturedTweetsListArrayAdapter 										mFeaturedTweetsListArrayAdapter = null;
	
	/**
	 * The section container currently shown; each submenu click hides it before showing its own
	 * container and storing that one here, and the back key restores it when leaving a user list.
	 */
	private View 																mSelectedTweetsDataView = null;
	/**
	 * Holds the feed of the server's People and Lists endpoint, read by both sections; both fetch
	 * tasks null it, fill it and parse it inside the lock below.
	 */
	private String 																mTwitterPeopleListFeed = null;	
	private final Object 															mTwitterPeopleListFeedLock = new Object(); // People and Lists fetch one at a time
	/**
	 * Raw timeline of the selected person or list, consumed by parseTwitterUserListFeed on the
	 * main thread.
	 */
	private String 																mTwitterUserListFeed = null;	
	private UserTweetsListArrayAdapter											mUserTweetsListArrayAdapter = null;
	/**
	 * Username picked in the People or Lists tab; with mSelectedTweetsListListId it selects both
	 * the URL and the saved file name for the user list.
	 */
	private String 																mSelectedTweetsListUser = null;
	private String 																mSelectedTweetsListListId = null;
	/**
	 * Tweet the detail overlay shows; the info panel and the detail photo message read it, so it
	 * must be set before either runs.
	 */
	private TweetItem 															mSelectedTweet;
	/**
	 * Position of the shown tweet within the list chosen by mTweetDetailType; the prev and next
	 * buttons move it within that list's bounds.
	 */
	private int 																mShownDetailTweetIndex;
	private int 																mTweetDetailType;
	/**
	 * Set once MSG_TWITTER_PEOPLE_UPDATE_LISTVIEW has refreshed the People adapter; while false,
	 * opening the People tab fetches again and a fetch creates the list view.
	 */
	private Boolean 															mTwitterPeopleItemsLoaded = false;
	/**
	 * Number of people across all People sections; show_twitter_people_list reveals the list when
	 * the running count below reaches it.
	 */
	private int 																mTwitterPeopleItemsItemsCount;
	private int 																mTwitterPeopleItemsItemsRunningCount;
	private Boolean 															mTwitterListsItemsLoaded = false;
	/**
	 * Set after a successful parse of the shared feed for that section; while true a fetched feed
	 * is dropped unparsed, which is why refresh resets them first.
	 */
	private Boolean 															mTwitterPeopleFeedParsed = false;	
	private Boolean 															mTwitterListsFeedParsed = false;					
	/**
	 * Record which tab opened the user list, choosing the timeline URL and the saved file name in
	 * getTwitterUserListData and parseTwitterUserListFeed.
	 */
	private Boolean 															mTwitterInPeopleSubsection = false;
	private Boolean 															mTwitterInListsSubsection = false;
	/**
	 * Created only when the section's data arrives, through MSG_TWITTER_PEOPLE_CREATE_LISTVIEW or
	 * MSG_TWITTER_LISTS_CREATE_LISTVIEW, and replaced on each such message.
	 */
	private SectionedAdapter 													mTwitterPeopleSectionedAdapter;
	private SectionedAdapter 													mTwitterListSectionedAdapter;

	/**
	 * In-memory photo cache keyed by URL, used whenever external storage is not both available and
	 * writable; a placeholder with downloaded false is added before its download starts, and it is
	 * a synchronized list because download threads and the main thread both touch it.
	 */
	private List<Thumbnail> 													mTweetsThumbnails = Collections.synchronizedList(new ArrayList<Thumbnail>());
	/**
	 * Once set by onDestroy, MainHandler drops every message, so tasks finishing late cannot touch
	 * views of a destroyed activity.
	 */
	private Boolean 															mOnDestroyTriggered = false;
	/**
	 * Every network fetch and photo download runs here, at most 50 at a time; onDestroy calls
	 * shutdownNow on it.
	 */
	ExecutorService 															mExecutorService = Executors.newFixedThreadPool(50);
	
	BroadcastReceiver 															mExternalStorageReceiver;
	/**
	 * Updated by updateExternalStorageState; reading saved files needs only availability, while
	 * writing, and using files rather than memory for photos, needs both flags.
	 */
	private boolean 															mExternalStorageAvailable = false;
	private boolean 															mExternalStorageWriteable = false;

	private Facebook															mFacebook;
	/**
	 * Set when a Facebook share finds no valid session, so LoginDialogListener posts
	 * mFacebookPostAttachment once the login completes.
	 */
	private Boolean																mFacebookPostAfterLogin = false;
	private String																mFacebookPostAttachment;
	private Resources															mResources;
	
	/**
	 * Second storage receiver, registered once by registerExternalStorageListener and unregistered
	 * in onDestroy.
	 */
	private BroadcastReceiver 													mSDCardMountEventReceiver = null;

	/**
	 * Share targets in the order Email, Facebook, Twitter; the dialog's click handler dispatches
	 * on that position.
	 */
	private ArrayList<SharingItem> 												mSharing = new ArrayList<SharingItem>();
	private SharingListArrayAdapter 											mSharingListArrayAdapter = null;
	
	Dialog 																		mSharingDialog = null;
	private ListView 															mSharingListView;
	/**
	 * Written by a parser just before it sends MSG_TWITTER_RECEIVED_JSON_ERROR, and read by the
	 * handler for the toast.
	 */
	private String 																mJsonErrorMessage;

	/**
	 * The back key peels one layer per press, innermost first: the info panel, then the detail
	 * overlay, then the user list, and only with none of them open does it finish the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Closing the info panel brings back the tweet text and the bottom bar that the info
			// button hid.
			if (findViewById(R.id.detailtweetview_info).getVisibility() == View.VISIBLE) {
				findViewById(R.id.detailtweetview_info).setVisibility(View.GONE);
				findViewById(R.id.detailtweetview_tweet).setVisibility(View.VISIBLE);
				findViewById(R.id.detailtweetview_bottom).setVisibility(View.VISIBLE);
			}
			else {
				if (findViewById(R.id.detailtweetview_container).getVisibility() == View.VISIBLE) {
					findViewById(R.id.detailtweetview_container).setVisibility(View.GONE);
				}
				else {
					// Leaving a user list restores the submenu and the section container, and
					// empties the timeline so the next open starts clean.
					if (findViewById(R.id.userlisttweets_container).getVisibility() == View.VISIBLE) {
						findViewById(R.id.userlisttweets_container).setVisibility(View.GONE);
						findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.GONE);
						findViewById(R.id.tweets_submenu).setVisibility(View.VISIBLE);
						// MSG_TWITTER_USER_LIST_UPDATE_LISTVIEW hides the People container when a
						// timeline opens, so the stored container is shown again here.
						mSelectedTweetsDataView.setVisibility(View.VISIBLE);
						mTwitterUserListFeed = null;
						mUserListTweets.clear();
						}
					else {
						// Nothing is layered over the sections, so the key closes the activity and
						// is also passed to the default handling.
						finish();
						result = super.onKeyDown(keyCode, event);
					}
				}
			}
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}

		return (result);
	}

	 /**
     * Called when the activity is first created. 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, which Android requires.
        super.onCreate(savedInstanceState);
		if (globals.ENABLE_LOGS)
			Log.e(TAG, "onCreate");
		// The Facebook object is taken from AppProperties rather than created here.
		mFacebook = appProperties.getFacebook();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tweets);        
        
        // mContext is used for toasts and the PostTweetActivity intent.
        mContext = getBaseContext();
        
        mResources = getResources();
        
        // Both storage receivers are registered before any load because the save and load helpers
        // read the storage flags, and startWatchingExternalStorage also sets those flags once at
        // once.
        startWatchingExternalStorage();        
        registerExternalStorageListener();        
        
        // The featured and user-list adapters are bound to their lists now, so later loads only
        // refill the lists and notify.
        init_featured_tweets_view();
        init_user_tweets_view();
        
		// hook refresh button
		((ImageView) findViewById(R.id.tweets_refresh_button)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Refresh reloads every section container that is visible; for People and Lists
				// the parsed and loaded flags are reset first, or the fetch would drop the new
				// feed and skip rebuilding the list.
				if (findViewById(R.id.tweetsfeaturedlist_container).getVisibility() == View.VISIBLE) {
					findViewById(R.id.tweetsfeaturedlist_twirly).setVisibility(View.VISIBLE);
					getTwitterFeaturedData();
				}

				if (findViewById(R.id.tweetspeoplelist_container).getVisibility() == View.VISIBLE) {
					findViewById(R.id.tweetspeoplelist_twirly).setVisibility(View.VISIBLE);
					mTwitterPeopleFeedParsed = false;
					mTwitterPeopleItemsLoaded = false;
					getTwitterPeopleData();
				}

				if (findViewById(R.id.tweetslistslist_container).getVisibility() == View.VISIBLE) {
					findViewById(R.id.tweetslistslist_twirly).setVisibility(View.VISIBLE);
					mTwitterListsFeedParsed = false;
					mTwitterListsItemsLoaded = false;
					getTwitterListsData();
				}

				// true forces the network even when a saved copy of this timeline exists.
				if (findViewById(R.id.userlisttweets_container).getVisibility() == View.VISIBLE) {
					findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.VISIBLE);
	        		getTwitterUserListData(true);
				}
			}
		});
        
		// submenu
		((ImageView) findViewById(R.id.tweets_submenu_featured)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.tweets_submenu_people)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_people_button));
				((ImageView) findViewById(R.id.tweets_submenu_lists)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_lists_button));
				((ImageView) findViewById(R.id.tweets_submenu_featured)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_featured_button_on));
				
				// Only one section container is shown at a time; the stored one is hidden and
				// replaced.
				mSelectedTweetsDataView.setVisibility(View.GONE);
				
				findViewById(R.id.tweetsfeaturedlist_container).setVisibility(View.VISIBLE);
				mSelectedTweetsDataView = findViewById(R.id.tweetsfeaturedlist_container);
				
                // When analytics is enabled, the page name and device properties are set on the
                // shared measurement object and then track sends them; the same block recurs for
                // each screen.
                if (globals.ENABLE_OAM) {
                	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Latest";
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
		((ImageView) findViewById(R.id.tweets_submenu_people)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.tweets_submenu_featured)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_featured_button));
				((ImageView) findViewById(R.id.tweets_submenu_lists)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_lists_button));
				((ImageView) findViewById(R.id.tweets_submenu_people)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_people_button_on));

				mSelectedTweetsDataView.setVisibility(View.GONE);

				// The People list stays hidden until its data is known; it is shown at once when
				// already loaded, and otherwise MSG_TWITTER_PEOPLE_HIDE_TWIRLY shows it.
				findViewById(R.id.tweetspeoplelist).setVisibility(View.GONE);
				findViewById(R.id.tweetspeoplelist_container).setVisibility(View.VISIBLE);
				mSelectedTweetsDataView = findViewById(R.id.tweetspeoplelist_container);
				
				// These flags make a later row click build the user timeline URL and file name for
				// a person rather than a list.
				mTwitterInPeopleSubsection = true;
				mTwitterInListsSubsection = false;
				if (!mTwitterPeopleItemsLoaded) {
					findViewById(R.id.tweetspeoplelist_twirly).setVisibility(View.VISIBLE);
					getTwitterPeopleData();
				}
				else {
					findViewById(R.id.tweetspeoplelist).setVisibility(View.VISIBLE);	
				}
				
                if (globals.ENABLE_OAM) {
                	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Sections";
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
		((ImageView) findViewById(R.id.tweets_submenu_lists)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.tweets_submenu_people)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_people_button));
				((ImageView) findViewById(R.id.tweets_submenu_featured)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_featured_button));
				((ImageView) findViewById(R.id.tweets_submenu_lists)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_lists_button_on));

				mSelectedTweetsDataView.setVisibility(View.GONE);
				
				findViewById(R.id.tweetslistslist_container).setVisibility(View.VISIBLE);
				mSelectedTweetsDataView = findViewById(R.id.tweetslistslist_container);

				mTwitterInPeopleSubsection = false;
				mTwitterInListsSubsection = true;
				// The Lists tab fetches only until MSG_TWITTER_LISTS_UPDATE_LISTVIEW has marked it
				// loaded; afterwards the existing list is shown as it is.
				if (!mTwitterListsItemsLoaded) {
					findViewById(R.id.tweetslistslist_twirly).setVisibility(View.VISIBLE);
					getTwitterListsData();
				}
				
				
                if (globals.ENABLE_OAM) {
                	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Lists";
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
		
		// detail view prev
		((ImageView) findViewById(R.id.detailtweetview_prev)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stops at the first tweet; show_tweet_detail_view greys this arrow at index 0.
				if (mShownDetailTweetIndex > 0) {
					mShownDetailTweetIndex--;
					show_tweet_detail_view(mShownDetailTweetIndex);
			}
			}
		});
		
		// detail view next
		((ImageView) findViewById(R.id.detailtweetview_next)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// the shown tweet belongs either to the user list or to the featured list
				int count = (mTweetDetailType == TWEET_DETAIL_TYPE_USER_LIST) ? mUserListTweets.size() : mFeaturedTweets.size();
				// For a list of 20 tweets the index stops at 19, where show_tweet_detail_view
				// greys the next arrow.
				if (mShownDetailTweetIndex < count - 1) {
					mShownDetailTweetIndex++;
					show_tweet_detail_view(mShownDetailTweetIndex);
			}
			}
		});
		
		// detail view share
		((ImageView) findViewById(R.id.detailtweetview_share_button)).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Showing the dialog goes through MainHandler like the other view changes.
        		mMainHandler.sendEmptyMessage(MSG_TWITTER_SHOW_SHARE_DIALOG);
        	}
		});

		// detail view info
		((ImageView) findViewById(R.id.detailtweetview_infobutton)).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// The info panel is filled from mSelectedTweet before it replaces the tweet text
        		// and bottom bar.
        		getTweetInfo();
				
				findViewById(R.id.detailtweetview_tweet).setVisibility(View.GONE);
				findViewById(R.id.detailtweetview_bottom).setVisibility(View.GONE);
				findViewById(R.id.detailtweetview_info).setVisibility(View.VISIBLE);
        	}
		});

		// Must run after setContentView, since it looks up the overlay views.
		stop_event_propagation();
        
        // setup the sharing dialog
		setupSharingDialog();
		
		// set Featured subsection as the default
		findViewById(R.id.tweets_container).setVisibility(View.VISIBLE);
		// Featured is the starting tab: the other containers are hidden and the submenu buttons
		// are set to match.
		findViewById(R.id.userlisttweets_container).setVisibility(View.GONE);
		findViewById(R.id.tweetslistslist_container).setVisibility(View.GONE);
		findViewById(R.id.tweetspeoplelist_container).setVisibility(View.GONE);

		findViewById(R.id.tweets_submenu).setVisibility(View.VISIBLE);		
		findViewById(R.id.tweetsfeaturedlist_container).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.tweets_submenu_featured)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_featured_button_on));
		((ImageView) findViewById(R.id.tweets_submenu_people)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_people_button));
		((ImageView) findViewById(R.id.tweets_submenu_lists)).setBackgroundDrawable(mResources.getDrawable(R.drawable.ms_tweets_lists_button));

		// Must be set before any submenu click, since each click hides this view first.
		mSelectedTweetsDataView = findViewById(R.id.tweetsfeaturedlist_container);

		// start twirly
		findViewById(R.id.tweetsfeaturedlist_twirly).setVisibility(View.VISIBLE);
		
		// Loading starts with the master list, because the Latest feed URL depends on it.
		getTwitterMasterListData();		

    }
    
    /**
     * Setting a long-click listener makes each of these loading and overlay views long-clickable,
     * so it takes the touches that land on it, and returning true marks every long press on it as
     * handled.
     */
    private void stop_event_propagation() {
    	((RelativeLayout) findViewById(R.id.tweetsfeaturedlist_twirly)).setOnLongClickListener(new OnLongClickListener() {
    		public boolean onLongClick(View v) { return (true); }
    	});
    	((RelativeLayout) findViewById(R.id.tweetspeoplelist_twirly)).setOnLongClickListener(new OnLongClickListener() {
    		public boolean onLongClick(View v) { return (true); }
    	});
    	((RelativeLayout) findViewById(R.id.tweetslistslist_twirly)).setOnLongClickListener(new OnLongClickListener() {
    		public boolean onLongClick(View v) { return (true); }
    	});
    	((RelativeLayout) findViewById(R.id.detailtweetview_info)).setOnLongClickListener(new OnLongClickListener() {
    		public boolean onLongClick(View v) { return (true); }
    	});
    	((RelativeLayout) findViewById(R.id.detailtweetview_container)).setOnLongClickListener(new OnLongClickListener() {
    		public boolean onLongClick(View v) { return (true); }
    	});
    	((RelativeLayout) findViewById(R.id.userlisttweets_container)).setOnLongClickListener(new OnLongClickListener() {
    		public boolean onLongClick(View v) { return (true); }
    	});
    	((RelativeLayout) findViewById(R.id.tweets_container)).setOnLongClickListener(new OnLongClickListener() {
    		public boolean onLongClick(View v) { return (true); }
    	});
	}

    @Override
    protected void onStart() {
        super.onStart();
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
    	
    	// shutdownNow interrupts running tasks; each fetch checks Thread.interrupted after its
    	// request returns and then ends without posting.
    	mExecutorService.shutdownNow();
    	// The flag is set before the queued messages are removed, so a message posted after the
    	// removal is still ignored.
    	mOnDestroyTriggered = true;
    	
    	// Every message code the activity uses is purged from the queue.
    	mMainHandler.removeMessages(MSG_TWITTER_FEATURED_LOAD_DATA);
    	mMainHandler.removeMessages(MSG_TWITTER_FEATURED_NO_DATA);
    	mMainHandler.removeMessages(MSG_TWITTER_FEATURED_UPDATE_LISTVIEW);
        mMainHandler.removeMessages(MSG_TWITTER_RECEIVED_JSON_ERROR);
    	mMainHandler.removeMessages(MSG_TWITTER_DETAIL_SHOW_VIEW);
    	mMainHandler.removeMessages(MSG_TWITTER_DETAIL_FETCH_THUMB_DOWNLOADED);
    	mMainHandler.removeMessages(MSG_TWITTER_PEOPLE_NO_DATA);
    	mMainHandler.removeMessages(MSG_TWITTER_PEOPLE_CREATE_LISTVIEW);
    	mMainHandler.removeMessages(MSG_TWITTER_PEOPLE_UPDATE_LISTVIEW);
    	mMainHandler.removeMessages(MSG_TWITTER_PEOPLE_HIDE_TWIRLY);
    	mMainHandler.removeMessages(MSG_TWITTER_LISTS_NO_DATA);
    	mMainHandler.removeMessages(MSG_TWITTER_LISTS_CREATE_LISTVIEW);
    	mMainHandler.removeMessages(MSG_TWITTER_LISTS_UPDATE_LISTVIEW);
    	mMainHandler.removeMessages(MSG_TWITTER_LISTS_THUMB_DOWNLOADED);
    	mMainHandler.removeMessages(MSG_TWITTER_USER_LIST_LOAD_DATA);
    	mMainHandler.removeMessages(MSG_TWITTER_USER_LIST_NO_DATA);
    	mMainHandler.removeMessages(MSG_TWITTER_USER_LIST_UPDATE_LISTVIEW);
    	mMainHandler.removeMessages(MSG_TWITTER_USER_LIST_THUMB_DOWNLOADED);
    	mMainHandler.removeMessages(MSG_TWITTER_SHOW_SHARE_DIALOG);
    	mMainHandler.removeMessages(MSG_TWITTER_FACEBOOK_POST_SUCCESSFUL);
    	mMainHandler.removeMessages(MSG_TWITTER_FACEBOOK_POST_FAILED);
    	
    	// The static People lists are cleared so a new instance does not start with stale
    	// sections.
    	mFeaturedTweets.clear();
    	
    	mTwitterPeopleItems.clear();
    	mTwitterPeopleItemsAdapters.clear();
    	
    	mTwitterFeaturedListFeed = null;
      	mFeaturedTweets.clear();
 
    	mTwitterPeopleListFeed = null;
    	mTwitterPeopleItems.clear();

    	mTwitterUserListFeed = null;
  	
    	mTwitterListItems.clear();

    	mTwitterPeopleItemsLoaded = false;
    	mTwitterListsItemsLoaded = false;
    	mTwitterPeopleFeedParsed = false;	
    	mTwitterListsFeedParsed = false;	
    	mTwitterInPeopleSubsection = false;
    	mTwitterInListsSubsection = false;
    	
        // Bitmaps held in memory are recycled to free their pixels, and the list is cleared
        // straight after so no lookup returns a recycled one.
        for (int i = 0; i<mTweetsThumbnails.size(); i++) {
        	Bitmap bm = mTweetsThumbnails.get(i).getBitmap(); 
        	if (bm != null) 
        		{bm.recycle();}
        }
    	mTweetsThumbnails.clear();

    	
    	// Both storage receivers registered in onCreate are unregistered here, the second one only
    	// if it exists.
    	stopWatchingExternalStorage();
    	
		if (mSDCardMountEventReceiver != null) {
			unregisterReceiver(mSDCardMountEventReceiver);
			mSDCardMountEventReceiver = null;
		}
        
        // Only a request to the runtime; collection is not guaranteed.
        System.gc();
        
        super.onDestroy();
                
    }

	/**
	 * Message codes for MainHandler; worker threads send them, and MainHandler acts on them on the
	 * main thread.
	 */
	private static final int MSG_TWITTER_FEATURED_LOAD_DATA 			   	= 600;	
	private static final int MSG_TWITTER_FEATURED_NO_DATA                   = 601;
	private static final int MSG_TWITTER_FEATURED_UPDATE_LISTVIEW           = 602;
	private static final int MSG_TWITTER_RECEIVED_JSON_ERROR				= 603;
	private static final int MSG_TWITTER_DETAIL_SHOW_VIEW                   = 604;
	private static final int MSG_TWITTER_DETAIL_FETCH_THUMB_DOWNLOADED      = 605;	
	private static final int MSG_TWITTER_PEOPLE_NO_DATA                     = 606;
	private static final int MSG_TWITTER_PEOPLE_CREATE_LISTVIEW              = 607;
	private static final int MSG_TWITTER_PEOPLE_UPDATE_LISTVIEW              = 608;
	private static final int MSG_TWITTER_PEOPLE_HIDE_TWIRLY                  = 609;
	private static final int MSG_TWITTER_LISTS_NO_DATA                   = 610;
	private static final int MSG_TWITTER_LISTS_CREATE_LISTVIEW           = 611;
	private static final int MSG_TWITTER_LISTS_UPDATE_LISTVIEW           = 612;
	private static final int MSG_TWITTER_LISTS_THUMB_DOWNLOADED          = 613;
	private static final int MSG_TWITTER_USER_LIST_LOAD_DATA               	= 614;
	private static final int MSG_TWITTER_USER_LIST_NO_DATA               	= 615;
	private static final int MSG_TWITTER_USER_LIST_UPDATE_LISTVIEW		 	= 616;
	private static final int MSG_TWITTER_USER_LIST_THUMB_DOWNLOADED      	= 617;
	private static final int MSG_TWITTER_SHOW_SHARE_DIALOG					= 618;
	private static final int MSG_TWITTER_FACEBOOK_POST_SUCCESSFUL			= 619;
	private static final int MSG_TWITTER_FACEBOOK_POST_FAILED				= 620;
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so the
	 * no-argument Handler runs its messages there; every view change from a worker goes through
	 * it.
	 */
	private class MainHandler extends Handler {
		public void handleMessage(final Message msg) {
			// Each message is dropped once onDestroy has run.
			if (!mOnDestroyTriggered) {
				switch (msg.what) {
				case MSG_TWITTER_FEATURED_LOAD_DATA:
					// A non-null feed came from the network; null means the fetch failed or was
					// skipped, so the saved copy is used when present.
					if (mTwitterFeaturedListFeed != null)
						parseTwitterFeaturedListFeed();
					else {
        	    		// The same file name parseTwitterFeaturedListFeed writes.
        	    		String filename = "twitter_featured.feed";
						if (twitter_feed_saved_on_sd_card(filename) == true) {
							if (globals.ENABLE_LOGS)
								Log.e(TAG, "load featured tweets data from SD card");
							parseTwitterFeaturedListFeedFromSDCard();
						}
						else {
							findViewById(R.id.tweetsfeaturedlist_twirly).setVisibility(View.GONE);
							Toast.makeText(TweetsActivity.this, "Cannot load Twitter Latest section data.", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case MSG_TWITTER_FEATURED_NO_DATA:
					findViewById(R.id.tweetsfeaturedlist_twirly).setVisibility(View.GONE);
					Toast.makeText(TweetsActivity.this, "Cannot load Twitter data.", Toast.LENGTH_SHORT).show();
					break;
				case MSG_TWITTER_FEATURED_UPDATE_LISTVIEW:
					// Sent after a parse and again after each photo download, so rows pick up
					// photos as they arrive.
					mFeaturedTweetsListArrayAdapter.notifyDataSetChanged();
					findViewById(R.id.tweetsfeaturedlist_twirly).setVisibility(View.GONE);
					break;
	            case MSG_TWITTER_RECEIVED_JSON_ERROR:
	            	// Whichever loading indicators are showing are hidden, since the failing parse
	            	// may belong to any section.
	            	if (findViewById(R.id.tweetsfeaturedlist_twirly).getVisibility() == View.VISIBLE)
	            		findViewById(R.id.tweetsfeaturedlist_twirly).setVisibility(View.GONE);
	            	if (findViewById(R.id.tweetspeoplelist_twirly).getVisibility() == View.VISIBLE)
	            		findViewById(R.id.tweetspeoplelist_twirly).setVisibility(View.GONE);
	            	if (findViewById(R.id.tweetslistslist_twirly).getVisibility() == View.VISIBLE)
	            		findViewById(R.id.tweetslistslist_twirly).setVisibility(View.GONE);
	            	if (findViewById(R.id.tweetsloading_listprogressbar).getVisibility() == View.VISIBLE)
	            		findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.GONE);
	            	Toast.makeText(mContext, mJsonErrorMessage, Toast.LENGTH_LONG).show();
	                break;
				case MSG_TWITTER_DETAIL_SHOW_VIEW:
					// arg1 carries the clicked row position, which becomes the shown index.
					mShownDetailTweetIndex = msg.arg1;
					show_tweet_detail_view(mShownDetailTweetIndex);
					findViewById(R.id.detailtweetview_container).setVisibility(View.VISIBLE);
					break;
				case MSG_TWITTER_DETAIL_FETCH_THUMB_DOWNLOADED: {
					Bitmap detail_view_thumb_bitmap = null;
					// The URL is read from mSelectedTweet when the message is handled, so the
					// photo drawn is the one for the tweet on screen at that moment.
					String thumb_url = mSelectedTweet.get_user_profile_image_url();
					// The photo comes from the in-memory cache unless storage is both available
					// and writable, in which case it is decoded from its saved file.
					if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {				
						for (int i = 0; i < mTweetsThumbnails.size(); i++) {
							if (mTweetsThumbnails.get(i).getUrl().equalsIgnoreCase(thumb_url)) {
								detail_view_thumb_bitmap = mTweetsThumbnails.get(i).getBitmap();
								break;
							}
						}
					} else {
						detail_view_thumb_bitmap = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(thumb_url) + ".jpg");
					}
					ImageView imageView = (ImageView) findViewById(R.id.detailtweetview_thumbnail);
					if (detail_view_thumb_bitmap != null) {
						imageView.setImageBitmap(null);
						imageView.setImageBitmap(detail_view_thumb_bitmap);
					}
					break;
				}
				case MSG_TWITTER_PEOPLE_NO_DATA:
					findViewById(R.id.tweetspeoplelist_twirly).setVisibility(View.GONE);
					Toast.makeText(TweetsActivity.this, "Cannot load Twitter People section data.", Toast.LENGTH_SHORT).show();
					break;
				// Sent just before MSG_TWITTER_PEOPLE_UPDATE_LISTVIEW by the same thread, so the
				// adapter exists by the time the update is handled.
				case MSG_TWITTER_PEOPLE_CREATE_LISTVIEW:
					init_people_tweets_view();
					break;
				case MSG_TWITTER_PEOPLE_UPDATE_LISTVIEW:
					// Marks People as loaded; the list itself stays hidden until
					// MSG_TWITTER_PEOPLE_HIDE_TWIRLY.
					mTwitterPeopleSectionedAdapter.notifyDataSetChanged();
					mTwitterPeopleItemsLoaded = true;
					break;
				// Sent by show_twitter_people_list once the count of finished profile loads
				// reaches the number of people.
				case MSG_TWITTER_PEOPLE_HIDE_TWIRLY:
					findViewById(R.id.tweetspeoplelist_twirly).setVisibility(View.GONE);
					findViewById(R.id.tweetspeoplelist).setVisibility(View.VISIBLE);
					break;
				case MSG_TWITTER_LISTS_NO_DATA:
					findViewById(R.id.tweetslistslist_twirly).setVisibility(View.GONE);
					Toast.makeText(TweetsActivity.this, "Cannot load Twitter Lists section data.", Toast.LENGTH_SHORT).show();
					break;
				case MSG_TWITTER_LISTS_CREATE_LISTVIEW:
					init_lists_tweets_view();
					break;
				case MSG_TWITTER_LISTS_UPDATE_LISTVIEW:
					// Unlike People, the Lists section has no profile prefetch, so its spinner is
					// hidden as soon as the adapter is refreshed.
					mTwitterListSectionedAdapter.notifyDataSetChanged();
					findViewById(R.id.tweetslistslist_twirly).setVisibility(View.GONE);
					mTwitterListsItemsLoaded = true;
					break;
				case MSG_TWITTER_LISTS_THUMB_DOWNLOADED: {
					// arg1 is the adapter's section index and arg2 the row position in that
					// section, as set by TwitterListItemsListArrayAdapter.
					TwitterListItemItem list_item_item = mTwitterListItems.get(msg.arg1).getItems().get(msg.arg2);
					Bitmap list_item_bm = null;
					
					if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {	
						String thumb_url = list_item_item.get_user_profile_image_url();
						for (int i = 0; i < mTweetsThumbnails.size(); i++) {
							if (mTweetsThumbnails.get(i).getUrl().equalsIgnoreCase(thumb_url)) {
								list_item_bm = mTweetsThumbnails.get(i).getBitmap();
								break;
							}
						}
					} else {
						list_item_bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(list_item_item.get_user_profile_image_url()) + ".jpg");
					}

					// obj is the row view captured when the download started; the photo is drawn
					// into that view.
					View list_row = (View) msg.obj;
					((ProgressBar) list_row.findViewById(R.id.twitterlistitemlistrowthumbnailprogressbar)).setVisibility(View.GONE);
					ImageView imageView = (ImageView) list_row.findViewById(R.id.twitterlistitemlistrowthumbnail);
					if (list_item_bm != null) {
						imageView.setImageBitmap(null);
						imageView.setImageBitmap(list_item_bm);
					}
					break;
				}
				case MSG_TWITTER_USER_LIST_LOAD_DATA:
					// Nothing happens when the feed is null.
					if (mTwitterUserListFeed != null) {
						// false means the feed was neither a tweet array nor an error object.
						if (parseTwitterUserListFeed() == false) {
							Toast.makeText(mContext, "Error loading tweets.", Toast.LENGTH_LONG).show();
							findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.GONE);
						}
					}
					break;
				case MSG_TWITTER_USER_LIST_NO_DATA:
					findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.GONE);
					Toast.makeText(TweetsActivity.this, "Cannot load Twitter data.", Toast.LENGTH_SHORT).show();
					break;
				case MSG_TWITTER_USER_LIST_UPDATE_LISTVIEW:
					// The timeline covers the section views, and scrolling to the top keeps a
					// previous list's scroll position from carrying over.
					mUserTweetsListArrayAdapter.notifyDataSetChanged();
					findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.GONE);
					findViewById(R.id.tweets_submenu).setVisibility(View.GONE);
					findViewById(R.id.tweetspeoplelist_container).setVisibility(View.GONE);
					findViewById(R.id.userlisttweets_container).setVisibility(View.VISIBLE);
					((ListView) findViewById(R.id.userlisttweets_list)).setSelection(0);
					break;
				case MSG_TWITTER_USER_LIST_THUMB_DOWNLOADED: {
					// arg1 is the row position in mUserListTweets and obj the row view, as set by
					// UserTweetsListArrayAdapter.
					TweetItem user_tweet_item = mUserListTweets.get(msg.arg1);
					Bitmap user_tweet_bm = null;
					
					if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {	
						String thumb_url = user_tweet_item.get_user_profile_image_url();
						for (int i = 0; i < mTweetsThumbnails.size(); i++) {
							if (mTweetsThumbnails.get(i).getUrl().equalsIgnoreCase(thumb_url)) {
								user_tweet_bm = mTweetsThumbnails.get(i).getBitmap();
								break;
							}
						}
					} else {
						user_tweet_bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(user_tweet_item.get_user_profile_image_url()) + ".jpg");
					}

					View featured_row = (View) msg.obj;
					((ProgressBar) featured_row.findViewById(R.id.featuredtweetlistrowthumbnailprogressbar)).setVisibility(View.GONE);					
					ImageView imageView = (ImageView) featured_row.findViewById(R.id.featuredtweetlistrowthumbnail);
					if (user_tweet_bm != null) {
						imageView.setImageBitmap(null);
						imageView.setImageBitmap(user_tweet_bm);
					}
					break;
				}
				case MSG_TWITTER_SHOW_SHARE_DIALOG:
					// The dialog is built once by setupSharingDialog in onCreate.
					mSharingDialog.show();
					break;
				case MSG_TWITTER_FACEBOOK_POST_SUCCESSFUL:
					Toast.makeText(TweetsActivity.this, "Facebook post successful.", Toast.LENGTH_SHORT).show();
					// The shared login button may be absent; when present, its background is set
					// to match whether the Facebook session is valid.
					if (appProperties.getFacebookLoginLogoutButton() != null) {
						if (mFacebook.isSessionValid() == true)
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
						else
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
					}
					break;
				case MSG_TWITTER_FACEBOOK_POST_FAILED:
					Toast.makeText(TweetsActivity.this, "Facebook post failed. Try logging out and then logging back into Facebook from the Settings menu.", Toast.LENGTH_LONG).show();
					if (appProperties.getFacebookLoginLogoutButton() != null) {
						if (mFacebook.isSessionValid() == true)
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
						else
							appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Runs on the pool: fetch the master list, fall back to its saved copy, parse it, then start
	 * the Latest section.
	 */
	private void getTwitterMasterListData() {
		// Uses the market's own server, not the Twitter API.
		final String url = "http://" + market.getDomainName() + "/twitterMasterList";
		
		Thread t = new Thread() {
			public void run() {
				// Cleared first so a feed from an earlier run cannot be parsed.
				mTwitterMasterListFeed = null;
				
				try {
					// The inner try catches only I/O failures, so a network failure still reaches
					// the saved-copy fallback below.
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet httpget = new HttpGet(url);
						HttpResponse rs = httpclient.execute(httpget);
						// An interrupt from shutdownNow ends the task here without any message.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}

						InputStream is = rs.getEntity().getContent();

						BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
						StringBuilder sb = new StringBuilder();
						String l;

						while ((l = br.readLine()) != null) {
							sb.append(l);
						}

						mTwitterMasterListFeed = sb.toString();					
				
						httpclient.getConnectionManager().shutdown();
					} catch (IOException e) {
						// no answer from the network: the copy saved on the SD card is used below
						if (globals.ENABLE_LOGS)
							Log.e(TAG, "No answer from the server " + this);
					}
						
					// With no network result, the copy saved by an earlier successful parse is
					// used.
					if (mTwitterMasterListFeed == null) {
	        	    	String filename = "twitter_master.feed";
						if (twitter_feed_saved_on_sd_card(filename) == true) {
							mTwitterMasterListFeed = load_twitter_feed_from_sdcard(filename);
						}					
					}
					
					if (mTwitterMasterListFeed != null) {
						// Returns true only when both master_list and master_username were read.
						if (parseTwitterMasterListFeed() == true) {	
							// The first Latest load goes to the network; after one has succeeded,
							// a null feed makes MSG_TWITTER_FEATURED_LOAD_DATA show the saved
							// copy, so a launch shows saved tweets until refresh is pressed.
							if (appProperties.getFirstTimeLoadingTwitterFeaturedListFeed() == true) {
								// this the first time we're trying to load the featured section
								getTwitterFeaturedData();
							}
							else {
								mTwitterFeaturedListFeed = null;
								mMainHandler.sendEmptyMessage(MSG_TWITTER_FEATURED_LOAD_DATA);
							}
						}
					}
					else {
						// Reached only when neither the network nor a saved copy gave a master
						// list.
						mMainHandler.sendEmptyMessage(MSG_TWITTER_FEATURED_NO_DATA);
					}
					
				} catch (InterruptedException ex) {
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
	 * Called on the worker thread; reads the two master list fields and saves the feed.
	 */
	public Boolean parseTwitterMasterListFeed() {
		Boolean parsed = false;
		
		try {
			// A missing key throws JSONException, so parsed stays false and nothing is saved.
			JSONObject jsonFeed = new JSONObject(mTwitterMasterListFeed);
			mTwitterMasterList = jsonFeed.getString("master_list");
			mTwitterMasterUserName = jsonFeed.getString("master_username");

			String filename = "twitter_master.feed";
			// The copy is written only when none exists, so the saved file stays the first master
			// list parsed.
			if (twitter_feed_saved_on_sd_card(filename) == false) {
				save_twitter_feed_to_sdcard(filename, mTwitterMasterListFeed);				
			}

			parsed = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return (parsed);
	}	
	
    /**
     *****************************************************************************
     * 
     * Twitter Featured Lists (Latest)
     * 
     * This section queries the master list and displays all the Tweets for that list.
     * 
     *****************************************************************************
     */
	
	/**
	 * get the Twitter featured list data from the web server
	 */
	public void getTwitterFeaturedData() {	
        // Relies on mTwitterMasterUserName and mTwitterMasterList already set by
        // parseTwitterMasterListFeed.
        String url = "http://api.twitter.com/1/" + mTwitterMasterUserName + "/lists/" + mTwitterMasterList + "/statuses.json"; 

		Thread t = new Thread() {
			public void run() {
				// Reset first, so a failed fetch leaves null and the handler falls back to the
				// saved copy.
				mTwitterFeaturedListFeed = null;
				
				try {
	        		HttpClient httpclient = new DefaultHttpClient();		        		

					if (globals.ENABLE_LOGS)
						Log.e(TAG, "load featured tweets data from network");
	        		
	        		HttpGet httpget = new HttpGet(url);
	        		
	        		HttpResponse rs = httpclient.execute(httpget);
	        		if (Thread.interrupted()) {
	        			throw new InterruptedException();
	        		}		        		
	        		
	        		InputStream is = rs.getEntity().getContent();
	        		
	        		BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
	        		StringBuilder sb = new StringBuilder();
	        		String l;
	        		
	        		while ((l = br.readLine()) != null) {
	        			sb.append(l);
	        		}
	        		
	        		mTwitterFeaturedListFeed = sb.toString();
	        		
	        		httpclient.getConnectionManager().shutdown();
		        	
		        	// Parsing happens on the main thread in MainHandler, not on this worker.
		        	mMainHandler.sendEmptyMessage(MSG_TWITTER_FEATURED_LOAD_DATA);
		        	
	        	} catch (InterruptedException ex) {
					if (globals.ENABLE_LOGS)
						Log.e(TAG, "Interrupted by InterruptedException " + this);
					
	        	} catch (Exception e) {
					if (globals.ENABLE_LOGS)
			    		Log.e(TAG, "Interrupted by Exception " + this);
					// no feed: the handler falls back to the copy saved on the SD card
					mMainHandler.sendEmptyMessage(MSG_TWITTER_FEATURED_LOAD_DATA);
	        	}
			}
		};
		
    	// Refresh calls this too, so several fetches can run at once, each writing
    	// mTwitterFeaturedListFeed.
    	mExecutorService.execute(t);
	}
	
	/**
	 * parse the loaded Twitter feed and populate the objects used by this view
	 */
	private void parseTwitterFeaturedListFeed() {
		// Runs on the main thread from MainHandler; fills mFeaturedTweets, starts photo downloads
		// and saves the feed.
		JSONArray jsonTweets;
		String filename = "twitter_featured.feed";
		
		try {
			// Cleared first, so a parse that fails half-way leaves only the tweets read before the
			// error.
			mFeaturedTweets.clear();
			
			// The feed must be a JSON array of tweets; an error object from the server throws here
			// and is handled in the catch below.
			jsonTweets = new JSONArray(mTwitterFeaturedListFeed);
			
			for (int i = 0; i<jsonTweets.length(); i++) {
				JSONObject jsonTweet = jsonTweets.getJSONObject(i);	
				TweetItem tweet = new TweetItem();
				
				// parse this tweet's data 
				tweet.set_created_at(jsonTweet.getString("created_at"));
				tweet.set_text(jsonTweet.getString("text"));
				
				JSONObject jsonTweetUser = jsonTweet.getJSONObject("user");
				tweet.set_user_screen_name(jsonTweetUser.getString("screen_name"));
				String thumb_url = jsonTweetUser.getString("profile_image_url");
				tweet.set_user_profile_image_url(thumb_url);
				tweet.set_user_name(jsonTweetUser.getString("name"));
				tweet.set_user_description(jsonTweetUser.getString("description"));
				tweet.set_user_url(jsonTweetUser.getString("url"));
				tweet.set_user_location(jsonTweetUser.getString("location"));
				tweet.set_id(jsonTweet.getString("id"));
				
				// Each listed field is required; a missing one throws and sends the whole feed to
				// the error path.
				mFeaturedTweets.add(tweet);

				// pull the tweet thumbnail
				Boolean available = false;
				// Availability is checked in the in-memory cache unless storage is both available
				// and writable, and then by the saved file's existence.
				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
					for (int index = 0; index < mTweetsThumbnails.size(); index++) {
						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
							available = true;
							break;
						}
					}
				} else {
					available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
				}
				
				// Photos already present are not downloaded again; rows draw them through the
				// adapter.
				if (available == false) {
					Thumbnail thumb = new Thumbnail();
					
					if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) { 						
					} else {
						thumb.setUrl(thumb_url);
						thumb.setDownloaded(false);
						// The placeholder goes in before the download starts, so a later tweet by
						// the same author in this loop finds the URL and starts no second
						// download; in file mode, availability depends only on the file being
						// written.
						mTweetsThumbnails.add(thumb);
					}
					// In file mode this Thumbnail is never registered, and the download task does
					// not touch it.
					final Thumbnail thumb_copy = thumb;
					
					Thread getImageT = new Thread(new Runnable() {
						@SuppressWarnings("synthetic-access")
						public void run() {
							try {
								HttpGet httpRequest = new HttpGet(thumb_url);
								HttpClient httpclient = new DefaultHttpClient();
								HttpResponse response = httpclient.execute(httpRequest);
								if (Thread.interrupted()) {
									throw new InterruptedException();
								}

								HttpEntity entity = response.getEntity();
								BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
								InputStream instream = bufHttpEntity.getContent();

								Bitmap bm = BitmapFactory.decodeStream(instream);
								httpclient.getConnectionManager().shutdown();

								// In file mode the photo is written and then recycled by
								// save_twitter_profile_photo, so rows decode it from the file; in
								// memory mode the bitmap is kept on the placeholder.
								if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
									save_twitter_profile_photo(bm, next.getMd5Hash(thumb_url) + ".jpg");									
								} 
								else {
									thumb_copy.setDownloaded(true);
									thumb_copy.setBitmap(null);
									thumb_copy.setBitmap(bm);
								}								
								
								// Each finished photo triggers a redraw, which is how rows replace
								// their spinners.
								mMainHandler.sendEmptyMessage(MSG_TWITTER_FEATURED_UPDATE_LISTVIEW);
								
							} catch (InterruptedException ex) {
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
			
			// save the twitter featured feed on the SD card
			save_twitter_feed_to_sdcard(filename, mTwitterFeaturedListFeed);
				
			// clear the featured tweets data
			mTwitterFeaturedListFeed = "";
 			
			// Later launches now show the saved Latest feed first, as getTwitterMasterListData
			// checks this flag.
			appProperties.setFirstTimeLoadingTwitterFeaturedListFeed(false);
		
			// Redraws the list with the new tweets and hides the spinner.
			mMainHandler.sendEmptyMessage(MSG_TWITTER_FEATURED_UPDATE_LISTVIEW);
			
		} catch (JSONException e1) {
			e1.printStackTrace();

			// The server reports failures as an object with an error string; that string becomes
			// the toast text.
			try {
				JSONObject jsonError = new JSONObject(mTwitterFeaturedListFeed);	
				mJsonErrorMessage = jsonError.getString("error");
				
				// clear the featured tweets data
				mTwitterFeaturedListFeed = "";

				mMainHandler.sendEmptyMessage(MSG_TWITTER_RECEIVED_JSON_ERROR);
				
			} catch (JSONException e) {
				// Neither an array nor an error object, so a generic message is shown.
				mJsonErrorMessage = "Error loading tweets.";
				mMainHandler.sendEmptyMessage(MSG_TWITTER_RECEIVED_JSON_ERROR);
			}
			
			// After an error, the last saved Latest feed still fills the list if one exists.
			if (twitter_feed_saved_on_sd_card(filename) == true) {
				parseTwitterFeaturedListFeedFromSDCard();			
			}
		}
	}

	/**
	 * load the Twitter featured list feed from the SD card cache and parse it to populate the objects used by this Activity
	 */
	private void parseTwitterFeaturedListFeedFromSDCard() {
		JSONArray jsonTweets;
		String filename = "twitter_featured.feed";
		
		// The load returns an empty string when storage is unavailable or the read fails; the
		// array parse then throws, and the list stays empty after the clear below.
		mTwitterFeaturedListFeed = load_twitter_feed_from_sdcard(filename);
		
		try {
			// Same fields as the network parse, but no photo downloads start here, so rows show
			// only photos cached earlier.
			mFeaturedTweets.clear();
			
			jsonTweets = new JSONArray(mTwitterFeaturedListFeed);
			
			for (int i = 0; i<jsonTweets.length(); i++) {
				JSONObject jsonTweet = jsonTweets.getJSONObject(i);	
				
				TweetItem tweet = new TweetItem();
				
				// parse this tweet's data 
				tweet.set_created_at(jsonTweet.getString("created_at"));
				tweet.set_text(jsonTweet.getString("text"));
				
				JSONObject jsonTweetUser = jsonTweet.getJSONObject("user");
				tweet.set_user_screen_name(jsonTweetUser.getString("screen_name"));
				tweet.set_user_profile_image_url(jsonTweetUser.getString("profile_image_url"));
				tweet.set_user_name(jsonTweetUser.getString("name"));
				tweet.set_user_description(jsonTweetUser.getString("description"));
				tweet.set_user_url(jsonTweetUser.getString("url"));
				tweet.set_user_location(jsonTweetUser.getString("location"));
				tweet.set_id(jsonTweet.getString("id"));
				
				mFeaturedTweets.add(tweet);
			} 
			
			// clear the featured tweets data
			mTwitterFeaturedListFeed = "";

 			// The feed field is left as an empty string, not null, once parsed.
 			mMainHandler.sendEmptyMessage(MSG_TWITTER_FEATURED_UPDATE_LISTVIEW);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * initialize the Twitter featured list view
	 */
	private void init_featured_tweets_view() {	
		// Called once from onCreate; the adapter stays bound to mFeaturedTweets for the activity's
		// life.
		ListView listView = (ListView) findViewById(R.id.tweetsfeaturedlist);
		
		mFeaturedTweetsListArrayAdapter = new FeaturedTweetsListArrayAdapter(this, R.layout.featuredtweetlistrow, mFeaturedTweets);
		listView.setAdapter(mFeaturedTweetsListArrayAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Tells the detail view, the next button and sharing that the index refers to
				// mFeaturedTweets.
				mTweetDetailType = TWEET_DETAIL_TYPE_FEATURED;
				mSelectedTweet = mFeaturedTweets.get(position);
				// The row position travels in arg1 and becomes mShownDetailTweetIndex in the
				// handler.
				Message m = mMainHandler.obtainMessage(MSG_TWITTER_DETAIL_SHOW_VIEW, position, 0);
				mMainHandler.sendMessage(m);
            	
                if (globals.ENABLE_OAM) {
                	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Latest / " + mSelectedTweet.get_text();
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
		// A transparent cache hint keeps the list background from showing a solid colour while
		// scrolling.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
		listView.setDrawSelectorOnTop(false);
	}
	
    /**
     * Draws a Latest row from a TweetItem; it starts no downloads, relying on
     * parseTwitterFeaturedListFeed for them and on MSG_TWITTER_FEATURED_UPDATE_LISTVIEW to redraw
     * once a photo arrives.
     */
    class FeaturedTweetsListArrayAdapter extends ArrayAdapter<TweetItem> {
    	
    	private ArrayList<TweetItem> items;
    	private Context mContext;
    	
    	private class ViewHolder {
    		TextView user_screen_name;
    		TextView created_at;
    		TextView text;
    	    ImageView thumbnail;
    	    ProgressBar pb;
    	}
    	
        public FeaturedTweetsListArrayAdapter(Context context, int textViewResourceId, ArrayList<TweetItem> items) {
        	super(context, textViewResourceId, items);
        	this.items = items;
        	mContext = context;
        }
        
        /**
         * Runs on the main thread for each visible row; a recycled row keeps its ViewHolder in the
         * view's tag.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.featuredtweetlistrow, null);
                holder = new ViewHolder();

                holder.user_screen_name = (TextView) convertView.findViewById(R.id.featuredtweetlistrowuserscreenname);
                holder.created_at = (TextView) convertView.findViewById(R.id.featuredtweetlistrowcreated_at);
                holder.text = (TextView) convertView.findViewById(R.id.featuredtweetlistrowtext);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.featuredtweetlistrowthumbnail);
                holder.pb = (ProgressBar)  convertView.findViewById(R.id.featuredtweetlistrowthumbnailprogressbar);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            TweetItem item = items.get(position);
            
            if (item != null) {
            	holder.user_screen_name.setText(item.get_user_screen_name());
            	// format_tweet_date turns the feed's timestamp into a relative age such as "5
            	// minutes ago".
            	holder.created_at.setText(format_tweet_date(item.get_created_at()));
            	holder.text.setText(item.get_text());
                
                String thumb_url = item.get_user_profile_image_url();
                // a recycled row shows nothing of its former tweet until this one's photo is there
                holder.pb.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(null);
                if (thumb_url != null) {

    				// After the loop, index is the position of the matching cache entry, used
    				// below only in memory mode.
    				Boolean available = false;
    				int index = 0;
    				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
    					for (index = 0; index < mTweetsThumbnails.size(); index++) {
    						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
    							available = true;
    							break;
    						}
    					}
    				} else {
    					available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
    				}

                	// The spinner is hidden once the photo is known, before the bitmap itself is
                	// fetched.
                	if (available == true) {
						holder.pb.setVisibility(View.GONE);
						Bitmap bm;
						
						// specified photo already exists 
						if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
							// A file-mode photo is decoded from its saved file on every draw of
							// the row.
							bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(item.get_user_profile_image_url()) + ".jpg");	                								                			
						} else
							if (mTweetsThumbnails.get(index).getDownloaded()) {
								// In memory mode, a placeholder whose download has not finished
								// yields no bitmap, and the row stays blank.
								bm = mTweetsThumbnails.get(index).getBitmap();
							} else {
								bm = null;
							}
						if (bm != null) {
							holder.thumbnail.setImageBitmap(null);
							holder.thumbnail.setImageBitmap(bm);					        	
						}
					}
				}
			}

	            return convertView;
	        }
	        
	}

	/**
	 ****************************************************************************
	 * 
	 * Facebook methods
	 * 
	 ****************************************************************************
	 */
	
	private final class LoginDialogListener implements Facebook.DialogListener {
		/**
		 * Called by the Facebook SDK after authorize; a share that waited for login is posted
		 * here.
		 */
		public void onComplete(Bundle values) {
	    	if (globals.ENABLE_LOGS)
	    		Log.e(TAG, "--- Facebook --- Login successfull");
			// The flag is cleared before posting, so one login leads to at most one post.
			if (mFacebookPostAfterLogin == true) {
				mFacebookPostAfterLogin = false;
				facebook_post();
			}
		}

		/**
		 * Login failures, errors and cancels are all passed to SessionEvents.onLoginError with a
		 * message.
		 */
		public void onFacebookError(FacebookError error) {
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
     * Listener for the post dialog opened by facebook_post.
     */
    public class SampleDialogListener extends BaseDialogListener {

        @SuppressWarnings("synthetic-access")
        public void onComplete(Bundle values) {
            // A post_id in the result means the post was made; without it the failure message is
            // sent.
            final String postId = values.getString("post_id");
            if (postId != null) {
            	if (globals.ENABLE_LOGS)
            		Log.e(TAG, "--- Facebook --- Post successfull, post_id = " + postId);
            	
            	mMainHandler.sendEmptyMessage(MSG_TWITTER_FACEBOOK_POST_SUCCESSFUL);
            } else {
            	if (globals.ENABLE_LOGS)
            		Log.e(TAG, "--- Facebook --- Post failed");
            	mMainHandler.sendEmptyMessage(MSG_TWITTER_FACEBOOK_POST_FAILED);
            }
        }

        /**
         * Errors from the post dialog produce no message.
         */
        public void onFacebookError(FacebookError error) {
        }

        @Override
        public void onError(DialogError e) {
        }
    }
	
    private void facebook_login() {
    	// Permissions come from globals.FBPERMISSIONS and the app id from the market.
    	mFacebook.authorize(findViewById(R.id.tweets_container).getContext(), market.getFacebookAppId(), globals.FBPERMISSIONS, new LoginDialogListener());        	
	}
	
    
    private void facebook_post() { 
    	
    	Bundle b = new Bundle(); 
    	// The attachment JSON is built by the Facebook share entry of the sharing dialog before
    	// this is called.
    	b.putString("attachment", mFacebookPostAttachment);
    	mFacebook.dialog(findViewById(R.id.tweets_container).getContext(), "stream.publish", b, new SampleDialogListener());    	
	}

	
    /**
     *****************************************************************************
     * 
     * Twitter People
     * 
     * This section displays the people listed in the feed loaded from the web server.
     * 
     *****************************************************************************
     */

	private void init_people_tweets_view() {
		// Called on the main thread by MSG_TWITTER_PEOPLE_CREATE_LISTVIEW; each call builds a
		// fresh SectionedAdapter from mTwitterPeopleItems.
		mTwitterPeopleSectionedAdapter = new SectionedAdapter() {
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				View result = convertView;

				if (convertView == null) {
					result = getLayoutInflater().inflate(R.layout.twitterpeopleitemlistrow, null);
				}

				((TextView) result.findViewById(R.id.header_row)).setText(caption);

				return(result);
			}
		};
		
		// Cleared so repeated creation after a refresh does not pile up adapters.
		mTwitterPeopleItemsAdapters.clear();
        for (int i=0; i<mTwitterPeopleItems.size(); i++) {
        	TwitterPeopleItem item = mTwitterPeopleItems.get(i);
        	TwitterPeopleItemsListArrayAdapter adapter = new TwitterPeopleItemsListArrayAdapter(
    			this, R.layout.twitterpeopleitemlistrow, item.getItems());
        	// Sections are added in mTwitterPeopleItems order, so section i here is entry i there.
        	mTwitterPeopleSectionedAdapter.addSection(item.get_name(), adapter);
        	mTwitterPeopleItemsAdapters.add(adapter);
        }

		ListView listView = (ListView) findViewById(R.id.tweetspeoplelist);
		listView.setAdapter(mTwitterPeopleSectionedAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The map resolves a row to section and item: with sections of 2 and 1 people, row
				// 4 maps to section 1, item 0, since rows 0 and 3 are headers.
				int section_index = mTwitterPeopleSectionedListMap.get(position).get_section_index();
				int item_index = mTwitterPeopleSectionedListMap.get(position).get_item_index();
				String user = mTwitterPeopleItems.get(section_index).getItems().get(item_index).get_username();

				if (globals.ENABLE_LOGS)
					Log.e(TAG, "section=" + section_index + " item=" + item_index + " user=" + user);
					
				((TextView) findViewById(R.id.userlisttweets_sectionbanner)).setText(user.toUpperCase());
				
				// The spinner stays until the timeline shows or a no-data or error message hides
				// it.
				findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.VISIBLE);
	    		mSelectedTweetsListUser = user;       		
	    		// false lets a saved copy of this timeline be used before the network.
	    		getTwitterUserListData(false);

                if (globals.ENABLE_OAM) {
                	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Sections / " + mSelectedTweetsListUser;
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
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
		listView.setDrawSelectorOnTop(false);

	}
    
    /**
     * Fetches the shared People and Lists feed; the lock keeps this task and getTwitterListsData
     * from using mTwitterPeopleListFeed at the same time.
     */
    public void getTwitterPeopleData() {	
		// Same endpoint as getTwitterListsData; one feed carries both the people and the lists
		// arrays.
		final String url = "http://" + market.getDomainName() + "/twitter";
		
		Thread t = new Thread() {
			public void run() {
				// Held for the fetch, the parse and the profile scheduling, so the other section's
				// task waits.
				synchronized (mTwitterPeopleListFeedLock) {
					mTwitterPeopleListFeed = null;
				
					try {
						try {
							HttpClient httpclient = new DefaultHttpClient();
							HttpGet httpget = new HttpGet(url);
							HttpResponse rs = httpclient.execute(httpget);
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							InputStream is = rs.getEntity().getContent();

							BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
							StringBuilder sb = new StringBuilder();
							String l;

							while ((l = br.readLine()) != null) {
								sb.append(l);
							}

							mTwitterPeopleListFeed = sb.toString();					
				
							httpclient.getConnectionManager().shutdown();
						} catch (IOException e) {
							// no answer from the network: the copy saved on the SD card is used below
							if (globals.ENABLE_LOGS)
								Log.e(TAG, "No answer from the server " + this);
						}
					
						// An already parsed section drops the new feed, which is why refresh
						// clears mTwitterPeopleFeedParsed.
						if (mTwitterPeopleFeedParsed == false) {
							if (mTwitterPeopleListFeed != null) {
								parseTwitterPeopleFeed();
							} else {
		        	        	String filename = "twitter_people_lists.feed";
								if (twitter_feed_saved_on_sd_card(filename) == true) {
									mTwitterPeopleListFeed = load_twitter_feed_from_sdcard(filename);
									parseTwitterPeopleFeed();
								}
								else {
									mMainHandler.sendEmptyMessage(MSG_TWITTER_PEOPLE_NO_DATA);
								}
							}
						} else {
							// The dropped feed is cleared so the Lists task cannot mistake it for
							// its own.
							mTwitterPeopleListFeed = null;
						}
						// The list view is created and refreshed only until
						// MSG_TWITTER_PEOPLE_UPDATE_LISTVIEW marks it loaded.
						if (mTwitterPeopleItemsLoaded == false) {
							mMainHandler.sendEmptyMessage(MSG_TWITTER_PEOPLE_CREATE_LISTVIEW);
							mMainHandler.sendEmptyMessage(MSG_TWITTER_PEOPLE_UPDATE_LISTVIEW);
						}
						
					} catch (InterruptedException ex) {
						if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by InterruptedException " + this);

					} catch (Exception e) {
						if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by Exception " + this);
					}

				}
			}	
		};
		
		mExecutorService.execute(t);
	}
	
	/**
	 * Runs on the worker thread under the feed lock; rebuilds the People sections and row map,
	 * saves the feed and starts the profile loads.
	 */
	private void parseTwitterPeopleFeed() {
		JSONArray jsonPeopleItems;
		JSONArray jsonPeopleItemItems;
		
		try {
			// clear the People sectioned list arraylists
			for (int i = 0; i<mTwitterPeopleItems.size(); i++) {
				// Each section's items are cleared before the sections themselves.
				mTwitterPeopleItems.get(i).getItems().clear();
			}
			mTwitterPeopleItems.clear();
			mTwitterPeopleSectionedListMap.clear();

			// The root must be an object with a people array; each entry has a name and an items
			// array of uuid, username and type.
			JSONObject jsonRoot = new JSONObject(mTwitterPeopleListFeed);
			
			jsonPeopleItems = jsonRoot.getJSONArray("people");	

			if (jsonPeopleItems == null) {
				return;
			}
			
			// Starts at -1 so the first non-empty section gets 0; for people [A with 0 items, B
			// with 2], B becomes section 0 and A is left out.
			int section_index = -1;
			for (int i = 0; i<jsonPeopleItems.length(); i++) {
				JSONObject jsonPeopleItem = jsonPeopleItems.getJSONObject(i);	
				TwitterPeopleItem people_item = new TwitterPeopleItem();
				people_item.set_name(jsonPeopleItem.getString("name"));
					
				jsonPeopleItemItems = new JSONArray(jsonPeopleItem.getString("items"));
				if (jsonPeopleItemItems.length() > 0) {
					section_index++;
					
					// A blank map entry stands for the section's header row, so row positions line
					// up with the map.
					SectionedListMapItem sectionMapItem = new SectionedListMapItem();
					mTwitterPeopleSectionedListMap.add(sectionMapItem);
					
					for (int j = 0; j<jsonPeopleItemItems.length(); j++) {
						SectionedListMapItem itemMapItem = new SectionedListMapItem();
						// Each item's map entry records its section and its position in that
						// section.
						itemMapItem.set_section_index(section_index);
						itemMapItem.set_item_index(j);
						mTwitterPeopleSectionedListMap.add(itemMapItem);
						
						JSONObject jsonPeopleItemItem = jsonPeopleItemItems.getJSONObject(j);
						TwitterPeopleItemItem people_item_item = new TwitterPeopleItemItem();
						people_item_item.set_uuid(jsonPeopleItemItem.getString("uuid"));
						people_item_item.set_username(jsonPeopleItemItem.getString("username"));
						people_item_item.set_type(jsonPeopleItemItem.getString("type"));
						people_item.getItems().add(people_item_item);
						
						if (globals.ENABLE_LOGS)
							Log.e(TAG, "section=" + section_index + " item=" + j + " user=" + jsonPeopleItemItem.getString("username"));
					}
					
					// Only non-empty sections are added, keeping positions here equal to
					// section_index.
					mTwitterPeopleItems.add(people_item);
				}
			}
			
			// save the twitter people lists feed on the SD card
			save_twitter_feed_to_sdcard("twitter_people_lists.feed", mTwitterPeopleListFeed);
				
			// clear the twitter people lists data
			mTwitterPeopleListFeed = null; 
 			
			// Marks the feed parsed, so later fetches drop their copy until a refresh clears the
			// flag.
			mTwitterPeopleFeedParsed = true;

			// Counts every person across sections, the target for show_twitter_people_list.
			int count = 0;
			for (int i = 0; i<mTwitterPeopleItems.size(); i++) {
				for (int j = 0; j<mTwitterPeopleItems.get(i).getItems().size(); j++) {
					count = count + 1;
				}
			}
			mTwitterPeopleItemsItemsCount = count;

			// Profile loads start only after the count is set, since each finishing load compares
			// against it.
			getTwitterPeopleFeedProfilesData();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each person, reads the saved profile or fetches it, then makes sure the photo is cached;
	 * each completed path calls show_twitter_people_list once for that person.
	 */
	private void getTwitterPeopleFeedProfilesData() {
		
		// The running count restarts with every parse.
		mTwitterPeopleItemsItemsRunningCount = 0;
		for (int i = 0; i<mTwitterPeopleItems.size(); i++) {
			for (int j = 0; j<mTwitterPeopleItems.get(i).getItems().size(); j++) {
				TwitterPeopleItemItem people_item_item = mTwitterPeopleItems.get(i).getItems().get(j);
				// One saved profile file per username.
				String twitter_profile_filename = "twitter_profile_" + people_item_item.get_username() + ".feed";
				if (twitter_feed_saved_on_sd_card(twitter_profile_filename) == true) {
					String feed = load_twitter_feed_from_sdcard(twitter_profile_filename);
					if (feed != null) {
						try {
							JSONObject jsonProfile = new JSONObject(feed);
							people_item_item.set_name(jsonProfile.getString("name"));
							people_item_item.set_user_profile_image_url(jsonProfile.getString("profile_image_url"));
							// Marking the profile loaded lets the row adapter show the full name
							// and photo.
							people_item_item.set_profile_data_loaded(true);
							
			                String thumb_url = people_item_item.get_user_profile_image_url();
			                if (thumb_url != null) {

			    				Boolean available = false;
			    				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
			    					for (int index = 0; index < mTweetsThumbnails.size(); index++) {
			    						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
			    							available = true;
			    							break;
			    						}
			    					}
			    				} else {
			    					available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
			    				}

			                	// A photo not yet cached is downloaded, and the person is counted
			                	// after the download.
			                	if (available == false) {
			                		Thumbnail thumb = new Thumbnail();
			                		// In file mode the Thumbnail is a throwaway; only memory mode
			                		// records the placeholder.
			                		if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) { 						
			                		} else {
			                			thumb.setUrl(thumb_url);
			                			thumb.setDownloaded(false);
			                			mTweetsThumbnails.add(thumb);
			                		}
			                		
			                		final Thumbnail thumb_copy = thumb;
			                		Thread getImageT = new Thread(new Runnable() {
			                			@SuppressWarnings("synthetic-access")
			                			public void run() {
			                				try {
			                					HttpGet httpRequest = new HttpGet(thumb_url);
			                					HttpClient httpclient = new DefaultHttpClient();
			                					HttpResponse response = httpclient.execute(httpRequest);
			                					if (Thread.interrupted()) {
			                						throw new InterruptedException();
			                					}

			                					HttpEntity entity = response.getEntity();
			                					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			                					InputStream instream = bufHttpEntity.getContent();

			                					Bitmap bm = BitmapFactory.decodeStream(instream);
			                					httpclient.getConnectionManager().shutdown();

			             						// save the photo to the SD card
			                					if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
			                						save_twitter_profile_photo(bm, next.getMd5Hash(thumb_url) + ".jpg");	                								
			                					} 
			                					else {
			                						thumb_copy.setDownloaded(true);
			                						thumb_copy.setBitmap(null);
			                						thumb_copy.setBitmap(bm);
			                					}
			            
			                                	// Counted after the photo is saved or cached.
			                                	show_twitter_people_list();

			                				} catch (InterruptedException ex) {
			                					if (globals.ENABLE_LOGS)
			                						Log.e(TAG, "Interrupted by InterruptedException " + this);
			                					
			                				} catch (Exception e) {
			                					if (globals.ENABLE_LOGS)
			                			    		Log.e(TAG, "Interrupted by Exception " + this);
			                					// A failed download still counts, so the People list
			                					// can still be revealed.
			                					show_twitter_people_list();
			                				}
			                			}	
			                		});

			                		mExecutorService.execute(getImageT);
			                	} else {
                                	// The photo was already cached, so the person is counted at
                                	// once.
                                	show_twitter_people_list();
			                	}
			                }
						} catch (JSONException e) {
							e.printStackTrace();
							
							// A saved profile that fails to parse is fetched again from the
							// network.
							get_profile_info_data(people_item_item, twitter_profile_filename);
						}
					}
				} else {
					
					// No saved profile yet, so it is fetched.
					get_profile_info_data(people_item_item, twitter_profile_filename);
				}
			}
		}
	}
	
	/**
	 * Fetches one person's profile on the pool, saves it for later launches and caches its photo,
	 * counting the person once done.
	 */
	private void get_profile_info_data(final TwitterPeopleItemItem people_item_item_copy, final String twitter_profile_filename) {
		// The username is trimmed so stray spaces from the feed do not end up in the URL.
		final String url = "http://www.twitter.com/users/show/" + people_item_item_copy.get_username().trim() + ".json";
		
		Thread t = new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(url);
					HttpResponse rs = httpclient.execute(httpget);
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					InputStream is = rs.getEntity().getContent();

					BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
					StringBuilder sb = new StringBuilder();
					String l;

					while ((l = br.readLine()) != null) {
						sb.append(l);
					}

					String feed = sb.toString();
								
					httpclient.getConnectionManager().shutdown();
				
					// Marked loaded before parsing, so a body that fails to parse still marks the
					// row loaded, with the name and photo URL left as they were.
					people_item_item_copy.set_profile_data_loaded(true);
						
					if (feed != null) {
                        					
						JSONObject jsonProfile;
						try {
							jsonProfile = new JSONObject(feed);
							people_item_item_copy.set_name(jsonProfile.getString("name"));
							people_item_item_copy.set_user_profile_image_url(jsonProfile.getString("profile_image_url"));

							// The profile is saved only after both fields parse, so the next
							// launch reads it instead of the network.
							save_twitter_feed_to_sdcard(twitter_profile_filename, feed);
						} catch (JSONException e) {
							e.printStackTrace();
						}
							
		                final String thumb_url = people_item_item_copy.get_user_profile_image_url();
		                if (thumb_url != null) {

		    				Boolean available = false;
		    				
		    				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
		    					for (int index = 0; index < mTweetsThumbnails.size(); index++) {
		    						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
		    							available = true;
		    							break;
		    						}
		    					}
		    				} else {
		    					available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
		    				}

		                	if (available == false) {
		                		Thumbnail thumb = new Thumbnail();
		                		
		                		if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {                								
		                			// In file mode the download task does not touch the Thumbnail,
		                			// so none is kept.
		                			thumb = null;
		                		} else {
		                			thumb.setUrl(thumb_url);
		                			thumb.setDownloaded(false);
		                			mTweetsThumbnails.add(thumb);
		                		}
		                		
		                		final Thumbnail thumb_copy = thumb;
		                		Thread getImageT = new Thread(new Runnable() {
		                			@SuppressWarnings("synthetic-access")
		                			public void run() {
		                				try {
		                					HttpGet httpRequest = new HttpGet(thumb_url);
		                					HttpClient httpclient = new DefaultHttpClient();
		                					HttpResponse response = httpclient.execute(httpRequest);
		                					if (Thread.interrupted()) {
		                						throw new InterruptedException();
		                					}

		                					HttpEntity entity = response.getEntity();
		                					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		                					InputStream instream = bufHttpEntity.getContent();

		                					Bitmap bm = BitmapFactory.decodeStream(instream);
		                					httpclient.getConnectionManager().shutdown();

		                					// save the photo to the SD card
		                					if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
		                						save_twitter_profile_photo(bm, next.getMd5Hash(thumb_url) + ".jpg");				                									
		                					} 
		                					else {
		                						thumb_copy.setDownloaded(true);
		                						thumb_copy.setBitmap(null);
		                						thumb_copy.setBitmap(bm);
		                					}
		
     	                                // Counted once the photo is saved or cached.
     	                                show_twitter_people_list();

		                				} catch (InterruptedException ex) {
		                					if (globals.ENABLE_LOGS)
		                						Log.e(TAG, "Interrupted by InterruptedException " + this);
		                					
		                				} catch (Exception e) {
		                					if (globals.ENABLE_LOGS)
		                			    		Log.e(TAG, "Interrupted by Exception " + this);
		                					show_twitter_people_list();
		                				}
		                			}	
		                		});

		                		mExecutorService.execute(getImageT);
		                	}
                            else {
                            	show_twitter_people_list();
                            
                            }
		                }
                        else {
                        	show_twitter_people_list();
                        }
					}
                    else {
                        show_twitter_people_list();
                                
                    }
				} catch (InterruptedException ex) {
					if (globals.ENABLE_LOGS)
						Log.e(TAG, "Interrupted by InterruptedException " + this);

				} catch (Exception e) {
					if (globals.ENABLE_LOGS)
						Log.e(TAG, "Interrupted by Exception " + this);
					// a profile that cannot be loaded still counts, or the list would stay hidden
					show_twitter_people_list();
				}
			}	
		};

		mExecutorService.execute(t);
	}
	
	// thumbnail threads count here at once, so one at a time
	private synchronized void show_twitter_people_list() {
		// Called from many download threads at once, hence synchronized; with 5 people, the fifth
		// call sends MSG_TWITTER_PEOPLE_HIDE_TWIRLY.
		mTwitterPeopleItemsItemsRunningCount += 1;
		if (mTwitterPeopleItemsItemsRunningCount == mTwitterPeopleItemsItemsCount) { 
			mMainHandler.sendEmptyMessage(MSG_TWITTER_PEOPLE_HIDE_TWIRLY);
		}
	}
	
    /**
     * Draws a person row; the list view becomes visible only when every person has counted in, so
     * this adapter is not redrawn on each photo.
     */
    class TwitterPeopleItemsListArrayAdapter extends ArrayAdapter<TwitterPeopleItemItem> {
    	
    	private ArrayList<TwitterPeopleItemItem> items;
    	private Context mContext;
    	
    	private class ViewHolder {
    		TextView fullname;
    		TextView name;
    	    ImageView thumbnail;
    	    ProgressBar pb;
    	}
    	
        public TwitterPeopleItemsListArrayAdapter(Context context, int textViewResourceId, ArrayList<TwitterPeopleItemItem> items) {
        	super(context, textViewResourceId, items);
        	this.items = items;
        	mContext = context;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.twitterpeopleitemlistrow, null);
                holder = new ViewHolder();

                holder.fullname = (TextView) convertView.findViewById(R.id.twitterpeopleitemlistrow_somecrap);
                holder.name = (TextView) convertView.findViewById(R.id.twitterpeopleitemlistrowusername);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.twitterpeopleitemlistrowthumbnail);
                holder.pb = (ProgressBar)  convertView.findViewById(R.id.twitterpeopleitemlistrowthumbnailprogressbar);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // items is the list of one People section, set when the section was added.
            TwitterPeopleItemItem item = items.get(position);
            
            if (item != null) {
            	// The username shows at once; full name and photo wait for the profile load.
            	holder.name.setText(item.get_username());
            	
            	if (item.get_profile_data_loaded()) {
            		holder.fullname.setText(item.get_name());
            		
	            	// A person without a photo URL shows a transparent image.
	            	if (item.get_user_profile_image_url() == null) {
	                	holder.thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
	            	} else {
	            		Bitmap current_bm = null;
	
	            		Boolean available = false;
	    				int index = 0;
	    				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
	    					for (index = 0; index < mTweetsThumbnails.size(); index++) {
	    						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(item.get_user_profile_image_url())) {
	    							available = true;
	    							break;
	    						}
	    					}
	    				} else {
	    					available = twitter_profile_photo_saved(next.getMd5Hash(item.get_user_profile_image_url()) + ".jpg");
	    				}

	            		// The spinner is hidden only when the photo can be drawn: from its file in
	            		// file mode, or from a finished download in memory mode.
	            		if (available == true) {
		    				if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
								holder.pb.setVisibility(View.GONE);
								current_bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(item.get_user_profile_image_url()) + ".jpg");	                								                			
		   					} else
		    				if (mTweetsThumbnails.get(index).getDownloaded()) {
		    					holder.pb.setVisibility(View.GONE);
		    					current_bm = mTweetsThumbnails.get(index).getBitmap();
		    				}
		    			
		    			if (current_bm != null) {
		            			holder.thumbnail.setImageBitmap(null);
		            			holder.thumbnail.setImageBitmap(current_bm);					        	
		    			}
	            		}
	            	}
            	}
            }
            
            return (convertView);
        }
	        
	}
    
    /*
     *****************************************************************************
     * 
     * Twitter Lists
     * 
     *****************************************************************************
     */

	private void init_lists_tweets_view() {
		// Called on the main thread by MSG_TWITTER_LISTS_CREATE_LISTVIEW; builds the Lists
		// sections from mTwitterListItems.
		mTwitterListSectionedAdapter = new SectionedAdapter() {
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				View result = convertView;

				if (convertView == null) {
					result = getLayoutInflater().inflate(R.layout.twitterlistitemlistrow, null);
				}

				((TextView) result.findViewById(R.id.header_row)).setText(caption);

				return(result);
			}
		};
		
		for (int i=0; i<mTwitterListItems.size(); i++) {
        	TwitterListItem item = mTwitterListItems.get(i);
        	TwitterListItemsListArrayAdapter adapter = new TwitterListItemsListArrayAdapter(
    			this, R.layout.twitterlistitemlistrow, item.getItems());
        	// Each adapter learns its section index so its photo messages can locate the item in
        	// mTwitterListItems.
        	adapter.setSectionIndex(i);
        	mTwitterListSectionedAdapter.addSection(item.get_name(), adapter);
        }

		ListView listView = (ListView) findViewById(R.id.tweetslistslist);
		listView.setAdapter(mTwitterListSectionedAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Same row-to-item mapping as the People tab, using mTwitterListsSectionedListMap.
				int section_index = mTwitterListsSectionedListMap.get(position).get_section_index();
				int item_index = mTwitterListsSectionedListMap.get(position).get_item_index();
				String user = mTwitterListItems.get(section_index).getItems().get(item_index).get_username();
				String list_id = mTwitterListItems.get(section_index).getItems().get(item_index).get_list_id();

				((TextView) findViewById(R.id.userlisttweets_sectionbanner)).setText(user.toUpperCase());
				
				findViewById(R.id.tweetsloading_listprogressbar).setVisibility(View.VISIBLE);
	    		mSelectedTweetsListUser = user;       		
	    		mSelectedTweetsListListId = list_id;       		
	    		// mTwitterInListsSubsection was set by the Lists tab click, so this loads the
	    		// list's statuses rather than a user timeline.
	    		getTwitterUserListData(false);

                if (globals.ENABLE_OAM) {
                	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Lists / " + mSelectedTweetsListUser + " / " + mSelectedTweetsListListId;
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
		listView.setCacheColorHint(Color.TRANSPARENT);

		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
		listView.setDrawSelectorOnTop(false);
	}

    /**
     * Same flow as getTwitterPeopleData for the Lists section, without the profile prefetch; rows
     * load profiles lazily in their adapter.
     */
    public void getTwitterListsData() {	
		final String url = "http://" + market.getDomainName() + "/twitter";
		
		Thread t = new Thread() {
			public void run() {
				synchronized (mTwitterPeopleListFeedLock) {
					mTwitterPeopleListFeed = null;
				
					try {
						try {
							HttpClient httpclient = new DefaultHttpClient();
							HttpGet httpget = new HttpGet(url);
							HttpResponse rs = httpclient.execute(httpget);
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							InputStream is = rs.getEntity().getContent();

							BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
							StringBuilder sb = new StringBuilder();
							String l;

							while ((l = br.readLine()) != null) {
								sb.append(l);
							}

							mTwitterPeopleListFeed = sb.toString();					
				
							httpclient.getConnectionManager().shutdown();
						} catch (IOException e) {
							// no answer from the network: the copy saved on the SD card is used below
							if (globals.ENABLE_LOGS)
								Log.e(TAG, "No answer from the server " + this);
						}
					
						// A parsed Lists section drops the new feed until refresh clears the flag.
						if (mTwitterListsFeedParsed == false) {
							if (mTwitterPeopleListFeed != null) {
								parseTwitterListsFeed();
							} else {	        	        	
			        	        	String filename = "twitter_people_lists.feed";
		        				
			        				if (twitter_feed_saved_on_sd_card(filename) == true) {
			        					mTwitterPeopleListFeed = load_twitter_feed_from_sdcard(filename);
			        					parseTwitterListsFeed();
			        				}
			        				else {
			        					mMainHandler.sendEmptyMessage(MSG_TWITTER_LISTS_NO_DATA);
			        				}
			        			}
						} else {
							mTwitterPeopleListFeed = null;
						}
						// The list view is created and refreshed only until
						// MSG_TWITTER_LISTS_UPDATE_LISTVIEW marks it loaded.
						if (mTwitterListsItemsLoaded == false) {
							mMainHandler.sendEmptyMessage(MSG_TWITTER_LISTS_CREATE_LISTVIEW);
							mMainHandler.sendEmptyMessage(MSG_TWITTER_LISTS_UPDATE_LISTVIEW);						
						}
					
					} catch (InterruptedException ex) {
						if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by InterruptedException " + this);

					} catch (Exception e) {
						if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by Exception " + this);
					}

				}
			}	
		};
		
		mExecutorService.execute(t);
	}
	
	/**
	 * Runs on the worker thread under the feed lock; rebuilds the Lists sections and row map from
	 * the lists array of the shared feed.
	 */
	private void parseTwitterListsFeed() {
		JSONArray jsonListsItems;
		JSONArray jsonListItemItems;
		
		try {
			// clear the Lists sectioned list arraylists
			for (int i = 0; i<mTwitterListItems.size(); i++) {
				mTwitterListItems.get(i).getItems().clear();
			}
			mTwitterListItems.clear();
			mTwitterListsSectionedListMap.clear();

			JSONObject jsonRoot = new JSONObject(mTwitterPeopleListFeed);
			
			// Entries have a name and an items array of uuid, username, list_id and type.
			jsonListsItems = jsonRoot.getJSONArray("lists");	

			if (jsonListsItems == null) {
				return;
			}
			
			int section_index = -1;

			for (int i = 0; i<jsonListsItems.length(); i++) {
				JSONObject jsonListItem = jsonListsItems.getJSONObject(i);	
				TwitterListItem list_item = new TwitterListItem();
				list_item.set_name(jsonListItem.getString("name"));
				
				jsonListItemItems = new JSONArray(jsonListItem.getString("items"));
				// Empty lists are left out, so section_index stays equal to positions in
				// mTwitterListItems.
				if (jsonListItemItems.length() > 0) {
					section_index++;
					
					SectionedListMapItem sectionMapItem = new SectionedListMapItem();
					mTwitterListsSectionedListMap.add(sectionMapItem);
					
					for (int j = 0; j<jsonListItemItems.length(); j++) {
						SectionedListMapItem itemMapItem = new SectionedListMapItem();
						itemMapItem.set_section_index(section_index);
						itemMapItem.set_item_index(j);
						mTwitterListsSectionedListMap.add(itemMapItem);
						
						JSONObject jsonListItemItem = jsonListItemItems.getJSONObject(j);
						TwitterListItemItem list_item_item = new TwitterListItemItem();
						list_item_item.set_uuid(jsonListItemItem.getString("uuid"));
						list_item_item.set_username(jsonListItemItem.getString("username"));
						list_item_item.set_list_id(jsonListItemItem.getString("list_id"));
						list_item_item.set_type(jsonListItemItem.getString("type"));
						list_item.getItems().add(list_item_item);	    	
					}

					// Saving under the same file name as the People parse is correct, since both
					// read the same server feed.
					mTwitterListItems.add(list_item);
				}
			}
			
			// save the twitter lists feed on the SD card
			save_twitter_feed_to_sdcard("twitter_people_lists.feed", mTwitterPeopleListFeed);
				
			// clear the twitter people lists data
			mTwitterPeopleListFeed = null; 
			
			mTwitterListsFeedParsed = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Draws a list row and, on first draw, loads its owner's profile and photo from the saved file
     * or the network, sending MSG_TWITTER_LISTS_THUMB_DOWNLOADED with the row once a photo is
     * cached.
     */
    class TwitterListItemsListArrayAdapter extends ArrayAdapter<TwitterListItemItem> {
    	
    	private ArrayList<TwitterListItemItem> items;
    	private Context mContext;
    	/**
    	 * Section index passed back in arg1 of the photo message; set by init_lists_tweets_view.
    	 */
    	private int mSectionIndex = 0;
    	
    	private class ViewHolder {
    		TextView name;
    	    ImageView thumbnail;
    	    ProgressBar pb;
    	}
    	
        public TwitterListItemsListArrayAdapter(Context context, int textViewResourceId, ArrayList<TwitterListItemItem> items) {
        	super(context, textViewResourceId, items);
        	this.items = items;
        	mContext = context;
        }
        
        public void setSectionIndex(int si) {
        	mSectionIndex = si;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.twitterlistitemlistrow, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.twitterlistitemlistrowusername);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.twitterlistitemlistrowthumbnail);
                holder.pb = (ProgressBar)  convertView.findViewById(R.id.twitterlistitemlistrowthumbnailprogressbar);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            TwitterListItemItem item = items.get(position);
            // Captured so the photo message can carry this row view to the handler.
            final View convertView_copy = convertView;
            
            if (item != null) {
            	// Rows are labelled with the owner and list id, for example "@news/42".
            	holder.name.setText("@" + item.get_username() + "/" + item.get_list_id());
            
            	// Profiles load lazily here rather than in a prefetch as in People.
            	if (item.get_profile_data_loaded() == false) {
					final int position_copy = position;
					final TwitterListItemItem item_copy = item;
					
					// Same file naming as the People profiles, so a person in both tabs shares one
					// saved profile.
					String twitter_profile_filename = "twitter_profile_" + item.get_username() + ".feed";
					if (twitter_feed_saved_on_sd_card(twitter_profile_filename) == true) {
						String feed = load_twitter_feed_from_sdcard(twitter_profile_filename);
						
						// Marked loaded right away, so later draws of this row take the loaded
						// branch below.
						item_copy.set_profile_data_loaded(true);
						if (feed != null) {
							try {
								JSONObject jsonProfile = new JSONObject(feed);
								item_copy.set_user_profile_image_url(jsonProfile.getString("profile_image_url"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
								
			                final String thumb_url = item_copy.get_user_profile_image_url();
			                if (thumb_url != null) {

			    				Boolean available = false;
			    				int index = 0;
			    				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
			    					for (index = 0; index < mTweetsThumbnails.size(); index++) {
			    						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
			    							available = true;
			    							break;
			    						}
			    					}
			    				} else {
			    					available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
			    				}

			                	// Not cached yet: download, then tell the handler to draw it in
			                	// this row.
			                	if (available == false) {
			                		Thumbnail thumb = new Thumbnail();
			                		if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) { 						
			                		} else {
			                			thumb.setUrl(thumb_url);
			                			thumb.setDownloaded(false);
			                			mTweetsThumbnails.add(thumb);
			                		}
			                		final Thumbnail thumb_copy = thumb;
			                		
			                		Thread getImageT = new Thread(new Runnable() {
			                			@SuppressWarnings("synthetic-access")
			                			public void run() {
			                				try {
			                					HttpGet httpRequest = new HttpGet(thumb_url);
			                					HttpClient httpclient = new DefaultHttpClient();
			                					HttpResponse response = httpclient.execute(httpRequest);
			                					if (Thread.interrupted()) {
			                						throw new InterruptedException();
			                					}

			                					HttpEntity entity = response.getEntity();
			                					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			                					InputStream instream = bufHttpEntity.getContent();

			                					Bitmap bm = BitmapFactory.decodeStream(instream);
			                					httpclient.getConnectionManager().shutdown();

			                					// save the photo to the SD card
			                					if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
			                						save_twitter_profile_photo(bm, next.getMd5Hash(thumb_url) + ".jpg");	                								
			                					} 
			                					else {
			                						thumb_copy.setDownloaded(true);
			                						thumb_copy.setBitmap(null);
			                						thumb_copy.setBitmap(bm);
			                					}
			                					
				            					// arg1 and arg2 let the handler find this item in
				            					// mTwitterListItems.
				            					Message m = new Message();
			    	          					m.what = MSG_TWITTER_LISTS_THUMB_DOWNLOADED;
			    	             				m.obj = convertView_copy;
			    	          					m.arg1 = mSectionIndex;
			    	          					m.arg2 = position_copy;
			    	             				mMainHandler.sendMessage(m);

			                				} catch (InterruptedException ex) {
			                					if (globals.ENABLE_LOGS)
			                						Log.e(TAG, "Interrupted by InterruptedException " + this);
			                					
			                				} catch (Exception e) {
			                					if (globals.ENABLE_LOGS)
			                			    		Log.e(TAG, "Interrupted by Exception " + this);
			                				}
			                			}	
			                		});

			                		mExecutorService.execute(getImageT);
			                	} else {
     						       // Already cached, so it is drawn now without a message.
     						       Bitmap bm = null;
		    						if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
			    						holder.pb.setVisibility(View.GONE);
			    						bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(thumb_url) + ".jpg");
	  		    					} else
			    					if (mTweetsThumbnails.get(index).getDownloaded()) {
			    						holder.pb.setVisibility(View.GONE);
			    						bm = mTweetsThumbnails.get(index).getBitmap();
			    					}
			    					
		    						if (bm != null) {
		    		        			holder.thumbnail.setImageBitmap(bm);
		    		        			holder.thumbnail.setImageBitmap(bm);					        	
     						       }
			                	}
			                }
						}
					}
					else {
						// No saved profile, so it is fetched; the row is marked loaded only after
						// the body arrives.
						final String url = "http://www.twitter.com/users/show/" + item.get_username().trim() + ".json";
						
						Thread t = new Thread() {
							public void run() {
								try {
									HttpClient httpclient = new DefaultHttpClient();
									HttpGet httpget = new HttpGet(url);
									HttpResponse rs = httpclient.execute(httpget);
									if (Thread.interrupted()) {
										throw new InterruptedException();
									}

									InputStream is = rs.getEntity().getContent();

									BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
									StringBuilder sb = new StringBuilder();
									String l;

									while ((l = br.readLine()) != null) {
										sb.append(l);
									}

									String feed = sb.toString();
												
									httpclient.getConnectionManager().shutdown();
								
									item_copy.set_profile_data_loaded(true);
										
									if (feed != null) {
										JSONObject jsonProfile;
										try {
											jsonProfile = new JSONObject(feed);
											item_copy.set_user_profile_image_url(jsonProfile.getString("profile_image_url"));
									
											// Saved so the next draw or launch reads the profile
											// from the file.
											save_twitter_feed_to_sdcard(twitter_profile_filename, feed);
										} catch (JSONException e) {
											e.printStackTrace();
										}
											
						                final String thumb_url = item_copy.get_user_profile_image_url();
						                if (thumb_url != null) {

						    				Boolean available = false;
						    				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
						    					for (int index = 0; index < mTweetsThumbnails.size(); index++) {
						    						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
						    							available = true;
						    							break;
						    						}
						    					}
						    				} else {
						    					available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
						    				}

						                	if (available == false) {
						                		Thumbnail thumb = new Thumbnail();
						                		if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) { 						
						                		} else {
						                			thumb.setUrl(thumb_url);
						                			thumb.setDownloaded(false);
						                			mTweetsThumbnails.add(thumb);
						                		}
						                		
						                		final Thumbnail thumb_copy = thumb;
						                		Thread getImageT = new Thread(new Runnable() {
						                			@SuppressWarnings("synthetic-access")
						                			public void run() {
						                				try {
						                					HttpGet httpRequest = new HttpGet(thumb_url);
						                					HttpClient httpclient = new DefaultHttpClient();
						                					HttpResponse response = httpclient.execute(httpRequest);
						                					if (Thread.interrupted()) {
						                						throw new InterruptedException();
						                					}
						
						                					HttpEntity entity = response.getEntity();
						                					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						                					InputStream instream = bufHttpEntity.getContent();
						
						                					Bitmap bm = BitmapFactory.decodeStream(instream);
						                					httpclient.getConnectionManager().shutdown();
						
						                					// save the photo to the SD card
						                					if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
						                						save_twitter_profile_photo(bm, next.getMd5Hash(thumb_url) + ".jpg");                									
						                					} 
						                					else {
						                						thumb_copy.setDownloaded(true);
						                						thumb_copy.setBitmap(null);
						                						thumb_copy.setBitmap(bm);
						                					}

					    							Message m = new Message();
						    	          			m.what = MSG_TWITTER_LISTS_THUMB_DOWNLOADED;
						    				    	m.obj = convertView_copy;
						    	          			m.arg1 = mSectionIndex;
						    	          			m.arg2 = position_copy;
						    					     mMainHandler.sendMessage(m);
								             										
						                				} catch (InterruptedException ex) {
						                					if (globals.ENABLE_LOGS)
						                						Log.e(TAG, "Interrupted by InterruptedException " + this);
						                					
						                				} catch (Exception e) {
						                					if (globals.ENABLE_LOGS)
						                			    		Log.e(TAG, "Interrupted by Exception " + this);
						                				}
						                			}	
						                		});
						
						                		mExecutorService.execute(getImageT);
						                	} else {
						                		// The photo was already cached, so only the message
						                		// is sent for the handler to draw it.
						                		Message m = new Message();
						                		m.what = MSG_TWITTER_LISTS_THUMB_DOWNLOADED;
						                		m.obj = convertView_copy;
						                		m.arg1 = mSectionIndex;
						                		m.arg2 = position_copy;
						                		mMainHandler.sendMessage(m);
						                	}
						                }
									}

								} catch (InterruptedException ex) {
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
				}
				else {
	                
					// Profile already loaded: the photo is drawn if cached, and a transparent
					// image shows otherwise.
					String thumb_url = item.get_user_profile_image_url();
	                if (thumb_url == null) {
	                	holder.thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
	            	} else {
	 		           Bitmap bm;
	 		           
	   					Boolean available = false;
						int index = 0;
						if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
							for (index = 0; index < mTweetsThumbnails.size(); index++) {
								if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
									available = true;
									break;
								}
							}
						} else {
							available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
						}

	                	if (available == true) {
	                		holder.pb.setVisibility(View.GONE);
	 		    		   if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
			    					bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(thumb_url) + ".jpg");
	    		    		   } else {
	    		    				bm = mTweetsThumbnails.get(index).getBitmap();
			    				}
	    	                	if (bm != null) {
	               				holder.thumbnail.setImageBitmap(null);
	               				holder.thumbnail.setImageBitmap(bm);					        	
					       }
	                	} else {

	                	holder.thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
				       }					       
            	}
			}
            }
            return (convertView);
        }
	        
	}
	
    /*
     *****************************************************************************
     * 
     * Twitter User List
     * 
     * Tweets of the selected user or list
     * 
     *****************************************************************************
     */
	
	private void init_user_tweets_view() {	
		ListView listView = (ListView) findViewById(R.id.userlisttweets_list);
		
		// Reuses the Latest row layout, and its row ids are the ones the user-list photo message
		// looks up.
		mUserTweetsListArrayAdapter = new UserTweetsListArrayAdapter(this, R.layout.featuredtweetlistrow, mUserListTweets);
		listView.setAdapter(mUserTweetsListArrayAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Tells the detail view, navigation and sharing to index into mUserListTweets.
				mTweetDetailType = TWEET_DETAIL_TYPE_USER_LIST;
				mSelectedTweet = mUserListTweets.get(position);
				Message m = mMainHandler.obtainMessage(MSG_TWITTER_DETAIL_SHOW_VIEW, position, 0);
				mMainHandler.sendMessage(m);
			}
		});
		listView.setCacheColorHint(Color.TRANSPARENT);

		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
		listView.setDrawSelectorOnTop(false);
	}
	
	/**
	 * Loads the timeline of mSelectedTweetsListUser, or of that user's list when opened from
	 * Lists, from its saved copy unless force_load_from_server is set, and parses it through
	 * MSG_TWITTER_USER_LIST_LOAD_DATA.
	 */
	public void getTwitterUserListData(Boolean force_load_from_server) {	
		String filename = null;
		
		// The file name follows the tab, for example "twitter_user_timeline_news.feed" from People
		// and "twitter_list_news_42.feed" from Lists.
		if (mTwitterInPeopleSubsection == true) {
			filename = "twitter_user_timeline_" + mSelectedTweetsListUser + ".feed";
		} else if (mTwitterInListsSubsection == true) {
			filename = "twitter_list_" + mSelectedTweetsListUser + "_" + mSelectedTweetsListListId + ".feed";
		}

		if ((twitter_feed_saved_on_sd_card(filename) == true) && (force_load_from_server == false)) {
			mTwitterUserListFeed = load_twitter_feed_from_sdcard(filename);
			// Loaded on the calling thread; the message lets the parse run on the next turn of the
			// main loop.
			mMainHandler.sendEmptyMessage(MSG_TWITTER_USER_LIST_LOAD_DATA);
		} else {
			Thread t = new Thread() {
				public void run() {
					// Reset so a failed fetch reports no data instead of showing the previous
					// timeline.
					mTwitterUserListFeed = null;
					
					try {
						String feed = null;
						try {
							HttpClient httpclient = new DefaultHttpClient();
							String url = null;
							// People use the user timeline endpoint, and Lists the list statuses
							// endpoint.
							if (mTwitterInPeopleSubsection == true) {
								url = "http://www.twitter.com/statuses/user_timeline/" + mSelectedTweetsListUser.trim() + ".json";
							} else if (mTwitterInListsSubsection == true) {
								url = "http://api.twitter.com/1/" + mSelectedTweetsListUser + "/lists/" + mSelectedTweetsListListId + "/statuses.json";
							}
						
							HttpGet httpget = new HttpGet(url);
							HttpResponse rs = httpclient.execute(httpget);
							if (Thread.interrupted())
								throw new InterruptedException();

							InputStream is = rs.getEntity().getContent();

							BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
							StringBuilder sb = new StringBuilder();
							String l;

							while ((l = br.readLine()) != null) {
								sb.append(l);
							}

							feed = sb.toString();
						
							httpclient.getConnectionManager().shutdown();
						} catch (IOException e) {
							// no answer from the network: it is reported below
							if (globals.ENABLE_LOGS)
								Log.e(TAG, "No answer from the server " + this);
						}
						
						if (feed != null) {
							mTwitterUserListFeed = feed;								
	
							mMainHandler.sendEmptyMessage(MSG_TWITTER_USER_LIST_LOAD_DATA);
						}
						else {
							// An I/O failure leaves feed null and reports no data.
							mMainHandler.sendEmptyMessage(MSG_TWITTER_USER_LIST_NO_DATA);
						}
	
					} catch (InterruptedException ex) {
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
	}
	
	/**
	 * Runs on the main thread; returns true when tweets were parsed or the server's error was
	 * shown, and false when the feed was neither, leaving the handler to show a generic toast.
	 */
	private Boolean parseTwitterUserListFeed() {
		JSONArray jsonTweets;
		
		try {
			// Cleared first, so a failed parse empties the timeline list.
			mUserListTweets.clear();
			
			jsonTweets = new JSONArray(mTwitterUserListFeed);
			
			for (int i = 0; i<jsonTweets.length(); i++) {
				JSONObject jsonTweet = jsonTweets.getJSONObject(i);	
				TweetItem tweet = new TweetItem();
				
				// parse this tweet's data 
				tweet.set_created_at(jsonTweet.getString("created_at"));
				tweet.set_text(jsonTweet.getString("text"));
				
				JSONObject jsonTweetUser = jsonTweet.getJSONObject("user");
				tweet.set_user_screen_name(jsonTweetUser.getString("screen_name"));
				tweet.set_user_profile_image_url(jsonTweetUser.getString("profile_image_url"));
				tweet.set_user_name(jsonTweetUser.getString("name"));
				tweet.set_user_description(jsonTweetUser.getString("description"));
				tweet.set_user_url(jsonTweetUser.getString("url"));
				tweet.set_user_location(jsonTweetUser.getString("location"));
				tweet.set_id(jsonTweet.getString("id"));
				
				mUserListTweets.add(tweet);
			}

			// Same naming rule as getTwitterUserListData, so the next open without force finds
			// this file.
			String filename = null;
			if (mTwitterInPeopleSubsection == true) {
				filename = "twitter_user_timeline_" + mSelectedTweetsListUser + ".feed";
			} else if (mTwitterInListsSubsection == true) {
				filename = "twitter_list_" + mSelectedTweetsListUser + "_" + mSelectedTweetsListListId + ".feed";
			}
				
			// save the user list feed on the SD card
			save_twitter_feed_to_sdcard(filename, mTwitterUserListFeed);
				
			// Shows the timeline over the sections.
			mMainHandler.sendEmptyMessage(MSG_TWITTER_USER_LIST_UPDATE_LISTVIEW);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			
			// A server error object gives the toast text.
			try {
				JSONObject jsonError = new JSONObject(mTwitterUserListFeed);	
				mJsonErrorMessage = jsonError.getString("error");
				mMainHandler.sendEmptyMessage(MSG_TWITTER_RECEIVED_JSON_ERROR);
				
				// true because the error has already been reported.
				return (true);
			} catch (JSONException e) {
				e1.printStackTrace();				
			}
			
			// false makes the handler show "Error loading tweets." and hide the progress bar.
			return (false);
		}
		
		return (true);
	}
	
    /**
     * Draws a timeline row; unlike the Latest adapter it starts missing photo downloads itself and
     * sends MSG_TWITTER_USER_LIST_THUMB_DOWNLOADED with the row and its position.
     */
    class UserTweetsListArrayAdapter extends ArrayAdapter<TweetItem> {
    	
    	private ArrayList<TweetItem> items;
    	private Context mContext;
    	
    	private class ViewHolder {
    		TextView user_screen_name;
    		TextView created_at;
    		TextView text;
    	    ImageView thumbnail;
    	    ProgressBar pb;
    	}
    	
        public UserTweetsListArrayAdapter(Context context, int textViewResourceId, ArrayList<TweetItem> items) {
        	super(context, textViewResourceId, items);
        	this.items = items;
        	mContext = context;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.featuredtweetlistrow, null);
                holder = new ViewHolder();

                holder.user_screen_name = (TextView) convertView.findViewById(R.id.featuredtweetlistrowuserscreenname);
                holder.created_at = (TextView) convertView.findViewById(R.id.featuredtweetlistrowcreated_at);
                holder.text = (TextView) convertView.findViewById(R.id.featuredtweetlistrowtext);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.featuredtweetlistrowthumbnail);
                holder.pb = (ProgressBar)  convertView.findViewById(R.id.featuredtweetlistrowthumbnailprogressbar);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            TweetItem item = items.get(position);
            
            if (item != null) {
            	holder.user_screen_name.setText(item.get_user_screen_name());
            	holder.created_at.setText(format_tweet_date(item.get_created_at()));
            	holder.text.setText(item.get_text());
                
                // The URL is final so the download task can capture it.
                final String thumb_url = item.get_user_profile_image_url();
                // a recycled row shows nothing of its former tweet until this one's photo is there
                holder.pb.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(null);
                if (thumb_url != null) {

    				Boolean available = false;
    				int index = 0;
    				if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
    					for (index = 0; index < mTweetsThumbnails.size(); index++) {
    						if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(thumb_url)) {
    							available = true;
    							break;
    						}
    					}
    				} else {
    					available = twitter_profile_photo_saved(next.getMd5Hash(thumb_url) + ".jpg");
    				}

                	// Missing photos are downloaded on the pool; a memory-mode placeholder lets
                	// later draws find the URL without another download.
                	if (available == false) {
                		Thumbnail thumb = new Thumbnail();
                		if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) { 						
                		} else {
                			thumb.setUrl(thumb_url);
                			thumb.setDownloaded(false);
                			mTweetsThumbnails.add(thumb);
                		}
                		
                		// The row view and position are captured now, since the message needs them
                		// after the download.
                		final Thumbnail thumb_copy = thumb;
                		final View convertView_copy = convertView;
                		final int position_copy = position; 
                		Thread getImageT = new Thread(new Runnable() {
                			@SuppressWarnings("synthetic-access")
                			public void run() {
                				try {
                					HttpGet httpRequest = new HttpGet(thumb_url);
                					HttpClient httpclient = new DefaultHttpClient();
                					HttpResponse response = httpclient.execute(httpRequest);
                					if (Thread.interrupted()) {
                						throw new InterruptedException();
                					}

                					HttpEntity entity = response.getEntity();
                					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                					InputStream instream = bufHttpEntity.getContent();

                					Bitmap bm = BitmapFactory.decodeStream(instream);
                					httpclient.getConnectionManager().shutdown();

                					// save the photo to the SD card
                					if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
                						save_twitter_profile_photo(bm, next.getMd5Hash(thumb_url) + ".jpg");	                								
                					} 
                					else {
                						thumb_copy.setDownloaded(true);
                						thumb_copy.setBitmap(null);
                						thumb_copy.setBitmap(bm);
                					}
                					
                					// arg1 is the position in mUserListTweets; the handler draws
                					// into the row in obj.
                					Message m = new Message();
                                	m.what = MSG_TWITTER_USER_LIST_THUMB_DOWNLOADED;
                                	m.obj = convertView_copy;
                                	m.arg1 = position_copy;
                                	mMainHandler.sendMessage(m);

                				} catch (InterruptedException ex) {
                					if (globals.ENABLE_LOGS)
                						Log.e(TAG, "Interrupted by InterruptedException " + this);
                					
                				} catch (Exception e) {
                					if (globals.ENABLE_LOGS)
                			    		Log.e(TAG, "Interrupted by Exception " + this);
                				}
                			}	
                		});

                		mExecutorService.execute(getImageT);
                	} else {
						// The photo is cached, so the spinner hides and the bitmap is drawn now.
						holder.pb.setVisibility(View.GONE);
						Bitmap bm;
						
						// specified photo already exists 
						if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
							bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(thumb_url) + ".jpg");	                								                			
						} else {
							bm = mTweetsThumbnails.get(index).getBitmap();
						}

						if (bm != null) {
							holder.thumbnail.setImageBitmap(null);
							holder.thumbnail.setImageBitmap(bm);					        	
						}
                	}
				}
			}

            return convertView;
        }
	        
	}

	/**
     *****************************************************************************
     * 
     * Tweet Detail View 
     * 
     * This is for the overlay view showing a tweet detail
     * 
     *****************************************************************************
     */
    
	private void show_tweet_detail_view(int index) {
		// Fills the detail overlay with the tweet at index in the list chosen by mTweetDetailType,
		// loads its photo and greys the arrows at the ends.
		String oam_append = "";
		int count = 0;

		// An index outside the chosen list leaves the overlay unchanged and count at 0.
		if (mTweetDetailType == TWEET_DETAIL_TYPE_FEATURED) {
			// count also feeds the arrow check below.
			if (index >= 0 && index < mFeaturedTweets.size()) {
				count = mFeaturedTweets.size();
				mSelectedTweet = mFeaturedTweets.get(index);
				
				((TextView) findViewById(R.id.detailtweetview_sectionbanner)).setText(mFeaturedTweets.get(index).get_user_screen_name().toUpperCase());
				((TextView) findViewById(R.id.detailtweetview_userscreenname)).setText(mFeaturedTweets.get(index).get_user_screen_name());
				((TextView) findViewById(R.id.detailtweetview_created_at)).setText(format_tweet_date(mFeaturedTweets.get(index).get_created_at()));

				// linkify job
				TextView tv = (TextView) findViewById(R.id.detailtweetview_text);
				tv.setText(mFeaturedTweets.get(index).get_text());
				// Linkify turns the web addresses in the tweet text into tappable links.
				Linkify.addLinks(tv,  Linkify.WEB_URLS);

				oam_append = mSelectedTweet.get_text();
				
				show_tweet_detail_view_thumb(mFeaturedTweets.get(index).get_user_profile_image_url());            	        	
        	}
        } else if (mTweetDetailType == TWEET_DETAIL_TYPE_USER_LIST) {
        	if (index >= 0 && index < mUserListTweets.size()) {
				count = mUserListTweets.size();
				mSelectedTweet = mUserListTweets.get(index);

				((TextView) findViewById(R.id.detailtweetview_sectionbanner)).setText(mUserListTweets.get(index).get_user_screen_name().toUpperCase());
				((TextView) findViewById(R.id.detailtweetview_userscreenname)).setText(mUserListTweets.get(index).get_user_screen_name());
				((TextView) findViewById(R.id.detailtweetview_created_at)).setText(format_tweet_date(mUserListTweets.get(index).get_created_at()));

				// linkify job
				TextView tv = (TextView) findViewById(R.id.detailtweetview_text);
				tv.setText(mUserListTweets.get(index).get_text());
				Linkify.addLinks(tv,  Linkify.WEB_URLS);

				oam_append = mSelectedTweet.get_text();

				show_tweet_detail_view_thumb(mUserListTweets.get(index).get_user_profile_image_url());            	        	
        	}
        }
		
		// For 20 tweets, index 19 greys the next arrow, and a lower index shows it active again.
		if (index == count - 1) {
			((ImageView) findViewById(R.id.detailtweetview_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.down_gray));
		}
		else {
			((ImageView) findViewById(R.id.detailtweetview_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.right_background));            	        		
		}            	
		// The first tweet greys the previous arrow.
		if (index == 0) {
			((ImageView) findViewById(R.id.detailtweetview_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.up_gray));
		}
		else {
			((ImageView) findViewById(R.id.detailtweetview_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.left_background));            	        		
		}
					
        if (globals.ENABLE_OAM) {
        	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Tweet / " + oam_append;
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
	 * Shows the detail photo for thumb_url from the cache, or downloads it and sends
	 * MSG_TWITTER_DETAIL_FETCH_THUMB_DOWNLOADED, whose handler draws the photo of the tweet then
	 * selected.
	 */
	private void show_tweet_detail_view_thumb(String thumb_url ) {
		String url = thumb_url;
		Boolean available = false;
		int index = 0;
		// Same availability rule as elsewhere: memory cache unless storage is available and
		// writable.
		if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {
			for (index = 0; index < mTweetsThumbnails.size(); index++) {
				if (mTweetsThumbnails.get(index).getUrl().equalsIgnoreCase(url)) {
					available = true;
					break;
				}
			}
		} else {
			available = twitter_profile_photo_saved(next.getMd5Hash(url) + ".jpg");
		}
		
        // In file mode the Thumbnail is a throwaway; only memory mode records a placeholder.
        if (available == false) {
			Thumbnail thumb = new Thumbnail();
        	if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) { 						
        	} else {
				thumb.setUrl(url);
				thumb.setDownloaded(false);
				mTweetsThumbnails.add(thumb);
			}
			final Thumbnail thumb_copy = thumb;

			Thread getImageT = new Thread(new Runnable() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					try {
						HttpGet httpRequest = new HttpGet(url);
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient.execute(httpRequest);
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}

						HttpEntity entity = response.getEntity();
						BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						InputStream instream = bufHttpEntity.getContent();

						Bitmap bm = BitmapFactory.decodeStream(instream);
						httpclient.getConnectionManager().shutdown();
						
						// save the photo to the SD card
						if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
							save_twitter_profile_photo(bm, next.getMd5Hash(url) + ".jpg");                									
						} 
						else {
							thumb_copy.setDownloaded(true);
							thumb_copy.setBitmap(null);
							thumb_copy.setBitmap(bm);
						}								
						
						// The handler looks up mSelectedTweet's photo again, so a tweet changed
						// during the download gets its own photo, if cached.
						mMainHandler.sendEmptyMessage(MSG_TWITTER_DETAIL_FETCH_THUMB_DOWNLOADED);
					} catch (InterruptedException ex) {
						if (globals.ENABLE_LOGS)
							Log.e(TAG, "Interrupted by InterruptedException " + this);
					} catch (Exception e) {
						if (globals.ENABLE_LOGS)
				    		Log.e(TAG, "Interrupted by Exception " + this);
						// Sent on failure too, so the handler draws whatever is cached.
						mMainHandler.sendEmptyMessage(MSG_TWITTER_DETAIL_FETCH_THUMB_DOWNLOADED);
					}
				}	
			});

	       mExecutorService.execute(getImageT);
        } 
        else {
		   // Cached already, so it is drawn at once.
		   Bitmap bm;
		   
			if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
				bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(url) + ".jpg");	                								                			
			} else {
				bm = mTweetsThumbnails.get(index).getBitmap();
			}

    		ImageView imageView = (ImageView) findViewById(R.id.detailtweetview_thumbnail);
    		if (bm != null) {
    			imageView.setImageBitmap(null);
    			imageView.setImageBitmap(bm);
    		}
		}
		
        
    }
	
	/**
	 * Fills the info panel from mSelectedTweet; the photo comes only from the cache, with no
	 * download.
	 */
	private void getTweetInfo() {
		((TextView) findViewById(R.id.detailtweetview_infoline1)).setText(mSelectedTweet.get_user_name());
		((TextView) findViewById(R.id.detailtweetview_infoline2)).setText("@" + mSelectedTweet.get_user_screen_name());
		((TextView) findViewById(R.id.detailtweetview_infoline3)).setText(mSelectedTweet.get_user_description());
		((TextView) findViewById(R.id.detailtweetview_inforow1col2)).setText(mSelectedTweet.get_user_location());

		// linkify job
		TextView tv = (TextView) findViewById(R.id.detailtweetview_inforow2col2);
		tv.setText(mSelectedTweet.get_user_url());
		Linkify.addLinks(tv,  Linkify.WEB_URLS);
		
		{
			// If the photo is not cached, the info image keeps whatever it showed before.
			String url = mSelectedTweet.get_user_profile_image_url();
			Bitmap bm = null;
			
			if ((mExternalStorageAvailable == false) || (mExternalStorageWriteable == false)) {				
				for (int i = 0; i < mTweetsThumbnails.size(); i++) {
					if (mTweetsThumbnails.get(i).getUrl().equalsIgnoreCase(url)) {
						bm = mTweetsThumbnails.get(i).getBitmap();
						break;
					}
				}
			} else {
				bm = get_twitter_profile_photo_from_sdcard(next.getMd5Hash(url) + ".jpg");
			}

    		ImageView imageView = (ImageView) findViewById(R.id.detailtweetview_infothumbnail);
    		if (bm != null) {
    			imageView.setImageBitmap(null);
    			imageView.setImageBitmap(bm);
    		}
		
		}

        if (globals.ENABLE_OAM) {
        	appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Tweets / Bio / " + mSelectedTweet.get_id();
        	appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
        	appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
        	appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
        	appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
        	appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
        	appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
        	
        	appProperties.getAppMeasurement().track();
        }

	}
	
	/*
     *****************************************************************************
     * 
     * misc
     * 
     *****************************************************************************
     */
	
    public String format_tweet_date(String in) {
    	// Twitter dates use English day and month names
    	SimpleDateFormat formatter_in = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);
    	// The parse uses a weekday, month, day, time, zone offset and year pattern; a string that
    	// does not match leaves date null.
    	Date date = null;
    	
    	try {
    		date = formatter_in.parse(in);
    	} catch (ParseException e) {
			if (globals.ENABLE_LOGS)
				Log.e(TAG, "date parse exception: " + e);
    	}
    	
    	String out = null;
    	
    	// A date that cannot be parsed is returned unchanged.
    	if (date != null) {
    		Date now = new Date();
    		// Age in milliseconds; a time in the future gives a negative age, which falls in the
    		// first branch.
    		long age = now.getTime() - date.getTime();
    		// 1 min = 60000;
    		// 1 hour = 3600000
    		// 1 day = 86400000;
    		if (age < 60000) {
    			out = "less than a minute ago";
    		}
    		else if (age < 120000) {
    			out = "1 minute ago";
    		}
    		else if (age < 3600000) {
    			// Integer division: an age of 300000 gives "5 minutes ago".
    			out = Integer.toString((int) Math.floor(age / 60000)) + " minutes ago";
    		}
    		else if (age < 7200000) {
    			out = "1 hour ago";
    		}
    		else if (age < 86400000) {
    			// An age of 10800000 gives "3 hours ago".
    			out = Integer.toString((int) Math.floor(age / 3600000)) + " hours ago";
    		}
    		else if (age < 172800000) {
    			// Any age from 24 up to 48 hours shows "yesterday".
    			out = "yesterday";
    		}
    		else {
    			// An age of 259200000 gives "3 days ago".
    			out = Integer.toString((int) Math.floor(age / 86400000)) + " days ago";
    		}
    	}
    	else {
    		out = in;    		
    	}
    	
    	return (out);
    }
    
	/*
	 ****************************************************************************
	 * 
	 * Tweets external storage methods
	 * 
	 ****************************************************************************
	 */
	
	void updateExternalStorageState() {
        // Maps the storage state to the two flags; writable always comes with available.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
        	mExternalStorageWriteable = mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        	// We can only read the media
        	mExternalStorageAvailable = true;
        	// Read-only media keeps saved feeds readable, while photos fall back to the in-memory
        	// cache and nothing is saved.
        	mExternalStorageWriteable = false;
        } else {
        	// Something else is wrong. It may be one of many other states, but all we need
        	// to know is we can neither read nor write
        	mExternalStorageWriteable = false;
        	mExternalStorageAvailable = false;
        }
    }
    
	/**
	 * Registers a receiver for mount and removal broadcasts that refreshes the storage flags.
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
        // Media broadcasts carry file URIs, so the filter needs the file scheme to match them.
        filter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, filter);
        // Called now so the flags are right before the first load.
        updateExternalStorageState();
    }

    void stopWatchingExternalStorage() {
        // Pairs with startWatchingExternalStorage; called from onDestroy.
        unregisterReceiver(mExternalStorageReceiver);
    }
    
    /**
     * Returns true when the named file exists in the market's feed directory; needs only
     * availability, not writability.
     */
    private Boolean twitter_feed_saved_on_sd_card(String filename) {
    	Boolean ret = false;
    	
        if (mExternalStorageAvailable) {
    		try {
    			String sdpath = Environment.getExternalStorageDirectory().toString();
    		    // The directory is the external storage root plus the market's feed directory; no
    		    // method here creates it, and a write into a missing directory fails and is
    		    // caught.
    		    String fullpath = sdpath + market.getStorageDirectoryTwitterFeeds();    		    
    		    File f = new File(fullpath, filename);

    		    if (f.exists() == true) {
    		    	ret = true;
    		    }
    		    
    		} catch (Exception e) {
    		    e.printStackTrace();
    		}    		
        }
        
        return (ret);
    }
    
    /**
     * Reads a saved feed with the platform's default charset; returns an empty string, never null,
     * when storage is unavailable or the read fails.
     */
    private String load_twitter_feed_from_sdcard(String filename) {
    	String feed = "";
    	// Reads in 1000-character chunks.
    	char[] inputBuffer = new char[1000];
    	int nb_chars_read_at_a_time = inputBuffer.length;

        if (mExternalStorageAvailable == true)
        {
    		try {
    			String sdpath = Environment.getExternalStorageDirectory().toString();
    		    String fullpath = sdpath + market.getStorageDirectoryTwitterFeeds(); 
    		    File f = new File(fullpath, filename);
    		    
                FileInputStream fIn = new FileInputStream(f);
                InputStreamReader isr = new InputStreamReader(fIn);

                // A 2500-character file reads 1000, 1000 and 500 characters, then -1; substring(0,
                // ret) keeps only the characters read, dropping leftovers from the earlier chunk.
                int ret = isr.read(inputBuffer, 0, nb_chars_read_at_a_time);
                while (ret != -1) {
                	String toto = new String(inputBuffer);
                	feed = feed + toto.substring(0, ret);
                	ret = isr.read(inputBuffer, 0, nb_chars_read_at_a_time);
                }

                isr.close();    				
    		    
    		} catch (Exception e) {
    		    e.printStackTrace();
    		}    		
        }
        
        return (feed);
    }

    /**
     * Overwrites the named file with feed in the platform's default charset; nothing is written
     * unless storage is available and writable, and failures are only printed.
     */
    private void save_twitter_feed_to_sdcard(String filename, String feed) {
        if ((mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
    		try {
    			String sdpath = Environment.getExternalStorageDirectory().toString();
    		    String fullpath = sdpath + market.getStorageDirectoryTwitterFeeds(); 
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
     * Saves a downloaded photo as a JPEG at quality 75 and recycles the bitmap, so callers must
     * not use it afterwards; that is why download tasks keep the bitmap only in memory mode.
     */
    private void save_twitter_profile_photo(Bitmap bitmap, String filename) {
        if ((bitmap != null) && (mExternalStorageAvailable == true) && (mExternalStorageWriteable == true)) {
    		try {
    			
    			String sdpath = Environment.getExternalStorageDirectory().toString();
    		    String fullpath = sdpath + market.getStorageDirectoryTwitterFeeds(); 
    		    
    			File imageFile = new File(fullpath, filename);
    			FileOutputStream fos = new FileOutputStream(imageFile);

    			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
    			fos.flush();
    			fos.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			// Runs even when the write fails, so the bitmap is unusable after every call that
    			// gets this far.
    			if (bitmap != null) {
    		        bitmap.recycle();
    		    }
    	    }    		
        }
    }
    
    /**
     * Only checks that the photo file exists.
     */
    private Boolean twitter_profile_photo_saved(String filename) {
    	Boolean return_value = false;
    	
    	if (mExternalStorageAvailable == true) {    		
			String sdpath = Environment.getExternalStorageDirectory().toString();
		    String fullpath = sdpath + market.getStorageDirectoryTwitterFeeds(); 
		    
			File f = new File(fullpath, filename);
			return_value = f.exists();
    	}

    	return return_value;
    }
    
    /**
     * Decodes a saved photo into a new Bitmap on each call; null when storage is unavailable or
     * the file is missing or cannot be decoded.
     */
    private Bitmap get_twitter_profile_photo_from_sdcard(String filename) {
    	Bitmap bitmap = null;
    	
    	if (mExternalStorageAvailable == true)
    	{
			String sdpath = Environment.getExternalStorageDirectory().toString();
		    String fullpath = sdpath + market.getStorageDirectoryTwitterFeeds(); 
		    
			bitmap = BitmapFactory.decodeFile(fullpath + "/" + filename);
    	}
    	
		return bitmap;
    }
    
    /*
	 ****************************************************************************
	 * 
	 * SD card mount events
	 * 
	 ****************************************************************************
	 */
    
    private void registerExternalStorageListener() {
    	// The null check keeps the receiver from being registered twice.
    	if (mSDCardMountEventReceiver == null) {
    		mSDCardMountEventReceiver = new BroadcastReceiver() {
        		@Override
        		public void onReceive(Context context, Intent intent) {
        			String action = intent.getAction();
        			// The branches take no action; every matching broadcast ends in
        			// updateExternalStorageState.
        			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
        				;
        			} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
        				;
        			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
        				;
        			} else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
        				;
        			} else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
        				;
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
        	// Needed, as in startWatchingExternalStorage, for the media broadcasts to match.
        	iFilter.addDataScheme("file");
        	registerReceiver(mSDCardMountEventReceiver, iFilter);
    	}
    }
    
	/*
     *****************************************************************************
     * 
     * Tweet share dialog
     * 
     *****************************************************************************
     */

	private void setupSharingDialog() {
		// Built once in onCreate and reused for every share.
		mSharingDialog = new Dialog(this);
		mSharingDialog.setContentView(R.layout.sharing_dialog);
		mSharingDialog.setTitle("Share via");

        // The order of these adds must match the positions the click handler tests: 0 Email, 1
        // Facebook, 2 Twitter.
        SharingItem item = new SharingItem();
		item.setTitle("Email");
		item.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_email));
		mSharing.add(item);
 		
		item = new SharingItem();
		item.setTitle("Facebook");
		item.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_facebook));
		mSharing.add(item);
		
		item = new SharingItem();
		item.setTitle("Twitter");
		item.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_twitter));
		mSharing.add(item);
 		
		mSharingListView = (ListView) mSharingDialog.findViewById(R.id.sharinglist);
		
		mSharingListArrayAdapter = new SharingListArrayAdapter(this, R.layout.sharinglistrow, mSharing);
	    mSharingListView.setAdapter(mSharingListArrayAdapter);
	    
	    AdapterView.OnItemClickListener myListViewClickListenerHandler = new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long some_id) {
	        	// Email: builds a subject and body from the shown tweet and opens a chooser for
	        	// the send intent.
	        	if (position == 0) {
	        		/* OAM settings */
					if (globals.ENABLE_OAM) {
						appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Share (Email) screen";
						appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
						appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
						appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
						appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
						appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
						appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
						appProperties.getAppMeasurement().track();
					}

	        		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        		emailIntent.setType("plain/text");

	        		String subject;
	        		String body;
	        		// The shared tweet is read at mShownDetailTweetIndex from the list that
	        		// mTweetDetailType names.
	        		if (mTweetDetailType == TWEET_DETAIL_TYPE_USER_LIST) {
		        		subject = "Tweet from " + 
		        			mUserListTweets.get(mShownDetailTweetIndex).get_user_name() + 
		        			" (" +  
		        			mUserListTweets.get(mShownDetailTweetIndex).get_user_screen_name() + 
		        			")";
		        		body = mUserListTweets.get(mShownDetailTweetIndex).get_user_name() + 
	        				" (" + 
	        				mUserListTweets.get(mShownDetailTweetIndex).get_user_screen_name() + 
	        				"):\n\n" + 
	        				mUserListTweets.get(mShownDetailTweetIndex).get_text() + 
	        				"\n\n" + 
	        				"The full story can be viewed at:\n" + 
	        				"http://twitter.com/" + 
	        				mUserListTweets.get(mShownDetailTweetIndex).get_user_screen_name() + 
	        				"/status/" +
	        				mUserListTweets.get(mShownDetailTweetIndex).get_id() +
	        				"\n\n" + 
							"Get the " + market.getMarketName() + " Android app from the Android Market.";
	        		}
	        		else {
		        		subject = "Tweet from " + 
	        				mFeaturedTweets.get(mShownDetailTweetIndex).get_user_name() + 
	        				" (" +  
	        				mFeaturedTweets.get(mShownDetailTweetIndex).get_user_screen_name() + 
	        				")";
		        		body = mFeaturedTweets.get(mShownDetailTweetIndex).get_user_name() + 
	        				" (" + 
	        				mFeaturedTweets.get(mShownDetailTweetIndex).get_user_screen_name() + 
	        				"):\n\n" + 
	        				mFeaturedTweets.get(mShownDetailTweetIndex).get_text() + 
	        				"\n\n" + 
	        				"The full story can be viewed at:\n" + 
	        				"http://twitter.com/" + 
	        				mFeaturedTweets.get(mShownDetailTweetIndex).get_user_screen_name() + 
	        				"/status/" +
	        				mFeaturedTweets.get(mShownDetailTweetIndex).get_id() +
	        				"\n\n" + 
	        				"Get the " + market.getMarketName() + " Android app from the Android Market.";
	        		}
	        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	        		TweetsActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	    			mSharingDialog.dismiss();
	        	}
	        	else if (position == 1) {
	    			// The dialog closes before the Facebook login or post dialog opens.
	    			mSharingDialog.dismiss();
	        			
	        		/* OAM settings */
					if (globals.ENABLE_OAM) {
						appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Share (Facebook) screen";
						appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
						appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
						appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
						appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
						appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
						appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
						appProperties.getAppMeasurement().track();
					}

	        		String name, screen_name, id, text, image_url, url;
	        		
	        		if (mTweetDetailType == TWEET_DETAIL_TYPE_USER_LIST) {
	        			name = mUserListTweets.get(mShownDetailTweetIndex).get_user_name();
	        			screen_name = mUserListTweets.get(mShownDetailTweetIndex).get_user_screen_name();
	        			id = mUserListTweets.get(mShownDetailTweetIndex).get_id();
	        			text = mUserListTweets.get(mShownDetailTweetIndex).get_text();
	        			image_url = mUserListTweets.get(mShownDetailTweetIndex).get_user_profile_image_url();
	        			url = mUserListTweets.get(mShownDetailTweetIndex).get_user_url();
	        		}
	        		else {
	        			name = mFeaturedTweets.get(mShownDetailTweetIndex).get_user_name();
	        			screen_name = mFeaturedTweets.get(mShownDetailTweetIndex).get_user_screen_name();
	        			id = mFeaturedTweets.get(mShownDetailTweetIndex).get_id();
	        			text = mFeaturedTweets.get(mShownDetailTweetIndex).get_text();
	        			image_url = mFeaturedTweets.get(mShownDetailTweetIndex).get_user_profile_image_url();
	        			url = mFeaturedTweets.get(mShownDetailTweetIndex).get_user_url();
	        		}
	        		
	        		// Quotes are backslash-escaped and then URL-encoded: say "hi" becomes say
	        		// \"hi\" and then say+%5C%22hi%5C%22, so no raw quote from the tweet reaches
	        		// the attachment string.
	        		name = name.replace("\"", "\\\"");
	        		text = text.replace("\"", "\\\"");
	        		try {
						// UTF-8 is a standard charset, so the encoding exception is not expected
						// here.
						name = URLEncoder.encode(name, "UTF-8");
						text = URLEncoder.encode(text, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// The attachment carries the name, a link to the tweet's status page, the
					// encoded text and the author's photo linked to the author's site.
					mFacebookPostAttachment = "{ \"name\":\"" + name + 
						"\",\"href\":\"http://twitter.com/" + screen_name + "/status/" + id + "\"" +
						",\"description\":\"" + text + "\"" +
						",\"media\":[{\"type\":\"image\",\"src\":\"" + image_url + "\",\"href\":\"" + url + "\"}]" +
						 "}";
					if (globals.ENABLE_LOGS)
						Log.e(TAG, "mFacebookPostAttachment = " + mFacebookPostAttachment);
					
					// Without a valid session, login runs first and LoginDialogListener posts
					// afterwards.
					if (mFacebook.isSessionValid() == false) {
						mFacebookPostAfterLogin = true;
						facebook_login();
					}
					else
						facebook_post();
	        	}
	        	else if (position == 2) {
	    			mSharingDialog.dismiss();
            			
	        		/* OAM settings */
					if (globals.ENABLE_OAM) {
						appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Share (Twitter) screen";
						appProperties.getAppMeasurement().channel = market.getOAMAppName() + ":" + "product";
						appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
						appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
						appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
						appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
						appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
						appProperties.getAppMeasurement().track();
					}

	                // The tweet text is handed to PostTweetActivity through AppProperties.
	                if (mTweetDetailType == TWEET_DETAIL_TYPE_USER_LIST) {
	                	appProperties.setTweetPostTitle(mUserListTweets.get(mShownDetailTweetIndex).get_text());
	                }
	                else {
	                	appProperties.setTweetPostTitle(mFeaturedTweets.get(mShownDetailTweetIndex).get_text());
	                }
                	// The link is reset so no link from an earlier share is carried over.
                	appProperties.setTweetPostLink("");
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
    
	class SharingListArrayAdapter extends ArrayAdapter<SharingItem> {
    	
    	private ArrayList<SharingItem> items;
    	
    	private class ViewHolder {
    		TextView title;
    	    ImageView thumbnail;
    	}
    	
        public SharingListArrayAdapter(Context context, int textViewResourceId, ArrayList<SharingItem> items) {
        	super(context, textViewResourceId, items);
        	this.items = items;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Uses the activity's getSystemService, since this adapter keeps no context of its
                // own.
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.sharinglistrow, null);
                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.sharinglistrowtitle);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.sharinglistrowthumbnail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            SharingItem item = items.get(position);
            
            if (item != null) {
            	holder.title.setText(item.getTitle());
                // The icon is set as the background, not the image.
                holder.thumbnail.setBackgroundDrawable(item.getDrawableIcon());
            }
            
            return convertView;
        }
	}

}
