/*
 * Contract for an object that opens a SQLite database with openDatabase and closes it with
 * closeDatabase.
 */
package com.miletec.cruzplus.serv;

import android.database.sqlite.SQLiteDatabase;

public interface DBHelperWraper {
	SQLiteDatabase openDatabase();
	void closeDatabase();
}
