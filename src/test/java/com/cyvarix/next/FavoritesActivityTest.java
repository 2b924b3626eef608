/*
 * Tests the Favorites screen on data that is saved through the app's own article, blog and photo
 * screens, each opened by way of Ui from a freshly launched start screen. Each test saves an item,
 * opens Favorites from the start screen's button and then checks the list or grid, the detail
 * views, the back handling and refresh. One test drives the activity lifecycle by hand through an
 * ActivityController to see how the screen behaves when the card goes from read-only to writable.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

	/**
	 * Clicks the start screen's Favorites button and follows the intent that the click starts.
	 */
	private static FavoritesActivity openFavorites(next start) {
		start.findViewById(R.id.main_favorites_button).performClick();
		return Ui.follow(start, FavoritesActivity.class);
	}

	private static void click(FavoritesActivity favorites, int id) {
		favorites.findViewById(id).performClick();
		Ui.idle();
	}

	/**
	 * Calls onKeyDown directly, so the activity's own back handling runs rather than the default
	 * finish.
	 */
	private static void back(FavoritesActivity favorites) {
		favorites.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aSavedArticleIsListedOpenedAndDeleted() {
		next start = Ui.launch();
		ArticleDetailActivity article = Ui.openHeadline(start, 0);
		article.findViewById(R.id.articledetailactivity_favorite_button).performClick();
		Ui.idle();
		FavoritesActivity favorites = openFavorites(start);
		ListView list = (ListView) favorites.findViewById(R.id.favoriteslist);
		assertEquals(1, list.getAdapter().getCount());

		// The shadow's item click fires the list's click listener, which opens the saved article.
		shadowOf(list).performItemClick(0);
		Ui.idle();
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.favorite_articleview_container).getVisibility());
		assertEquals("City council passes new budget", Ui.text(favorites.getWindow().getDecorView(), R.id.favorite_articleview_title));

		// The trash button deletes the shown article, hides its detail view and leaves the list
		// empty.
		click(favorites, R.id.favorite_trash_button);
		assertEquals(View.GONE, favorites.findViewById(R.id.favorite_articleview_container).getVisibility());
		assertEquals(0, list.getAdapter().getCount());

		click(favorites, R.id.favorites_submenu_photos);
		assertEquals(View.GONE, favorites.findViewById(R.id.favoritephotosgrid_container).getVisibility());
		// With no saved photos, the grid stays hidden and the empty-state text is shown instead.
		assertEquals("NO PHOTOS HAVE BEEN SAVED TO YOUR FAVORITES", Ui.text(favorites.getWindow().getDecorView(), R.id.favorites_no_items));
	}

	@Test
	public void aSavedBlogOpensToItsPostsAndRefreshes() {
		next start = Ui.launch();
		ArticleDetailActivity post = Ui.openHeadline(start, 2);
		post.findViewById(R.id.articledetailactivity_favorite_blog_button).performClick();
		// The blog save runs in the background, so its toast is awaited before Favorites is
		// opened.
		Ui.waitFor(() -> "Blog added to favorites".equals(ShadowToast.getTextOfLatestToast()));
		FavoritesActivity favorites = openFavorites(start);
		View screen = favorites.getWindow().getDecorView();

		click(favorites, R.id.favorites_submenu_blogs);
		ListView blogs = (ListView) favorites.findViewById(R.id.favoriteblogslist);
		assertEquals(1, blogs.getAdapter().getCount());
		shadowOf(blogs).performItemClick(0);
		Ui.idle();
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.blogslist_container).getVisibility());
		ListView posts = (ListView) favorites.findViewById(R.id.blogslist);
		// Opening the saved blog lists its two posts, and item 1 is the second post.
		assertEquals(2, posts.getAdapter().getCount());
		shadowOf(posts).performItemClick(1);
		Ui.idle();
		assertEquals("Five things to watch at the council this week", Ui.text(screen, R.id.detail_blogview_title));
		// The first back closes the post and the second closes the blog's post list.
		back(favorites);
		back(favorites);
		assertEquals(View.GONE, favorites.findViewById(R.id.blogslist_container).getVisibility());

		// the saved copy goes stale; Refresh brings the blog back from the server
		FavoriteArticlesDbAdapter db = new FavoriteArticlesDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Stale values are written straight into the database, and Refresh should replace them
		// with the blog's current name and latest title.
		db.updateFavoriteBlogFeedRecord("city-hall-notes", "[]", "Old name", "", "", "Old title");
		db.close();
		click(favorites, R.id.favorite_blog_refresh_button);
		// The twirly spinner hides when the refresh finishes.
		Ui.waitFor(() -> favorites.findViewById(R.id.favorite_blogs_refresh_twirly).getVisibility() == View.GONE);
		// A row built fresh from the adapter shows what the list now holds.
		View row = blogs.getAdapter().getView(0, null, blogs);
		assertEquals("City Hall Notes", Ui.text(row, R.id.favoritebloglistrowname));
		assertEquals("What the budget means for your street", Ui.text(row, R.id.favoritebloglistrowtitle));
	}

	@Test
	public void aReadOnlyCardOpensAndStopsTheScreenAndAWritableOneOpensItsDatabaseAgain() {
		next start = Ui.launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		start.findViewById(R.id.main_favorites_button).performClick();
		// Ui.start returns the controller, so the test can stop and start the screen itself.
		ActivityController<FavoritesActivity> favorites = Ui.start(start, FavoritesActivity.class);
		ListView list = (ListView) favorites.get().findViewById(R.id.favoriteslist);
		// On a read-only card the list is left without an adapter.
		assertNull(list.getAdapter());
		favorites.stop();

		Ui.mountCard(favorites.get());
		favorites.start();
		// After mounting and restarting, the list has an adapter with no rows, which shows the
		// database was opened again.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aSavedPhotoShowsInTheGridAndOpens() {
		PhotoGalleryActivity gallery = PhotosActivityTest.openGallery();
		gallery.findViewById(R.id.photogalleryactivity_favorite_button).performClick();
		Ui.idle();
		FavoritesActivity favorites = openFavorites(Ui.launch());
		click(favorites, R.id.favorites_submenu_photos);
		GridView grid = (GridView) favorites.findViewById(R.id.favoritephotosgrid);
		assertEquals(1, grid.getAdapter().getCount());
		// The grid container's white background is read as an ARGB color.
		assertEquals(0xffffffff, ((ColorDrawable) favorites.findViewById(R.id.favoritephotosgrid_container).getBackground()).getColor());

		grid.performItemClick(null, 0, 0);
		PhotoGalleryActivity favorite = Ui.follow(favorites, PhotoGalleryActivity.class);
		// A photo opened from Favorites shows the trash button and counts only the saved photos.
		assertEquals(View.VISIBLE, favorite.findViewById(R.id.photogalleryactivity_trash_button).getVisibility());
		assertEquals("1  of  1", Ui.text(favorite.getWindow().getDecorView(), R.id.photogalleryactivity_photo_count));
		assertEquals("Boats wait for the tide at night.", Ui.text(favorite.getWindow().getDecorView(), R.id.photogalleryactivity_photodescription));
	}
}
