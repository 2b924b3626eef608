/*
 * Shows the photo galleries of a selected section as a strip of thumbnails, with the chosen
 * gallery's first photo above it and a play button that opens PhotoGalleryActivity on that
 * gallery's photos. A worker on a 20-thread pool fetches the section's gallery list as JSON, and
 * the main thread parses it into mGalleryItems. Thumbnails and the first image are then loaded in
 * parallel, from external storage when cached and otherwise downloaded and saved. Workers report
 * through MainHandler messages tagged with the section they were requested for, so results for a
 * section no longer selected are dropped. onDestroy sets mOnDestroyTriggered first so that queued
 * messages do nothing.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvarix.next.util.BaseMarket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosActivity extends Activity { 
	private final static String TAG = PhotosActivity.class.getSimpleName();
	
	private Context mContext = null;
	private AppProperties appProperties = AppProperties.getSingleInstance();
	private BaseMarket market = appProperties.getMarket();
	
	/**
	 * Runs on the main looper, so every view change and every change to mGalleryItems made through
	 * a message happens on the UI thread, in the order the messages were sent.
	 */
	private Handler mMainHandler = new MainHandler();
	private Resources mResources;
	/**
	 * Index into mGalleryItems of the gallery whose first image and title are shown; it is reset
	 * to 0 whenever the list is cleared or reloaded.
	 */
	private int mGalleryPosition;
	private int mDisplayWidth = 0;
	private ArrayList<GalleryItem> mGalleryItems = new ArrayList<GalleryItem>();
	BottomGalleryAdapter mBottomGalleryAdapter = null;
	/**
	 * Bitmap currently shown as the main image; it is recycled when replaced, when message 705
	 * clears the view, and in onDestroy.
	 */
	Bitmap mGalleryFirstImage = null;
	AlertDialog mGallerySectionSelectAlertDialog = null;
	/**
	 * Index into appProperties.getSections() of the section being shown; results whose section
	 * index differs from this are discarded.
	 */
	private int mSelectedGallerySection = 0;
	/**
	 * Set in onDestroy and checked by MainHandler and by the posted parse step, so work that
	 * finishes after teardown touches no views.
	 */
	private Boolean mOnDestroyTriggered = false;
	/**
	 * All network and disk work runs here; shutdownNow in onDestroy interrupts these threads,
	 * which the Thread.interrupted() checks after each HTTP call turn into an early exit.
	 */
	ExecutorService mExecutorService = Executors.newFixedThreadPool(20);
	
	/**
	 * Both flags are refreshed by updateExternalStorageState; save_photo needs both, while reads
	 * from the cache need only mExternalStorageAvailable.
	 */
	private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;
    BroadcastReceiver mExternalStorageReceiver;
    private BroadcastReceiver mSDCardMountEventReceiver = null;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (globals.ENABLE_LOGS) Log.e(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photos);
		mContext = getBaseContext();
		mResources = getResources();
		DisplayMetrics metrics = new DisplayMetrics();
		// The screen width read here sizes the gallery strip and every item built in
		// BottomGalleryAdapter.getView.
		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		mDisplayWidth = metrics.widthPixels;
		
        // Check storage.
    	startWatchingExternalStorage();
    	// Both storage receivers are registered before any load starts, and
    	// startWatchingExternalStorage reads the current state at once, so the storage flags are
    	// correct when the first thumbnails and images are fetched.
    	registerExternalStorageListener();
    	
		// Setup listeners.
		((ImageView)findViewById(R.id.photosmainview_refresh_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 703 empties mGalleryItems and shows both progress bars, and 705 clears the main
				// image. Both are queued before the reload's result can be posted, so they are
				// handled first.
				mMainHandler.sendEmptyMessage(703);
				mMainHandler.sendEmptyMessage(705);
				loadPhotoGaleryDataForSection(mSelectedGallerySection);
			}
		});
		
		((ImageView)findViewById(R.id.photosmainview_play)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Needs a non-empty mGalleryItems. The play button is hidden by 705 and shown only
				// by 701, which follows a load that found galleries.
				appProperties.setSelectedGalleryPhotos(mGalleryItems.get(mGalleryPosition).getPhotos());
				Intent i = new Intent(mContext, PhotoGalleryActivity.class);
				appProperties.setPhotoGalleryActivityStartedFromNextActivity(true);
				appProperties.setPhotoGalleryActivityShowingFavoritePhotosFromSD(false);
				appProperties.setPhotoGalleryActivityShownPhotoIndex(0);
				// The flags set above tell PhotoGalleryActivity to start at photo 0 of the gallery
				// passed in, rather than at favourites read from the SD card.
				startActivityForResult(i, 1);
			}
		});
		
		// Init gallery.
		init_photosmainview_gallery();
		
		// Determine section index.
		if (appProperties.getActiveSectionsIndexes().size() > 0) {
			mSelectedGallerySection = appProperties.getActiveSectionsIndexes().get(0);
			setupActiveSectionsGalleryDialogAndButton();	
		}

		// Show container.
		this.findViewById(R.id.photosmainview_container).setVisibility(View.VISIBLE); 
		
		// Load gallery data.
		mGalleryPosition = 0;
		// The first load happens after the gallery adapter exists, because the load's result
		// refreshes the adapter through message 700.
		loadPhotoGaleryDataForSection(mSelectedGallerySection);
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
		if (globals.ENABLE_LOGS) Log.e(TAG, "onDestroy");
		// The flag is set before anything else so that messages already taken from the queue, and
		// parse steps still posted, become no-ops.
		mOnDestroyTriggered = true;
		// Interrupts running downloads; tasks not yet started are dropped.
		mExecutorService.shutdownNow();
		mMainHandler.removeMessages(704);
		mMainHandler.removeMessages(700);
		mMainHandler.removeMessages(701);
		mMainHandler.removeMessages(702);
		mMainHandler.removeMessages(703);
		mMainHandler.removeMessages(705);
		mMainHandler.removeMessages(706);
		mMainHandler.removeMessages(707);
		stopWatchingExternalStorage();
		if (mSDCardMountEventReceiver != null) {
			unregisterReceiver(mSDCardMountEventReceiver);
			mSDCardMountEventReceiver = null;
		}
		// Thumbnails are recycled and photo lists emptied before the list is cleared; the same
		// release sequence also appears in parseGalleryFeed and in message 703.
		for (int i = 0; i < mGalleryItems.size(); i++) {
			if (mGalleryItems.get(i).get_thumbnailbitmap() != null) {
				mGalleryItems.get(i).get_thumbnailbitmap().recycle();
				mGalleryItems.get(i).set_thumbnailbitmap(null);
			}
			mGalleryItems.get(i).getPhotos().clear();
		}
		mGalleryItems.clear();
		// Clears the photo list handed to PhotoGalleryActivity through AppProperties when play was
		// pressed.
		appProperties.getSelectedGalleryPhotos().clear();
		if (mGalleryFirstImage != null) {
			mGalleryFirstImage.recycle();
			mGalleryFirstImage = null;
		}
		System.gc();
		super.onDestroy();
	}
	
	private void init_photosmainview_gallery() {
		Gallery galleryView = (Gallery)findViewById(R.id.photosmainview_gallery);
		ViewGroup.LayoutParams glp = galleryView.getLayoutParams();
		// The strip is 9/24 of the screen width tall; on a 480-pixel-wide screen it is 180 pixels.
		glp.height = mDisplayWidth * 9 / 24;
		galleryView.setLayoutParams(glp);
		mBottomGalleryAdapter = new BottomGalleryAdapter(this);
		galleryView.setAdapter(mBottomGalleryAdapter);
		// Fill listeners.
		galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Changing the position before sending 700 makes getView move the top indicator to
				// the tapped item. 704 then shows that gallery's title, and 705 clears the old
				// main image before the new one is fetched.
				mGalleryPosition = position;
				mMainHandler.sendEmptyMessage(700);
	        	mMainHandler.sendEmptyMessage(704);
	        	mMainHandler.sendEmptyMessage(705);
				get_first_image_in_gallery(position, mSelectedGallerySection);
			}
		});
	}
	
	/**
	 * Builds a dialog with one button for each active section that has galleries, and wires the
	 * section button in the layout to open it. A tapped button sets the selected section and
	 * reloads.
	 */
	private void setupActiveSectionsGalleryDialogAndButton() {
		// Fill section title dialog.
		mGallerySectionSelectAlertDialog = null;	
		
		RelativeLayout rlc = new RelativeLayout(this);
		rlc.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		ScrollView adsv = new ScrollView(this);
		RelativeLayout.LayoutParams scrollRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		scrollRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LinearLayout adlv = new LinearLayout(this);
		adlv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adlv.setOrientation(LinearLayout.VERTICAL);
		
		for (int si = 0; si < appProperties.getActiveSectionsIndexes().size(); si++) {
			if (appProperties.getSections().get(appProperties.getActiveSectionsIndexes().get(si)).hasGalleries()) {
				RelativeLayout rl = new RelativeLayout(this);
				rl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				Button button = new Button(this);
				RelativeLayout.LayoutParams buttonRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				buttonRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				buttonRelativeLayoutParams.setMargins(10, 10, 10, 10);
				button.setBackgroundResource(R.drawable.subsection_button_background);
				button.setTextColor(Color.WHITE);
				button.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				button.setText(appProperties.getSections().get(appProperties.getActiveSectionsIndexes().get(si)).getName());
				// The loop index is copied into a final local so that each click listener keeps
				// its own section.
				final int si_copy = si;
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The queued messages clear the view and release the old galleries (703,
						// 705) and show the new section title (702). mSelectedGallerySection is
						// changed right after, before any of them run, so 702 reads the new
						// section.
						mGallerySectionSelectAlertDialog.dismiss();
						mMainHandler.sendEmptyMessage(703);
						mMainHandler.sendEmptyMessage(705);
						mMainHandler.sendEmptyMessage(702);
						mSelectedGallerySection = appProperties.getActiveSectionsIndexes().get(si_copy);
						mGalleryPosition = 0;
						loadPhotoGaleryDataForSection(mSelectedGallerySection);
					}
				});
				rl.addView(button, buttonRelativeLayoutParams);
				
				adlv.addView(rl);
			}
		}
		
		adsv.addView(adlv);
		rlc.addView(adsv, scrollRelativeLayoutParams);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(rlc);
		mGallerySectionSelectAlertDialog = builder.create();
		// Shows the initially selected section's name on the section button.
		mMainHandler.sendEmptyMessage(702);
		
		// Setup onClick for button.
		((Button)findViewById(R.id.photosmainview_section_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGallerySectionSelectAlertDialog.show();
			}
		});
	}
	
	private void loadPhotoGaleryDataForSection(final int section_index) {
		final String url = "http://" + market.getDomainName() + "/section/" + appProperties.getSections().get(section_index).getUuid() + "/" + "photogalleries";
        
        // Get data.
        Thread t = new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(url);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String feed = httpclient.execute(httpget, responseHandler);	
					// Ensure we're not already canceled
			        if (Thread.interrupted()) {
			            throw new InterruptedException();
			        }
					// Shutdown httpclient connections
					httpclient.getConnectionManager().shutdown();
					if (feed != null)
					{
						// The galleries the adapter shows change on the main thread only.
						mMainHandler.post(new Runnable() {
							public void run() {
								// The result is used only if the activity is alive and the user
								// has not switched sections since the request was made. Otherwise
								// it is dropped without touching mGalleryItems.
								if (!mOnDestroyTriggered && section_index == mSelectedGallerySection) { 
									// Parse data.
									parseGalleryFeed(feed);
									if (mGalleryItems.size() > 0) {
										// 704 runs only after mGalleryItems is non-empty, because
										// it reads the gallery at mGalleryPosition.
										mMainHandler.sendEmptyMessage(704);
										// Get thumbs
										getGalleryThumbs(section_index);
					    				// Get first image for 1st gallery.
					    				get_first_image_in_gallery(0, section_index);
									} else {
										// Draw error message.
										Message m = mMainHandler.obtainMessage(706, section_index, 0);
										mMainHandler.sendMessage(m);
									}
								}
							}
						});
					} else {
						// Draw error.
						Message m = mMainHandler.obtainMessage(707, section_index, 0);
						mMainHandler.sendMessage(m);
					}
				} catch (InterruptedException e) {
		            if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by " + "InterruptedException " + this);
		        } catch (Exception e) {
		        	if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by " + "Exception " + this);
		        	// Draw error.
					Message m = mMainHandler.obtainMessage(707, section_index, 0);
					mMainHandler.sendMessage(m);
		        }
			}
		};
		mExecutorService.execute(t);
    }
	
	/**
	 * Loads the first photo of one gallery on the pool. It reads the cached file <photo uuid>.jpg
	 * when present, otherwise it downloads the photo and caches it. The bitmap is sent in message
	 * 701 with the gallery index in arg1 and the section index in arg2. Nothing is queued when the
	 * index is out of range or the gallery has no photos.
	 */
	private void get_first_image_in_gallery(final int gallery_index, final int section_index) {
		if (mGalleryItems != null) {
			if (mGalleryItems.size() > gallery_index) {
				ArrayList<PhotoItem> photos = mGalleryItems.get(gallery_index).getPhotos();
				if (photos != null) {
					if (photos.size() > 0) {
						final String url = mGalleryItems.get(gallery_index).getPhotos().get(0).get_file_url();
						final String uuid = mGalleryItems.get(gallery_index).getPhotos().get(0).get_uuid();
						
						// Get image.
						Thread t = new Thread() {
							public void run() {
								try {
									String filename = uuid + ".jpg";
									Bitmap bm = null;
									if (photo_saved(filename)) {
										bm = get_photo_from_sdcard(filename);
									} else {
										// Download image from server.
										HttpGet httpRequest = new HttpGet(url);
							            HttpClient httpclient = new DefaultHttpClient();
							            HttpResponse response = httpclient.execute(httpRequest);
							            // Ensure we're not already canceled
								        if (Thread.interrupted()) {
								            throw new InterruptedException();
								        }
							            HttpEntity entity = response.getEntity();
								        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
								        InputStream instream = bufHttpEntity.getContent();
								        bm = BitmapFactory.decodeStream(instream);
								        httpclient.getConnectionManager().shutdown();
								        // Save on SDCard
								        save_photo(bm, filename); 
							        }
									// Draw image.
									if (section_index == mSelectedGallerySection) { 
										// the main thread takes the bitmap over
										Message m = mMainHandler.obtainMessage(701, gallery_index, section_index, bm);
										mMainHandler.sendMessage(m);
									} else {
										if (bm != null) bm.recycle();
									}
								} catch (InterruptedException e) {
									if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by " + "InterruptedException " + this);
						        } catch (Exception e) {
						        	if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by " + "Exception " + this);
						        	// On failure 701 is still sent, with no bitmap, so the
						        	// progress bar is hidden and play is shown for the gallery
						        	// whose load failed.
						        	Message m = mMainHandler.obtainMessage(701, gallery_index, section_index);
									mMainHandler.sendMessage(m);
						        }
							}
						};
						mExecutorService.execute(t);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces mGalleryItems with the galleries parsed from the JSON array. Every listed key must
	 * be present. A missing key or wrong type throws JSONException, which ends parsing and keeps
	 * only the galleries added before it. Galleries with no photos are left out.
	 */
	private void parseGalleryFeed(String feed) {
		// Release.
		for (int i = 0; i < mGalleryItems.size(); i++) {
			if (mGalleryItems.get(i).get_thumbnailbitmap() != null) {
				mGalleryItems.get(i).get_thumbnailbitmap().recycle();
				mGalleryItems.get(i).set_thumbnailbitmap(null);
			}
			mGalleryItems.get(i).getPhotos().clear();
		}
		mGalleryItems.clear();
		
		// Fill list with galleries.
		try {
			JSONArray jsonGalleries = new JSONArray(feed);
			for (int i = 0; i < jsonGalleries.length(); i++) {
				JSONObject jsonGallery = jsonGalleries.getJSONObject(i);
				GalleryItem gallery = new GalleryItem();
				gallery.set_uuid(jsonGallery.getString("uuid"));
				gallery.set_slug(jsonGallery.getString("slug"));
				gallery.set_title(jsonGallery.getString("title"));
				gallery.set_body(jsonGallery.getString("body"));
				gallery.set_url(jsonGallery.getString("url"));
				gallery.set_brief(jsonGallery.getString("brief"));
				gallery.set_credit(jsonGallery.getString("credit"));
				gallery.set_created_on(jsonGallery.getString("created_on"));
				gallery.set_type(jsonGallery.getString("type"));
				gallery.set_thumbnail_width(jsonGallery.getInt("thumbnail_width"));
				gallery.set_thumbnail_height(jsonGallery.getInt("thumbnail_height"));
				gallery.set_thumbnail(jsonGallery.getString("thumbnail"));
				gallery.set_pub_date(jsonGallery.getString("pub_date"));
				JSONArray jsonPhotos = jsonGallery.getJSONArray("photos");
				if (jsonPhotos != null) {
					for (int j = 0; j < jsonPhotos.length(); j++) {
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
						gallery.getPhotos().add(photo);
						// The break happens after the photo at j == 99 is added, so a gallery
						// keeps at most 100 photos.
						if (j == 99) break; // Limit the photos to 100.
					}
					if (gallery.getPhotos().size() > 0) mGalleryItems.add(gallery);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts one pool task for each gallery with a non-empty thumbnail URL. Each task reads
	 * <gallery uuid>-gallery-thumb.jpg from the cache or downloads and caches it, then stores it
	 * on that gallery and sends 700 to redraw the strip.
	 */
	private void getGalleryThumbs(final int section_index) {
		for (int i = 0; i < mGalleryItems.size(); i++) {
			final GalleryItem gallery_copy = mGalleryItems.get(i);
			if (!gallery_copy.get_thumbnail().equalsIgnoreCase("")) {
				final int section_index_copy = section_index;
				Thread getThumb = new Thread(new Runnable() {
					public void run() {
						try {
							String stringUrl = gallery_copy.get_thumbnail();
							String filename = gallery_copy.get_uuid() + "-gallery-thumb.jpg";
							Bitmap bm = null;
							if (photo_saved(filename)) {
								bm = get_photo_from_sdcard(filename);
							} else {
								HttpGet httpRequest = new HttpGet(stringUrl);
					            HttpClient httpclient = new DefaultHttpClient();
					            HttpResponse response = httpclient.execute(httpRequest);
					            // Ensure we're not already canceled
						        if (Thread.interrupted()) {
						            throw new InterruptedException();
						        }
					            HttpEntity entity = response.getEntity();
						        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						        InputStream instream = bufHttpEntity.getContent();
						        bm = BitmapFactory.decodeStream(instream);
						        httpclient.getConnectionManager().shutdown();
						        save_photo(bm, filename);
							}
							// Only the section is checked here: a thumbnail for the selected
							// section is attached to the GalleryItem captured when the task was
							// created.
							if (section_index_copy == mSelectedGallerySection) {
								if (bm != null) {
									gallery_copy.set_thumbnailbitmap(null);
									gallery_copy.set_thumbnailbitmap(bm);
								}
								mMainHandler.sendEmptyMessage(700);
							} else {
								if (bm != null) bm.recycle();
							}
						} catch (InterruptedException e) {
				            if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by " + "InterruptedException " + this);
				        } catch (Exception e) {
				        	if (globals.ENABLE_LOGS) Log.e(TAG, "Interrupted by " + "Exception " + this);
				        }
					}
				});
				mExecutorService.execute(getThumb);
			}
		}
	}
	
	/**
	 * Mounted means readable and writable, mounted read-only means readable only, and any other
	 * state means neither.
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
        // Media broadcasts carry a file: URI, so without this data scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }
  
  void stopWatchingExternalStorage() {
	  unregisterReceiver(mExternalStorageReceiver);
  }
  
  /**
   * A second receiver for eject, mount, unmount, shared and removed events; each one simply
   * recomputes the storage flags. The null check keeps it from being registered twice.
   */
  private void registerExternalStorageListener() {
		if (mSDCardMountEventReceiver == null) {
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					action.equals(Intent.ACTION_MEDIA_EJECT);
					action.equals(Intent.ACTION_MEDIA_MOUNTED);
					action.equals(Intent.ACTION_MEDIA_UNMOUNTED);
					action.equals(Intent.ACTION_MEDIA_SHARED);
					action.equals(Intent.ACTION_MEDIA_REMOVED);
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
  	 * Writes the bitmap as JPEG at quality 75 into the photos cache directory. It does nothing
  	 * when storage is not writable, when the bitmap is null, or when get_photo_file rejects the
  	 * name. Errors are printed and not rethrown.
  	 */
  	private void save_photo(Bitmap bitmap, String filename) {
		if (mExternalStorageAvailable && mExternalStorageWriteable && (bitmap != null)) {
			try {
				File imageFile = get_photo_file(filename);
				if (imageFile == null) return;
				FileOutputStream fos = new FileOutputStream(imageFile);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * True only when storage is readable, the name resolves inside the cache directory, and the
	 * file exists.
	 */
	private Boolean photo_saved(String filename) {
		Boolean return_value = false;
		if (mExternalStorageAvailable) { 
			File f = get_photo_file(filename);
			return_value = (f != null) && f.exists();
		}
		return return_value;
	}
	
	/**
	 * The cache directory is the external storage root followed by the market's photos path. The
	 * canonical-path check returns null for any name that resolves outside that directory, such as
	 * one beginning with "../", and for the directory itself.
	 */
	private File get_photo_file(String filename) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory().toString() + market.getStorageDirectoryPhotos());
			File f = new File(dir, filename);
			if (f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				return f;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when storage is unavailable, the name is rejected, or the file cannot be
	 * decoded.
	 */
	private Bitmap get_photo_from_sdcard(String filename) {
		Bitmap bitmap;
		if (mExternalStorageAvailable) { 
			File f = get_photo_file(filename);
			bitmap = (f != null) ? BitmapFactory.decodeFile(f.getPath()) : null;
		} else {
			bitmap = null;
		}
		return bitmap;
	}
  
	/**
	 * Shows one item per entry in mGalleryItems; both the item and its ID are just the position.
	 */
	public class BottomGalleryAdapter extends BaseAdapter {	
		int mGalleryItemBackground;
		private Context mContext;
	    public BottomGalleryAdapter(Context c) {
	        mContext = c;
	    }
	
	    public int getCount() {
	        return mGalleryItems.size();
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    /**
	     * Builds a new item view on each call. On a 480-pixel-wide screen an item is 120 pixels
	     * wide with 20-pixel side padding and a 40-pixel bottom pad, the photo-count label is 40
	     * pixels tall, and the thumbnail is scaled to 100 by 100 pixels.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
			// Define gallery views.

	    	RelativeLayout container = new RelativeLayout(mContext);
			container.setLayoutParams(new Gallery.LayoutParams(mDisplayWidth / 4, ViewGroup.LayoutParams.WRAP_CONTENT));
			container.setPadding(mDisplayWidth / 48, 0, mDisplayWidth / 48, mDisplayWidth / 24);
			
			TextView countTextView = new TextView(mContext);
			// A distinct ID per position lets the thumbnail be placed above the count label
			// through the ABOVE rule.
			countTextView.setId(3000 + position); 
			RelativeLayout.LayoutParams countTextViewRelativeLayoutParams = new RelativeLayout.LayoutParams(mDisplayWidth / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
			countTextViewRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			countTextViewRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			countTextView.setBackgroundColor(0xFF5B5B5B);
			countTextView.setTextColor(Color.WHITE);
			countTextView.setGravity(Gravity.LEFT);
			countTextView.setTextSize(19);
			countTextView.setSingleLine();
			countTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			countTextView.setText(Integer.toString(mGalleryItems.get(position).getPhotos().size()));
			countTextView.setPadding(mDisplayWidth / 48, 0, 0, 0);
			countTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			countTextView.setHeight(mDisplayWidth / 12);
			
			ImageView thumbImageView = new ImageView(mContext);
			RelativeLayout.LayoutParams thumbImageViewRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			thumbImageViewRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			thumbImageViewRelativeLayoutParams.addRule(RelativeLayout.ABOVE, countTextView.getId());
			Bitmap bm = mGalleryItems.get(position).get_thumbnailbitmap();
			if (bm == null) {
				// Galleries whose thumbnail has not arrived yet show a placeholder until message
				// 700 redraws the strip.
				thumbImageView.setImageResource(R.drawable.ms_noimage);
			} else {
				Matrix matrix = new Matrix();
				int newWidth = mDisplayWidth * 5 / 24;
				int newHeight = mDisplayWidth * 5 / 24;
			    matrix.postScale((float)newWidth / bm.getWidth(), (float)newHeight / bm.getHeight());
			    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				thumbImageView.setImageBitmap(null);
				thumbImageView.setImageBitmap(resizedBitmap);
			}
			
			ImageView topIndicatorImageView = new ImageView(mContext);
			RelativeLayout.LayoutParams topIndicatorImageViewRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			topIndicatorImageViewRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			topIndicatorImageViewRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topIndicatorImageView.setImageResource(R.drawable.lat_photogallery_topindicator);
	        
	        container.addView(thumbImageView, thumbImageViewRelativeLayoutParams);
			container.addView(countTextView, countTextViewRelativeLayoutParams);
			// The top indicator marks only the selected gallery.
			if (position == mGalleryPosition) {
				container.addView(topIndicatorImageView, topIndicatorImageViewRelativeLayoutParams);
			}

			return container;
	    }
	}
	
	private class MainHandler extends Handler {		
	    public void handleMessage(Message msg) {
	        if (!mOnDestroyTriggered) {
		        switch (msg.what) {
			        case 700:
			        	// Refresh the bottom gallery.
			        	if (mGalleryItems.size() > 0) {
			        		findViewById(R.id.photosmainview_gallery_progressbar).setVisibility(View.GONE);
			        	}
			        	if (mBottomGalleryAdapter != null) {
			        		mBottomGalleryAdapter.notifyDataSetChanged();
			        	}
			        	break;
			        case 701:
			        	// Show the first image of the selected gallery.
			        	Bitmap firstImage = (Bitmap)msg.obj;
			        	// The bitmap is shown only if it belongs to the gallery and section still
			        	// selected. Otherwise it is recycled, because nothing else holds it.
			        	if (msg.arg1 == mGalleryPosition && msg.arg2 == mSelectedGallerySection) {
				        	findViewById(R.id.photosmainview_firstimage_progressbar).setVisibility(View.GONE);
				        	ImageView imageView = (ImageView)findViewById(R.id.photosmainview_firstimage);
				        	if (firstImage != null) {
				        		imageView.setImageBitmap(null);
				        		imageView.setImageBitmap(firstImage);
				        		// the image it replaces is no longer shown
				        		if (mGalleryFirstImage != null) mGalleryFirstImage.recycle();
				        		mGalleryFirstImage = firstImage;
				        	}
				        	findViewById(R.id.photosmainview_play).setVisibility(View.VISIBLE);
			        	} else if (firstImage != null) {
			        		// an image for a gallery or section no longer selected is not shown
			        		firstImage.recycle();
			        	}
			        	break;
			        case 702:
			        	// Show the selected section title.
			        	String section_title = appProperties.getSections().get(mSelectedGallerySection).getName();
			        	((Button)findViewById(R.id.photosmainview_section_button)).setText(section_title);
			        	appProperties.setSectionTitle(section_title);
			        	break;
			        case 705:
			        	// Main image handles.
			        	findViewById(R.id.photosmainview_play).setVisibility(View.GONE);
			        	((ImageView)findViewById(R.id.photosmainview_firstimage)).setImageDrawable(mResources.getDrawable(R.drawable.transparent)); 
			        	findViewById(R.id.photosmainview_firstimage_progressbar).setVisibility(View.VISIBLE);
			        	// Get rid of first gallery image.
			        	if (mGalleryFirstImage != null) {
			        		mGalleryFirstImage.recycle();
			        		mGalleryFirstImage = null;
			        	}
			        	break;
			        case 706:
			        	findViewById(R.id.photosmainview_firstimage_progressbar).setVisibility(View.GONE);
	        			findViewById(R.id.photosmainview_gallery_progressbar).setVisibility(View.GONE);
		        		// arg1 holds the section index the load was made for.
		        		Toast.makeText(mContext, "No photos in section " + appProperties.getSections().get(msg.arg1).getName(), Toast.LENGTH_LONG).show();
			        	break;
			        case 707:
		        		Toast.makeText(mContext, "Cannot load gallery data for section " + appProperties.getSections().get(msg.arg1).getName().toUpperCase() + ".", Toast.LENGTH_LONG).show();
			        	break;
			        case 704:
			        	// Show the selected gallery title.
			        	String gallery_title = mGalleryItems.get(mGalleryPosition).get_title();
			        	((TextView)findViewById(R.id.photosmainview_gallery_title)).setText(gallery_title);
			        	appProperties.setGalleryTitle(gallery_title);
			        	break;
			        case 703:
			        	// Reset the view and release the loaded galleries.
			        	((ImageView)findViewById(R.id.photosmainview_firstimage)).setImageDrawable(mResources.getDrawable(R.drawable.transparent)); 
			        	((TextView)findViewById(R.id.photosmainview_gallery_title)).setText("");
			        	mGalleryPosition = 0;
			        	for (int i = 0; i < mGalleryItems.size(); i++) {
							if (mGalleryItems.get(i).get_thumbnailbitmap() != null) {
								mGalleryItems.get(i).get_thumbnailbitmap().recycle();
								mGalleryItems.get(i).set_thumbnailbitmap(null);
							}
							mGalleryItems.get(i).getPhotos().clear();
						}
						mGalleryItems.clear();
						if (mBottomGalleryAdapter != null) {
			        		mBottomGalleryAdapter.notifyDataSetChanged();
			        	}
						findViewById(R.id.photosmainview_firstimage_progressbar).setVisibility(View.VISIBLE);
						findViewById(R.id.photosmainview_gallery_progressbar).setVisibility(View.VISIBLE);
			        	break;
			        default:
			            break;
		        }
	        }
	    }
	}
	
	/**
	 * Holds a bitmap together with an int tag; releaseBitmap recycles the bitmap and clears the
	 * reference so it is not recycled twice.
	 */
	public class IntTaggedBitmap {
		private int tag;
		private Bitmap bitmap;	
		
		public IntTaggedBitmap() {
			bitmap = null;
		}
		
		public int getTag() {
			return tag;
		}

		public void setTag(int tag) {
			this.tag = tag;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		public void releaseBitmap() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
}
