/*
 * Picks the freshest last-known position among the GPS and network providers, and offers a dialog
 * that sends the user to the location settings when none is usable. Callers run canGetLocation()
 * first, because it both refreshes the stored fix and reports whether any provider is on. The two
 * getters only read that stored fix.
 */
package com.dorlevik.londonbus.busmap.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the device location from the LocationManager's enabled providers. canGetLocation() takes
 * the newest last known fix of the enabled providers, which getLatitude() and getLongitude() then
 * give (0 while no fix is known).
 */
public class CurrentLocationGetter {
	private Context mContext = null;
	private LocationManager mLocationManager = null;
	private Location mLocation = null;

	public CurrentLocationGetter(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean canGetLocation() {
		boolean canGetLocation = false;
		// Cleared first so that a fix from an earlier call is not returned when no enabled
		// provider has one now.
		mLocation = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// Set to true as soon as a provider is enabled, even if it has no fix, so the getters
			// may then still return 0.
			if (mLocationManager.isProviderEnabled(provider)) {
				canGetLocation = true;
				Location location = mLocationManager.getLastKnownLocation(provider);
				// This is a strict newer-than test. With a GPS fix at time 1000 and a network fix
				// at 2000, the network fix wins; at equal times the GPS fix, checked first, stays.
				if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
					mLocation = location;
				}
			}
		}
		return canGetLocation;
	}

	public double getLatitude() {
		return mLocation == null ? 0 : mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation == null ? 0 : mLocation.getLongitude();
	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Location Settings");
		alertDialog.setMessage("Location is not enabled. Do you want to go to the settings menu?");
		// Opens the system location settings screen from the context given to the constructor.
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
}
