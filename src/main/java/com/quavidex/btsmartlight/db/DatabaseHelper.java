/*
 * Keeps one shared SQLite helper for the app's "light.db" database, created lazily by getInstance,
 * and builds its two tables, devicelist and profilelist, when the file is first created.
 */
package com.quavidex.btsmartlight.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	private static DatabaseHelper mInstance;
	
	/**
	 * Each device row keeps its mac, mesh, name, open/close flags, profile, xy, bright and rgb,
	 * with defaults used when an insert omits a column.
	 */
	public static final String DEVICELIST = "CREATE TABLE devicelist ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT , "
			+ "mac VARCHAR(256) DEFAULT '',"
			+ "mesh INTEGER DEFAULT 0,"
			+ "name VARCHAR(256) DEFAULT '',"
			+ "open INTEGER DEFAULT 0,"
			+ "close INTEGER DEFAULT 0,"
			+ "profile INTEGER DEFAULT 0,"
			+ "xy VARCHAR(256) DEFAULT '0,0',"
			+ "bright VARCHAR(256) DEFAULT 'FF',"
			+ "rgb VARCHAR(256) DEFAULT '');";

	public static final String PROFILELIST = "CREATE TABLE profilelist ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT , "
			+ "name VARCHAR(256) DEFAULT '',"
			+ "rgb VARCHAR(256) DEFAULT '');";


	/**
	 * Synchronized, so concurrent first calls still build only one helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (mInstance == null)
		{
			mInstance = new DatabaseHelper(context);
		}
		return mInstance;
	}

	public DatabaseHelper(Context context) {
		// Schema version 1 is passed here, so onCreate runs only when light.db does not exist yet.
		super(context, "light.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(DEVICELIST);	
		db.execSQL(PROFILELIST);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

	}

}
