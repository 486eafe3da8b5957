/*
 * Holds the three travel mode presets that RoutingNetwork attaches to its networks, each pairing a
 * localized name resource with a symbol image filename. The name is resolved through the
 * application context each time it is read.
 */
package de.mirorix.routing;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;

/**
 * Represents configurations of travel modes
 */
public class TravelMode {

	public static final TravelMode Hiking = new TravelMode(R.string.Fussweg, "symbol_fussgaenger.png");
	public static final TravelMode Biking = new TravelMode(R.string.Radfahren, "symbol_radfahren.png");
	public static final TravelMode Skiing = new TravelMode(R.string.Mit_den_Ski, "symbol_skifahrer.png");

	private int mTravelModeResourceId;
	private String mSymbolFilename;

	private TravelMode(int travelModeId, String symbolFileName) {
		mTravelModeResourceId = travelModeId;
		mSymbolFilename = symbolFileName;
	}

	public String getName() {
		return MyApplication.getAppContext().getString(mTravelModeResourceId);
	}

	public String getSymbolFilename() {
		return mSymbolFilename;
	}

}
