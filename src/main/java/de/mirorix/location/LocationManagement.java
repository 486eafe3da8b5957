/*
 * Keeps one process-wide tracker that listens to the GPS and network providers and passes fixes to
 * registered OnNewLocationListeners and to a Google Maps LocationSource client. Both providers are
 * requested at a five-minute minimum interval on creation. GPS is switched to one second while at
 * least one accurate listener exists, and back when the last one leaves. Accepted GPS fixes always
 * replace CURRENT_LOCATION, while network fixes replace it only when they are more accurate.
 */
package de.mirorix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.util.ArrayList;

public class LocationManagement implements LocationSource {

    private LocationManager                  locationManager;
    private LocationListener                 gpsLocationListener;
    private LocationListener                 networkLocationListener;
    private ArrayList<OnNewLocationListener> onNewLocationListeners;
    /**
     * A subset of onNewLocationListeners holding those that asked for fast GPS updates; duplicates
     * are kept, so a listener that enabled twice must disable twice before the interval goes back.
     */
    private ArrayList<OnNewLocationListener> accurateListeners;
    private static LocationManagement        unique           = null;
    private OnLocationChangedListener        onLocationChangedListener;
    /**
     * The best known fix, shared by all readers; both provider listeners set it, and the getters
     * and the map source read it first.
     */
    public static Location                   CURRENT_LOCATION;

    /**
     * In milliseconds: 300000 is five minutes for idle tracking, 1000 is one second for accurate
     * GPS tracking, and 500 is the minimum gap between accepted GPS fixes.
     */
    private final static long                MINTIME_LONG     = 300000L;
    private final static long                MINTIME_SHORT    = 1000L;
    private final static long                GPS_INTERVALL    = 500L;
    /**
     * -1 lets the first GPS fix through, since any current time minus 500 ms exceeds it.
     */
    private long                             lastGpsFix = -1L;

    public interface OnNewLocationListener {
        void onNewGPSLocation(Location location);

        void onNewNetworkLocation(Location location);
    }

    private LocationManagement() {
        onNewLocationListeners = new ArrayList<OnNewLocationListener>();
        accurateListeners = new ArrayList<OnNewLocationListener>();
        startLocationObserving();
    }

    /**
     * Created lazily on the first call, which also starts requesting updates; later calls return
     * the same object.
     */
    public static LocationManagement instance() {
        if (unique == null) {
            unique = new LocationManagement();
        }
        return unique;
    }

    private void startLocationObserving() {
        locationManager = (LocationManager) MyApplication.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE);

        gpsLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(final Location location) {
                // only accept location every 0.5 seconds
                if (lastGpsFix < System.currentTimeMillis() - GPS_INTERVALL) {
                    // Example: a fix accepted at t=1000 ms blocks one at 1400 (1000 is not below
                    // 900) and lets one at 1501 through.
                    lastGpsFix = System.currentTimeMillis();
                    Log.e(LocationManagement.class, "Debug: intervall passed, accepting new gps fix");
                    CURRENT_LOCATION = location;
                    if (onLocationChangedListener != null) {
                        onLocationChangedListener.onLocationChanged(CURRENT_LOCATION);
                    }
                    // over a copy, as a listener may remove itself when told
                    for (final OnNewLocationListener listener : new ArrayList<OnNewLocationListener>(onNewLocationListeners)) {
                        if (listener != null) {
                            listener.onNewGPSLocation(location);
                            listener.onNewNetworkLocation(location);
                        }
                    }
                }

            }

            @Override
            public void onProviderDisabled(final String provider) {
            }

            @Override
            public void onProviderEnabled(final String provider) {
            }

