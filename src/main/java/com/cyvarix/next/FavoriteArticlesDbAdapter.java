/*
 * Stores favorite articles, blogs and photos in an SQLite file under external storage, in a folder
 * chosen by the market. The constructor only captures the market, and open() must run before any
 * other call. open() builds a DatabaseHelper, which creates or validates the schema and then
 * closes its connection. open() then reopens the file read-write into mDb. DatabaseHelper is an
 * inner class and assigns the adapter's own mDb, so both share one connection field. The create,
 * delete, fetch, exists and update methods all run on that connection. If the stored schema
 * version is not 1, the helper wipes the folder and rebuilds every table.
 */
package com.cyvarix.next;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.cyvarix.next.util.BaseMarket;

import java.io.File;

public class FavoriteArticlesDbAdapter {

	/**
	 * Article columns; every ROWID key across the tables is the same "_id" string.
	 */
	public static final String KEY_ARTICLES_TITLE = "title";
	public static final String KEY_ARTICLES_FEED = "feed";
	public static final String KEY_ARTICLES_ROWID = "_id";
	public static final String KEY_ARTICLES_UUID = "uuid";

	public static final String KEY_BLOGS_SECTION_NAME = "section_name";
	public static final String KEY_BLOGS_FIRSTBLOGARTICLE_NAME = "firstblogarticle_name";
	public static final String KEY_BLOGS_FIRSTBLOGARTICLE_TITLE = "firstblogarticle_title";
	public static final String KEY_BLOGS_FIRSTBLOGARTICLE_TAGLINE = "firstblogarticle_tagline";
	public static final String KEY_BLOGS_FIRSTBLOGARTICLE_CREATEDON = "firstblogarticle_createdon";
	public static final String KEY_BLOGS_ROWID = "_id";
	public static final String KEY_BLOGS_FEED = "feed";
	public static final String KEY_BLOGS_UUID = "uuid";

	public static final String KEY_PHOTOS_ROWID = "_id";
	public static final String KEY_PHOTOS_UUID = "uuid";
	public static final String KEY_PHOTOS_BRIEF = "brief";
	public static final String KEY_PHOTOS_CREDIT = "credit";

	public static final String KEY_VERSION_ROWID = "_id";
	public static final String KEY_VERSION_NUMBER = "number";

	/**
	 * File name appended to external storage root plus the market's favorites directory.
	 */
	private static final String DATABASE_NAME = "favorites.db";
	private static final String DATABASE_ARTICLES_TABLE_NAME = "articles";
	private static final String DATABASE_BLOGS_TABLE_NAME = "blogs";
	private static final String DATABASE_PHOTOS_TABLE_NAME = "photos";
	private static final String DATABASE_VERSION_TABLE_NAME = "version";

	/**
	 * Written by DatabaseHelper's constructor and its get methods; every query method below uses
	 * whatever connection was last assigned.
	 */
	private SQLiteDatabase mDb = null;
	private BaseMarket market;

	/**
	 * Every non-key column is NOT NULL, so an insert with a null value fails and insert returns
	 * -1.
	 */
	private static final String CREATE_ARTICLES_TABLE = "CREATE TABLE "
			+ DATABASE_ARTICLES_TABLE_NAME + " ("
			+ KEY_ARTICLES_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_ARTICLES_TITLE + " TEXT NOT NULL, "
			+ KEY_ARTICLES_UUID + " TEXT NOT NULL, " + KEY_ARTICLES_FEED
			+ " TEXT NOT NULL);";

	private static final String CREATE_BLOGS_TABLE = "CREATE TABLE "
			+ DATABASE_BLOGS_TABLE_NAME
			+
			// primary generated key
			" ("
			+ KEY_BLOGS_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+

			KEY_BLOGS_UUID + " TEXT NOT NULL, " + KEY_BLOGS_FEED
			+ " TEXT NOT NULL, " + KEY_BLOGS_SECTION_NAME + " TEXT NOT NULL, "

