/*
 * Tests the start screen that the app launches with. Before each test, Ui launches the screen and
 * finds the headline list. The tests check the headline items and their thumbnails, switching
 * sections through the section dialog, and opening an article. They also check the search field,
 * the buttons that start the other screens, and Facebook login and logout. Started activities are
 * read from the Robolectric shadow.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NextTest {
	private next activity;
	private ListView headlines;

	@Before
	public void startFromLauncher() {
		activity = Ui.launch();
		headlines = Ui.headlines(activity);
	}

	/**
	 * Items come from the list's adapter, and position 0 is the lead headline.
	 */
	private ArticleItem item(int position) {
		return (ArticleItem) headlines.getAdapter().getItem(position);
	}

	private String headline(int position) {
		return item(position).get_title();
	}

	/** The picture a headline row shows. */
	private Bitmap shown(int position, int id) {
		// This reads the bitmap the row's ImageView shows, and the cast fails if that view holds
		// anything other than a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) headlines.getChildAt(position).findViewById(id)).getDrawable()).getBitmap();
	}

	private String clickStarts(int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees the activity
		// started by that click.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private int background(int id) {
		return Ui.background(activity.findViewById(id));
	}

	@Test
	public void startShowsSectionsHeadlinesAndOpensEveryScreen() {
		assertEquals("City council passes new budget", headline(0));
		assertEquals(4, headlines.getAdapter().getCount());
		// Thumbnails load asynchronously, so the wait needs both the item's bitmap and the same
		// bitmap object shown in row 1.
		Ui.waitFor(() -> item(1).get_thumbnailbitmap() != null && shown(1, R.id.articlelistrowthumbnail) == item(1).get_thumbnailbitmap());
		// The lead row shows the lead thumbnail, and assertSame checks it is the very bitmap the
		// item holds.
		assertSame(item(0).get_lead_thumbnailbitmap(), shown(0, R.id.articlelistrowleadthumbnail));

		activity.findViewById(R.id.main_section_button).performClick();
		// Dialog item 1 is Sports, and the headlines are reloaded for it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Ui.waitFor(() -> headline(0).equals("City team wins the final match"));
		assertEquals("Sports", Ui.text(activity.getWindow().getDecorView(), R.id.main_section_button));
		// The section indicator's private mHighlighted field is read by reflection and should be
		// the chosen index, 1.
		assertEquals(1, (int) ReflectionHelpers.getField(activity.findViewById(R.id.main_section_indicator), "mHighlighted"));

		ArticleDetailActivity detail = Ui.openHeadline(activity, 1);
		// The article screen gets the section name as its banner_text extra.
		assertEquals("Sports", detail.getIntent().getStringExtra("banner_text"));
		assertEquals("Thousands run the city marathon", Ui.text(detail.getWindow().getDecorView(), R.id.articledetailactivity_articleview_title));

		EditText search = (EditText) activity.findViewById(R.id.main_search);
		search.setText("budget");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Search keeps its term in AppProperties for the search screen.
		assertEquals("budget", AppProperties.getSingleInstance().getSearchTerm().toString());

		assertEquals(PhotosActivity.class.getName(), clickStarts(R.id.main_photos_button));
		assertEquals(TweetsActivity.class.getName(), clickStarts(R.id.main_tweets_button));
		assertEquals(WeatherActivity.class.getName(), clickStarts(R.id.main_weather_button));
		assertEquals(FavoritesActivity.class.getName(), clickStarts(R.id.main_favorites_button));

		assertEquals(R.drawable.facebook_login_background, background(R.id.main_facebook_button));
		activity.findViewById(R.id.main_facebook_button).performClick();
		// Logging in is asynchronous, and the button switching to the logout drawable marks when
		// it has finished.
		Ui.waitFor(() -> background(R.id.main_facebook_button) == R.drawable.facebook_logout_background);
		assertTrue(AppProperties.getSingleInstance().getFacebook().isSessionValid());
		activity.findViewById(R.id.main_facebook_button).performClick();
		Ui.waitFor(() -> background(R.id.main_facebook_button) == R.drawable.facebook_login_background);
		assertFalse(AppProperties.getSingleInstance().getFacebook().isSessionValid());
	}

	@Test
	public void emptySearchTermOpensNothing() {
		EditText search = (EditText) activity.findViewById(R.id.main_search);
		// A term of only spaces counts as empty, so the search action starts no activity.
		search.setText("   ");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
