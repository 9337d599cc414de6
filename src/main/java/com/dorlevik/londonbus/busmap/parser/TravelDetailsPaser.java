/*
 * Fetches one journey's detail page and sends the cookie it was given with the request. Each step
 * row of the first "routedetails" element becomes a JourneyDetailsData built from its first three
 * table cells. The resulting list, with the option index given at construction, goes to
 * JourneyPlanUpdateListener.updateJourneyDetailsList on the UI thread. The link and cookie it
 * takes match the detailsLink and cookie that TravelPlannerPaser produces.
 */
package com.dorlevik.londonbus.busmap.parser;

import android.os.AsyncTask;

import com.dorlevik.londonbus.busmap.listener.JourneyPlanUpdateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TravelDetailsPaser extends AsyncTask<Void, Void, Void> 
{
	/**
	 * Cell positions within a step row: 0 holds the times and the transport icon, 1 the route
	 * text, 2 extra information; later cells are ignored.
	 */
	public  static final int  DETAIL_TIME = 0;
	public  static final int  DETAIL_ROUTE= 1;
	public  static final int  DETAIL_INFOR= 2;
	public  static final String UNKNOWN_POINT = "Unknow Point";
	/**
	 * Token in the route cell HTML that is swapped for UNKNOWN_POINT.
	 */
	public  static final String REPLACE_UNKNOWN_POINT = "$UNKNOWN_POINT$";
	public  static final String CLASS_JOURNEY_DETAILS = "routedetails";
	public  static final String CLASS_JOURNEY_STEP = "jp_part_sep";
	public  static final String TAG_JOURNEY_SUBSTEP = "td";
	public  static final String TAG_TRANSPORT_IMG  = "img";
	public  static final String ATTRI_TRANSPORT_TYPE = "alt";
	/**
	 * Entity pair as it appears in the html() output of the route cell, swapped for a plain space.
	 * The text() cells use TravelPlannerPaser.HTML_SPACE instead, since text() decodes entities
	 * into characters.
	 */
	public  static final String HTML_SPACE = "&Acirc;&nbsp;";

	/**
	 * Milliseconds, for connecting and for waiting on socket reads.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 10000;
	public static final int HTTP_SOCKET_TIMEOUT = 10000;
	
	public static class JourneyDetailsData
	{
		public String transportType;
		public String timeStart;
		public String timeEnd;
		public String information;
		public String routeDetail;
	}
	
	private JourneyPlanUpdateListener mJourneyPlanUpdateListener = null;
	private List<JourneyDetailsData> mJourneyDetailsList = null;
	private String mJourneyDetailsLink = null;
	private Cookie mCookie = null;
	private int mOption = -1;
	
	
	public TravelDetailsPaser(int option,
			                  String journeyDetailsLink,
			                  JourneyPlanUpdateListener updateListener,
			                  Cookie cookie) 
	{
		mOption = option;
		mJourneyDetailsLink = journeyDetailsLink;
		mJourneyPlanUpdateListener = updateListener;
		mCookie = cookie;
	}
	
	@Override
 	protected Void doInBackground(Void... params) 
	{
		try {
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			((DefaultHttpClient)httpClient).getCookieStore().addCookie(mCookie);
            HttpContext localContext = new BasicHttpContext();
            HttpGet httpGet = new HttpGet(mJourneyDetailsLink);
            
			HttpResponse response = httpClient.execute(httpGet, localContext);
			String htmlString = EntityUtils.toString(response.getEntity());
			
			Document document   = Jsoup.parse(htmlString);
			Elements  elements   = document.getElementsByClass(CLASS_JOURNEY_DETAILS);
			Elements  stepElements = null;
			if(elements != null && elements.size() > 0) {	
				stepElements = elements.get(0).getElementsByClass(CLASS_JOURNEY_STEP);
			}
			
			// With no "routedetails" element the list stays null for the listener; a found element
			// with no step rows gives an empty list.
			if(stepElements != null) {
				mJourneyDetailsList = new ArrayList<JourneyDetailsData>();
				
				for(Element element : stepElements)
				{
					Elements  cellElements = element.getElementsByTag(TAG_JOURNEY_SUBSTEP);
					JourneyDetailsData detailsData = new JourneyDetailsData();
	
					int position = 0;
					for(Element cellElement : cellElements)
					{
						switch(position)
						{
							case DETAIL_TIME:
							{
								// The transport type is the alt text of the icon image in the
								// cell.
								detailsData.transportType = 
										cellElement
										.getElementsByTag(TAG_TRANSPORT_IMG)
										.attr(ATTRI_TRANSPORT_TYPE);
								
								// The cell text is split on single spaces, e.g. "10:05 10:20"
								// gives start 10:05 and end 10:20; a single token leaves the end
								// empty.
								String[] times = cellElement.text().split(" ");
								detailsData.timeStart = times[0].replace(TravelPlannerPaser.HTML_SPACE, TravelPlannerPaser.REPLACE_HTML_SPACE);
								detailsData.timeEnd = times.length > 1 ? times[1].replace(TravelPlannerPaser.HTML_SPACE, TravelPlannerPaser.REPLACE_HTML_SPACE) : "";
								break;
							}
							
							case DETAIL_ROUTE:
								detailsData.routeDetail = cellElement
										.html()
										.replace(HTML_SPACE, " ")
										.replace(REPLACE_UNKNOWN_POINT, UNKNOWN_POINT);
								break;
								
							case DETAIL_INFOR:
								detailsData.information = cellElement.text().replace(TravelPlannerPaser.HTML_SPACE, TravelPlannerPaser.REPLACE_HTML_SPACE);
								break;
						}
						
						// Counts every cell so that the switch maps each one to its column.
						position ++;
					}
					
					mJourneyDetailsList.add(detailsData);
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();		
		}
		return null;
	}
	
	@Override
	protected void  onPostExecute(final Void status) {
	        
		super.onPostExecute(status);
		// The option index is passed back unchanged with the list, which is null if the page could
		// not be read.
		mJourneyPlanUpdateListener.updateJourneyDetailsList(mOption, mJourneyDetailsList); 
	}
}