			// first blog article that belongs to this section
			+ KEY_BLOGS_FIRSTBLOGARTICLE_NAME + " TEXT NOT NULL, "
			+ KEY_BLOGS_FIRSTBLOGARTICLE_CREATEDON + " TEXT NOT NULL, "
			+ KEY_BLOGS_FIRSTBLOGARTICLE_TAGLINE + " TEXT NOT NULL, "
			+ KEY_BLOGS_FIRSTBLOGARTICLE_TITLE + " TEXT NOT NULL);";

	private static final String CREATE_PHOTOS_TABLE = "CREATE TABLE "
			+ DATABASE_PHOTOS_TABLE_NAME
			+
			// primary generated key
			" ("
			+ KEY_PHOTOS_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+

			KEY_PHOTOS_UUID + " TEXT NOT NULL, " + KEY_PHOTOS_BRIEF
			+ " TEXT NOT NULL, " + KEY_PHOTOS_CREDIT + " TEXT NOT NULL);";

	/**
	 * Holds a single row whose number the helper compares against 1 to decide whether existing
	 * content is kept.
	 */
	private static final String CREATE_VERSION_TABLE = "CREATE TABLE "
			+ DATABASE_VERSION_TABLE_NAME
			+

			// primary generated key
			" ("
			+ KEY_VERSION_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+

			KEY_VERSION_NUMBER + " INTEGER);";

