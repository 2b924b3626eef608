/*
 * Tests the Photos screen and the full-screen gallery it starts. The shared helpers open Photos
 * from a launched start screen, switch from News, which has no galleries, to Business, and pick
 * that section's first gallery. They wait at each step for data that arrives in the background.
 * openGallery is package-visible so other tests can reuse it to reach a loaded gallery. The tests
 * cover paging, saving a photo to favorites, slideshow screen-on handling, and how the gallery
 * opens its static favorites database helper once the card is mounted.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {

	private static PhotosActivity openPhotos() {
		next start = Ui.launch();
		start.findViewById(R.id.main_photos_button).performClick();
		return Ui.follow(start, PhotosActivity.class);
	}

	/** Opens the Business section's first gallery in the full-screen gallery, once its first photo is loaded. */
	static PhotoGalleryActivity openGallery() {
		PhotosActivity photos = showBusinessGallery();
		photos.findViewById(R.id.photosmainview_play).performClick();
		PhotoGalleryActivity gallery = Ui.follow(photos, PhotoGalleryActivity.class);
		// mPhotoBitmap is private, so reflection reads its bitmap, and a non-null value means the
		// first photo has loaded.
		Ui.waitFor(() -> ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(gallery, "mPhotoBitmap"), "getBitmap") != null);
		return gallery;
	}

	/** Picks the Business section and its first gallery on the Photos screen, until the gallery can be played. */
	private static PhotosActivity showBusinessGallery() {
		PhotosActivity photos = openPhotos();
		// News has no galleries, and its toast marks when the first load has finished and the
		// section can be switched.
		Ui.waitFor(() -> "No photos in section News".equals(ShadowToast.getTextOfLatestToast()));
		photos.findViewById(R.id.photosmainview_section_button).performClick();
		Ui.idle();
		View business = null;
		// The section dialog's touchable views are scanned for the one with the text Business.
		for (View button : ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().getTouchables()) {
			if (button instanceof TextView && ((TextView) button).getText().toString().equals("Business")) business = button;
		}
		// If no button says Business, business stays null and this throws.
		business.performClick();
		Ui.idle();
		final Gallery strip = (Gallery) photos.findViewById(R.id.photosmainview_gallery);
		// the galleries come in meanwhile; the strip's list changes only when the main thread runs
		int galleries = strip.getAdapter().getCount();
		Ui.sleep(500);
		assertEquals(galleries, strip.getAdapter().getCount());
		// Business has two galleries.
		Ui.waitFor(() -> strip.getAdapter().getCount() == 2);
		strip.performItemClick(null, 0, 0);
		Ui.idle();
		// Play shows only once the chosen gallery has loaded.
		Ui.waitFor(() -> photos.findViewById(R.id.photosmainview_play).getVisibility() == View.VISIBLE);
		assertEquals("Harbor lights", Ui.text(photos.getWindow().getDecorView(), R.id.photosmainview_gallery_title));
		assertEquals("Business", Ui.text(photos.getWindow().getDecorView(), R.id.photosmainview_section_button));
		return photos;
	}


	@Test
	public void browsesToAGalleryAndPagesInIt() {
		PhotoGalleryActivity gallery = openGallery();
		View screen = gallery.getWindow().getDecorView();
		assertTrue(gallery.findViewById(3) instanceof NextHorizontalScrollView); // the id the gallery gives its pager
		// The count text has two spaces on each side of "of".
		assertEquals("1  of  3", Ui.text(screen, R.id.photogalleryactivity_photo_count));
		assertEquals("Boats wait for the tide at night.", Ui.text(screen, R.id.photogalleryactivity_photodescription));
		gallery.findViewById(R.id.photogalleryactivity_photo_next).performClick();
		Ui.idle();
		assertEquals("2  of  3", Ui.text(screen, R.id.photogalleryactivity_photo_count));
		assertEquals("The old lighthouse lit for the festival.", Ui.text(screen, R.id.photogalleryactivity_photodescription));
		gallery.findViewById(R.id.photogalleryactivity_photo_prev).performClick();
		Ui.idle();
		assertEquals("1  of  3", Ui.text(screen, R.id.photogalleryactivity_photo_count));
	}

	@Test
	public void savesTheShownPhotoToFavorites() {
		PhotoGalleryActivity gallery = openGallery();
		gallery.findViewById(R.id.photogalleryactivity_favorite_button).performClick();
		Ui.idle();
		assertEquals("Photo saved to favorites.", ShadowToast.getTextOfLatestToast());
		String favorites = Environment.getExternalStorageDirectory() + AppProperties.getSingleInstance().getMarket().getStorageDirectoryFavorites();
		// Saving writes the full photo and its thumbnail into the favorites directory, with names
		// taken from the photo.
		assertTrue(new File(favorites, "harbor-1.jpg").length() > 0);
		assertTrue(new File(favorites, "harbor-1-thumb.jpg").length() > 0);
		gallery.findViewById(R.id.photogalleryactivity_favorite_button).performClick();
		Ui.idle();
		// A second save is refused with a different message.
		assertEquals("Photo already saved to favorites.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSlideshowKeepsTheScreenOnOnlyWhileItRunsAndStopsWithTheScreen() {
		PhotosActivity photos = showBusinessGallery();
		photos.findViewById(R.id.photosmainview_play).performClick();
		ActivityController<PhotoGalleryActivity> gallery = Ui.start(photos, PhotoGalleryActivity.class);
		View play = gallery.get().findViewById(R.id.photogalleryactivity_photo_play);
		play.performClick();
		Ui.idle();
		// A running slideshow sets FLAG_KEEP_SCREEN_ON, and stopping it clears the flag.
		assertTrue(keepsScreenOn(gallery.get()));
		play.performClick();
		Ui.idle();
		assertFalse(keepsScreenOn(gallery.get()));

		play.performClick();
		Ui.idle();
		// The screen is paused and stopped while the slideshow runs, then started again below.
		gallery.pause().stop();
		Ui.idle();
		gallery.start().resume();
		assertEquals(R.drawable.photoplay_background, Ui.background(play));
		// After the restart the slideshow is off, so play shows its idle drawable and the flag is
		// clear.
		assertFalse(keepsScreenOn(gallery.get()));
	}

	private static boolean keepsScreenOn(PhotoGalleryActivity gallery) {
		// Masks the window flags for the keep-screen-on bit.
		return (gallery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void aGalleryOpenedWithoutTheCardStopsOnceTheCardIsMounted() {
		PhotosActivity photos = showBusinessGallery();
		// The helper is a static field, so it is cleared by hand to mimic a fresh start.
		PhotoGalleryActivity.mFavoriteArticlesDbHelper = null; // as in a new process
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		photos.findViewById(R.id.photosmainview_play).performClick();
		ActivityController<PhotoGalleryActivity> gallery = Ui.start(photos, PhotoGalleryActivity.class);
		Ui.mountCard(gallery.get());
		gallery.stop();
		gallery.start();
		// A stop and start after mounting are enough for the gallery to create the helper.
		assertTrue(PhotoGalleryActivity.mFavoriteArticlesDbHelper != null);
	}

	@Test
	public void aSectionWithoutGalleriesSaysSo() {
		PhotosActivity photos = openPhotos();
		Ui.waitFor(() -> "No photos in section News".equals(ShadowToast.getTextOfLatestToast()));
		// The section with no galleries leaves the strip's adapter empty.
		assertEquals(0, ((Gallery) photos.findViewById(R.id.photosmainview_gallery)).getAdapter().getCount());
	}
}
