/*
 * Defines the fixed set of selectable routing network presets and resolves them from configuration
 * strings. Each preset pairs a server-side name, which Routing puts into request parameters, with
 * a config name used for lookups, a default speed, display resources and a TravelMode. Unknown
 * input always resolves to Outdoor, so lookups here never return null.
 */
package de.mirorix.routing;

import android.graphics.drawable.Drawable;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents configurations of requestable routing networks
 */
public class RoutingNetwork {

	public static final RoutingNetwork Outdoor = new RoutingNetwork("hikingTourTrail", "Outdoor", 4, R.string.Wandern, R.drawable.icon_wandern_grey, TravelMode.Hiking);
	public static final RoutingNetwork Cycling = new RoutingNetwork("cycling", "Cycling", 15, R.string.Radfahren, R.drawable.icon_rad_grey, TravelMode.Biking);
	public static final RoutingNetwork LongDistanceCycling = new RoutingNetwork("longDistanceCyclingTrack", "LongDistanceCycling", 15, R.string.Fernradwege, R.drawable.icon_fernrad_grey, TravelMode.Biking);
	public static final RoutingNetwork MTB = new RoutingNetwork("transalpMountainbiking", "MTB", 12, R.string.Mountainbike, R.drawable.icon_mountainbike_grey, TravelMode.Biking);
	public static final RoutingNetwork Racingbike = new RoutingNetwork("cycling", "RacingBike", 20, R.string.Rennrad, R.drawable.icon_rennrad_grey, TravelMode.Biking);
	public static final RoutingNetwork Transalp = new RoutingNetwork("transalpMountainbiking", "Transalp", 11, R.string.Mountainbike_Transalp, R.drawable.icon_mtb_transalp_grey, TravelMode.Biking);
	public static final RoutingNetwork LiftsAndPists = new RoutingNetwork("skifreeride", "Skiing", 15, R.string.Skifahren, R.drawable.icon_skifahrer_grey, TravelMode.Skiing);

	/**
	 * Fixes the order in which getSelectedNetworks returns matches and the order of lookups by
	 * name.
	 */
	private static final RoutingNetwork[] AvailableNetworks = { Outdoor , Cycling, LongDistanceCycling, MTB, Racingbike, Transalp, LiftsAndPists };
	/**
	 * Splits on commas without trimming, so " Cycling" with a leading space does not match.
	 * Results follow AvailableNetworks order rather than input order, and a repeated name still
	 * yields that network once. An empty match gives a list holding only Outdoor.
	 */
	public static ArrayList<RoutingNetwork> getSelectedNetworks(String selectedNetworks) {
		ArrayList<String> selectedNetworksList=new ArrayList<String>(Arrays.asList(selectedNetworks.split(",")));
		ArrayList<RoutingNetwork> result = new ArrayList<RoutingNetwork>();

		for(RoutingNetwork network : AvailableNetworks)	{
			if(selectedNetworksList.contains(network.getConfigName())) {
				result.add(network);
			}
		}
		if(result.size()==0) {
			result.add(Outdoor);
		}
		return result;
	}

	/**
	 * Compares by config name; an unmatched name, including null, returns Outdoor.
	 */
	public static RoutingNetwork getNetworkByName(String name) {

		for(RoutingNetwork n : AvailableNetworks) {
			if(n.getConfigName().equals(name))
				return n;
		}
		return Outdoor;
	}

	private String mName;
	private String mConfigName;
	private int mSpeed;
	private int mHintResourceId;
	private int mIconResourceId;
	private TravelMode mTravelMode;

	private RoutingNetwork(String name, String configName, int speed, int hintId, int iconId, TravelMode travelMode) {
		mName = name;
		mConfigName = configName;
		mSpeed = speed;
		mHintResourceId = hintId;
		mIconResourceId = iconId;
		mTravelMode = travelMode;
	}

	public String getName() {
		return mName;
	}
	
	public String getConfigName() {
		return mConfigName;
	}

	public int getSpeed() {
		return mSpeed;
	}

	/**
	 * Hint and icon are resolved through the application context on every call rather than being
	 * cached.
	 */
	public String getHint() {
		return MyApplication.getAppContext().getString(mHintResourceId);
	}

	@SuppressWarnings("deprecation")
	public Drawable getIcon() {
		return MyApplication.getAppContext().getResources().getDrawable(mIconResourceId);
	}

	public TravelMode getTravelMode(){
		return mTravelMode;
	}
}
