/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment showing a map. Its {@link GoogleMap} is made with the fragment and may be used
 * before the fragment's view exists.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MapCanvasView view = new MapCanvasView(getActivity(), mMap);
		mMap.setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		mMap.setView(null);
		super.onDestroyView();
	}
}