            @Override
            public void onStatusChanged(final String provider, final int status,
                    final Bundle extras) {
            }
        };

        networkLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(final Location location) {
                // A network fix wins if nothing is known yet, if it has an accuracy and the
                // current fix doesn't, or if both have one and its radius is smaller; for example,
                // a 100 m network fix doesn't replace a 30 m GPS fix.
                if (CURRENT_LOCATION == null
                        || (location.hasAccuracy() && !CURRENT_LOCATION.hasAccuracy())
                        || (location.hasAccuracy() && CURRENT_LOCATION.hasAccuracy() && location
                                .getAccuracy() < CURRENT_LOCATION.getAccuracy())) {
                    CURRENT_LOCATION = location;
                    if (onLocationChangedListener != null) {
                        onLocationChangedListener.onLocationChanged(CURRENT_LOCATION);
                    }
                    for (final OnNewLocationListener listener : new ArrayList<OnNewLocationListener>(onNewLocationListeners)) {
                        if (listener != null) {
                            listener.onNewNetworkLocation(location);
                        }
                    }
                }
            }

            @Override
            public void onProviderDisabled(final String provider) {
            }

            @Override
            public void onProviderEnabled(final String provider) {
            }

            @Override
            public void onStatusChanged(final String provider, final int status,
                    final Bundle extras) {
            }
        };

        // if accurate tracking isn't enabled, use long intervalls:
        try {
            // IllegalArgumentException is thrown when the provider does not exist on the device.
            // It is caught so the other provider is still requested.
            // The main looper, as the singleton may first be made on a worker thread, such as a
            // list sorted by distance in the background.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0.0f,
                    gpsLocationListener, Looper.getMainLooper());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINTIME_LONG,
                    0.0f, networkLocationListener, Looper.getMainLooper());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    public boolean enableAccurateTracking(final OnNewLocationListener caller) {
        boolean isGpsEnabled = true;
        // An unregistered caller gets false and changes nothing, so setOnNewLocationListener must
        // come first.
        if (!onNewLocationListeners.contains(caller)) {
            return false;
        }
        accurateListeners.add(caller);

        // activate when first caller subscribes
        if (accurateListeners.size() == 1) {
            // Only the first accurate listener changes the request; the five-minute GPS request is
            // removed before the one-second one is made.
            locationManager.removeUpdates(gpsLocationListener);
            try {
            // With no looper argument, updates are delivered on the calling thread's looper,
            // unlike the main-looper requests made at creation.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_SHORT,
                    0.0f, gpsLocationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        isGpsEnabled = isGpsProviderEnabled();
        // The return value reports whether the GPS provider is switched on, not whether the caller
        // was added.
        return isGpsEnabled;
    }

    public void disableAccurateTracking(final OnNewLocationListener caller) {
        // Removing an unknown caller returns false and leaves the interval as it is; the last
        // removal restores the five-minute GPS interval.
        if (accurateListeners.remove(caller)) {
            if (accurateListeners.size() == 0) {
                locationManager.removeUpdates(gpsLocationListener);

                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MINTIME_LONG, 0.0f, gpsLocationListener);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Location getLastKnownLocation() {
        // Falls back from CURRENT_LOCATION to the GPS provider's last fix, then to the network
        // provider's; null if none is known.
        Location currentLocation;
        if (CURRENT_LOCATION != null)
            currentLocation = CURRENT_LOCATION;
        else
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (currentLocation == null)
            currentLocation = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return currentLocation;
    }

    public Location getLastKnownGpsLocation() {
        Location currentLocation;
        // A CURRENT_LOCATION without altitude is passed over for the GPS provider's last fix, with
        // no network fallback, so null is possible.
        if (CURRENT_LOCATION != null && CURRENT_LOCATION.hasAltitude()) {
            currentLocation = CURRENT_LOCATION;
        } else {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return currentLocation;
    }

    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setOnNewLocationListener(final OnNewLocationListener onNewLocationListener) {
        onNewLocationListeners.add(onNewLocationListener);

    }

    public void removeOnNewLocationListener(final OnNewLocationListener onNewLocationListener) {
        // Accurate tracking is given up first, so the GPS interval can drop back when this was the
        // last accurate listener.
        disableAccurateTracking(onNewLocationListener);
        onNewLocationListeners.remove(onNewLocationListener);
    }

    public void removeAllOnNewLocationListeners() {
        // Clears both lists at once and forces GPS back to the five-minute interval, however many
        // accurate listeners there were.
        onNewLocationListeners.clear();
        accurateListeners.clear();
        locationManager.removeUpdates(gpsLocationListener);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0.0f,
                    gpsLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public String getCoordinateDegreesString(final double coordinate) {
        double originalCoordinate = coordinate;
        double degrees;
        double minutes;
        double seconds;
        int iterator;

        // Example: -0.5 gives iterator -1 and 1800 seconds, so degrees 0, minutes 30 and seconds
        // 0, read as -0° 30' 0".
        iterator = originalCoordinate < 0 ? -1 : 1;
        // rounded once to whole seconds, then split, so that no part reads 60
        originalCoordinate = Math.round(Math.abs(originalCoordinate) * 3600);
        degrees = iterator * Math.floor(originalCoordinate / 3600);
        // The minus sign comes from iterator and the total seconds rather than from degrees,
        // because values under one degree have degrees 0 and would lose the sign.
        String degreesString = (iterator < 0 && originalCoordinate > 0 ? "-" : "")
                .concat(Long.toString(Math.round(Math.abs(degrees)))).concat("\u00b0 ");

        minutes = Math.floor(originalCoordinate % 3600 / 60);

        degreesString = degreesString.concat(Long.toString(Math.round(minutes)).concat("' "));
        seconds = originalCoordinate % 60;
        degreesString = degreesString.concat(Long.toString(Math.round(seconds)).concat("\""));
        return degreesString;
    }

    @Override
    public void activate(final OnLocationChangedListener onLocationChangedListener) {
        // The map client is stored for the provider listeners to feed, and it gets the last known
        // location at once, so a position shows before the next fix.
        this.onLocationChangedListener = onLocationChangedListener;
        final Location lastKnownLocation = getLastKnownLocation();
        if (lastKnownLocation != null) {
            this.onLocationChangedListener.onLocationChanged(lastKnownLocation);
        }
    }

    @Override
    public void deactivate() {
        onLocationChangedListener = null;
    }

}
