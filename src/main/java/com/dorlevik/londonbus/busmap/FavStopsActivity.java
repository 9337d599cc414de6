/*
 * Activity that only inflates the page_fav_activity layout to show the favourite stops screen.
 */
package com.dorlevik.londonbus.busmap;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorlevik.londonbus.R;

public class FavStopsActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_fav_activity);
	}
}
