/*
 * Plain holder for one stops row, filled column by column from a cursor, with a comparator that
 * orders stops by name ignoring case. The comparator upper-cases both names before comparing, so
 * "abbey road" and "Abbey Road" compare as equal (0).
 */
package com.dorlevik.londonbus.busmap.database;

import java.util.Comparator;

public class StopData {

	public static final String NULL_FILTERED_STOP = "NULL_FILTERED_STOP";

	/**
	 * Database row id, separate from the stop code and changed whenever the row is rewritten.
	 */
	private long mId;
	private String mStopCode;
	private String mStopName;
	private String mTowards;
	private String mRoutes;
	private String mFilteredRoutes;
	/**
	 * Holds the flag as the text stored in the table, "YES" or "NO" when written through
	 * IsFavorite, not as the enum.
	 */
	private String mIsFav;
	
	/**
	 * Both names must be non-null or getName().toUpperCase() throws; the table's not null
	 * constraint ensures this for stops read from the database.
	 */
	public static Comparator<StopData> StopNameComparator 
						  = new Comparator<StopData>() {

		    @Override
		    public int compare(StopData stop1, StopData stop2) {
		    	
		      String stopName1 = stop1.getName().toUpperCase();
		      String stopName2 = stop2.getName().toUpperCase();

		      //ascending order
		      return stopName1.compareTo(stopName2);
		    }

	};
	
	
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getCode() {
		return mStopCode;
	}

	public void setCode(String code) {
		mStopCode = code;
	}

	public String getName() {
		return mStopName;
	}

	public void setName(String name) {
		mStopName = name;
	}
	
	public String getTowards() {
		return mTowards;
	}

	public void setTowards(String towards) {
		mTowards = towards;
	}
	
	public String getRoutes() {
		return mRoutes;
	}

	public void setRoutes(String routes) {
		mRoutes = routes;
	}
	
	public String getFilteredRoutes() {
		return mFilteredRoutes;
	}

	public void setFilteredRoutes(String filteredRoutes) {
		mFilteredRoutes = filteredRoutes;
	}
	
	public String getIsFav() {
		return mIsFav;
	}

	public void setIsFav(String isFav) {
		mIsFav = isFav;
	}
}
