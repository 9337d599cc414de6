/*
 * Enriches the stops from a finished BusStopParser with live details and writes them to bus.csv in
 * the external storage root. For each stop code it queries the TfL countdown search, parses the
 * JSON reply and writes one ';' separated row. The columns follow the order BusStopParser reads:
 * code, name, letter, towards, lat, lon, routes. Fetching is done by readBusStopInfo, one blocking
 * request per stop.
 */
package com.dorlevik.londonbus.busmap.parser;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class StopInforPaser extends AsyncTask<Void, Void, Void> {

	public static final String SEARCH_LINK = "http://countdown.tfl.gov.uk/search?searchTerm=";
	private BusStopParser mBusStopParser = null;
	
	public StopInforPaser(BusStopParser busStopParser) {
		mBusStopParser = busStopParser;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		File dir = Environment.getExternalStorageDirectory();
		File myFile = new File(dir, "bus.csv");
		
		try {
			// Creates the file if it is absent; the FileOutputStream then truncates any earlier
			// contents.
			myFile.createNewFile();

			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			
			boolean isRead = false;
			// The body runs at most once because isRead is set after a full pass. If the parser
			// has not finished when this task starts, no rows are written and the file is left
			// empty.
			while (mBusStopParser.isFinished() && !isRead) {
			
				List<BusStopParser.BusStopData> busStopList = mBusStopParser.getStopList();
				
				for(BusStopParser.BusStopData busStopData : busStopList) {
					
					try {
						
						// A failed request yields an empty string, which JSONObject rejects; the
						// exception is caught below and that stop is skipped.
						JSONObject jsonObject = new JSONObject(readBusStopInfo(busStopData.stopCode));

						// The stop details sit under stopCodeResult and are re-parsed from their
						// string form.
						JSONObject  innerJson = new JSONObject(jsonObject.getString("stopCodeResult"));
						  		
						// The row is written only once all of it is read, so a stop that fails
						// leaves no part of a row in the file.
						StringBuilder row = new StringBuilder(innerJson.getString("id"));
						row.append(";" + innerJson.getString("name"));
						row.append(";" + innerJson.getString("stopIndicator"));
						row.append(";" + innerJson.getString("towards"));
						row.append(";" + innerJson.getString("lat"));
						row.append(";" + innerJson.getString("lng"));

						
						JSONArray routeJson = new JSONArray(innerJson.getString("routes")); 
						
						// Route names are wrapped in dashes, e.g. routes 73 and 390 give
						// "-73-390-"; with no routes the field is just "-".
						String routes = "-";
						for(int i = 0, j = routeJson.length(); i < j; i++) {
							routes += routeJson.getJSONObject(i).getString("name").concat("-");
						}
						
						row.append(";".concat(routes));
						
						myOutWriter.append(row).append("\n");	

					} catch (Exception e) {
						e.printStackTrace();
					}	
				}	
				
				isRead = true;
			}
			
			myOutWriter.close();
			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(final Void status) {
		super.onPostExecute(status);
	}
	
	/**
	 * Returns the response body joined line by line with the line breaks dropped, or an empty
	 * string for a non-200 status or a network error.
	 */
	private String readBusStopInfo(String stopCode) {

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(SEARCH_LINK + stopCode);
		
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						content));
				
				String line;
				while ((line = reader.readLine()) != null) 
					builder.append(line);

			} else 
				Log.d("JSON Fail", "Failed to download file");
			
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return builder.toString();
	}
}
