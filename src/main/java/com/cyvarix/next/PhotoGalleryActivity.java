/*
 * Shows the selected gallery's photos as full-screen pages in a horizontal scroller, and keeps
 * decoded bitmaps only for the shown photo and its two neighbours. A photo comes from the
 * favorites folder on external storage, from a cached copy in the photos folder, or from an HTTP
 * download that is then cached. Loading runs on a thread pool, and each result is posted to the
 * main thread, which puts it in one of three TaggedBitmap slots and sends message 100 to display
 * it. Paging, menu and caption animations, the slideshow timer, toasts and sharing results all run
 * through PhotoGalleryHandler message codes. The lifecycle runs in order: onCreate wires the views
 * and listeners, onStart builds the pages and starts loading, and onDestroy stops the pool, drops
 * pending messages and recycles the bitmaps.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * 
 * Class to show the photo that is open.
 * 
 */

public class PhotoGalleryActivity extends Activity  {
	/**
	 * Set to the base context in onCreate; used only as the context of the tweet activity's
	 * intent.
	 */
	private Context mContext = null;
	/**
	 * Shared singleton that holds the selected gallery photos, the start index passed from the
	 * main activity and the favorites-mode flag; every photo list access in this class goes
	 * through getSelectedGalleryPhotos().
	 */
	private AppProperties appProperties = AppProperties.getSingleInstance();
	private BaseMarket market = appProperties.getMarket();
	
	private final static String TAG = PhotoGalleryActivity.class.getSimpleName();
	/**
	 * Created while the activity is constructed on the main thread, so it binds to that thread's
	 * looper; loader threads and animation listeners send codes here so that UI work runs on the
	 * main thread.
	 */
	private Handler mHandler = new PhotoGalleryHandler(); // handler for events
	/**
	 * Filled from the display metrics in onCreate; the width is both the width of each page and
	 * the scroll step, so page i starts at x = i * mDisplayWidth (page 3 on a 480 px wide screen
	 * scrolls to 1440).
	 */
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	
	/**
	 * Copied from the one-shot flag in appProperties during onCreate and cleared in onStart; it
	 * decides whether the first shown index comes from appProperties or from shared preferences.
	 */
	Boolean mActivityStartedFromNextActivity;
	NextHorizontalScrollView mPhotoGalleryHorizontalScrollView = null;
	/**
	 * One image view per photo, in list order, so index i is both page i of the scroller and photo
	 * i of the selected list; it is cleared whenever the pages are removed.
	 */
	private ArrayList<ImageView> mPhotosImageViews = new ArrayList<ImageView>();
	/**
	 * Index of the photo treated as current; show_next_photo and show_prev_photo move it one step
	 * at a time and save it under SHOWN_PHOTO_INDEX.
	 */
	private int mShownPhotoIndex = 0;
	/**
	 * The current, next and previous slots; each tag records which photo index its bitmap was
	 * loaded for, and -1 marks an emptied slot, so message 100 only displays a slot whose tag
	 * still sits at or next to mShownPhotoIndex.
	 */
	private TaggedBitmap mPhotoBitmap = new TaggedBitmap();
	private TaggedBitmap mPhotoBitmapNext = new TaggedBitmap();
	private TaggedBitmap mPhotoBitmapPrev = new TaggedBitmap();
	/**
	 * Message 100 displays nothing while this is false; onStart sets it after building the pages
	 * and Back clears it.
	 */
	Boolean mPhotoGalleryIsVisible = false;
	/**
	 * Decides whether a tap on the photo slides the menus out (102) or back in (103); 102 and 103
	 * flip it.
	 */
	Boolean mPhotoBottomMenuOnScreen = true;
	AnimationSet mPhotoBottomMenuSlideOut = null;
	AnimationSet mPhotoBottomMenuSlideIn = null;
	AnimationSet mPhotoTopMenuSlideOut = null;
	AnimationSet mPhotoTopMenuSlideIn = null;
	ImageView mPhotoInfoButton = null;
	ImageView mPhotoPrevButton = null;
	ImageView mPhotoPlayButton = null;
	ImageView mPhotoNextButton = null;
	ImageView mPhotoShareButton = null;
	ImageView mPhotoTrashButton = null;
	ImageView mPhotoFavoriteButton = null;
	/**
	 * The menu animations are built on first use in message 102 or 103 rather than in onCreate,
	 * because they take the bars' heights, which read as 0 before the first layout pass.
	 */
	Boolean mAnimationsNotInitialized = true;
	Boolean mSlideShowStarted = false;
	/**
	 * Set by message 110 and cleared by 109; a page change during a slideshow reads it to decide
	 * whether the caption must be slid back in.
	 */
	Boolean mCaptionsOut = false;
	private Boolean mAddingPhotoToFavorites = false;
	
	/**
	 * Set when a tap starts a menu slide and cleared only by the end listeners of the two
	 * bottom-menu animations; taps that arrive in between are ignored.
	 */
	private Boolean mMenusSlidingInProgress = false;
	/**
	 * Checked first by the handler and by posted loader results, so messages and bitmaps that
	 * arrive after onDestroy are dropped, and late bitmaps are recycled.
	 */
	private Boolean mOnDestroyTriggered = false; 
	/**
	 * Makes onStart build the pages and start loading only on the first start after onCreate, not
	 * again each time the activity returns from the stopped state.
	 */
	private Boolean mOnCreateTriggered = false; 
	
	/**
	 * Up to ten loads run at once; onDestroy calls shutdownNow, which interrupts running loads,
	 * and loadPhoto checks for that interrupt after its HTTP request.
	 */
	ExecutorService mExecutorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Set by updateExternalStorageState: available is true for mounted or read-only media, and
	 * writeable only for mounted media; reads need only the first flag, writes need both.
	 */
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Second storage receiver, kept in a field so that onDestroy can unregister it; it is only
	 * created while the field is null.
	 */
	private BroadcastReceiver mSDCardMountEventReceiver = null;
	
	private Resources mResources;

	/**
	 * Static and shared; opened in onStart only when storage is writable, then closed and set to
	 * null in onStop, so every use checks for null first.
	 */
	public static FavoriteArticlesDbAdapter mFavoriteArticlesDbHelper = null;	
  	
	private Facebook mFacebook;
	/**
	 * JSON attachment built when the Facebook item is tapped; if a login has to come first,
	 * mFacebookPostAfterLogin makes LoginDialogListener post it once the login completes.
	 */
	private String mFacebookPostAttachment;
	private Boolean mFacebookPostAfterLogin = false;
	
	private ListView mSharingListView;
	/**
	 * The three sharing rows; their order fixes the positions the dialog's click listener checks:
	 * 0 email, 1 Facebook, 2 Twitter.
	 */
	private ArrayList<SharingItem> mSharing = new ArrayList<SharingItem>(); 
	private SharingListArrayAdapter mSharingListArrayAdapter = null;	
	/**
	 * Built once by setupSharingDialog and shown by message 114 from the share button.
	 */
	Dialog mSharingDialog = null;

	
	/**
	 * Pairs a bitmap with the photo index it was loaded for, so that whoever holds a slot can
	 * check that the bitmap still belongs to the neighbour the slot stands for. setBitmap only
	 * swaps the reference; releaseBitmap is the method that recycles, and afterwards the slot
	 * holds null.
	 */
	public class TaggedBitmap {
		private int tag;
		private Bitmap bitmap = null;
		
