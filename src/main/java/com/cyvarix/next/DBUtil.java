/*
 * Closes a database if it is open and swallows any exception the close throws.
 */
package com.cyvarix.next;

import android.database.sqlite.SQLiteDatabase;

public class DBUtil {

	public static void safeCloseDataBase(SQLiteDatabase db) {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}
		} catch (Exception e) {
			// closing is best effort
		}
	}
}
