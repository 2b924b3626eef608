/*
 * Drives the article detail screen under Robolectric by clicking its buttons and checking texts,
 * background drawables, toasts and started activities. Before every test, openFirstHeadline
 * launches the start activity and opens the first headline through Ui, resetting both fields. Some
 * tests then replace article with a newly built screen after changing storage state or the shared
 * AppProperties article list, so that later clicks reach the new instance. The helpers call
 * Ui.idle after each click so queued main-thread work settles before the asserts. Toasts posted
 * from background work are awaited through Ui.waitFor instead of being read at once.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {
	/**
	 * Kept so a test can open another headline from the same start screen.
	 */
	private next start;
	/**
	 * Tests may reassign this, and the helpers below always act on the current value.
	 */
	private ArticleDetailActivity article;

	@Before
	public void openFirstHeadline() {
		start = Ui.launch();
		article = Ui.openHeadline(start, 0);
	}

	/**
	 * Reads through the window's decor view, so any view in the screen's hierarchy can be found by
	 * id.
	 */
	private String text(int id) {
		return Ui.text(article.getWindow().getDecorView(), id);
	}

	private int background(int id) {
		return Ui.background(article.findViewById(id));
	}

	/**
	 * Idling after the click lets handlers the click posted run before the caller asserts.
	 */
	private void click(int id) {
		article.findViewById(id).performClick();
		Ui.idle();
	}

	/**
	 * The toast is the latest one at some later moment, not necessarily right after the click.
	 */
	private void waitForToast(String text) {
		Ui.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void readsAndPagesThroughTheSection() {
		assertEquals("News", text(R.id.articledetailactivity_articleview_sectionbanner));
		assertEquals("City council passes new budget", text(R.id.articledetailactivity_articleview_title));
		assertTrue(text(R.id.articledetailactivity_articleview_author).contains("ANA RUIZ"));
		assertTrue(text(R.id.articledetailactivity_articleview_date).startsWith("Last updated: March 14, 2011 "));
		assertTrue(text(R.id.articledetailactivity_articleview_body).startsWith("After six hours of debate"));
		// On the first item there is nothing before it, so prev shows the gray up drawable instead
		// of its normal background.
		assertEquals(R.drawable.up_gray, background(R.id.articledetailactivity_article_prev));
		assertEquals(View.VISIBLE, article.findViewById(R.id.adview).getVisibility());
		// The article image arrives asynchronously, so its visibility is awaited rather than
		// asserted.
		Ui.waitFor(() -> article.findViewById(R.id.articledetailactivity_articleview_image).getVisibility() == View.VISIBLE);

		click(R.id.articledetailactivity_article_next);
		assertEquals("River park opens to the public", text(R.id.articledetailactivity_articleview_title));
		// Once a previous item exists, prev gets its active background.
		assertEquals(R.drawable.left_background, background(R.id.articledetailactivity_article_prev));
		click(R.id.articledetailactivity_article_next);
		// The third item is a blog post, which is shown in the blog scroll view instead of the
		// article view.
		assertEquals(View.VISIBLE, article.findViewById(R.id.articledetailactivity_blogview_scrollview).getVisibility());
		assertEquals("What the budget means for your street", text(R.id.articledetailactivity_blogview_title));
		click(R.id.articledetailactivity_article_next);
		// At the last item, next turns gray.
		assertEquals(R.drawable.down_gray, background(R.id.articledetailactivity_article_next));
		// Going back from the last item shows the blog post again.
		click(R.id.articledetailactivity_article_prev);
		assertEquals("What the budget means for your street", text(R.id.articledetailactivity_blogview_title));
	}

	@Test
	public void savesTheArticleAndTheBlogToFavorites() {
		click(R.id.articledetailactivity_favorite_button);
		// The second click reports a duplicate rather than saving the article again.
		assertEquals("Article added to Favorites.", ShadowToast.getTextOfLatestToast());
		click(R.id.articledetailactivity_favorite_button);
		assertEquals("Article already added to Favorites.", ShadowToast.getTextOfLatestToast());

		click(R.id.articledetailactivity_article_next);
		click(R.id.articledetailactivity_article_next);
		// The blog favorite button appears only on the blog item, two steps on.
		assertEquals(View.VISIBLE, article.findViewById(R.id.articledetailactivity_favorite_blog_button).getVisibility());
		click(R.id.articledetailactivity_favorite_blog_button);
		waitForToast("Blog added to favorites");
		// After a save the button shows minus for removal, and after a removal it shows plus.
		assertEquals(R.drawable.minus_background, background(R.id.articledetailactivity_favorite_blog_button));
		click(R.id.articledetailactivity_favorite_blog_button);
		waitForToast("Blog removed from favorites");
		assertEquals(R.drawable.plus_background, background(R.id.articledetailactivity_favorite_blog_button));
	}

	@Test
	public void aCardMountedAfterTheScreenStartedIsReportedAndABlogThatCannotBeSavedCanBeTriedAgain() {
		// The card is unmounted before the rebuild, so the new screen starts without storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		article = Robolectric.buildActivity(ArticleDetailActivity.class, article.getIntent()).setup().get();
		// Mounting happens after creation, and the favorite click still ends in the SD card error
		// toast.
		Ui.mountCard(article);
		click(R.id.articledetailactivity_favorite_button);
		assertEquals("Error accessing SD card. Make sure you have an SD card inserted.", ShadowToast.getTextOfLatestToast());

		article = Ui.openHeadline(start, 2);
		// Giving the shared list's third item an unknown blog id makes the blog save fail.
		AppProperties.getSingleInstance().getSelectedArticlesList().get(2).set_blog_uuid("no-such-blog");
		click(R.id.articledetailactivity_favorite_blog_button);
		waitForToast("Error while accessing SD card.");
		// The count is taken after the failure, so the condition below needs a new toast from the
		// second click, showing the button still reacts.
		int shown = ShadowToast.shownToastCount();
		click(R.id.articledetailactivity_favorite_blog_button);
		Ui.waitFor(() -> ShadowToast.shownToastCount() > shown);
	}

	@Test
	public void morePhotosOpensTheGalleryOnTheArticlesPhotos() {
		click(R.id.articledetailactivity_more_photos);
		// The gallery is started from background work, so the started intent is awaited.
		Ui.waitFor(() -> shadowOf(article).peekNextStartedActivity() != null);
		Ui.follow(article, PhotoGalleryActivity.class);
		// The gallery reads its photos from AppProperties, filled here with the article's three
		// photos.
		ArrayList<PhotoItem> photos = AppProperties.getSingleInstance().getSelectedGalleryPhotos();
		assertEquals(3, photos.size());
		assertEquals("The budget vote", photos.get(0).get_title());
	}

	@Test
	public void sharesByEmailFacebookAndTwitter() {
		click(R.id.articledetailactivity_share_button);
		Ui.share(0);
		// The email intent is wrapped in a chooser, so the real one is read from EXTRA_INTENT.
		Intent chooser = shadowOf(article).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is the section name and the title, joined by a colon.
		assertEquals("News: City council passes new budget", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("The full story can be viewed at:\nhttp://next.cyvarix.com/article/city-budget"));

		click(R.id.articledetailactivity_share_button);
		// Option 1 is Facebook, and the post reports success with a toast.
		Ui.share(1);
		assertEquals("Facebook post successful.", ShadowToast.getTextOfLatestToast());

		click(R.id.articledetailactivity_share_button);
		Ui.share(2);
		Ui.follow(article, PostTweetActivity.class);
		// Option 2 hands the title and link to the tweet screen through AppProperties.
		assertEquals("City council passes new budget", AppProperties.getSingleInstance().getTweetPostTitle());
		assertEquals("http://next.cyvarix.com/article/city-budget", AppProperties.getSingleInstance().getTweetPostLink());
	}

	@Test
	public void photosThatCannotBeLoadedShowAnError() {
		ArrayList<ArticleItem> articles = new ArrayList<ArticleItem>(AppProperties.getSingleInstance().getSelectedArticlesList());
		// The copied list holds the same items, so this changes the uuid of the shared first
		// article too, and photo loading for it then fails.
		articles.get(0).set_uuid("no-such-article");
		AppProperties.getSingleInstance().setSelectedArticlesList(articles);
		// The screen is rebuilt so it picks up the changed list.
		article = Robolectric.buildActivity(ArticleDetailActivity.class, article.getIntent()).setup().get();
		click(R.id.articledetailactivity_more_photos);
		waitForToast("Error loading article photos.");
	}
}
