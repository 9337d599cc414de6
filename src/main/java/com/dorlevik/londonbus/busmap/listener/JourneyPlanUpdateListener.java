/*
 * Callbacks for delivering a parsed journey-plan list, along with the HTTP cookie from that
 * request, and the detail rows for the journey at a given list position.
 */
package com.dorlevik.londonbus.busmap.listener;

import com.dorlevik.londonbus.busmap.parser.TravelDetailsPaser;
import com.dorlevik.londonbus.busmap.parser.TravelPlannerPaser;

import java.util.List;

import org.apache.http.cookie.Cookie;

public interface JourneyPlanUpdateListener
{
	public void updateJourneyPlanList(List<TravelPlannerPaser.JourneyData> journeyList, Cookie cookie);
	
	public void updateJourneyDetailsList(int position, List<TravelDetailsPaser.JourneyDetailsData> journeyDetailsList);
}
