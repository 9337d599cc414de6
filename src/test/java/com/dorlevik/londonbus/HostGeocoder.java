package com.dorlevik.londonbus;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoder in the tests: answers a place name with the addresses the test gives.
 * Robolectric's ShadowGeocoder answers only the listener forms, while the app asks synchronously.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	public static List<Address> sAddresses = new ArrayList<Address>();
	public static String sLastQuery = null;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		sLastQuery = locationName;
		return new ArrayList<Address>(sAddresses.subList(0, Math.min(maxResults, sAddresses.size())));
	}
}
