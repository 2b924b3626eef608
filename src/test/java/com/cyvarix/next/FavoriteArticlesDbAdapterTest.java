/*
 * Exercises FavoriteArticlesDbAdapter directly on a mounted card. Setup creates the market's
 * favorites directory before opening the adapter. The single test creates one article, one blog
 * and one photo record, then checks that lookups find them, reads back columns by index, updates
 * the blog and deletes all three.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteArticlesDbAdapterTest {
	private FavoriteArticlesDbAdapter db;

	@Before
	public void openOnMountedCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// mkdirs makes sure the favorites directory exists on the card before open is called.
		new File(Environment.getExternalStorageDirectory(), AppProperties.getSingleInstance().getMarket().getStorageDirectoryFavorites()).mkdirs();
		db = new FavoriteArticlesDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@Test
	public void articlesBlogsAndPhotosAreSavedFoundAndDeleted() {
		// The returned row id is used later to fetch and delete the article.
		long articleId = db.createFavoriteArticleRecord("Title", "{\"uuid\":\"a1\"}", "a1");
		db.createFavoriteBlogRecord("b1", "[]", "News", "Blog", "May 1, 2010 1:00 PM", "Tagline", "First post");
		db.createFavoritePhotoRecord("p1", "Brief", "Credit");

		assertTrue(db.articleIsInFavorites("a1"));
		assertFalse(db.articleIsInFavorites("a2"));
		assertTrue(db.blogIsInFavorites("b1"));
		assertTrue(db.photoIsInFavorites("p1"));

		Cursor article = db.fetchFavoriteArticleRecord(articleId);
		// In the fetched article cursor, column 0 holds the JSON and column 1 the title.
		assertEquals("{\"uuid\":\"a1\"}", article.getString(0));
		assertEquals("Title", article.getString(1));
		article.close();
		Cursor blogs = db.fetchAllFavoriteBlogRecords();
		assertTrue(blogs.moveToFirst());
		// In the all-blogs cursor, column 5 holds the post title and column 0 the row id.
		assertEquals("First post", blogs.getString(5));
		long blogId = blogs.getLong(0);
		blogs.close();

		// The update is keyed by blog uuid and takes no section, so the section stays "News"
		// below.
		db.updateFavoriteBlogFeedRecord("b1", "[1]", "Blog", "May 2, 2010 1:00 PM", "Tagline", "Second post");
		Cursor blog = db.fetchFavoriteBlogRecord(blogId);
		assertEquals("[1]", blog.getString(0));
		assertEquals("News", blog.getString(1));
		blog.close();

		// Each delete returns true when it removed a row, and the lookups afterwards show that all
		// three records are gone.
		assertTrue(db.deleteFavoriteArticleRecord(articleId));
		assertTrue(db.deleteFavoriteBlogRecord("b1"));
		assertTrue(db.deleteFavoritePhotoRecord("p1"));
		assertFalse(db.photoIsInFavorites("p1"));
		assertFalse(db.articleIsInFavorites("a1"));
		assertFalse(db.blogIsInFavorites("b1"));
		db.close();
	}
}
