/*
 * Wraps the platform geocoder built from the given context and passes each lookup through
 * unchanged, including the IOException it throws when the lookup service or network fails.
 */
package de.mirorix.maps;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

/**
 * Turns coordinates into addresses and back, handed on to the platform's geocoder.
 */
public class Geocoder {

	private final android.location.Geocoder mGeocoder;

	public Geocoder(Context context) {
		mGeocoder = new android.location.Geocoder(context);
	}

	/**
	 * maxResults caps the length of the list; the platform returns an empty list when nothing
	 * matches.
	 */
	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		return mGeocoder.getFromLocation(latitude, longitude, maxResults);
	}

	public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		return mGeocoder.getFromLocationName(locationName, maxResults);
	}
}
