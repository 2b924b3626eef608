/*
 * Drives the search screen end to end against StubServer: a term is typed into a field and the
 * keyboard's search action fired, the started SearchActivity is followed, and the tests wait for
 * its spinner to hide before reading the article list and photo grid adapters. Ui.idle and
 * Ui.waitFor run the main looper while worker threads fetch, so every result check goes through a
 * wait. Toasts recorded by ShadowToast tell an empty result from a network failure. The offline
 * test switches StubServer back online in a finally block, so a failed assertion still leaves the
 * server reachable.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Fires IME_ACTION_SEARCH as the keyboard would; the single idle only runs what the action
	 * posted, so callers still wait for the fetched results.
	 */
	private static void search(EditText field, String term) {
		field.setText(term);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Ui.idle();
	}

	/**
	 * Ui.follow throws an AssertionError unless the start screen's last started activity is
	 * SearchActivity.
	 */
	private static SearchActivity searchFromStart(String term) {
		next start = Ui.launch();
		search((EditText) start.findViewById(R.id.main_search), term);
		SearchActivity activity = Ui.follow(start, SearchActivity.class);
		waitForResults(activity);
		return activity;
	}

	private static void waitForResults(SearchActivity activity) {
		// A hidden spinner is taken as the end of the search; waitFor gives up after about 20
		// seconds.
		Ui.waitFor(() -> activity.findViewById(R.id.search_twirly).getVisibility() == View.GONE);
	}

	private static String title(ListView list, int position) {
		// Assumes every adapter item is an ArticleItem.
		return ((ArticleItem) list.getAdapter().getItem(position)).get_title();
	}

	@Test
	public void searchesArticlesAndPhotosAndOpensAnArticle() {
		SearchActivity activity = searchFromStart("budget");
		ListView articles = (ListView) activity.findViewById(R.id.searcharticleslist);
		GridView photos = (GridView) activity.findViewById(R.id.searchphotosgrid);
		// With the StubServer data, "budget" matches two articles and two photos.
		assertEquals(2, articles.getAdapter().getCount());
		assertEquals("City council passes new budget", title(articles, 0));
		assertEquals("What the budget means for your street", title(articles, 1));
		assertEquals(2, photos.getAdapter().getCount());

		// The submenu swaps panes: the photo grid container shows while the article list hides,
		// and the articles button brings the list back.
		activity.findViewById(R.id.search_submenu_photos).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchphotosgrid_container).getVisibility());
		assertEquals(View.GONE, articles.getVisibility());
		activity.findViewById(R.id.search_submenu_articles).performClick();
		assertEquals(View.VISIBLE, articles.getVisibility());

		search((EditText) activity.findViewById(R.id.search_editable), "old bridges");
		// Both parts are awaited because the article list and the photo toast come from separate
		// results; "old bridges" finds one article and no photos.
		Ui.waitFor(() -> articles.getAdapter().getCount() == 1 && ShadowToast.showedToast("No photos found."));
		assertEquals("City council passes new budget", title(articles, 0));

		// A blank term starts no new search, so the list keeps the one row from "old bridges" and
		// no wait is needed.
		search((EditText) activity.findViewById(R.id.search_editable), "  ");
		assertEquals(1, articles.getAdapter().getCount());

		shadowOf(articles).performItemClick(0);
		ArticleDetailActivity article = Ui.follow(activity, ArticleDetailActivity.class);
		// An article opened from search shows "SEARCH RESULTS" as its section banner.
		assertEquals("SEARCH RESULTS", Ui.text(article.getWindow().getDecorView(), R.id.articledetailactivity_articleview_sectionbanner));
		assertEquals("City council passes new budget", Ui.text(article.getWindow().getDecorView(), R.id.articledetailactivity_articleview_title));
	}

	@Test
	public void aFoundPhotoOpensTheGalleryAtThatPhoto() {
		SearchActivity activity = searchFromStart("budget");
		((GridView) activity.findViewById(R.id.searchphotosgrid)).performItemClick(null, 1, 1);
		PhotoGalleryActivity gallery = Ui.follow(activity, PhotoGalleryActivity.class);
		// Tapping grid position 1, the second of two photos, opens the gallery at "2  of  2", a
		// count that starts at one.
		assertEquals("2  of  2", Ui.text(gallery.getWindow().getDecorView(), R.id.photogalleryactivity_photo_count));
		assertEquals("Residents wait to speak about the budget.", Ui.text(gallery.getWindow().getDecorView(), R.id.photogalleryactivity_photodescription));
	}

	@Test
	public void aNewSearchBeforeTheLastResultsAreShownShowsItsOwn() {
		SearchActivity activity = searchFromStart("budget");
		EditText field = (EditText) activity.findViewById(R.id.search_editable);
		field.setText("volcano");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Sleeping runs no main looper tasks, so the "volcano" replies stay queued while the next
		// search starts.
		Ui.sleep(500); // its results are in, waiting for the main thread
		field.setText("old bridges");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Ui.sleep(20); // the newer search's requests are under way
		ListView articles = (ListView) activity.findViewById(R.id.searcharticleslist);
		// The toast answers "volcano", which has no articles, while the single row is the "old
		// bridges" result; both holding means the late older reply did not overwrite the newer
		// list.
		Ui.waitFor(() -> ShadowToast.showedToast("No articles found.") && articles.getAdapter().getCount() == 1);
		assertEquals("City council passes new budget", title(articles, 0));
	}

	@Test
	public void withoutNetworkTheSearchSaysSoAndAMissingThumbnailIsFetchedAgainLater() {
		SearchActivity activity = searchFromStart("budget");
		// Where a fetched thumbnail is saved on the card.
		File thumb = new File(Environment.getExternalStorageDirectory(), "next/photos/budget-vote-thumb.jpg");
		GridView grid = (GridView) activity.findViewById(R.id.searchphotosgrid);
		// Going offline before the photos pane is shown makes the thumbnail download fail.
		StubServer.setOffline(true);
		try {
			activity.findViewById(R.id.search_submenu_photos).performClick();
			// the failed download shows the placeholder, kept in memory only
			Ui.waitFor(() -> thumb.exists() || (grid.getChildCount() > 0 && Ui.created(((ImageView) grid.getChildAt(0).findViewById(R.id.favoritephotosgridcellimage)).getDrawable()) != R.drawable.transparent));
			// Since the failed download wrote no file, the thumbnail must be fetched again later.
			assertFalse(thumb.exists());

			search((EditText) activity.findViewById(R.id.search_editable), "budget");
			Ui.waitFor(() -> activity.findViewById(R.id.search_twirly).getVisibility() == View.GONE);
			// Offline, the articles search and the photos search each report their own failure.
			assertTrue(ShadowToast.showedToast("Cannot load searched articles."));
			assertTrue(ShadowToast.showedToast("Cannot load searched photos."));
		} finally {
			StubServer.setOffline(false);
		}
		// Back online, searching again redraws the grid, and the file appearing shows the
		// thumbnail was fetched and saved this time.
		search((EditText) activity.findViewById(R.id.search_editable), "budget");
		Ui.waitFor(thumb::exists);
	}

	@Test
	public void aTermWithNoResultsSaysSo() {
		// "volcano" matches nothing, so both empty-result toasts show and the article list stays
		// empty.
		SearchActivity activity = searchFromStart("volcano");
		assertTrue(ShadowToast.showedToast("No articles found."));
		assertTrue(ShadowToast.showedToast("No photos found."));
		assertEquals(0, ((ListView) activity.findViewById(R.id.searcharticleslist)).getAdapter().getCount());
	}
}