	// ////////////////////////////////////////////////////////////////////////////
	// Class constructor
	public FavoriteArticlesDbAdapter(Context ctx) {
		// No database work happens here; the file is first touched by open().
		market = AppProperties.getSingleInstance().getMarket();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Open/close section
	public FavoriteArticlesDbAdapter open() throws SQLException {
		// The helper constructor prepares the file and closes it in its finally block, so the
		// connection is reopened here for later calls.
		mDbHelper = new DatabaseHelper();
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Calling close before open throws NullPointerException, since mDbHelper is only assigned
		// in open().
		mDbHelper.close();
	}

	private DatabaseHelper mDbHelper;

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Internal class to facilitate work with the SQL database
	public class DatabaseHelper {

		// /////////////////////////////////////////////////////////////////////////////////////////
		// Helper class constructor
		public DatabaseHelper() {

			// database_did_exist turns false only when the articles table is missing, which skips
			// the version check for a freshly built file.
			Boolean database_did_exist = true;
			Boolean erase_all_content = false;
			try {
				String sdpath = Environment.getExternalStorageDirectory()
						.toString();
				String path = sdpath
						+ market.getStorageDirectoryFavorites();
				String fullpath = path + File.separator
						+ FavoriteArticlesDbAdapter.DATABASE_NAME;

				// CREATE_IF_NECESSARY makes an empty file on first run, so the later
				// OPEN_READWRITE in getWritableDatabase finds it.
				mDb = SQLiteDatabase.openDatabase(fullpath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
				// The articles table is used as the marker: if sqlite_master has no entry for it,
				// all four tables and the version row are created.
				Cursor c = mDb.query(true, "sqlite_master",
						new String[] { "name" }, "name='"
								+ DATABASE_ARTICLES_TABLE_NAME + "'", null,
						null, null, null, null);

				if (c != null) {
					if (c.getCount() == 0) {
						database_did_exist = false;
						createTables();
					}
				}
				c.close();

				// Check for version number if this database did exist
				if (database_did_exist == true) {
					// Keep rule: content survives only if the first version row holds 1. A missing
					// row or, for example, a stored 2 sets erase_all_content.
					Cursor cursor = mDb.query(DATABASE_VERSION_TABLE_NAME,
							new String[] { KEY_VERSION_NUMBER }, null, null,
							null, null, null);

					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToPosition(0);
							int stored_database_schema_version = cursor
									.getInt(0);
							if (stored_database_schema_version != 1)
								erase_all_content = true;
						} else
							erase_all_content = true;
					} else
						erase_all_content = true;

					cursor.close();

				}

				// Erasing deletes every file in the favorites directory, not just favorites.db. It
				// then reopens a new empty file and rebuilds the tables with version 1.
				if (erase_all_content) {
					try {
						// This will clear all files inside that directory
						File dir = new File(path);
						File[] files = dir.listFiles();
						for (int i = 0; i < files.length; i++) {
							File file = files[i];
							file.delete();
						}
						// close current database
						DBUtil.safeCloseDataBase(mDb);

						// re-open new copy
						mDb = SQLiteDatabase.openDatabase(fullpath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
						createTables(); // new tables
					} catch (Exception e) {
						// Failures during the wipe are printed and swallowed, and construction
						// continues to the finally block.
						e.printStackTrace();
					}
				}

			} catch (SQLiteException ex) {
				// Open or creation failures are only logged, and only when ENABLE_LOGS is set; the
				// constructor does not rethrow.
				if (globals.ENABLE_LOGS)
					Log.e(TAG,
							"Database open/creation error: " + ex.getMessage());
			} finally {
				// Runs on every path, so the constructor never leaves a connection open.
				DBUtil.safeCloseDataBase(mDb);
			}
		}

		/*
		 * Creates all tables
		 */
		private void createTables() {
			// Version table first, then the row with number 1 that the constructor checks on the
			// next open.
			mDb.execSQL(CREATE_VERSION_TABLE);
			mDb.execSQL(CREATE_ARTICLES_TABLE);
			mDb.execSQL(CREATE_BLOGS_TABLE);
			mDb.execSQL(CREATE_PHOTOS_TABLE);
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_VERSION_NUMBER, Integer.valueOf(1));
			mDb.insert(DATABASE_VERSION_TABLE_NAME, null, initialValues);
		}

		// ////////////////////////////////////////////////////////////////////////////
		// Close all possible connections
		public void close() {
			DBUtil.safeCloseDataBase(mDb);
		}

		// ////////////////////////////////////////////////////////////////////////////
		// get readable database
		public SQLiteDatabase getReadableDatabase() {
			String sdpath = Environment.getExternalStorageDirectory()
					.toString();
			String path = sdpath
					+ market.getStorageDirectoryFavorites();
			String fullpath = path + File.separator
					+ FavoriteArticlesDbAdapter.DATABASE_NAME;

			// Opens read-only; any insert, delete or update through mDb afterwards would fail.
			mDb = SQLiteDatabase.openDatabase(fullpath, null, SQLiteDatabase.OPEN_READONLY);
			return mDb;

		}

		// ////////////////////////////////////////////////////////////////////////////
		// get writable database
		public SQLiteDatabase getWritableDatabase() {
			String sdpath = Environment.getExternalStorageDirectory()
					.toString();
			String path = sdpath
					+ market.getStorageDirectoryFavorites();
			String fullpath = path + File.separator
					+ FavoriteArticlesDbAdapter.DATABASE_NAME;

			// OPEN_READWRITE does not create the file; it relies on the constructor having made
			// it.
			mDb = SQLiteDatabase.openDatabase(fullpath, null, SQLiteDatabase.OPEN_READWRITE);
			return mDb;

		}

		// string tag for log messages
		private static final String TAG = "DatabaseHelper";

		/**
		 * Only the market's directory part, without the external storage prefix or the file name.
		 */
		public final String DATABASE_FILE_PATH = market
				.getStorageDirectoryFavorites();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Create a new favorite article record (favorite articles table)
	public long createFavoriteArticleRecord(String title, String feed,
			String uuid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ARTICLES_TITLE, title);
		initialValues.put(KEY_ARTICLES_FEED, feed);
		initialValues.put(KEY_ARTICLES_UUID, uuid);

		// Returns the new _id, or -1 if the insert failed.
		long ret = mDb.insert(DATABASE_ARTICLES_TABLE_NAME, null,
				initialValues);
		return ret;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Create a new favorite blog record (favorite blog table)
	public long createFavoriteBlogRecord(
			String blog_uuid,
			String section_feed,
			String section_name,
			String firstblog_name,
			String firstblog_created_on,
			String firstblog_tagline,
			String firstblog_title) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BLOGS_UUID, blog_uuid);
		initialValues.put(KEY_BLOGS_FEED, section_feed);
		initialValues.put(KEY_BLOGS_SECTION_NAME, section_name);
		initialValues.put(KEY_BLOGS_FIRSTBLOGARTICLE_NAME, firstblog_name);
		initialValues.put(KEY_BLOGS_FIRSTBLOGARTICLE_CREATEDON,
				firstblog_created_on);
		initialValues.put(KEY_BLOGS_FIRSTBLOGARTICLE_TAGLINE,
				firstblog_tagline);
		initialValues.put(KEY_BLOGS_FIRSTBLOGARTICLE_TITLE, firstblog_title);

