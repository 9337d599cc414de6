/*
 * Wraps the stops table of a SQLite database: open() gets a writable handle from the helper, and
 * the other methods read or replace rows and turn them into StopData objects. createStopData acts
 * as an upsert keyed on the stop code: it deletes any rows with that code, inserts a fresh row,
 * then reads that row back by its new id. Both list queries read every row and sort the result by
 * name; the favourite variant keeps only rows whose flag string equals "YES". open() must be
 * called before any query, and getStopData reopens the handle if an earlier open() was later
 * closed.
 */
package com.dorlevik.londonbus.busmap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorlevik.londonbus.busmap.enums.IsFavorite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavDataSource {
	// Database fields
	private SQLiteDatabase database;
	private FavSQLiteHelper dbHelper;
	/**
	 * Projection used by the queries; cursorToStop looks columns up by name, so the order here
	 * does not affect mapping.
	 */
	private String[] allColumns = { FavSQLiteHelper.COLUMN_ID, FavSQLiteHelper.COLUMN_CODE,
			FavSQLiteHelper.COLUMN_NAME, FavSQLiteHelper.COLUMN_TOWARDS, FavSQLiteHelper.COLUMN_ROUTES,
			FavSQLiteHelper.COLUMN_FILTER, FavSQLiteHelper.COLUMN_FAVORITE };

	public FavDataSource(Context context) {
		dbHelper = new FavSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Because the old row is deleted and a new one inserted, the stop gets a new _id on every
	 * call; the flag is stored as the enum's name string.
	 */
	public StopData createStopData(String code, String name, String towards, String routes, String filter, IsFavorite isFav) {
		ContentValues values = new ContentValues();

		values.put(FavSQLiteHelper.COLUMN_CODE, code);
		values.put(FavSQLiteHelper.COLUMN_NAME, name);
		values.put(FavSQLiteHelper.COLUMN_TOWARDS, towards);
		values.put(FavSQLiteHelper.COLUMN_ROUTES, routes);
		values.put(FavSQLiteHelper.COLUMN_FILTER, filter);
		values.put(FavSQLiteHelper.COLUMN_FAVORITE, isFav.toString());

		// Get rid of old data
		deleteStop(code);

		// In SQLite an integer primary key column is the rowid, so the rowid returned here is the
		// value to match against _id.
		long insertId = database.insert(FavSQLiteHelper.TABLE_NAME_STOPS, null, values);

		Cursor cursor = database.query(FavSQLiteHelper.TABLE_NAME_STOPS, allColumns, FavSQLiteHelper.COLUMN_ID
				+ " = " + insertId, null, null, null, null);

		cursor.moveToFirst();
		StopData newStopData = cursorToStop(cursor);
		cursor.close();
		return newStopData;
	}

	/**
	 * Removes every row with this code, not just one; the code is bound as an argument instead of
	 * being spliced into the SQL.
	 */
	public void deleteStop(String stopCode) {
		System.out.println("Stop deleted with code: " + stopCode);
		database.delete(FavSQLiteHelper.TABLE_NAME_STOPS, FavSQLiteHelper.COLUMN_CODE + " = ?",
				new String[] { String.valueOf(stopCode) });
	}

	public List<StopData> getAllStops() {
		List<StopData> stops = new ArrayList<StopData>();

		Cursor cursor = database.query(FavSQLiteHelper.TABLE_NAME_STOPS, allColumns, null, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			StopData stop = cursorToStop(cursor);
			stops.add(stop);
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();
		
		// Sorting is by name with case ignored, so the list order does not follow insertion or id
		// order.
		Collections.sort(stops, StopData.StopNameComparator);

		return stops;
	}

	public List<StopData> getAllFavStops() {
		List<StopData> stops = new ArrayList<StopData>();

		Cursor cursor = database.query(FavSQLiteHelper.TABLE_NAME_STOPS, allColumns, null, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			StopData stop = cursorToStop(cursor);
			// The stored text is compared with "YES"; rows holding "NO" or any other text are
			// skipped.
			if( stop.getIsFav().equals(IsFavorite.YES.toString())) 
				stops.add(stop);
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();
		
		Collections.sort(stops, StopData.StopNameComparator);

		return stops;
	}
	
	
	/**
	 * Returns null when no row has this code; if several rows share it, the first one the cursor
	 * yields is used.
	 */
	public StopData getStopData(String stopCode) {
		StopData stopData = null;
		if( !database.isOpen()) {
			open();
		}	
		final Cursor cursor = database.rawQuery("SELECT * FROM " + FavSQLiteHelper.TABLE_NAME_STOPS + " WHERE " + FavSQLiteHelper.COLUMN_CODE
				+ "= ?", new String[] { String.valueOf(stopCode) });

		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			stopData = cursorToStop(cursor);
			cursor.close();
		}
		else if(cursor != null) {
			cursor.close();
		}

		return stopData;
	}

	/**
	 * Each column is found by name, so this also works for the SELECT * cursor in getStopData.
	 */
	private StopData cursorToStop(Cursor cursor) {
		StopData stop = new StopData();
		stop.setId(cursor.getLong(cursor.getColumnIndex(FavSQLiteHelper.COLUMN_ID)));
		stop.setCode(cursor.getString(cursor.getColumnIndex(FavSQLiteHelper.COLUMN_CODE)));
		stop.setName(cursor.getString(cursor.getColumnIndex(FavSQLiteHelper.COLUMN_NAME)));
		stop.setTowards(cursor.getString(cursor.getColumnIndex(FavSQLiteHelper.COLUMN_TOWARDS)));
		stop.setRoutes(cursor.getString(cursor.getColumnIndex(FavSQLiteHelper.COLUMN_ROUTES)));
		stop.setFilteredRoutes(cursor.getString(cursor.getColumnIndex(FavSQLiteHelper.COLUMN_FILTER)));
		stop.setIsFav(cursor.getString(cursor.getColumnIndex(FavSQLiteHelper.COLUMN_FAVORITE)));

		return stop;
	}
}
