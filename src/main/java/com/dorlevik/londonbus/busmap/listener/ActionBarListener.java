package com.dorlevik.londonbus.busmap.listener;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Shows its fragment in android.R.id.content while its tab is selected, in place of the fragment
 * of the tab selected before.
 */
public class ActionBarListener implements ActionBar.TabListener {
	private Fragment mFragment = null;

	public ActionBarListener(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		ft.replace(android.R.id.content, mFragment);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
}
