/*
 * Downloads the TfL route information page for one route and direction, then uses jsoup to scrape
 * the stop names and the two direction labels from its HTML. The network request and parsing run
 * in doInBackground. onPostExecute then calls either setRouteStopsList or
 * displayNoAvailableRouteData on a SearchActivity, and calls nothing when the hosting activity is
 * of another type.
 */
package com.dorlevik.londonbus.busmap.parser;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorlevik.londonbus.busmap.SearchActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RouteStopsPaser extends AsyncTask<Void, Void, Void> 
{
	
	private static final String DIRECTIONS = "DIRECTIONS";
	public  static final String DEFAULT_DIRECTIONS = "1";
	private static final String ROUTES = "ROUTE";
	/**
	 * CSS attribute selector matching elements whose class attribute starts with the text
	 * "linklist stop-list"; only the first match is read.
	 */
	private static final String CLASS_NAME = "[class^=linklist stop-list]";
	private static final String CLASS_DIRECTION = "direction";
	private static final String TAG_STOPS = "a";
	/**
	 * ROUTE appears twice, so one replace fills both q and r with the route code. DIRECTIONS fills
	 * rn.
	 */
	private static final String SEARCH_LINK = "http://www.tfl.gov.uk/tfl/gettingaround/maps/buses/"
			+ "tfl-bus-map/text/routeinfo.aspx?q=" 
			+ ROUTES
			+ "&r="
			+ ROUTES
			+ "&rn="
			+ DIRECTIONS;
	

	private List<String> mStopsList = null;
	private String mRouteCode = null;
	private Activity mActivity = null;
	private String mDirection =  null;
	private String mDirectionOne = null;
	private String mDirectionTwo = null;

	
	public RouteStopsPaser(Activity activity, String code) {
		this(activity, code, DEFAULT_DIRECTIONS);
	}
	
	public RouteStopsPaser(Activity activity, String code, String direction) {
		// Spaces are stripped so the code can sit in the query string, e.g. "N 29" becomes "N29".
		mRouteCode = code.replace(" ", "");
		mActivity = activity;
		mDirection = direction;
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			// For route "73" and direction "2" the link ends with q=73&r=73&rn=2.
			String allStopsLink = SEARCH_LINK
					.replace(ROUTES, mRouteCode)
					.replace(DIRECTIONS, mDirection);
			HttpGet httpGet = new HttpGet(allStopsLink);
			HttpResponse response = httpClient.execute(httpGet, localContext);
			String htmlString = EntityUtils.toString(response.getEntity());
			
			Document document = Jsoup.parse(htmlString);
			if(document != null) {
				Elements elements = document.select(CLASS_NAME);
				
				if(elements != null && elements.size() > 0) {
					Elements stopElements = 
							elements.get(0).getElementsByTag(TAG_STOPS);
					
					if(stopElements != null && stopElements.size() != 0) {
						
						// The list is created only once at least one anchor is found, so a null
						// list later means no stops were scraped.
						mStopsList = new ArrayList<String>();
						for(int i = 0, j = stopElements.size(); i < j; i ++) {
							mStopsList.add(stopElements.get(i).text());					
						}
						
						Elements directionElements = 
								document.getElementsByClass(CLASS_DIRECTION);
						// Three or more children are required so that index 2 exists; otherwise
						// both labels stay null.
						if(directionElements != null && directionElements.size() > 0
								&& directionElements.get(0).children().size() > 2) {
							
							// The labels are children 1 and 2 of the first "direction" element.
							mDirectionOne = directionElements
									.get(0)
									.children()
									.get(1)
									.text();
							
							mDirectionTwo = directionElements
									.get(0)
									.children()
									.get(2)
									.text();
						}								
					}	
				}
			}
		}
		catch (IOException e) 
		{
			// A network failure leaves the list null, which onPostExecute treats as no route data.
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void  onPostExecute(final Void status) {
		
		super.onPostExecute(status);
        
		// If stops were found but either label is missing, neither callback is made.
		if(mStopsList != null && mStopsList.size() > 0) {
			if(mActivity instanceof  SearchActivity &&
					mDirectionOne != null && mDirectionTwo != null) {
				((SearchActivity)mActivity).setRouteStopsList(mStopsList, 
						mDirectionOne, 
						mDirectionTwo);
			}
		}
		else {
			// Reached when no stops were scraped, including after a network failure.
			if(mActivity instanceof  SearchActivity) {
				((SearchActivity)mActivity).displayNoAvailableRouteData();
			}
		}

	}
	
}
