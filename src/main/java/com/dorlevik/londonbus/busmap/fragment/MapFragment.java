/*
 * Fragment whose view is an empty FrameLayout built in code, with no layout resource and no
 * children added here.
 */
package com.dorlevik.londonbus.busmap.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment  {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // A new layout is built on each call, so nothing carries over when the view is recreated.
       return new FrameLayout(getActivity());
    }
}
