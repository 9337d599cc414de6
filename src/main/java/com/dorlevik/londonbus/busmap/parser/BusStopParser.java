/*
 * Loads bus stops from a ';' separated asset file into a list of BusStopData rows on a background
 * thread. The listener hears ReadingCsv before parsing starts and FinishReadCsv afterwards on the
 * UI thread, and isFinished turns true at that same moment. Callers such as StopInforPaser read
 * getStopList only after that flag is set.
 */
package com.dorlevik.londonbus.busmap.parser;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorlevik.londonbus.busmap.listener.CsvReadListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bus stop list from a ';' separated CSV file in the assets.
 */
public class BusStopParser extends AsyncTask<String, Void, Void> {
	
	
	/**
	 * One parsed row; every column, including latitude and longitude, is kept as the raw text from
	 * the file.
	 */
	public static class BusStopData {
		public String stopCode;
		public String stopName;
		public String stopLetter;
		public String stopToward;
		public String stopLat;
		public String stopLon;
		public String stopRoutes;
		
		public BusStopData(String code, String name, String letter, String toward, 
				String lat, String lon, String routes) {
			stopCode   = code;
			stopName   = name;
			stopLetter = letter; 
			stopToward = toward;
			stopLat    = lat;
			stopLon    = lon;
			stopRoutes = routes;
		}		
	}
	
	
	/**
	 * Filled on the background thread; getStopList hands out this same list rather than a copy.
	 */
	private List<BusStopData> mBusStopList = new ArrayList<BusStopData>();
	/**
	 * Set only in onPostExecute, even when parsing failed part way, so true means the task ended,
	 * not that every row was read.
	 */
	private boolean mIsFinished = false;
	private Activity mActivity = null;
	private String mFileName = null; 
	private CsvReadListener mCsvReadListener = null;
	
	public BusStopParser(Activity activity, String fileName, CsvReadListener listener) {
		mActivity = activity;
		mFileName = fileName;
		mCsvReadListener = listener;
	}
	
	@Override
	protected void onPreExecute() 
	{
		mCsvReadListener.ReadingCsv();
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(String... urls) 
	{
		try {
			parseCSV();
		} 
		catch (IOException e) 
		{
			// On a read failure the rows added so far stay in the list, and onPostExecute still
			// reports the finish.
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void  onPostExecute(final Void status) {
		super.onPostExecute(status);
        
		mIsFinished = true;
		mCsvReadListener.FinishReadCsv();

	}
	
	private void parseCSV() throws IOException {
		
		InputStreamReader is = new InputStreamReader(mActivity.getAssets().open(mFileName));
		BufferedReader reader = new BufferedReader(is);
		String line;
		
		while((line = reader.readLine()) != null) 
		{
			// Each line needs seven fields in the order code, name, letter, toward, lat, lon,
			// routes. Trailing empty fields are kept; a shorter row, such as a blank line, is skipped.
			String[] rowData = line.split(";", -1);
			if (rowData.length < 7) {
				continue;
			}
			mBusStopList.add(new BusStopData(rowData[0], rowData[1], rowData[2], rowData[3], 
					rowData[4], rowData[5], rowData[6]));
		}
		
		is.close();
	}

	
	public List<BusStopData> getStopList() {
		return mBusStopList;
	}
	
	public boolean isFinished() {
		return mIsFinished;
	}


}