		long ret = mDb.insert(DATABASE_BLOGS_TABLE_NAME, null, initialValues);
		return ret;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Create favorite photo item record
	public long createFavoritePhotoRecord(String photo_uuid, String brief,
			String credit) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PHOTOS_UUID, photo_uuid);
		initialValues.put(KEY_PHOTOS_BRIEF, brief);
		initialValues.put(KEY_PHOTOS_CREDIT, credit);

		long ret = mDb.insert(DATABASE_PHOTOS_TABLE_NAME, null, initialValues);
		return ret;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Boolean function to delete a record from the favorite articles table.
	// Takes the rowid of the record as a parameter
	public boolean deleteFavoriteArticleRecord(long rowId) {
		// rowId is a long concatenated into the clause; the result is true when at least one row
		// was removed.
		return mDb.delete(DATABASE_ARTICLES_TABLE_NAME, KEY_ARTICLES_ROWID
				+ "=" + rowId, null) > 0;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Boolean function to delete a record from the favorite blogs
	// table.Takes the uuid of the record as a parameter
	public boolean deleteFavoriteBlogRecord(String blog_uuid) {
		// A null uuid becomes the text "null" through String.valueOf, so it matches only a row
		// stored with that text.
		return (mDb.delete(DATABASE_BLOGS_TABLE_NAME, KEY_BLOGS_UUID + "=?",
				new String[] { String.valueOf(blog_uuid) }) > 0);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Boolean function to delete a record from the favorite photos
	// table.Takes the uuid of the record as a parameter
	public boolean deleteFavoritePhotoRecord(String photo_uuid) {
		return (mDb.delete(DATABASE_PHOTOS_TABLE_NAME, KEY_PHOTOS_UUID + "=?",
				new String[] { String.valueOf(photo_uuid) }) > 0);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Get all records in the favorite articles table
	public Cursor fetchAllFavoriteArticleRecords() {
		// Returns only _id and title; feed comes from fetchFavoriteArticleRecord.
		Cursor cursor = mDb.query(DATABASE_ARTICLES_TABLE_NAME, new String[] {
				KEY_ARTICLES_ROWID, KEY_ARTICLES_TITLE }, null, null, null,
				null, null);

		return cursor;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Get all records in the favorite blogs table
	public Cursor fetchAllFavoriteBlogRecords() {
		// Leaves out feed and section_name; fetchFavoriteBlogRecord returns those two by _id.
		Cursor cursor = mDb.query(DATABASE_BLOGS_TABLE_NAME, new String[] {
				KEY_BLOGS_ROWID, KEY_BLOGS_UUID,
				KEY_BLOGS_FIRSTBLOGARTICLE_NAME,
				KEY_BLOGS_FIRSTBLOGARTICLE_CREATEDON,
				KEY_BLOGS_FIRSTBLOGARTICLE_TAGLINE,
				KEY_BLOGS_FIRSTBLOGARTICLE_TITLE }, null, null, null, null,
				null);

		return cursor;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Get all records in the favorite photos table
	public Cursor fetchAllFavoritePhotoRecords() {
		Cursor cursor = mDb.query(DATABASE_PHOTOS_TABLE_NAME, new String[] {
				KEY_PHOTOS_ROWID, KEY_PHOTOS_UUID, KEY_PHOTOS_BRIEF,
				KEY_PHOTOS_CREDIT }, null, null, null, null, null);

		return cursor;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Get a single favorite article record.
	// Returns cursor to the record
	public Cursor fetchFavoriteArticleRecord(long rowId) throws SQLException {

		// moveToFirst positions the cursor on the first match; with no match it returns false and
		// the cursor has no current row, so check getCount before reading.
		Cursor mCursor = mDb.query(true, DATABASE_ARTICLES_TABLE_NAME,
				new String[] { KEY_ARTICLES_FEED, KEY_ARTICLES_TITLE },
				KEY_ARTICLES_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	// ////////////////////////////////////////////////////////////////////////////
	// Get a single favorite blog.
	// Returns cursor to the record
	public Cursor fetchFavoriteBlogRecord(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_BLOGS_TABLE_NAME,
				new String[] { KEY_BLOGS_FEED, KEY_BLOGS_SECTION_NAME },
				KEY_BLOGS_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;

	}

	// ////////////////////////////////////////////////////////////////////////////
	// Check if a specific blog is already added to favorites
	public Boolean blogIsInFavorites(String uuid) throws SQLException {

		Boolean ret = false;

		// KEY_ARTICLES_ROWID is "_id", the same name as the blogs key, so the projection is valid
		// on this table.
		Cursor c = mDb.query(true, DATABASE_BLOGS_TABLE_NAME,
				new String[] { KEY_ARTICLES_ROWID }, KEY_BLOGS_UUID + "=?",
				new String[] { String.valueOf(uuid) }, null, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				ret = true;
			}
		}
		// Closed here because only the row count is needed.
		c.close();

		return ret;

	}

	// ////////////////////////////////////////////////////////////////////////////
	// Check if a specific article is already added to favorites
	public Boolean articleIsInFavorites(String uuid) throws SQLException {

		Boolean ret = false;

		Cursor c = mDb.query(true, DATABASE_ARTICLES_TABLE_NAME,
				new String[] { KEY_ARTICLES_ROWID }, KEY_ARTICLES_UUID + "=?",
				new String[] { String.valueOf(uuid) }, null, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				ret = true;
			}
		}
		c.close();

		return ret;

	}

	// ////////////////////////////////////////////////////////////////////////////
	// Check if a specific photo is already added to favorites
	public Boolean photoIsInFavorites(String uuid) throws SQLException {

		Boolean ret = false;

		Cursor c = mDb.query(true, DATABASE_PHOTOS_TABLE_NAME,
				new String[] { KEY_PHOTOS_ROWID }, KEY_PHOTOS_UUID + "=?",
				new String[] { String.valueOf(uuid) }, null, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				ret = true;
			}
		}
		c.close();

		return ret;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Update a favorite blog record
	public void updateFavoriteBlogFeedRecord(String uuid, String sectionfeed,
			String firstblog_name, String firstblog_created_on,
			String firstblog_tagline, String firstblog_title) {

		// Placeholders 1 to 5 fill the SET list in order and 6 the WHERE uuid; section_name is
		// left unchanged.
		SQLiteStatement statement = mDb
				.compileStatement("UPDATE " + DATABASE_BLOGS_TABLE_NAME + " "
						+ "SET " + KEY_BLOGS_FEED + "=" + "?,"
						+ KEY_BLOGS_FIRSTBLOGARTICLE_NAME + "=" + "?,"
						+ KEY_BLOGS_FIRSTBLOGARTICLE_CREATEDON + "=" + "?,"
						+ KEY_BLOGS_FIRSTBLOGARTICLE_TAGLINE + "=" + "?,"
						+ KEY_BLOGS_FIRSTBLOGARTICLE_TITLE + "=" + "?" + " "
						+ "WHERE " + KEY_BLOGS_UUID + "=" + "?;");

		// bindString throws IllegalArgumentException on null, so every argument must be non-null.
		statement.bindString(1, sectionfeed);
		statement.bindString(2, firstblog_name);
		statement.bindString(3, firstblog_created_on);
		statement.bindString(4, firstblog_tagline);
		statement.bindString(5, firstblog_title);
		statement.bindString(6, uuid);
		// Updates every blog row sharing this uuid.
		statement.execute();
		statement.close();

	}

}
