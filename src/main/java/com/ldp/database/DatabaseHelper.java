/*
 * Creates the SQLite file seller.db at version 1 with two tables. citys maps each city name, its
 * key, to an integer id. zan is a list of message ids with no key.
 */
package com.ldp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the city table (name to id) and the liked messages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String NAME = "seller.db";
	private static final int VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table citys(cityname varchar(20) PRIMARY KEY,cityid INTEGER not null)");
		db.execSQL("create table zan(msgid varchar(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
