package com.cyvarix.next;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvarix.next.util.BaseMarket;
import com.cyvarix.next.util.MarketFactory;
import com.facebook.android.Facebook;
import com.omniture.android.AppMeasurement;

import java.util.ArrayList;
import java.util.Hashtable;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Process-wide holder of app state shared between activities. The constructor is private and the
 * class is final, so getSingleInstance() is the only way in. Apart from the typeface Hashtable,
 * nothing here is synchronized.
 */
public final class AppProperties 
{
	private final static String TAG = AppProperties.class.getSimpleName();

	/**
	 * Holder idiom: INSTANCE is built when the JVM first initializes this nested class, on the
	 * first getSingleInstance() call. Class initialization runs once, even when several threads
	 * make that first call together.
	 */
	private static class SingletonHolder 
	{
	    private static final AppProperties INSTANCE = new AppProperties();
	}
		
	// this interface simulates enum behavior to hold int type values of enum-like constants
	public interface CustomFont 
	{
		/**
		 * Key for mCustomTypefaces. Hashtable compares keys with equals(), so any Integer with
		 * value 0 finds this entry, not only this object.
		 */
		public static final Integer GEORGIA = new Integer(0);
	}
	
	// Instance variables
	private boolean appExitRequest = false;
	/**
	 * Null until setResources() is called. ArticleList dereferences it in its constructor and
	 * selection methods, so it must be set before they run.
	 */
	private Resources mResources = null;
	private String mDeviceId;
	private String mDeviceVersion;
	private String mDeviceOs;
	private String mLanguage;
	private String mSectionTitle;
	private String mSubsectionTitle;
	private String mGalleryTitle;
	private AppMeasurement mAppMeasurement;
	/**
	 * Value of mSelectedArticle while no article index has been set.
	 */
	public static final int INVALID_INDEX = -1;
	private BaseMarket mMarket = null;
	private ArrayList<SectionItem> mSections = new ArrayList<SectionItem>();
	private int mSelectedArticle = INVALID_INDEX;
	private Editable mSearchTerm = null;
	/**
	 * Starts at -1, as mPhotoGalleryActivityShownPhotoIndex does, until a setter stores a real
	 * index.
	 */
	private int mRearrangeSectionsListDividerIndex = -1;
	private ArrayList<Integer> mActiveSectionsIndexes = new ArrayList<Integer>();
	private String mTweetPostTitle = null;
	private String mTweetPostLink = null;
	/**
	 * These views stay referenced by the singleton, beyond the activity that set them, until a
	 * setter replaces them.
	 */
	private ImageView mTwitterLoginLogoutButton = null;
	private ImageView mFacebookLoginLogoutButton = null;
	private TextView mWeatherButtonText = null;
	private ArrayList<ArticleItem> mSelectedArticlesList = new ArrayList<ArticleItem>();
	private String mSelectedArticlesFeed = null;
	/**
	 * Boxed flags: the setters accept null. Unboxing a null returned value in a condition throws
	 * NullPointerException.
	 */
	private Boolean mFirstTimeLoadingTwitterFeaturedListFeed = true;
	/**
	 * A Facebook object exists from the start. setFacebook() can replace it, including with null.
	 */
	private Facebook mFacebook=new Facebook();
	private ArrayList<PhotoItem> mSelectedGalleryPhotos=new ArrayList<PhotoItem>();
	private Boolean mPhotoGalleryActivityStartedFromNextActivity=false;
	private int mPhotoGalleryActivityShownPhotoIndex=-1;
	private Boolean mPhotoGalleryActivityShowingFavoritePhotosFromSD=false;
	private float mPixelDensity=1.0f;
	/**
	 * Ad zones start as empty strings, not null.
	 */
	private String mDefaultAdZone="";
	private String mAdZone="";
	/**
	 * Capacity 1 fits the single CustomFont key, and Hashtable grows if more keys are added. It
	 * rejects null keys and null values.
	 */
	private Hashtable<Integer, Typeface> mCustomTypefaces = new Hashtable<Integer, Typeface>(1);
	
