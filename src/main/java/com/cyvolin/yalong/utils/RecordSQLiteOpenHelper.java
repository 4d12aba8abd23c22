package com.cyvolin.yalong.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The search history database. Table recordsorder keeps the order search keywords and table records
 * the goods search keywords, newest with the highest id.
 */
public class RecordSQLiteOpenHelper extends SQLiteOpenHelper {

	private static String name = "temp.db";
	private static Integer version = 2;

	/**
	 * Only keeps the context. The database file is opened on the first getReadableDatabase or
	 * getWritableDatabase, so this may run in an Activity's field initialiser.
	 */
	public RecordSQLiteOpenHelper(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table recordsorder(id integer primary key autoincrement,name varchar(200))");
		onUpgrade(db, 1, version);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 2 added the goods search history.
		if (oldVersion < 2) {
			db.execSQL("create table records(id integer primary key autoincrement,name varchar(200))");
		}
	}
}
