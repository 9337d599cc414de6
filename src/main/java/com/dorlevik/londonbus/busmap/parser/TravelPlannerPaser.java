/*
 * Queries the TfL journey planner for routes between two WGS84 coordinates and scrapes each
 * journey summary row of the HTML into a JourneyData. The list, plus the first cookie in the
 * response, goes to JourneyPlanUpdateListener.updateJourneyPlanList on the UI thread. Each
 * JourneyData carries an absolute details link; that link and the cookie are what
 * TravelDetailsPaser takes to fetch one option. TravelDetailsPaser also uses this class's
 * HTML_SPACE constants to clean cell text.
 */
package com.dorlevik.londonbus.busmap.parser;

import android.content.Context;
import android.os.AsyncTask;

import com.dorlevik.londonbus.R;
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
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class TravelPlannerPaser extends AsyncTask<Void, Void, Void> 
{	
	public static final String HOST_LINK = "http://journeyplanner.tfl.gov.uk/user/";		
	/**
	 * String.format fills five %s slots in order: the included means after "checkbox", then origin
	 * longitude and latitude, then destination longitude and latitude.
	 */
	public static final String SEARCH_LINK = HOST_LINK 
            + "XSLT_TRIP_REQUEST2?"
            + "language=en"
            + "&execInst=" 
            + "&sessionID=0"
            + "&ptOptionsActive=1"            
            + "&itOptionsActive=1"
            + "&imparedOptionsActive=1"
            + "&ptAdvancedOptions=1"
            + "&type_origin=coord" 
            + "&type_destination=coord"
            + "&routeType=LEASTTIME"
            + "&includedMeans=checkbox%s"
            + "&trITMOTvalue101="
            + "60"
            + "&trITMOTvalue="
            + "20"
            + "&trITMOT="
            + "100"
            + "&changeSpeed="
            + "normal"
            + "&name_origin=%s:%s:WGS84[DD.DDDDD]:My+location" //LON LAT
            + "&name_destination=%s:%s:WGS84[DD.DDDDD]"; //LON LAT
	
    /**
     * Class of each summary row; rows that also carry "routealert" hold an alert for the journey
     * before them.
     */
    public static final String CLASS_JOURNEY = "det_hov"; 
    public static final String CLASS_OPTION = "option";
    public static final String CLASS_DEPART = "depart";
    public static final String CLASS_ARRIVE = "arrive";
    public static final String CLASS_DURATION = "duration";
    public static final String CLASS_INTERCHANGES = "interchanges";
    /**
     * Class of the element whose href, relative to HOST_LINK, leads to the journey's detail page.
     */
    public static final String CLASS_DETAILS = "jpbutton";
    public static final String ATTRI_INTERCHANGES = "alt";
    public static final String ATTRI_DETAILS = "href";
    
    //When parse the data making the website, those special character 
    //will become these symbolic character, so we have to replace them.
    public static final String HTML_SPACE = "Â";
    public static final String REPLACE_HTML_SPACE = " ";    
    
    public static final int HTTP_CONNECTION_TIMEOUT = 10000;
    public static final int HTTP_SOCKET_TIMEOUT = 10000;
    
    /**
     * One summary row; routealert starts empty and is filled only when an alert row follows.
     */
    public static class JourneyData {

		public String option;
		public String depart;
		public String arrive;
		public String duration;
		public String interchanges;
		public String detailsLink;
		public String routealert;
		
		public JourneyData(String option,
				           String depart,
				           String arrive,
				           String duration,
				           String interchanges,
				           String detailsLink) 
		{
			this.option = option;
			this.depart = depart;
			this.arrive = arrive;
			this.duration = duration;
			this.interchanges = interchanges;
			this.detailsLink = detailsLink;
			this.routealert = "";
		}
	}
	
	private JourneyPlanUpdateListener mJourneyPlanUpdateListener = null;
	private String mJourneyOptions = null;
	private String mCurrentLat = null;
	private String mCurrentLon = null; 
	private String mTargetLat = null;
	private String mTargetLon = null;
	private Context mContext = null;
	private Cookie mCookie = null;
	/**
	 * Created up front, so the listener gets an empty list rather than null when the request fails
	 * or nothing matches.
	 */
	private List<JourneyData> mJourneyDataList = new ArrayList<JourneyData>();

	
	public TravelPlannerPaser(String journeyOptions,
			String currentLat,
			String currentLon,
			String targetLat,
			String targetLon,
            JourneyPlanUpdateListener updateListener,
            Context context) 
	{
		mJourneyOptions = journeyOptions;
		mCurrentLat = currentLat;
		mCurrentLon = currentLon;
		mTargetLat = targetLat;
		mTargetLon = targetLon;
		mContext = context;
		mJourneyPlanUpdateListener = updateListener;
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		
		try {
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpContext localContext = new BasicHttpContext();
			
            // Longitude goes before latitude in each name parameter, e.g. current lat 51.5 and lon
            // -0.12 give name_origin=-0.12:51.5:WGS84[DD.DDDDD]:My+location.
            HttpGet httpGet = new HttpGet(String.format(SEARCH_LINK, 
            		                 mJourneyOptions, 
                                     mCurrentLon, 
                                     mCurrentLat, 
                                     mTargetLon, 
                                     mTargetLat));
            
            HttpResponse response = httpClient.execute(httpGet, localContext);
            String htmlString = EntityUtils.toString(response.getEntity());
            Document document  = Jsoup.parse(htmlString);
            // The first cookie the response set, if any, is handed to the listener with the
            // results.
            List<Cookie> cookies = ((DefaultHttpClient)httpClient).getCookieStore().getCookies();
            mCookie = cookies.isEmpty() ? null : cookies.get(0);
            
			if(document != null) {
				
				Elements journeySummary = document.getElementsByClass(CLASS_JOURNEY);
				
				for(Element option : journeySummary) {
					
					// Alert rows attach their text to the most recently added journey instead of
					// creating a new one, so a journey row has to come before them.
					if(option.className().contains("routealert")) {
						mJourneyDataList.get(mJourneyDataList.size() - 1).routealert = option.text();
					}
					else {
						
						String interchange = "";
						List<Node> interchangeList = 
								option.getElementsByClass(CLASS_INTERCHANGES).get(0).childNodes();
								
						// Each child node adds its alt text and then the route_split string, and a
						// node without alt adds an empty name. E.g. icons Bus and Tube give Bus,
						// separator, Tube, separator.
						for(Node node : interchangeList) {
							interchange += (node.attr(ATTRI_INTERCHANGES))
							.concat(mContext.getString(R.string.route_split));
						}
						
						// Each get(0) requires the row to contain an element of that class; the
						// first matching element is used.
						mJourneyDataList.add(new JourneyData(
								option.getElementsByClass(CLASS_OPTION).get(0).text().replace(HTML_SPACE, REPLACE_HTML_SPACE),
								option.getElementsByClass(CLASS_DEPART).get(0).text().replace(HTML_SPACE, REPLACE_HTML_SPACE),
								option.getElementsByClass(CLASS_ARRIVE).get(0).text().replace(HTML_SPACE, REPLACE_HTML_SPACE),
								option.getElementsByClass(CLASS_DURATION).get(0).text().replace(HTML_SPACE, REPLACE_HTML_SPACE),
								interchange,
								HOST_LINK.concat(option.getElementsByClass(CLASS_DETAILS)
										        .get(0)
										        .attr(ATTRI_DETAILS))));
						
					}
				}
			}
		
        } 
		catch (IOException e) 
		{
			// An IOException can come only from the request or from reading its body, before any
			// rows or the cookie are taken. The listener then gets an empty list and a null
			// cookie.
			e.printStackTrace();
		}
        
		return null;
	}
	
	@Override
	protected void  onPostExecute(final Void status) {
        
		super.onPostExecute(status);
		mJourneyPlanUpdateListener.updateJourneyPlanList(mJourneyDataList, mCookie);
	}

}