	// Twitter login parameters
	static public String mTwitterOAuthVerifier = null;
	/**
	 * The Twitter OAuth fields are static and public. The instance getters and setters below read
	 * and write these same fields, and other code can assign them directly without going through a
	 * setter.
	 */
	static public String mTwitterOAuthRequestTokenSecret = null;
	static public String mTwitterOAuthRequestToken = null;
	static public Boolean mTwitterLoggedIn = false;
	static public CommonsHttpOAuthProvider mTwitterOAuthProvider;
	static public CommonsHttpOAuthConsumer mTwitterOAuthConsumer;

	private AppProperties() 
	{
		// mMarket is assigned only here, so it keeps the value MarketFactory gave on the first
		// getSingleInstance() call.
		mMarket = MarketFactory.currentMarket();
	}
	 
	public static AppProperties getSingleInstance() 
	{
	    return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Loads a typeface from the assets and stores it under the given key
	 * 
	 * @param fontName key of the font, see CustomFont
	 * @param fontPath assets path of the font file
	 * @param context
	 */
	public void addTypeface(Integer fontName, String fontPath, Context context)
	{
		// Only NullPointerException is handled here, such as from a null context or a null key or
		// typeface rejected by Hashtable. It is logged only when logs are enabled, and any
		// typeface already stored under the key stays. Other exceptions reach the caller.
		try
		{
			mCustomTypefaces.put(fontName, 
					Typeface.createFromAsset(context.getAssets(), fontPath));
		}
		catch (NullPointerException npe)
		{
			if (globals.ENABLE_LOGS)
			{
				Log.e(TAG, "Font name and font path cannot be null.", npe);
			}
		}
	}
	
	/**
	 * Gets a previously added typeface
	 * 
	 * @param fontName key of the font, see CustomFont
	 * @return the typeface, or null if none was added for this key
	 */
	public Typeface getTypeface(Integer fontName)
	{
		// Returns null for a key that was never added or whose load failed.
		return mCustomTypefaces.get(fontName);
	}
	
	/**
	 * Set a global application exit request flag that can be checked
	 * at various places to determine if application exit is being
	 * requested
	 * 
	 * @param flag Boolean flag to set
	 */
	public void setAppExitRequest(boolean flag)
	{
		// The flag is only stored here; it has an effect only where other code checks
		// getAppExitRequest().
		appExitRequest = flag;
	}
	
	/**
	 * Get global app exit request flag value
	 * 
	 * @return app exit request flag value
	 */
	public boolean getAppExitRequest()
	{
		return appExitRequest;
	}
	
	/**
	 * @return the current market
	 */
	public BaseMarket getMarket() 
	{
		return mMarket;
	}

	/**
	 * Sets default ad zone
	 * 
	 * @param daz Specifies the default ad zone
	 */
	public void setDefaultAdZone(String daz)
	{
		mDefaultAdZone = daz;
	}
	
	/**
	 * Gets default ad zone
	 *  
	 * @return the default ad zone
	 */
	public String getDefaultAdZone()
	{
		return mDefaultAdZone;
	}
	
	/**
	 * Modifies current ad zone
	 * 
	 * @param az Specifies the ad zone
	 */
	public void setAdZone(String az)
	{
		mAdZone = az;
	}
	
	/**
	 * Gets current ad zone
	 * 
	 * @return the current ad zone
	 */
	public String getAdZone()
	{
		return mAdZone;
	}
	
	/**
	 * 
	 * @param pd the device's pixel density
	 */
	public void setPixelDensity(float pd)
	{
		// Stays 1.0 until set.
		mPixelDensity = pd;
	}
	
	/**
	 * 
	 * @return the device's pixel density
	 */
	public float getPixelDensity()
	{
		return mPixelDensity;
	}
	
	/**
	 * Set the current section title
	 * 
	 * @param st
	 */
	public void setSectionTitle(String st)
	{
		mSectionTitle = st;
	}
	
	/** 
	 * Returns the section title for a second level app
	 * 
	 * @return the section title for this app section 
	 */
	public String getSectionTitle()
	{
		return mSectionTitle;
	}
	
	/**
	 * Set the current sub-section title
	 * 
	 * @param sst 
	 */
	public void setSubsectionTitle(String sst)
	{
		mSubsectionTitle = sst;
	}
	
	/**
	 * Gets the current sub-section title
	 * 
	 * @return the current sub-section title
	 */
	public String getSubsectionTitle()
	{
		return mSubsectionTitle;
	}
	
	/**
	 * Set the current gallery title
	 * 
	 * @param gt
	 */
	public void setGalleryTitle(String gt)
	{
		mGalleryTitle = gt;
	}
	
	/**
	 * Get the current gallery title
	 * 
	 * @return the current gallery title
	 */
	public String getGalleryTitle()
	{
		return mGalleryTitle;
	}


	/**
	 * Set the app omniture measurement object
	 * 
	 * @param am
	 */
	public void setAppMeasurement(AppMeasurement am)
	{
		mAppMeasurement = am;
	}

	/**
	 * Get the app omniture measurement object
	 * 
	 * @return AppMeasurement
	 */
	public AppMeasurement getAppMeasurement()
	{
		return mAppMeasurement;
	}

	/**
	 * Set the device identifier
	 * 
	 * @param di
	 */
	public void setDeviceId(String di)
	{
		mDeviceId = di;
	}

	/**
	 * Get the device identifier string
	 * 
	 * @return the device identifier
	 */
	public String getDeviceId()
	{
		return mDeviceId;
	}

	/**
	 * Set the device's version
	 * 
	 * @param dv
	 */
	public void setDeviceVersion(String dv)
	{
		mDeviceVersion = dv;
	}

	/**
	 * Get the device version string
	 * 
	 * @return the device version
	 */
	public String getDeviceVersion()
	{
		return mDeviceVersion;
	}
	
	/**
	 * Set the device OS
	 * 
	 * @param dos
	 */
	public void setDeviceOs(String dos)
	{
		mDeviceOs = dos;
	}
	
	/**
	 * Get the device OS string
	 * 
	 * @return the device OS string
	 */
	public String getDeviceOs()
	{
		return mDeviceOs;
	}
	
	/**
	 * Set the device language 
	 * 
	 * @param l
	 */
	public void setLanguage(String l)
	{
		mLanguage = l;
	}
	
	/**
	 * Get the device language string
	 * @return the device language
	 */
	public String getLanguage()
	{
		return mLanguage;
	}

	
	/**
	 * Set the facebook object
	 * @param fb
	 */
	public void setFacebook(Facebook fb)
	{
		mFacebook=fb;
	}
	
	/**
	 * Get the facebook object
	 * @return the facebook object
	 */
	public Facebook getFacebook()
	{
		return mFacebook;
	}
	
	/**
	 * Set system resources settings
	 * 
	 * @param resources Android system resources object
	 */
	public void setResources(Resources resources)
	{
		mResources = resources;
	}
	
	/**
	 * Get system resources settings
	 * 
	 * @return resources Android system resources object
	 */
	public Resources getResources()
	{
		return mResources;
	}

	 /**
	  * Set the list of app sections
	  * 
	  * @param sections
	  */
	public void setSections(ArrayList<SectionItem> sections) 
	{
		// Stores new items holding only name, uuid and hasGalleries, so later changes to the
		// caller's items do not reach this list. The clear runs first, so a null argument leaves
		// the list empty before the NullPointerException.
		mSections.clear();
		for(int i = 0; i < sections.size(); i++)
		{
			SectionItem sectionItem = new SectionItem();
			sectionItem.setName(sections.get(i).getName());
			sectionItem.setUuid(sections.get(i).getUuid());
			sectionItem.setHasGalleries(sections.get(i).hasGalleries());
			mSections.add(sectionItem);
		}
	}

	/**
	 * Get list of sections
	 * 
	 * @return ArrayList containing all the sections
	 */
	public ArrayList<SectionItem> getSections() 
	{
		// Returns the stored list itself. Changes the caller makes to it alter the shared state.
		return mSections;
	}

	/**
	 * Set the index of the selected item
	 * 
	 * @param selectedArticle
	 */
	public void setSelectedArticle(int selectedArticle) {
		this.mSelectedArticle = selectedArticle;
	}

	/**
	 * Get the index of the selected article
	 * 
	 * @return the selected article index 
	 */
	public int getSelectedArticle() {
		return mSelectedArticle;
	}

	/**
	 * Set the current search term
	 * 
	 * @param searchTerm
	 *            the current search term
	 */
	public void setSearchTerm(Editable searchTerm) {
		this.mSearchTerm = searchTerm;
	}

	/**
	 * Get the current search term
	 * 
	 * @return the current search term
	 */
	public Editable getSearchTerm() {
		return mSearchTerm;
	}

	/**
	 * Set usersections list separator index
	 * 
	 * @param rearrangeSectionsListDividerIndex
	 */
	public void setRearrangeSectionsListDividerIndex(
			int rearrangeSectionsListDividerIndex) {
		this.mRearrangeSectionsListDividerIndex = rearrangeSectionsListDividerIndex;
	}

	/** 
	 * Get usersections list separator index
	 * 
	 * @return the usersections list separator index
	 */
	public int getRearrangeSectionsListDividerIndex() {
		return mRearrangeSectionsListDividerIndex;
	}
	
	/**
	 * Set the list of active app sections indexes
	 * 
	 * @param activeSectionsIndexes
	 */
	public void setActiveSectionsIndexes(ArrayList<Integer> activeSectionsIndexes)
	{
		// Copies the values. A null element throws partway, leaving only the indexes stored before
		// it.
		mActiveSectionsIndexes.clear();
		for(int i=0; i<activeSectionsIndexes.size(); i++)
			mActiveSectionsIndexes.add(new Integer(activeSectionsIndexes.get(i).intValue()));
	}
	
	/**
	 * Get the list of active app sections indexes
	 * 
	 * @return ArrayList containing all the active app sections indexes
	 */
	public ArrayList<Integer> getActiveSectionsIndexes()
	{
		// Returns the stored list itself, as getSections() does.
		return mActiveSectionsIndexes;
	}

	/**
	 * Set the tweet post title
	 * 
	 * @param tweetPostTitle
	 */
	public void setTweetPostTitle(String tweetPostTitle) {
		this.mTweetPostTitle = tweetPostTitle;
	}

	/** 
	 * Get the tweet post title
	 * 
	 * @return the selected article tweet post title
	 */
	public String getTweetPostTitle() {
		return mTweetPostTitle;
	}

	/** 
	 * Set the tweet post link
	 * 
	 * @param tweetPostLink
	 */
	public void setTweetPostLink(String tweetPostLink) {
		this.mTweetPostLink = tweetPostLink;
	}

	/**
	 * Get the tweet post link
	 * 
	 * @return the selected article tweet post link
	 */
	public String getTweetPostLink() {
		return mTweetPostLink;
	}

	/** 
	 * Set the twitter login/logout button
	 * 
	 * @param twitterLoginLogoutButton
	 */
	public void setTwitterLoginLogoutButton(ImageView twitterLoginLogoutButton) {
		this.mTwitterLoginLogoutButton = twitterLoginLogoutButton;
	}

	/** 
	 * Get the twitter login/logout button
	 * 
	 * @return the active twitter login/logout button
	 */
	public ImageView getTwitterLoginLogoutButton() {
		return mTwitterLoginLogoutButton;
	}

	/** 
	 * Set the facebook login/logout button
	 * 
	 * @param facebookLoginLogoutButton
	 */
	public void setFacebookLoginLogoutButton(ImageView facebookLoginLogoutButton) {
		this.mFacebookLoginLogoutButton = facebookLoginLogoutButton;
	}

	/** 
	 * Get the facebook login/logout button
	 * 
	 * @return the active facebook login/logout button
	 */
	public ImageView getFacebookLoginLogoutButton() {
		return mFacebookLoginLogoutButton;
	}
	
	/**
	 * Set the weather button text on demand
	 * 
	 * @param weatherButtonText
	 */
	public void setWeatherButtonText(TextView weatherButtonText) {
		this.mWeatherButtonText = weatherButtonText;
	}

	/**
	 * Gets the reference to the weather button text
	 * 
	 * @return the reference to the correct weather button text
	 */
	public TextView getWeatherButtonText() {
		return mWeatherButtonText;
	}

	/** 
	 * Set the currently selected article feed list
	 * 
	 * @param selectedArticlesList
	 */
	public void setSelectedArticlesList(ArrayList<ArticleItem> selectedArticlesList) {
		// Rebuilds the stored list from new items copied field by field. last_modified and
		// pub_date are not copied and stay null in the stored items.
		mSelectedArticlesList.clear();
		
		for(int i=0; i<selectedArticlesList.size(); i++)
		{
			ArticleItem selectedArticleItem = selectedArticlesList.get(i);
			
			// create new ArticleItem and copy all attributes from selected article feed list item
			ArticleItem articleItem = new ArticleItem();
			articleItem.set_uuid(selectedArticleItem.get_uuid());
			articleItem.set_title(selectedArticleItem.get_title());
			articleItem.set_body(selectedArticleItem.get_body());
			articleItem.set_url(selectedArticleItem.get_url());
			articleItem.set_brief(selectedArticleItem.get_brief());
			articleItem.set_credit(selectedArticleItem.get_credit());
			articleItem.set_created_on(selectedArticleItem.get_created_on());
			articleItem.set_type(selectedArticleItem.get_type());
			articleItem.set_slug(selectedArticleItem.get_slug());
			articleItem.set_subhead(selectedArticleItem.get_subhead());
			articleItem.set_thumbnail_width(selectedArticleItem.get_thumbnail_width());
			articleItem.set_thumbnail_height(selectedArticleItem.get_thumbnail_height());
			articleItem.set_lead_thumbnail_width(selectedArticleItem.get_lead_thumbnail_width());
			articleItem.set_lead_thumbnail_height(selectedArticleItem.get_lead_thumbnail_height());
			articleItem.set_article_type(selectedArticleItem.get_article_type());
			articleItem.set_timestamp(selectedArticleItem.get_timestamp());
			articleItem.set_thumbnail(selectedArticleItem.get_thumbnail());
			articleItem.set_lead_thumbnail(selectedArticleItem.get_lead_thumbnail());
			Bitmap bitmap=selectedArticleItem.get_thumbnailbitmap();
			// The bitmap setter recycles the bitmap the item already holds; a fresh item holds
			// none, so nothing is recycled here. A null source bitmap leaves the field null, and a
			// non-null one goes through Bitmap.createBitmap before being stored.
			articleItem.set_thumbnailbitmap(null);
			if(bitmap!=null)
				articleItem.set_thumbnailbitmap(Bitmap.createBitmap(bitmap));
			bitmap=selectedArticleItem.get_lead_thumbnailbitmap();
			articleItem.set_lead_thumbnailbitmap(null);
			if(bitmap!=null)
				articleItem.set_lead_thumbnailbitmap(Bitmap.createBitmap(bitmap));
			articleItem.set_blog_uuid(selectedArticleItem.get_blog_uuid());
			articleItem.set_blog_name(selectedArticleItem.get_blog_name());
			articleItem.set_blog_url(selectedArticleItem.get_blog_url());
			articleItem.set_blog_tagline(selectedArticleItem.get_blog_tagline());
			articleItem.set_blog_type(selectedArticleItem.get_blog_type());
			articleItem.set_guid(selectedArticleItem.get_guid());
			articleItem.set_num_photos(selectedArticleItem.get_num_photos());
			
			mSelectedArticlesList.add(articleItem);
		}
	}

	/**
	 * Get the currently selected article feed list
	 * 
	 * @return the currently selected article feed list
	 */
	public ArrayList<ArticleItem> getSelectedArticlesList() {
		// Returns the stored list itself, holding the items built by setSelectedArticlesList().
		return mSelectedArticlesList;
	}

	/**
	 * Set the currently selected article feed 
	 * 
	 * @param selectedArticlesFeed
	 */
	public void setSelectedArticlesFeed(String selectedArticlesFeed) {
		mSelectedArticlesFeed = selectedArticlesFeed;
	}

	/**
	 * Get the current selected article feed
	 * @return the current selected article feed
	 */
	public String getSelectedArticlesFeed() {
		return mSelectedArticlesFeed;
	}

	/**
	 * Set the status of the first time loading of the twitter featured list feed
	 * 
	 * @param firstTimeLoadingTwitterFeaturedListFeed
	 */
	public void setFirstTimeLoadingTwitterFeaturedListFeed(Boolean firstTimeLoadingTwitterFeaturedListFeed)
	{
		mFirstTimeLoadingTwitterFeaturedListFeed=firstTimeLoadingTwitterFeaturedListFeed;
	}
	
	/**
	 * Get the status of the first time loading of the twitter featured list feed
	 * 
	 * @return a Boolean flag with the status of the first time loading of the twitter featured list feed
	 */
	public Boolean getFirstTimeLoadingTwitterFeaturedListFeed()
	{
		return mFirstTimeLoadingTwitterFeaturedListFeed;
	}
	
	/**
	 * Set the list of photos on the selected gallery 
	 * 
	 * @param selectedGalleryPhotos
	 */
	public void setSelectedGalleryPhotos(ArrayList<PhotoItem> selectedGalleryPhotos)
	{
		// Stores new items with the twelve fields below copied; the caller's items are not kept.
		mSelectedGalleryPhotos.clear();
		for(int i=0; i<selectedGalleryPhotos.size(); i++)
		{
			PhotoItem photoItem = new PhotoItem();
			PhotoItem photoItemOriginal = selectedGalleryPhotos.get(i);
			
			photoItem.set_uuid(photoItemOriginal.get_uuid());
			photoItem.set_title(photoItemOriginal.get_title());
			photoItem.set_body(photoItemOriginal.get_body());
			photoItem.set_url(photoItemOriginal.get_url());
			photoItem.set_brief(photoItemOriginal.get_brief());
			photoItem.set_credit(photoItemOriginal.get_credit());
			photoItem.set_created_on(photoItemOriginal.get_created_on());
			photoItem.set_type(photoItemOriginal.get_type());
			photoItem.set_pub_date(photoItemOriginal.get_pub_date());
			photoItem.set_thumbnail(photoItemOriginal.get_thumbnail());
			photoItem.set_slug(photoItemOriginal.get_slug());
			photoItem.set_file_url(photoItemOriginal.get_file_url());
			
			mSelectedGalleryPhotos.add(photoItem);
		}
	}
	
	/**
	 * Get the list of photos on the selected gallery
	 * 
	 * @return the list of photos on the selected gallery
	 */
	public ArrayList<PhotoItem> getSelectedGalleryPhotos()
	{
		return mSelectedGalleryPhotos;
	}
	
	/**
	 * Set whether the photo gallery activity was started from the next activity
	 * 
	 * @param photoGalleryActivityStartedFromNextActivity
	 */
	public void setPhotoGalleryActivityStartedFromNextActivity(Boolean photoGalleryActivityStartedFromNextActivity)
	{
		mPhotoGalleryActivityStartedFromNextActivity=photoGalleryActivityStartedFromNextActivity;
	}
	
	/**
	 * Get whether the photo gallery activity was started from the next activity
	 * 
	 * @return the photo gallery returned info status
	 */
	public Boolean getPhotoGalleryActivityStartedFromNextActivity()
	{
		return mPhotoGalleryActivityStartedFromNextActivity;
	}
	
	/**
	 * Set photo gallery activity shown photo index
	 * @param photoGalleryActivityShownPhotoIndex
	 */
	public void setPhotoGalleryActivityShownPhotoIndex(int photoGalleryActivityShownPhotoIndex)
	{
		mPhotoGalleryActivityShownPhotoIndex=photoGalleryActivityShownPhotoIndex;
	}
	
	/**
	 * Get photo gallery activity shown photo index
	 * @return the photo gallery activity shown photo index
	 */
	public int getPhotoGalleryActivityShownPhotoIndex()
	{
		return mPhotoGalleryActivityShownPhotoIndex;
	}
	
	/**
	 * Set whether the photo gallery activity is showing favorite photos from SD
	 * @param photoGalleryActivityShowingFavoritePhotosFromSD
	 */
	public void setPhotoGalleryActivityShowingFavoritePhotosFromSD(Boolean photoGalleryActivityShowingFavoritePhotosFromSD)
	{
		mPhotoGalleryActivityShowingFavoritePhotosFromSD=photoGalleryActivityShowingFavoritePhotosFromSD;
	}
	
	/**
	 * Get photo gallery activity shown photos status
	 * @return the photo gallery activity shown photos status
	 */
	public Boolean getPhotoGalleryActivityShowingFavoritePhotosFromSD()
	{
		return mPhotoGalleryActivityShowingFavoritePhotosFromSD;
	}
	
	/**
	 * @param tov the mTwitterOAuthVerifier to set
	 */
	public void setTwitterOAuthVerifier(String tov) {
		AppProperties.mTwitterOAuthVerifier = tov;
	}

	/**
	 * @return the mTwitterOAuthVerifier
	 */
	public String getTwitterOAuthVerifier() {
		return AppProperties.mTwitterOAuthVerifier;
	}

	/**
	 * @param torts the mTwitterOAuthRequestTokenSecret to set
	 */
	public void setTwitterOAuthRequestTokenSecret(String torts) {
		AppProperties.mTwitterOAuthRequestTokenSecret = torts;
	}

	/**
	 * @return the mTwitterOAuthRequestTokenSecret
	 */
	public String getTwitterOAuthRequestTokenSecret() {
		return AppProperties.mTwitterOAuthRequestTokenSecret;
	}

	/**
	 * @param tort the mTwitterOAuthRequestToken to set
	 */
	public void setTwitterOAuthRequestToken(String tort) {
		AppProperties.mTwitterOAuthRequestToken = tort;
	}

	/**
	 * @return the mTwitterOAuthRequestToken
	 */
	public String getTwitterOAuthRequestToken() {
		return AppProperties.mTwitterOAuthRequestToken;
	}

	/**
	 * @param tli the mTwitterLoggedIn to set
	 */
	public void setTwitterLoggedIn(Boolean tli) {
		// Accepts null, in which case getTwitterLoggedIn() returns null.
		AppProperties.mTwitterLoggedIn = tli;
	}

	/**
	 * @return the mTwitterLoggedIn
	 */
	public Boolean getTwitterLoggedIn() {
		return AppProperties.mTwitterLoggedIn;
	}

	/**
	 * @param top the mTwitterOAuthProvider to set
	 */
	public void setTwitterOAuthProvider(CommonsHttpOAuthProvider top) {
		AppProperties.mTwitterOAuthProvider = top;
	}

	/**
	 * @return the mTwitterOAuthProvider
	 */
	public CommonsHttpOAuthProvider getTwitterOAuthProvider() {
		return AppProperties.mTwitterOAuthProvider;
	}

	/**
	 * @param toc the mTwitterOAuthConsumer to set
	 */
	public void setTwitterOAuthConsumer(CommonsHttpOAuthConsumer toc) {
		AppProperties.mTwitterOAuthConsumer = toc;
	}

	/**
	 * @return the mTwitterOAuthConsumer
	 */
	public CommonsHttpOAuthConsumer getTwitterOAuthConsumer() {
		return AppProperties.mTwitterOAuthConsumer;
	}
}
