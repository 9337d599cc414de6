/*
 * Defines the schema of one stops table in the file "stops.db" and lets SQLiteOpenHelper create it
 * the first time the database is opened. Every column except the id is declared text not null, so
 * an insert with a null code, name, towards, routes, filter or flag fails. When the version rises,
 * the upgrade drops the table and recreates it empty, losing every saved stop.
 */
package com.dorlevik.londonbus.busmap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FavSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME_STOPS = "bus_stops";

	/**
	 * Named _id because Android's cursor adapters expect an id column with exactly that name.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TOWARDS = "towards";
	public static final String COLUMN_ROUTES = "routes";
	public static final String COLUMN_FILTER = "filter";
	public static final String COLUMN_FAVORITE = "favorite";

	private static final String DATABASE_NAME = "stops.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which wipes the table.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME_STOPS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_CODE + " text not null, " + COLUMN_NAME
			+ " text not null, " + COLUMN_TOWARDS + " text not null, " + COLUMN_ROUTES + " text not null, "
			+ COLUMN_FILTER + " text not null, " + COLUMN_FAVORITE + " text not null);";

	public FavSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(FavSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STOPS);
		onCreate(db);
	}

}