		public int getTag() { return tag; }
		public void setTag(int tag) { this.tag = tag; }
		public Bitmap getBitmap() { return bitmap; }
		public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
		/**
		 * A second call does nothing, because the first one leaves the field null.
		 */
		public void releaseBitmap() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}	
		}	
	}
	
	/**
	 * Empties the scroller's single child container and resets its view counter, so that
	 * insertPhotoGalleryViews can add pages again from index 0; each caller clears
	 * mPhotosImageViews itself right after.
	 */
	private void removePhotoGalleryViews() {
		((ViewGroup) mPhotoGalleryHorizontalScrollView.getChildAt(0)).removeAllViews();
		mPhotoGalleryHorizontalScrollView.resetChildViewCount();
	}
	
	/**
	 * Adds one page per selected photo; each page is exactly one display wide and full height and
	 * holds a centred progress bar, with the image view added after it so it draws on top. The
	 * image views are appended to mPhotosImageViews in page order, which is what lets every other
	 * method use one index for photo, page and view.
	 */
	private void insertPhotoGalleryViews() {
		LayoutInflater layoutInflaterService = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout photoContainerRelativeLayout;
		FrameLayout.LayoutParams frameLayoutParams;
		ProgressBar pb;
		RelativeLayout.LayoutParams pbRelativeLayoutParams;
		ImageView imageView;
		RelativeLayout.LayoutParams photoRelativeLayoutParams;
		
		// One container with a progress bar and an image view per photo, added to the scroll view
		for (int i = 0; i < appProperties.getSelectedGalleryPhotos().size(); i++) {
			photoContainerRelativeLayout = new RelativeLayout(this);
			// Page width equals the display width so that the scroll offset index * mDisplayWidth
			// lands exactly on a page.
			frameLayoutParams = new FrameLayout.LayoutParams(mDisplayWidth, FrameLayout.LayoutParams.FILL_PARENT);
			photoContainerRelativeLayout.setLayoutParams(frameLayoutParams);
			
			pb = (ProgressBar) layoutInflaterService.inflate(R.layout.photoprogressbar, null);
			pbRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pbRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			pbRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			imageView = new ImageView(this);
			photoRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			photoRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			photoRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

			// Added in the same loop order as addNewView, so list position and page position
			// match.
			mPhotosImageViews.add(imageView);
			photoContainerRelativeLayout.addView(pb, pbRelativeLayoutParams);
			photoContainerRelativeLayout.addView(imageView, photoRelativeLayoutParams);
			
			mPhotoGalleryHorizontalScrollView.addNewView(photoContainerRelativeLayout);
	 	}		
	}
	
	/**
	 * Starts an asynchronous load of one photo and returns at once. Favorites mode reads uuid.jpg
	 * from the favorites folder; otherwise a cached uuid.jpg in the photos folder is used, or the
	 * file URL is downloaded and cached. On the main thread the bitmap is kept only if index is
	 * then the current, previous or next photo, and message 100 shows it; a null bitmap or any
	 * failure other than an interrupt sends 101, which shows a toast.
	 */
	void loadPhoto(final int index) {
		Thread getPhotoT = new Thread(new Runnable() {
			public void run() {
				try {
					Bitmap bm = null;
					// Favorites mode never touches the network; a missing file or unavailable
					// storage gives a null bitmap and the error toast.
					if (appProperties.getPhotoGalleryActivityShowingFavoritePhotosFromSD()) {
						String filename = appProperties.getSelectedGalleryPhotos().get(index).get_uuid() + ".jpg";
						bm = get_favorite_photo_from_sdcard(filename);
					} else {
						String stringUrl = appProperties.getSelectedGalleryPhotos().get(index).get_file_url();
							
						String filename = appProperties.getSelectedGalleryPhotos().get(index).get_uuid() + ".jpg";
						// The cache key is the photo's uuid plus .jpg, so the same photo opened
						// again from another gallery reuses the file.
						if (photo_saved(filename)) {
							bm = get_photo_from_sdcard(filename);
						} else {
							
							// Download the bitmap from the URL
							HttpGet httpRequest = new HttpGet(stringUrl);
							HttpClient httpclient = new DefaultHttpClient();
							HttpResponse response = httpclient.execute(httpRequest);

							// stop here if the thread pool was shut down while the request was running
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}
							
							HttpEntity entity = response.getEntity();      
			
							// Reads the whole response body into memory first, so the decoder gets
							// a complete, repeatable stream.
							BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			
				            InputStream instream = bufHttpEntity.getContent();
				            // decodeStream returns null for data it cannot decode; that null
				            // reaches the check below and shows the error toast.
				            bm = BitmapFactory.decodeStream(instream);
				            // A new client is made for each load, so shutting its connection
				            // manager down here frees this load's connection only.
				            httpclient.getConnectionManager().shutdown();
				            
				            // save_photo skips a null bitmap or storage that cannot be written, so
				            // a failed decode is never cached and the next load tries the network
				            // again.
				            save_photo(bm, filename);
						}
					}
					if (bm == null) {
						mHandler.sendEmptyMessage(101);
					} else {
						if (globals.ENABLE_LOGS) Log.e(TAG, bm.getWidth() + "x" + bm.getHeight());
						// Pass newly loaded bitmap to Handler, on the main thread that also moves the bitmaps
						final Bitmap loaded = bm;
						// Slot handling is posted to the main thread, where show_next_photo,
						// show_prev_photo and message 100 also touch the slots, so the loader
						// threads never change a slot themselves.
						mHandler.post(new Runnable() {
							public void run() {
								// After onDestroy the slot fields are null, so the bitmap is
								// recycled here and nothing else runs.
								if (mOnDestroyTriggered) {
									loaded.recycle();
									return;
								}
								// The check uses mShownPhotoIndex at delivery time, not at load
								// start: photo 5 requested as the next while 4 was shown, but
								// delivered after the user moved to 5, goes into the current slot.
								if (index == mShownPhotoIndex) {
									mPhotoBitmap.setTag(index);
									mPhotoBitmap.setBitmap(null);
									mPhotoBitmap.setBitmap(loaded);
								} else 
									if (index == (mShownPhotoIndex - 1)) {
										mPhotoBitmapPrev.setTag(index);
										mPhotoBitmapPrev.setBitmap(null);
										mPhotoBitmapPrev.setBitmap(loaded);
									} else 
										if (index == (mShownPhotoIndex + 1)) {
											mPhotoBitmapNext.setTag(index);
											mPhotoBitmapNext.setBitmap(null);
											mPhotoBitmapNext.setBitmap(loaded);
										} else { 
											// the photo is no longer next to the shown one
											// (the user moved on meanwhile), so it is not kept
											loaded.recycle(); // manually recycle the bitmap
										}
								// Sent even when the bitmap was discarded; message 100 checks the
								// tags, so an unchanged slot is only shown again.
								mHandler.sendEmptyMessage(100);
							}
						});
					}
				} catch (InterruptedException e) {
					if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by InterruptedException " + this);
					return;
				} catch (Exception e) {
					if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by Exception " + this);
					mHandler.sendEmptyMessage(101);
				}			}
		});

		// The Thread is only used as a Runnable; the pool runs its run() on one of its own
		// threads, and the Thread itself is never started.
		mExecutorService.execute(getPhotoT);

	}
	
	/**
	 * Moves one photo forward: updates the button backgrounds and the saved index, shifts the
	 * slots so prev takes current and current takes next, empties next, and starts loading the new
	 * next photo. At the last photo it does nothing. It does not move the scroller; the button and
	 * slideshow callers scroll first, and a page-change message comes after the user already
	 * swiped.
	 */
	private void show_next_photo() {
		if (mShownPhotoIndex < (appProperties.getSelectedGalleryPhotos().size() - 1)) {	
			mShownPhotoIndex++;


			// The next button turns gray exactly when the new index is the last one, and the
			// previous button always gets its normal background, since a step forward leaves a
			// photo behind.
			if (mShownPhotoIndex == (appProperties.getSelectedGalleryPhotos().size() - 1))
				((ImageView) findViewById(R.id.photogalleryactivity_photo_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photo_next_gray));
			else 
				((ImageView) findViewById(R.id.photogalleryactivity_photo_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photonext_background));

			((ImageView) findViewById(R.id.photogalleryactivity_photo_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photoprev_background));
			
  			// Saving on every step lets a later start that did not come from the main activity
  			// resume on this photo.
  			SharedPreferences settings = getSharedPreferences(market.getSharedPreferencesFileName(), MODE_PRIVATE);
  			SharedPreferences.Editor editor = settings.edit();
  			editor.putInt("SHOWN_PHOTO_INDEX", mShownPhotoIndex);
  			editor.commit();
		
			// From the third photo on, the bitmap two behind the new index leaves memory: moving
			// from 3 to 4 recycles photo 2's bitmap and sets page 2 to the transparent drawable;
			// moving from 0 to 1 skips this, since there is no previous slot yet.
			if (mShownPhotoIndex > 1) {
				// Re-cycle the previous bitmap after about the second next.
				Bitmap scrap = mPhotoBitmapPrev.getBitmap();
				if (scrap != null)
					scrap.recycle();
				mPhotosImageViews.get(mShownPhotoIndex - 2).setImageDrawable(mResources.getDrawable(R.drawable.transparent));
			}			
			mPhotoBitmapPrev.setBitmap(mPhotoBitmap.getBitmap());
			mPhotoBitmapPrev.setTag(mShownPhotoIndex - 1);
			
			// If the next photo has not arrived yet, current becomes null here; its pending load
			// then compares against the updated index, lands in the current slot and gets shown by
			// message 100.
			mPhotoBitmap.setBitmap(mPhotoBitmapNext.getBitmap());
			mPhotoBitmap.setTag(mShownPhotoIndex);
			
			mPhotoBitmapNext.setBitmap(null);
			mPhotoBitmapNext.setTag(-1);
			
			// Shows the already loaded bitmap right away instead of waiting for a load message.
			if (mPhotoBitmap.getBitmap() != null) {
				mPhotosImageViews.get(mShownPhotoIndex).setImageBitmap(mPhotoBitmap.getBitmap());
				mPhotosImageViews.get(mShownPhotoIndex).setVisibility(View.VISIBLE);
			}
			
			// Bounds check so that nothing is loaded past the last photo.
			if (mShownPhotoIndex + 1 < appProperties.getSelectedGalleryPhotos().size())
				loadPhoto(mShownPhotoIndex + 1);
		}
	}
	
	/**
	 * Mirror of show_next_photo: moves one photo back, shifts the slots so next takes current and
	 * current takes prev, empties prev, and loads the new previous photo; at index 0 it does
	 * nothing.
	 */
	private void show_prev_photo() {
		if (mShownPhotoIndex > 0)
		{
			mShownPhotoIndex--;

			if (mShownPhotoIndex == 0)
				((ImageView) findViewById(R.id.photogalleryactivity_photo_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photo_prev_gray));
			else 
				((ImageView) findViewById(R.id.photogalleryactivity_photo_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photoprev_background));

			((ImageView) findViewById(R.id.photogalleryactivity_photo_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photonext_background));

			SharedPreferences settings = getSharedPreferences(market.getSharedPreferencesFileName(), MODE_PRIVATE);
  			SharedPreferences.Editor editor = settings.edit();
  			editor.putInt("SHOWN_PHOTO_INDEX", mShownPhotoIndex);
  			editor.commit();
		
			// The old next bitmap, two ahead of the new index, is recycled unless that page is
			// past the end: with 10 photos, moving from 6 to 5 recycles photo 7 and blanks page 7,
			// while moving from 9 to 8 skips it because 8 is not below 8.
			if (mShownPhotoIndex < (appProperties.getSelectedGalleryPhotos().size() - 2)) {
				// Re-cycle the next bitmap after about the second previous.
				Bitmap scrap = mPhotoBitmapNext.getBitmap();
				if (scrap != null)
					scrap.recycle();
				mPhotosImageViews.get(mShownPhotoIndex + 2).setImageDrawable(mResources.getDrawable(R.drawable.transparent));
			}			
			mPhotoBitmapNext.setBitmap(mPhotoBitmap.getBitmap());
			mPhotoBitmapNext.setTag(mShownPhotoIndex + 1);
			
			mPhotoBitmap.setBitmap(mPhotoBitmapPrev.getBitmap());
			mPhotoBitmap.setTag(mShownPhotoIndex);
			
			mPhotoBitmapPrev.setBitmap(null);
			mPhotoBitmapPrev.setTag(-1);
			
			if (mPhotoBitmap.getBitmap() != null) {
				mPhotosImageViews.get(mShownPhotoIndex).setImageBitmap(mPhotoBitmap.getBitmap());
				mPhotosImageViews.get(mShownPhotoIndex).setVisibility(View.VISIBLE);
			}
			
			// Bounds check so that nothing is loaded before the first photo.
			if (mShownPhotoIndex - 1 >= 0)
				loadPhoto(mShownPhotoIndex - 1);
		}
	}	
	
	/**
	 * Builds four 300 ms translate animations from the bars' current heights: the bottom bar moves
	 * down by its own height and back, the top bar moves up by its own height and back, and
	 * fillAfter keeps each at its end position. The bottom slide-out hides the buttons at its end,
	 * the bottom slide-in shows them at its start, and both clear mMenusSlidingInProgress; the top
	 * animations have no listeners. They are built once, so heights that change later are not
	 * picked up.
	 */
	private void init_animations() {
		int bottom_height = findViewById(R.id.photogalleryactivity_bottom).getHeight(); 
		int top_height = findViewById(R.id.photogalleryactivity_top).getHeight();
		
		mPhotoBottomMenuSlideOut = new AnimationSet(true);
		Animation bottomtranslationout = new TranslateAnimation(   
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottom_height); 
		bottomtranslationout.setDuration(300);  
		mPhotoBottomMenuSlideOut.addAnimation(bottomtranslationout);  
		mPhotoBottomMenuSlideOut.setFillAfter(true);
		mPhotoBottomMenuSlideOut.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation animation) {
		    	// A view animation does not move the view's touch area, so the buttons are hidden
		    	// here to keep taps from reaching them after they have slid away.
		    	hide_buttons();
                mMenusSlidingInProgress = false;
		    }
		    public void onAnimationRepeat(Animation animation) {
		    }
		    public void onAnimationStart(Animation animation) {
		    }
		});
		
		mPhotoBottomMenuSlideIn = new AnimationSet(true);
		Animation bottomtranslationin = new TranslateAnimation(   
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottom_height, Animation.ABSOLUTE, 0); 
		bottomtranslationin.setDuration(300);  
		mPhotoBottomMenuSlideIn.addAnimation(bottomtranslationin);  
		mPhotoBottomMenuSlideIn.setFillAfter(true);
		mPhotoBottomMenuSlideIn.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation animation) {
                mMenusSlidingInProgress = false;
		    }
		    public void onAnimationRepeat(Animation animation) {
		    }
		    public void onAnimationStart(Animation animation) {
		    	// Made visible at the start so that the buttons are seen while they slide in.
		    	show_buttons();
		    }
		});
		
		mPhotoTopMenuSlideOut = new AnimationSet(true);
		Animation toptranslationout = new TranslateAnimation(   
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, top_height * -1); 
		toptranslationout.setDuration(300);  
		mPhotoTopMenuSlideOut.addAnimation(toptranslationout);  
		mPhotoTopMenuSlideOut.setFillAfter(true);
		mPhotoTopMenuSlideOut.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation animation) {
		    }
		    public void onAnimationRepeat(Animation animation) {
		    }
		    public void onAnimationStart(Animation animation) {
		    }
		});
		
		mPhotoTopMenuSlideIn = new AnimationSet(true);
		Animation toptranslationin = new TranslateAnimation(   
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, top_height * -1, Animation.ABSOLUTE, 0); 
		toptranslationin.setDuration(300);  
		mPhotoTopMenuSlideIn.addAnimation(toptranslationin);
		mPhotoTopMenuSlideIn.setFillAfter(true);
		mPhotoTopMenuSlideIn.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation animation) {
		    }
		    public void onAnimationRepeat(Animation animation) {
		    }
		    public void onAnimationStart(Animation animation) {
		    }
		});

		mAnimationsNotInitialized = false;
	}
	
	/**
	 * The same button choice as in onCreate: favorites mode shows trash instead of favorite and
	 * share, since those photos are already stored locally.
	 */
	private void show_buttons() {
		mPhotoInfoButton.setVisibility(View.VISIBLE);
		mPhotoPrevButton.setVisibility(View.VISIBLE);
		mPhotoPlayButton.setVisibility(View.VISIBLE);
		mPhotoNextButton.setVisibility(View.VISIBLE);
		if (appProperties.getPhotoGalleryActivityShowingFavoritePhotosFromSD()) {
			mPhotoFavoriteButton.setVisibility(View.GONE);
			mPhotoShareButton.setVisibility(View.GONE);
			mPhotoTrashButton.setVisibility(View.VISIBLE);
		} else {
			mPhotoTrashButton.setVisibility(View.GONE);
			mPhotoFavoriteButton.setVisibility(View.VISIBLE);
			mPhotoShareButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * All seven buttons are hidden, whatever the mode, because hidden buttons cannot take taps
	 * behind the slid-away bars.
	 */
	private void hide_buttons() {
		mPhotoInfoButton.setVisibility(View.GONE);
		mPhotoPrevButton.setVisibility(View.GONE);
		mPhotoPlayButton.setVisibility(View.GONE);
		mPhotoNextButton.setVisibility(View.GONE);
		mPhotoShareButton.setVisibility(View.GONE);
		mPhotoTrashButton.setVisibility(View.GONE);
		mPhotoFavoriteButton.setVisibility(View.GONE);		
	}
	
  	/**
  	 * Reads the one-shot start flag, removes the title bar before setContentView, as the platform
  	 * requires, caches the buttons and display size, and wires every control to handler codes. It
  	 * then starts both storage receivers, creates the storage folders, reports the page view if
  	 * enabled and builds the sharing dialog. The photo pages themselves are built in onStart,
  	 * signalled by mOnCreateTriggered.
  	 */
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
		
		if (globals.ENABLE_LOGS) Log.e(TAG,"onCreate");
		
  		mActivityStartedFromNextActivity = false;
  		if (appProperties.getPhotoGalleryActivityStartedFromNextActivity()) {
  			// The shared flag is cleared at once, so a later start of this activity that comes
  			// from elsewhere falls back to the saved index.
  			appProperties.setPhotoGalleryActivityStartedFromNextActivity(false);
		    mActivityStartedFromNextActivity = true;			
  		}
  		
        mFacebook = appProperties.getFacebook();

		// Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

      	mContext = getBaseContext();

      	mResources = getResources();
      	
      	// Set the view
        setContentView(R.layout.photogallery);
        
        mPhotoInfoButton = (ImageView) findViewById(R.id.photogalleryactivity_info_button);
        mPhotoPrevButton = (ImageView) findViewById(R.id.photogalleryactivity_photo_prev);
        mPhotoPlayButton = (ImageView) findViewById(R.id.photogalleryactivity_photo_play);
        mPhotoNextButton = (ImageView) findViewById(R.id.photogalleryactivity_photo_next);
        mPhotoShareButton = (ImageView) findViewById(R.id.photogalleryactivity_share_button);
        mPhotoTrashButton = (ImageView) findViewById(R.id.photogalleryactivity_trash_button);
        mPhotoFavoriteButton = (ImageView) findViewById(R.id.photogalleryactivity_favorite_button);
        
        
  		DisplayMetrics metrics = new DisplayMetrics();
  		getWindowManager().getDefaultDisplay().getMetrics(metrics);
  		mDisplayWidth = metrics.widthPixels;
  		mDisplayHeight = metrics.heightPixels;
  		
  		if (appProperties.getPhotoGalleryActivityShowingFavoritePhotosFromSD()) {
  			mPhotoShareButton.setVisibility(View.GONE);
  			mPhotoFavoriteButton.setVisibility(View.GONE);
  			mPhotoTrashButton.setVisibility(View.VISIBLE);
  		} else {
  			mPhotoTrashButton.setVisibility(View.GONE);
  			mPhotoShareButton.setVisibility(View.VISIBLE);
  			mPhotoFavoriteButton.setVisibility(View.VISIBLE);
  		}
  		
    	// Horizontal scroller that pages between the photos, reporting page changes to mHandler
        mPhotoGalleryHorizontalScrollView = (NextHorizontalScrollView) findViewById(R.id.photogalleryactivity_scrollview);
        // The PHOTO_CHANGE_HANDLER case in the handler only acts on messages whose arg2 is 3, so
        // this id and that check must change together.
        mPhotoGalleryHorizontalScrollView.setId(3); // Use an unimportant number >2
        // The scroller reports page changes and taps to mHandler, where they arrive as
        // PHOTO_CHANGE_HANDLER messages.
        mPhotoGalleryHorizontalScrollView.setHandler(mHandler);
	    
        ((ImageView) findViewById(R.id.photogalleryactivity_info_button)).setOnClickListener(new View.OnClickListener() { 
			// Every control click removes the pending 102 and schedules it again, so the menus
			// hide 6 s after the last click; 105 and 106 also store the caption choice for the
			// next start.
			public void onClick(View view) {    
				mHandler.removeMessages(102);
				mHandler.sendEmptyMessageDelayed(102, 6000);
		        if (findViewById(R.id.photogalleryactivity_photodescription).getVisibility() == View.VISIBLE) // test if visible
		        	mHandler.sendEmptyMessage(106);
		        else
		        	mHandler.sendEmptyMessage(105);
			}			
		});
		
		((ImageView) findViewById(R.id.photogalleryactivity_photo_next)).setOnClickListener(new View.OnClickListener() { 
			// Takes the scroller's active index as the base, sets and scrolls to the next page,
			// then lets show_next_photo shift the slots. The count is 1-based: from index 2 the
			// label becomes "4  of  N".
			public void onClick(View view) {    
				mHandler.removeMessages(102);
				mHandler.sendEmptyMessageDelayed(102, 6000);
				int index = mPhotoGalleryHorizontalScrollView.getActiveViewIndex();
	    		if (index < appProperties.getSelectedGalleryPhotos().size() - 1) {
	        		mPhotoGalleryHorizontalScrollView.setActiveViewIndex(index + 1);
	        		mPhotoGalleryHorizontalScrollView.smoothScrollTo(mPhotoGalleryHorizontalScrollView.getActiveViewIndex() * mDisplayWidth, 0);
	        		show_next_photo();
	        		String photo_description = appProperties.getSelectedGalleryPhotos().get(index + 1).get_brief();
	       		    ((TextView) findViewById(R.id.photogalleryactivity_photodescription)).setText(photo_description);	       			   		    
	       			String photo_source = appProperties.getSelectedGalleryPhotos().get(index + 1).get_credit();
	       			((TextView) findViewById(R.id.photogalleryactivity_photosource)).setText(photo_source);		    
	        		String count = Integer.toString(index + 1 + 1) + "  of  " + appProperties.getSelectedGalleryPhotos().size();
		    		((TextView) findViewById(R.id.photogalleryactivity_photo_count)).setText(count);

	        	}	    	        	
			}			
		});
		
		((ImageView) findViewById(R.id.photogalleryactivity_photo_prev)).setOnClickListener(new View.OnClickListener() { 
			// Mirror of the next button: from index 3 it scrolls to page 2 and the label becomes
			// "3  of  N"; at index 0 nothing happens.
			public void onClick(View view) {    
				mHandler.removeMessages(102);
				mHandler.sendEmptyMessageDelayed(102, 6000);
				int index = mPhotoGalleryHorizontalScrollView.getActiveViewIndex();
	    		if (index > 0) {
	        		mPhotoGalleryHorizontalScrollView.setActiveViewIndex(index - 1);
	        		mPhotoGalleryHorizontalScrollView.smoothScrollTo(mPhotoGalleryHorizontalScrollView.getActiveViewIndex() * mDisplayWidth, 0);
	        		show_prev_photo();
	        		String photo_description = appProperties.getSelectedGalleryPhotos().get(index - 1).get_brief();
	       		    ((TextView) findViewById(R.id.photogalleryactivity_photodescription)).setText(photo_description);	       			   		    
	       			String photo_source = appProperties.getSelectedGalleryPhotos().get(index - 1).get_credit();
	       			((TextView) findViewById(R.id.photogalleryactivity_photosource)).setText(photo_source);
	        		String count = Integer.toString(index - 1 + 1) + "  of  " + appProperties.getSelectedGalleryPhotos().size();
		    		((TextView) findViewById(R.id.photogalleryactivity_photo_count)).setText(count);
	        	}	    	        	
			}			
		});
		
		((ImageView) findViewById(R.id.photogalleryactivity_photo_play)).setOnClickListener(new View.OnClickListener() { 
			// Every press cancels the pending auto-hide and slides the menus out at once. Starting
			// keeps the screen on, lets 108 switch the icon to pause and schedules the first step
			// (104) 7 s later. Stopping cancels the next step and the caption moves, shows the
			// caption, and lets 107 restore the play icon and release keep-screen-on.
			public void onClick(View view) {    
				mHandler.removeMessages(102);
				mHandler.sendEmptyMessage(102);
				
				if (!mSlideShowStarted) {
					mSlideShowStarted = true;
					
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
					mHandler.sendEmptyMessage(108);
					mHandler.sendEmptyMessageDelayed(104, 7000);
					int delta = 1000;
					
			        if (findViewById(R.id.photogalleryactivity_photodescription).getVisibility() == View.GONE) { // test text caption is visible or not
			        	mHandler.sendEmptyMessage(110); // slide the caption out
		        		mHandler.sendEmptyMessageDelayed(105, delta - 1); // make text caption visible before sliding it back in
			        	mHandler.sendEmptyMessageDelayed(109, delta); // slide in bottom menu after caption has been made visible		        		
			        }
					mHandler.sendEmptyMessageDelayed(110, 6000); // slide the caption out again

				} else {
					mSlideShowStarted = false;
					
			        // stop the slideshow, show the caption, cancel the pending caption
			        // animations and restore the play button
					mHandler.removeMessages(104);

			        mHandler.sendEmptyMessage(105);
			        mHandler.removeMessages(109);
			        mHandler.removeMessages(110);

					mHandler.sendEmptyMessage(107);
				}	    	        	
			}			
		});

		((ImageView) findViewById(R.id.photogalleryactivity_favorite_button)).setOnClickListener(new View.OnClickListener() { 
			// Needs writable storage, otherwise 113 shows a toast; with no open database helper
			// the click does nothing. A uuid that is already a favorite gives 112; otherwise the
			// bitmap in the current slot is written out with the photo's brief and credit.
			public void onClick(View view) {    
				if (mExternalStorageAvailable && mExternalStorageWriteable) {
					String uuid = appProperties.getSelectedGalleryPhotos().get(mShownPhotoIndex).get_uuid();
					if (mFavoriteArticlesDbHelper != null) {
						if (mFavoriteArticlesDbHelper.photoIsInFavorites(uuid)) {
							mHandler.sendEmptyMessage(112);
						} else {
							if (!mAddingPhotoToFavorites) {
								mAddingPhotoToFavorites = true;
								String brief = appProperties.getSelectedGalleryPhotos().get(mShownPhotoIndex).get_brief();
								String credit = appProperties.getSelectedGalleryPhotos().get(mShownPhotoIndex).get_credit();
								Bitmap bm = mPhotoBitmap.getBitmap();
								save_favorite_photo(bm, uuid, brief, credit);
								mAddingPhotoToFavorites = false;
							}
						}
					}
				} else {
					mHandler.sendEmptyMessage(113);
				}
			}			
		});

		((ImageView) findViewById(R.id.photogalleryactivity_trash_button)).setOnClickListener(new View.OnClickListener() { 
			// Deletes the favorite's files and record, then tears the pages and bitmaps down the
			// same way Back does, broadcasts the update action so a receiver can refresh its
			// favorites grid, and finishes. Message 100 is removed first so that a queued display
			// does not index the image-view list after it is cleared.
			public void onClick(View view) {    
				String uuid = appProperties.getSelectedGalleryPhotos().get(mShownPhotoIndex).get_uuid();
				delete_favorite_photo(uuid);
				
				mHandler.removeMessages(100);
				removePhotoGalleryViews();
				
				findViewById(R.id.photogalleryactivity_container).setVisibility(View.GONE);

				mPhotosImageViews.clear();
				
				mPhotoBitmap.releaseBitmap();
				mPhotoBitmapNext.releaseBitmap();
				mPhotoBitmapPrev.releaseBitmap();

				mShownPhotoIndex = 0;

				Intent i = new Intent();
				i.setAction("com.cyvarix.next.broadcastmessagenextactivityupdatefavoritephotosgridview");
				sendBroadcast(i);
								
				finish();
			}			
		});

		((ImageView) findViewById(R.id.photogalleryactivity_share_button)).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {    
		    	mHandler.sendEmptyMessage(114);
			}			
		});

		// Long presses on the top and bottom bars are consumed there.
		stop_event_propagation();
			
		// startWatchingExternalStorage reads the storage state once, so the flags are set before
		// create_photos_directory checks them.
		startWatchingExternalStorage();
  		registerExternalStorageListener();
  		create_photos_directory();
			
		// Fills the shared measurement object with the page name and device fields, then sends one
		// tracking call for the gallery screen.
		if (globals.ENABLE_OAM) {
			appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Photos / " + appProperties.getSectionTitle() + " / " + appProperties.getGalleryTitle();
			appProperties.getAppMeasurement().channel =  market.getOAMAppName() + ":" + "product";
			appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
			appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
			appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
			appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
			appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
			appProperties.getAppMeasurement().track();
		}	

		mOnCreateTriggered = true;
		
		setupSharingDialog();
  	}
	
	/**
	 * Opens the favorites database on every start; onStop closes it. Only on the first start after
	 * onCreate does it build the pages and show the container, restore the caption visibility,
	 * pick the start index and scroll there, set the gray states of the buttons, load the current
	 * photo and its neighbours, fill the texts, and schedule the menus to hide after 6 s.
	 */
	protected void onStart() {
		// Puts the activity into the Started state
		super.onStart();
		
		if (globals.ENABLE_LOGS) Log.e(TAG,"onStart");
		
		// With read-only or missing storage the helper stays null, and the favorite button then
		// does nothing.
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
  		    mFavoriteArticlesDbHelper = new FavoriteArticlesDbAdapter(this);
  		    mFavoriteArticlesDbHelper.open();			
		}
		
		if (mOnCreateTriggered) {
			mOnCreateTriggered = false;
		  			
			insertPhotoGalleryViews();

			findViewById(R.id.photogalleryactivity_container).setVisibility(View.VISIBLE);
			
			// With a single photo there is nothing to page through, so the whole control row is
			// hidden.
			if (appProperties.getSelectedGalleryPhotos().size() == 1)
				findViewById(R.id.photogalleryactivity_controls).setVisibility(View.GONE);			
	
			mPhotoGalleryIsVisible = true;						
			
			// SHOW_PHOTO_INFO defaults to false, so captions start hidden until the user turns
			// them on with the info button.
			SharedPreferences settings = getSharedPreferences(market.getSharedPreferencesFileName(), MODE_PRIVATE);
	  		Boolean defaultValue = false;
	  		Boolean showPhotoInfo = settings.getBoolean("SHOW_PHOTO_INFO", defaultValue);
	  		
		    if (showPhotoInfo) {
		    	findViewById(R.id.photogalleryactivity_photodescription).setVisibility(View.VISIBLE);
		    	findViewById(R.id.photogalleryactivity_photosource).setVisibility(View.VISIBLE);
		    } else {
		    	findViewById(R.id.photogalleryactivity_photodescription).setVisibility(View.GONE);
		    	findViewById(R.id.photogalleryactivity_photosource).setVisibility(View.GONE);
		    }

			// When opened from the main activity, start with the photo chosen there;
			// otherwise resume with the photo stored in the shared preferences
			if (mActivityStartedFromNextActivity) {
				mActivityStartedFromNextActivity = false;
				
				if (globals.ENABLE_LOGS) Log.e(TAG, "activity is started from the main (next) activity");
				
				// Saved at once, so a later start that did not come from the main activity resumes
				// on the same photo.
				mShownPhotoIndex = appProperties.getPhotoGalleryActivityShownPhotoIndex();
				
  				SharedPreferences.Editor editor = settings.edit();
  				editor.putInt("SHOWN_PHOTO_INDEX", mShownPhotoIndex);
  				editor.commit();

			} else {
				
				if (globals.ENABLE_LOGS) Log.e(TAG, "activity is NOT started from the main (next) activity");

				// Falls back to 0 when no index was saved yet.
				mShownPhotoIndex = settings.getInt("SHOWN_PHOTO_INDEX", 0);
	    	}
			
			if (globals.ENABLE_LOGS) Log.e(TAG, "onStart: mShownPhotoIndex = " + mShownPhotoIndex); 
			
			// The active index is set before the scroll because the scroll offset is computed from
			// it: index 2 on a 480 px screen scrolls to x = 960.
			mPhotoGalleryHorizontalScrollView.setActiveViewIndex(mShownPhotoIndex);
	    	mPhotoGalleryHorizontalScrollView.smoothScrollTo(mPhotoGalleryHorizontalScrollView.getActiveViewIndex() * mDisplayWidth, 0);
			
	    	if (mShownPhotoIndex == (appProperties.getSelectedGalleryPhotos().size() - 1))
	    		((ImageView) findViewById(R.id.photogalleryactivity_photo_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photo_next_gray));
			else 
				((ImageView) findViewById(R.id.photogalleryactivity_photo_next)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photonext_background));
			if (mShownPhotoIndex == 0)
				((ImageView) findViewById(R.id.photogalleryactivity_photo_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photo_prev_gray));
			else 
				((ImageView) findViewById(R.id.photogalleryactivity_photo_prev)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photoprev_background));
	    	
			// The current photo is requested first, then its neighbours; the three loads may
			// finish in any order, and each lands in its slot by comparing its index with
			// mShownPhotoIndex.
			loadPhoto(mShownPhotoIndex);
			
			// eager load both the prev and the next photos in relation to the current shown photo
			// the loadPhoto method updates the corresponding TaggedBitmap internal attribute once the photo is available
			if (mShownPhotoIndex < (appProperties.getSelectedGalleryPhotos().size() - 1))
				loadPhoto(mShownPhotoIndex + 1); 
			if (mShownPhotoIndex > 0)
				loadPhoto(mShownPhotoIndex - 1);
			
			String photo_description = appProperties.getSelectedGalleryPhotos().get(mShownPhotoIndex).get_brief();
       		( (TextView) findViewById(R.id.photogalleryactivity_photodescription)).setText(photo_description);	       			   		    
       			String photo_source = appProperties.getSelectedGalleryPhotos().get(mShownPhotoIndex).get_credit();
       			((TextView) findViewById(R.id.photogalleryactivity_photosource)).setText(photo_source);		    
        		String count = Integer.toString(mShownPhotoIndex + 1) + "  of  " + appProperties.getSelectedGalleryPhotos().size();
	    		((TextView) findViewById(R.id.photogalleryactivity_photo_count)).setText(count);
	    		
	    		// The menus slide out by themselves after 6 s unless a control click or a tap
	    		// restarts this timer.
	    		mHandler.sendEmptyMessageDelayed(102, 6000);
		}
	}
	
	/**
	 * Long-click listeners that return true consume long presses on the top and bottom bars, so
	 * that a long press there ends at the bar.
	 */
	private void stop_event_propagation() {
		( (RelativeLayout) findViewById(R.id.photogalleryactivity_bottom)).setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		( (RelativeLayout) findViewById(R.id.photogalleryactivity_top)).setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
	} 	

	protected void onResume() {
		// Puts the activity into the Resumed state
		super.onResume();
		if (globals.ENABLE_LOGS) Log.e(TAG,"onResume");
	}

	protected void onPause() {
		if (globals.ENABLE_LOGS) Log.e(TAG,"onPause");
		super.onPause();
	}

	/**
	 * Cancels the slideshow's pending step and caption moves, so nothing advances while stopped,
	 * and closes the favorites database; onStart opens it again.
	 */
	protected void onStop() {
		// Puts the activity into the Stopped state
		if (globals.ENABLE_LOGS) Log.e(TAG,"onStop");
	    mHandler.removeMessages(104);
	    mHandler.removeMessages(105);
	    mHandler.removeMessages(109);
	    mHandler.removeMessages(110);
	    if (mSlideShowStarted) { // the slideshow stops with the screen
	    	mSlideShowStarted = false;
	    	mHandler.sendEmptyMessage(107); // restore the play button
	    }
	    if (mFavoriteArticlesDbHelper != null) {
	    	mFavoriteArticlesDbHelper.close();
	    	mFavoriteArticlesDbHelper = null;
	    }
		super.onStop();
	}
	
	/**
	 * Raises the destroy flag first, so that the handler and late loader results ignore anything
	 * still arriving. It then interrupts the loads, removes codes 100 to 116, unregisters both
	 * storage receivers, removes the pages and releases the three slots. The slot fields are null
	 * afterwards, which is why the posted loader code checks the flag before touching them.
	 */
	protected void onDestroy() {
		if (globals.ENABLE_LOGS) Log.e(TAG,"onDestroy");
		mOnDestroyTriggered = true;
		
		// shutdownNow interrupts running loads and drops queued ones, so no new bitmaps are
		// decoded after this.
		mExecutorService.shutdownNow();
		
		// Removes all pending notifications at this time
		mHandler.removeMessages(100);
		mHandler.removeMessages(101);
		mHandler.removeMessages(102);
		mHandler.removeMessages(103);
		mHandler.removeMessages(104);
		mHandler.removeMessages(105);
		mHandler.removeMessages(106);
		mHandler.removeMessages(107);
		mHandler.removeMessages(108);
		mHandler.removeMessages(109);
		mHandler.removeMessages(110);
		mHandler.removeMessages(111);
		mHandler.removeMessages(112);
		mHandler.removeMessages(113);
		mHandler.removeMessages(114);
		mHandler.removeMessages(115);
		mHandler.removeMessages(116);
		
		if (mSDCardMountEventReceiver != null) {
			unregisterReceiver(mSDCardMountEventReceiver);
			mSDCardMountEventReceiver = null;
		}	

		stopWatchingExternalStorage();
		
		mHandler.removeMessages(100);
		removePhotoGalleryViews();

		mPhotoGalleryHorizontalScrollView = null;
		
		mPhotosImageViews.clear();
		
		if (mPhotoBitmap != null) {
			mPhotoBitmap.releaseBitmap();
			mPhotoBitmap = null;
		}
		if (mPhotoBitmapNext != null) { 
			mPhotoBitmapNext.releaseBitmap();
			mPhotoBitmapNext = null;
		}
		if (mPhotoBitmapPrev != null) {
			mPhotoBitmapPrev.releaseBitmap();
			mPhotoBitmapPrev = null;
		}
		
		// Reset along with the pages, so state from this run cannot point into an empty view list.
		mShownPhotoIndex = 0;
		
		System.gc();
		
		super.onDestroy();
	}
	/**
	 * Back while the gallery container is showing removes the pages, recycles the slots, sets
	 * RESULT_OK with an empty intent and finishes; every other key, or Back once the container is
	 * hidden, goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if ((keyCode == KeyEvent.KEYCODE_BACK) &&
	        (findViewById(R.id.photogalleryactivity_container).getVisibility() == View.VISIBLE)) {
	    	mPhotoGalleryIsVisible = false;

			mHandler.removeMessages(100);
			
			removePhotoGalleryViews();
			
			findViewById(R.id.photogalleryactivity_container).setVisibility(View.GONE);

			mPhotosImageViews.clear();
			
			mPhotoBitmap.releaseBitmap();
			mPhotoBitmapNext.releaseBitmap();
			mPhotoBitmapPrev.releaseBitmap();

			mShownPhotoIndex = 0;
			
			Intent mIntent = new Intent();
			
			setResult(RESULT_OK, mIntent);
			
			finish();
	    }
	    else {
	        handled = super.onKeyDown(keyCode, event);
	    }      
	    return handled;
	}
	
	/**
	 * Maps the storage state to the two flags: mounted sets both, read-only sets only available,
	 * so cached and favorite photos can still be read but nothing is written; any other state
	 * clears both.
	 */
	void updateExternalStorageState() {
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
	 * First storage receiver, created in startWatchingExternalStorage and unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver mExternalStorageReceiver;
	
	/**
	 * Registers for mount and removal broadcasts, then reads the state once, so the flags are
	 * right before any broadcast arrives.
	 */
	void startWatchingExternalStorage() {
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
		// Media broadcasts carry a file: URI, and a filter without a data scheme does not match
		// intents that carry data, so this line is what lets the receiver fire.
		filter.addDataScheme("file");
		registerReceiver(mExternalStorageReceiver, filter);
		updateExternalStorageState();
  	}
	
	void stopWatchingExternalStorage() {
  	 	unregisterReceiver(mExternalStorageReceiver);
	}
	
	/**
	 * A second receiver over a wider set of media actions, including eject, unmount and shared; it
	 * refreshes the same flags, and the null check keeps it to one registration.
	 */
	private void registerExternalStorageListener() {
		if (mSDCardMountEventReceiver == null) {
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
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
	 * mkdirs leaves existing folders alone and needs writable storage. The market's folder strings
	 * are appended straight to the storage root, so they must begin with a separator.
	 */
	private void create_photos_directory() {
	    if (mExternalStorageAvailable && mExternalStorageWriteable) {
  	    	String sdpath = Environment.getExternalStorageDirectory().toString();
    	    String fullpath = sdpath + market.getStorageDirectoryPhotos();
    	    File d = new File(fullpath);
  	        d.mkdirs();
 	    
  	        fullpath = sdpath + market.getStorageDirectoryFavorites();
    	    File d1 = new File(fullpath);
  	        d1.mkdirs();       	       
  	    }
	}

	/**
	 * Writes the downloaded photo as JPEG at quality 75 into the cache folder, replacing any file
	 * of the same name; failures are only printed, and the load goes on with the bitmap in memory.
	 */
	private void save_photo(Bitmap bitmap, String filename) {
	    if (bitmap != null
	    	 && mExternalStorageAvailable && mExternalStorageWriteable) {
			try {
	  	    	String sdpath = Environment.getExternalStorageDirectory().toString();
	    	    String fullpath = sdpath + market.getStorageDirectoryPhotos();
				File imageFile = new File(fullpath, filename);
				FileOutputStream fos = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG,75,fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}	

	/**
	 * Writes the full photo as uuid.jpg at quality 75, then a square thumbnail cut from the centre
	 * and scaled to a quarter of the smaller display side as uuid-thumb.jpg at quality 100, then
	 * adds the database record and sends 111. Any exception skips the remaining steps and shows a
	 * toast instead of 111.
	 */
	private void save_favorite_photo(Bitmap bitmap, String uuid, String brief, String credit) {
	    if (mExternalStorageAvailable && mExternalStorageWriteable) {
			try {
	  	    	String sdpath = Environment.getExternalStorageDirectory().toString();
	    	    String fullpath = sdpath + market.getStorageDirectoryFavorites();
	    	    String filename = uuid + ".jpg";
				File imageFile = new File(fullpath, filename);
				FileOutputStream fos = new FileOutputStream(imageFile);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG,75,fos);
					fos.flush();
				} finally {
					fos.close();
				}

		   		// First we crop to square
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
  				Bitmap croppedBitmap;
				// The square is centred: an 800x600 bitmap is cut at x = 100 to 600x600, a 600x800
				// bitmap at y = 100, and a square bitmap takes the portrait branch with offset 0.
				if (width > height) { // landscape
					croppedBitmap = Bitmap.createBitmap(bitmap,(width - height) / 2,0, height, height);					
				} else { // portrait
					croppedBitmap = Bitmap.createBitmap(bitmap,0,(height - width) / 2,width,width);					
				}
				
				// Second we resize to 1/4th of the smallest display dimension

				int container_size = Math.min(mDisplayWidth, mDisplayHeight)/4;
				int cropped_width = croppedBitmap.getWidth();
				float scale = (float)container_size/(float)cropped_width;
				Matrix matrix = new Matrix();

				matrix.postScale(scale, scale);
				
				Bitmap resizedCroppedBitmap = Bitmap.createBitmap(croppedBitmap,0,0, cropped_width, cropped_width, matrix, true);

				String thumbfilename = uuid + "-thumb.jpg";
	
				File thumbimageFile = new File(fullpath, thumbfilename);
				FileOutputStream thumbfos = new FileOutputStream(thumbimageFile);
								
				resizedCroppedBitmap.compress(Bitmap.CompressFormat.JPEG,100,thumbfos);
				thumbfos.flush();
				thumbfos.close();
				
				// Without an open helper the files are still written but no record is added.
				if (mFavoriteArticlesDbHelper != null)
					mFavoriteArticlesDbHelper.createFavoritePhotoRecord(uuid, brief, credit);
				
				mHandler.sendEmptyMessage(111);

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(PhotoGalleryActivity.this, "Photo cannot be saved to favorites.", Toast.LENGTH_SHORT).show();
			}
	    }
	}	

	/**
	 * Removes the photo file, its thumbnail and the database record; File.delete gives false for a
	 * missing file without throwing, and read-only storage leaves everything in place.
	 */
	private void delete_favorite_photo(String uuid) {
	    if (mExternalStorageAvailable && mExternalStorageWriteable) {
			try {
	  	    	String sdpath = Environment.getExternalStorageDirectory().toString();
	    	    String fullpath = sdpath + market.getStorageDirectoryFavorites();
	    	    File file = new File(fullpath + File.separator + uuid + ".jpg");
	    	    file.delete();
	    	    File thumb = new File(fullpath + File.separator + uuid + "-thumb.jpg");
	    	    thumb.delete();
				if (mFavoriteArticlesDbHelper != null)
					mFavoriteArticlesDbHelper.deleteFavoritePhotoRecord(uuid);			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}	

	/**
	 * Needs only readable storage: with read-only media the cache can still be used, even though
	 * new downloads are not saved.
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
	 * decodeFile returns null for a file it cannot read or decode, and loadPhoto turns that null
	 * into the error toast.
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
	 * Same as get_photo_from_sdcard, but reads from the favorites folder that save_favorite_photo
	 * writes to.
	 */
	private Bitmap get_favorite_photo_from_sdcard(String filename) {
		Bitmap bitmap;
		if (mExternalStorageAvailable) {
	  	    String sdpath = Environment.getExternalStorageDirectory().toString();
    	    String fullpath = sdpath + market.getStorageDirectoryFavorites();
			bitmap = BitmapFactory.decodeFile(fullpath + "/" + filename);			
		} else {
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Runs every UI step on the main thread by code: 1 page change or tap from the scroller, 100
	 * show loaded slots, 101 load error, 102 and 103 menus out and in, 104 slideshow step, 105 and
	 * 106 caption on and off with the stored choice, 107 play icon and keep-screen-on off, 108
	 * pause icon, 109 and 110 caption slide in and out, 111 to 113 favorite toasts, 114 sharing
	 * dialog, 115 and 116 post results. Unknown codes are ignored.
	 */
	private class PhotoGalleryHandler extends Handler {
		
		/**
		 * Code of the scroller's page messages; the case below reads arg1 as the new page index
		 * and arg2 as the sender's id.
		 */
		private static final int PHOTO_CHANGE_HANDLER = 1;
		
		@Override
		public void handleMessage(Message msg)
		{
			// if onDestroy of the activity has been previously triggered 
			// leaving pending messages in enqueue, then no messages are dequeued
			if (mOnDestroyTriggered) 
				return;
			
			switch (msg.what) {
			
			case PHOTO_CHANGE_HANDLER:
				
				if (msg.arg2 == 3) { // id given to the photo scroll view in onCreate
					
					// A swipe or tap during a slideshow ends it: the pending step and caption
					// moves are cancelled, a hidden caption is slid back in, and the play icon is
					// restored.
					if (mSlideShowStarted) { // a page change stops a running slideshow
						mSlideShowStarted = false;
									
						mHandler.removeMessages(104);
					    mHandler.removeMessages(110);
					    mHandler.removeMessages(109);
					    if (mCaptionsOut) {
						    mHandler.sendEmptyMessage(109); // slide the caption back in
					    }
						mHandler.sendEmptyMessage(107); // restore the play button
					}

					// arg1 is compared with mShownPhotoIndex and moves at most one step per
					// message: arg1 = 4 while 3 is shown calls show_next_photo once, and an equal
					// value means the page did not change, so it counts as a tap.
					int new_scroll_position  = msg.arg1;
					if (new_scroll_position > mShownPhotoIndex) 
						show_next_photo();
					else if (new_scroll_position < mShownPhotoIndex) 
						show_prev_photo();
					else {
						if (globals.ENABLE_LOGS) Log.e(TAG, "this was a touch, trigger animation !");
		                // Toggles the menus: slide out at once if they are on screen, or slide in
		                // and restart the 6 s auto-hide if not.
		                if (!mMenusSlidingInProgress) {
   		                	mMenusSlidingInProgress = true;
   		                	mHandler.removeMessages(102);
   		                	if (mPhotoBottomMenuOnScreen) {
    		                	if (globals.ENABLE_LOGS) Log.e(TAG, "slideout !");
   		                		mHandler.sendEmptyMessage(102); // slide out the bottom and top menus
   		                	} else {
    		                	if (globals.ENABLE_LOGS) Log.e(TAG, "slidein !");

   		                		mHandler.sendEmptyMessage(103);
						        mHandler.sendEmptyMessageDelayed(102, 6000); // start the timer for the slide out animations of the bottom and top menus
   		                	}
		                }
					}

					// The texts follow arg1, the page the scroller reports, even though the slots
					// moved by at most one step.
					String photo_description = appProperties.getSelectedGalleryPhotos().get(new_scroll_position).get_brief();
       		        ((TextView) findViewById(R.id.photogalleryactivity_photodescription)).setText(photo_description);	       			   		    
       			    String photo_source = appProperties.getSelectedGalleryPhotos().get(new_scroll_position).get_credit();
       			    ((TextView) findViewById(R.id.photogalleryactivity_photosource)).setText(photo_source);		    
        		    String count = Integer.toString(new_scroll_position + 1) + "  of  " + appProperties.getSelectedGalleryPhotos().size();
	    		    ((TextView) findViewById(R.id.photogalleryactivity_photo_count)).setText(count);
					
				}
				break;
			
			case 100:
				
				// Each slot is placed on its page only when its tag matches the shown index or the
				// neighbour it stands for, so emptied slots (-1) and slots from before a page
				// change are skipped. For the current photo the scroller is also snapped back to
				// the active page, and the photo view is reported when tracking is on.
				if (mPhotoGalleryIsVisible) {
					if (mPhotoBitmap.getTag() == mShownPhotoIndex) {
						ImageView iv = mPhotosImageViews.get(mShownPhotoIndex);
		    			mPhotoGalleryHorizontalScrollView.smoothScrollTo(mPhotoGalleryHorizontalScrollView.getActiveViewIndex() * mDisplayWidth, 0);

						Bitmap bm = mPhotoBitmap.getBitmap();
						if (bm != null) {
		                   	iv.setImageBitmap(null);
	                        iv.setImageBitmap(bm);
						}
						iv.setVisibility(View.VISIBLE);
						
						if (globals.ENABLE_OAM) {
							appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - " + "Photos / " + appProperties.getSectionTitle() + " / " + appProperties.getGalleryTitle() + " / " + (appProperties.getSelectedGalleryPhotos().get(mShownPhotoIndex)).get_title(); 
							appProperties.getAppMeasurement().channel =  market.getOAMAppName() + ":" + "product";
							appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
							appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
							appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
							appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
							appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
							appProperties.getAppMeasurement().track();
						}
					}
					// The bound check keeps get(mShownPhotoIndex + 1) in range when the last photo
					// is shown.
					if ((mPhotoBitmapNext.getTag() == mShownPhotoIndex + 1) && mShownPhotoIndex < mPhotosImageViews.size() -1) {
						ImageView iv = mPhotosImageViews.get(mShownPhotoIndex + 1);
						Bitmap bm = mPhotoBitmapNext.getBitmap();
						if (bm != null) {
		                   	iv.setImageBitmap(null);
	                        iv.setImageBitmap(bm);
						}
						iv.setVisibility(View.VISIBLE);
					}
					// The index check keeps get(mShownPhotoIndex - 1) in range on the first photo.
					if ((mPhotoBitmapPrev.getTag() == mShownPhotoIndex - 1) && mShownPhotoIndex > 0) {
						ImageView iv = mPhotosImageViews.get(mShownPhotoIndex - 1);
						Bitmap bm = mPhotoBitmapPrev.getBitmap();
						if (bm != null) {
		                   	iv.setImageBitmap(null);
	                        iv.setImageBitmap(bm);
						}
						iv.setVisibility(View.VISIBLE);
					}
				}
				break;
				
			case 101:
				Toast.makeText(PhotoGalleryActivity.this, "Cannot load photo.", Toast.LENGTH_SHORT).show();
				break;
			// Starts the slide-out on the bottom container, caption included, and on the top bar;
			// the flag changes at once, while the buttons are hidden only when the bottom
			// animation ends.
			case 102:
				 if (mAnimationsNotInitialized)
					 init_animations();
				 
				 findViewById(R.id.photogalleryactivity_bottom_container).startAnimation(mPhotoBottomMenuSlideOut);
				 findViewById(R.id.photogalleryactivity_top).startAnimation(mPhotoTopMenuSlideOut);
				 
				 mPhotoBottomMenuOnScreen = false;

				 break;
			// Starts the slide-in on the bottom container and the top bar; the buttons show at the
			// start of the bottom animation.
			case 103:
				 if (mAnimationsNotInitialized)
					 init_animations();
				 
				 findViewById(R.id.photogalleryactivity_bottom_container).startAnimation(mPhotoBottomMenuSlideIn);
				 findViewById(R.id.photogalleryactivity_top).startAnimation(mPhotoTopMenuSlideIn);
				 
				 mPhotoBottomMenuOnScreen = true;
				 
				 break;
			// Does the same as the next button, then keeps the show going only while the new photo
			// is not the last: with 5 photos, a step from index 2 to 3 queues another step, and
			// the step from 3 to 4 ends the slideshow and restores the play icon.
			case 104:
				
				int index = mPhotoGalleryHorizontalScrollView.getActiveViewIndex();
	    		if (index < appProperties.getSelectedGalleryPhotos().size() - 1) {
	        		mPhotoGalleryHorizontalScrollView.setActiveViewIndex(index + 1);
	        		mPhotoGalleryHorizontalScrollView.smoothScrollTo(mPhotoGalleryHorizontalScrollView.getActiveViewIndex() * mDisplayWidth, 0);
	        		show_next_photo();
	        		String photo_description = appProperties.getSelectedGalleryPhotos().get(index + 1).get_brief();
	       		    ((TextView) findViewById(R.id.photogalleryactivity_photodescription)).setText(photo_description);	       			   		    
	       			String photo_source = appProperties.getSelectedGalleryPhotos().get(index + 1).get_credit();
	       			((TextView) findViewById(R.id.photogalleryactivity_photosource)).setText(photo_source);		    
	        		String count = Integer.toString(index + 1 + 1) + "  of  " + appProperties.getSelectedGalleryPhotos().size();
		    		((TextView) findViewById(R.id.photogalleryactivity_photo_count)).setText(count);

		    		if (index + 1 < appProperties.getSelectedGalleryPhotos().size() - 1) {
			            mHandler.sendEmptyMessageDelayed(104, 7000);
						int delta = 1000;
			            mHandler.sendEmptyMessage(105); // make the text caption visible
			            mHandler.sendEmptyMessageDelayed(109, delta); // slide in bottom menu after caption has been made visible		        		
						mHandler.sendEmptyMessageDelayed(110, 6000); // slide the caption out again
	    			} else {
	    				mSlideShowStarted = false;        				
					    mHandler.sendEmptyMessage(107); // restore the play button
	    			}
	        	}	    			
				break;
				
			// Shows the caption and stores true, so the next onStart starts with captions shown.
			case 105:
				findViewById(R.id.photogalleryactivity_photodescription).setVisibility(View.VISIBLE);
				findViewById(R.id.photogalleryactivity_photosource).setVisibility(View.VISIBLE);
	  		
				SharedPreferences settings = getSharedPreferences(market.getSharedPreferencesFileName(), MODE_PRIVATE);
	  			SharedPreferences.Editor editor = settings.edit();
	  			editor.putBoolean("SHOW_PHOTO_INFO", true);
	  			editor.commit();
	  			break;
			// Hides the caption and stores false; 110 also ends here, so a slideshow that slides
			// the caption out also changes the stored choice.
			case 106:
				findViewById(R.id.photogalleryactivity_photodescription).setVisibility(View.GONE);
				findViewById(R.id.photogalleryactivity_photosource).setVisibility(View.GONE);
				
				SharedPreferences settings2 = getSharedPreferences(market.getSharedPreferencesFileName(), MODE_PRIVATE);
	  			SharedPreferences.Editor editor2 = settings2.edit();
	  			editor2.putBoolean("SHOW_PHOTO_INFO", false);
	  			editor2.commit();
	  			break;	
			// Undoes the play button's start: the play icon is back and the keep-screen-on flag is
			// cleared.
			case 107:
				((ImageView) findViewById(R.id.photogalleryactivity_photo_play)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photoplay_background));
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  			break;	
			// The pause icon is set only when a step is still possible, since a slideshow started
			// on the last photo has nothing to advance to.
			case 108:
				
	    		int idx = mPhotoGalleryHorizontalScrollView.getActiveViewIndex();
	    		if (idx < appProperties.getSelectedGalleryPhotos().size() - 1) {
					((ImageView) findViewById(R.id.photogalleryactivity_photo_play)).setBackgroundDrawable(mResources.getDrawable(R.drawable.photopause_background));
	        	}	    			
	  			
				break;
			case 109: // slide the caption back in
				// Moves the bottom container in 10 ms from bar height plus caption height down to
				// just the bar height: with an 80 px bar and a 60 px caption, from 140 to 80. It
				// ends where the menu slide-out leaves the container, so the caption shows while
				// the bar stays hidden.
				int slidein_height = 
					findViewById(R.id.photogalleryactivity_photodescription).getHeight() +
					findViewById(R.id.photogalleryactivity_photosource).getHeight();
	   		 	int bottom_height2 = findViewById(R.id.photogalleryactivity_bottom).getHeight(); 
	    		
	    		AnimationSet caption_slidein_animation = new AnimationSet(true);
	    		Animation captiontranslationin = new TranslateAnimation(   
	    				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottom_height2 + slidein_height, Animation.ABSOLUTE, bottom_height2); 
	    		captiontranslationin.setDuration(10);  
	    		caption_slidein_animation.addAnimation(captiontranslationin);
	    		caption_slidein_animation.setFillAfter(true);
	    		findViewById(R.id.photogalleryactivity_bottom_container).startAnimation(caption_slidein_animation);
	    		
	    		mCaptionsOut = false;
	    		
				break;
			// The reverse of 109: from the bar height down by the caption height as well (80 to
			// 140 in the same example); when it ends, 106 hides the caption and stores that
			// choice.
			case 110: // slide the caption out, then hide it
				int slideout_height = findViewById(R.id.photogalleryactivity_photodescription).getHeight() + findViewById(R.id.photogalleryactivity_photosource).getHeight();
	   		 	int bottom_height = findViewById(R.id.photogalleryactivity_bottom).getHeight(); 
	    		
	    		AnimationSet caption_slideout_animation = new AnimationSet(true);
	    		Animation captiontranslationout = new TranslateAnimation(   
	    				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottom_height, Animation.ABSOLUTE, bottom_height + slideout_height); 
	    		captiontranslationout.setDuration(10); 
	    		caption_slideout_animation.addAnimation(captiontranslationout);  
	    		caption_slideout_animation.setFillAfter(true);
	    		caption_slideout_animation.setAnimationListener(new Animation.AnimationListener() {
	    		    public void onAnimationEnd(Animation animation) {
				        mHandler.sendEmptyMessage(106);	    		    }
	    		    public void onAnimationRepeat(Animation animation) {
	    		    }
	    		    public void onAnimationStart(Animation animation) {
	    		    }
	    		});
	    		
	    		findViewById(R.id.photogalleryactivity_bottom_container).startAnimation(caption_slideout_animation);

	    		mCaptionsOut = true;
	    		
			    break;			
			case 111: // Photo saved to Favorites.
				Toast.makeText(PhotoGalleryActivity.this, "Photo saved to favorites.", Toast.LENGTH_SHORT).show();
			    break;			
			case 112: // Photo already saved to Favorites.
				Toast.makeText(PhotoGalleryActivity.this, "Photo already saved to favorites.", Toast.LENGTH_SHORT).show();
			    break;			
			case 113: // SD card not available.
				Toast.makeText(PhotoGalleryActivity.this, "Cannot save photo save to favorites, SD card not available.", Toast.LENGTH_SHORT).show();
			    break;			
			// The dialog was built in onCreate, so the share button only has to show it.
			case 114: 
				mSharingDialog.show();
				break;
			// Besides the toast, the shared login button's icon is refreshed from the session
			// state, since posting may have just logged the user in.
			case 115:
				Toast.makeText(PhotoGalleryActivity.this, "Facebook post successful.", Toast.LENGTH_SHORT).show();
				if (appProperties.getFacebookLoginLogoutButton() != null) {
				     if (mFacebook.isSessionValid())
				         appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
				     else
				         appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
			    }				
				break;
			case 116:
				Toast.makeText(PhotoGalleryActivity.this, "Facebook post failed. Try logging out and then logging back into Facebook from the Settings menu.", Toast.LENGTH_SHORT).show();
				if (appProperties.getFacebookLoginLogoutButton() != null) {
				     if (mFacebook.isSessionValid())
				         appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_logout_background));
				     else
				         appProperties.getFacebookLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_login_background));
			    }
				break;
			default:
				break;
			}
			
		}    
	};

	/**
	 * Shows each sharing item as an inflated row with a title and an icon. A row given back by the
	 * list is reused together with the holder stored in its tag, so findViewById runs only once
	 * per new row.
	 */
	class SharingListArrayAdapter extends ArrayAdapter<SharingItem> {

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
			// A null item leaves the reused row showing whatever it held before.
			if (item != null) {
				holder.title.setText(item.getTitle());
				holder.thumbnail.setBackgroundDrawable(item.getDrawableIcon());
			}
			
			return v;
		}

		private class ViewHolder {
            ImageView thumbnail;
			TextView title;
		}
	}

	/**
	 * Listener for the stream post dialog: a post_id in the result means the post went out (115),
	 * and its absence sends 116. Errors are only logged.
	 */
	public class SampleDialogListener extends BaseDialogListener {

		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- Post successfull, post_id = " + postId);
				mHandler.sendEmptyMessage(115);
			} else {
				if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- Post failed");
				mHandler.sendEmptyMessage(116);
			}
		}

	    public void onError(DialogError arg0) {
	        if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- SampleDialogListener:onError: " + arg0.getMessage());
	    }
	    
	    public void onFacebookError(FacebookError arg0) {
	        if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- SampleDialogListener:onFacebookError: " + arg0.getMessage());
	    }
	
	}

	/**
	 * Listener for the login started from the share dialog: after a successful login it posts the
	 * prepared attachment, if the login was started for that post. Errors and cancel are passed to
	 * SessionEvents as login errors.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- Login successfull");
            if (mFacebookPostAfterLogin) {
            	mFacebookPostAfterLogin = false;
            	facebook_post();
            }
        }
        
        public void onFacebookError(FacebookError error) {
            if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- LoginDialogListener:onFacebookError: " + error.getMessage());
            SessionEvents.onLoginError(error.getMessage());
        }
        
        public void onError(DialogError error) {
            if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- LoginDialogListener:onError: " + error.getMessage());
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- LoginDialogListener:onCancel");
            SessionEvents.onLoginError("Action Canceled");
        }
    }
	
	/**
	 * Opens the login dialog with the market's app id and the permissions from globals, using the
	 * container view's context.
	 */
	private void facebook_login() {
		if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- mFacebook.authorize");
		mFacebook.authorize(findViewById(R.id.photogalleryactivity_container).getContext(), market.getFacebookAppId(), globals.FBPERMISSIONS, new LoginDialogListener());
	}
	
	/**
	 * Opens the stream.publish dialog with the attachment built by the share listener; the result
	 * goes to SampleDialogListener.
	 */
	private void facebook_post() {
		Bundle b = new Bundle();
		b.putString("attachment", mFacebookPostAttachment);
		if (globals.ENABLE_LOGS) Log.e(TAG,"--- Facebook --- mFacebook.dialog");
		mFacebook.dialog(findViewById(R.id.photogalleryactivity_container).getContext(), "stream.publish", b, new SampleDialogListener());
	}
	
	/**
	 * Builds the sharing dialog and its list once. The order in which items are added fixes the
	 * positions the click listener checks, so reordering them means changing both places.
	 */
	private void setupSharingDialog() { 
		mSharingDialog = new Dialog(this);
		
		mSharingDialog.setContentView(R.layout.sharing_dialog);
		mSharingDialog.setTitle("Share via");

		SharingItem s = new SharingItem();
		s.setTitle("Email");
		s.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_email));
		mSharing.add(s);
		
		s = new SharingItem();
		s.setTitle("Facebook");
		s.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_facebook));
		mSharing.add(s);
		
		s = new SharingItem();
		s.setTitle("Twitter");
		s.setDrawableIcon(appProperties.getResources().getDrawable(R.drawable.sharing_icon_twitter));
		mSharing.add(s);
		
		mSharingListView = (ListView)mSharingDialog.findViewById(R.id.sharinglist);  					
        mSharingListArrayAdapter = new SharingListArrayAdapter(this, R.layout.sharinglistrow, mSharing);
        
        mSharingListView.setAdapter(mSharingListArrayAdapter);
   
        AdapterView.OnItemClickListener myListViewClickListenerHandler = new AdapterView.OnItemClickListener() { 
  			public void onItemClick(AdapterView<?> parent,View v,int position,long id) 
  			{ 
  				// The shared photo is the scroller's active page, not mShownPhotoIndex.
  				int index = mPhotoGalleryHorizontalScrollView.getActiveViewIndex();
  				
  				if (position == 0) {
  	  				if (globals.ENABLE_OAM) {
  							appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Share (Email) screen";
  							appProperties.getAppMeasurement().channel =  market.getOAMAppName() + ":" + "product";
  							appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
  							appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
  							appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
  							appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
  							appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
  							appProperties.getAppMeasurement().track();
  					}  					
  	  				// The subject is the photo's title, and the body adds its brief and web URL;
  	  				// the chooser lets the user pick the mail app.
  	  				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
  					emailIntent.setType("plain/text");
  					String subject = appProperties.getSelectedGalleryPhotos().get(index).get_title();
  					String body = "From the " + market.getMarketName() + ":\n\n" + appProperties.getSelectedGalleryPhotos().get(index).get_title() + "\n\n" + appProperties.getSelectedGalleryPhotos().get(index).get_brief() + "\n\nThe photo can be viewed at:\n"+ appProperties.getSelectedGalleryPhotos().get(index).get_url() + "\n\nGet the " + market.getMarketName() + " Android app from the Android Market.";
  					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
  					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
  					startActivity(Intent.createChooser(emailIntent, "Send mail..."));  					
  					mSharingDialog.dismiss();
  	  			} else if (position == 1) {
  	  				mSharingDialog.dismiss();
  	  				
  	  				if (globals.ENABLE_OAM) {
  						appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Share (Facebook) screen";
  						appProperties.getAppMeasurement().channel =  market.getOAMAppName() + ":" + "product";
  						appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
  						appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
  						appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
  						appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
  						appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
  						appProperties.getAppMeasurement().track();
  					}
  					
					String name = appProperties.getSelectedGalleryPhotos().get(index).get_title();
					String href = appProperties.getSelectedGalleryPhotos().get(index).get_url();
					String description = appProperties.getSelectedGalleryPhotos().get(index).get_brief();
					String image_url = appProperties.getSelectedGalleryPhotos().get(index).get_file_url();
					
					// Quotes are escaped and then the text is URL-encoded before it goes into the
					// JSON string: He said "hi" becomes He said \"hi\" and then
					// He+said+%5C%22hi%5C%22. The href and image URL go in unchanged.
					name = name.replace("\"", "\\\"");
					description = description.replace("\"", "\\\"");
					try {
						name = URLEncoder.encode(name, "UTF-8");
						description = URLEncoder.encode(description, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}	    	  	          

					// Builds a JSON object with name, href, description and one image media entry
					// whose src is the photo file URL and whose href is the photo page.
					mFacebookPostAttachment =       
							"{ \"name\":" + "\"" + name + "\"" + ",\"href\":" + "\"" + href + "\"" +
							",\"description\":" + "\"" + description + "\"" + ",\"media\":[{\"type\":\"image\",\"src\":" + "\"" + image_url + "\",\"href\":" + "\"" + href + "\"}]}";

					if (globals.ENABLE_LOGS) Log.e(TAG,"mFacebookPostAttachment = " + mFacebookPostAttachment);

  					// Without a valid session the post waits for login: the flag makes
  					// LoginDialogListener call facebook_post once the login completes.
  					if(!mFacebook.isSessionValid()) {
  						mFacebookPostAfterLogin = true;
  						facebook_login();
  					} else {
  						facebook_post();
  					}
  				} else if (position == 2) {
  					mSharingDialog.dismiss();
  	  				
  					if (globals.ENABLE_OAM) {
  						appProperties.getAppMeasurement().pageName = "Android / " + market.getOAMAppName() + " - Share (Twitter) screen";
  						appProperties.getAppMeasurement().channel =  market.getOAMAppName() + ":" + "product";
  						appProperties.getAppMeasurement().prop1 = appProperties.getDeviceId();
  						appProperties.getAppMeasurement().prop2 = appProperties.getDeviceVersion();
  						appProperties.getAppMeasurement().prop3 = appProperties.getDeviceOs();
  						appProperties.getAppMeasurement().prop6 = market.getOAMAppName() + ":" + market.getOAMAppVersion();
  						appProperties.getAppMeasurement().prop7 = appProperties.getLanguage();
  						appProperties.getAppMeasurement().track();
  					}  					
  					
  					// Title and link are handed over through the shared properties object; the
  					// tweet screen is then started for a result with request code 5.
  					appProperties.setTweetPostTitle(appProperties.getSelectedGalleryPhotos().get(index).get_title());
  					appProperties.setTweetPostLink(appProperties.getSelectedGalleryPhotos().get(index).get_url());
  					Intent i = new Intent(mContext, PostTweetActivity.class);
  					startActivityForResult(i, 5);
  				}
  			} 
  		}; 
        
  		mSharingListView.setOnItemClickListener(myListViewClickListenerHandler);
        mSharingListView.setCacheColorHint(Color.TRANSPARENT);
        mSharingListView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
        mSharingListView.setDrawSelectorOnTop(false);        
        // Refreshes the list once all three items are in the adapter.
        mSharingListArrayAdapter.notifyDataSetChanged();	
  	}
}
