/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}: it keeps the markers, lines, tile overlays, map type,
 * camera and my-location point that the fragment's view draws. Camera moves take effect at once
 * (an animation finishes immediately); as on the real map, the camera change listener is told
 * afterwards on the main thread, once for the camera's final position after moves in a row. Until
 * the view has a size the display's size stands for it.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;

	private static final float MAX_ZOOM = 21;

	final List<Marker> mMarkers = new ArrayList<Marker>();
	final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
	final UiSettings mUiSettings = new UiSettings();

	private int mMapType = MAP_TYPE_NORMAL;
	private CameraPosition mCameraPosition = CameraPosition.builder().target(new LatLng(0, 0)).build();

	private View mView;
	private int mWidth;
	private int mHeight;
	private float mDensity;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	OnCameraChangeListener mOnCameraChangeListener;
	OnInfoWindowClickListener mOnInfoWindowClickListener;
	OnMarkerClickListener mOnMarkerClickListener;
	OnMapLongClickListener mOnMapLongClickListener;
	OnMarkerDragListener mOnMarkerDragListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;
	Location mMyLocation;

	private final Runnable mRedraw = new Runnable() {
		@Override
		public void run() {
			if (mView != null) {
				mView.postInvalidate();
			}
		}
	};

	private boolean mCameraChangePending;

	/** tells the camera change listener the camera's position as it is now */
	private final Runnable mCameraChange = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				mCameraChangePending = false;
			}
			final OnCameraChangeListener listener = mOnCameraChangeListener;
			if (listener != null) {
				listener.onCameraChange(mCameraPosition);
			}
		}
	};

	private final OnLocationChangedListener mLocationListener = new OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			mMyLocation = location;
			mRedraw.run();
		}
	};

	GoogleMap() {
		final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		mDensity = metrics.density;
	}

	/**
	 * The fragment's view joins (or with null leaves) the map; the map redraws it on changes.
	 */
	void setView(View view) {
		mView = view;
	}

	void setViewSize(int width, int height, float density) {
		mWidth = width;
		mHeight = height;
		mDensity = density;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int type) {
		mMapType = type;
		mRedraw.run();
	}

	public int getMapType() {
		return mMapType;
	}

	// ********** CAMERA ****************

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public Projection getProjection() {
		return new Projection(mCameraPosition, mWidth, mHeight, mDensity);
	}

	public void moveCamera(CameraUpdate update) {
		final CameraPosition position = update.apply(mCameraPosition, mWidth, mHeight, mDensity);
		mCameraPosition = CameraPosition.builder().target(position.target)
				.zoom(Math.max(0, Math.min(MAX_ZOOM, position.zoom))).bearing(position.bearing).tilt(position.tilt)
				.build();
		mRedraw.run();

		synchronized (mCameraChange) {
			if (mOnCameraChangeListener != null && !mCameraChangePending) {
				mCameraChangePending = true;
				mMainHandler.post(mCameraChange);
			}
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * The move takes effect at once, so the callback (if any) is told of its end right after.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/**
	 * Animations finish at once, so none is ever running to be stopped.
	 */
	public void stopAnimation() {
	}

	// ********** MAP OBJECTS ****************

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options, mMarkers, mRedraw);
		mMarkers.add(marker);
		mRedraw.run();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		final Polyline polyline = new Polyline(options, mPolylines, mRedraw);
		mPolylines.add(polyline);
		mRedraw.run();
		return polyline;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		final TileOverlay tileOverlay = new TileOverlay(mTileOverlays);
		mTileOverlays.add(tileOverlay);
		return tileOverlay;
	}

	// ********** MY LOCATION ****************

	/**
	 * While my-location is enabled the source is active and hands its locations to the map.
	 */
	public void setLocationSource(LocationSource source) {
		if (mMyLocationEnabled && mLocationSource != null) {
			mLocationSource.deactivate();
		}
		mLocationSource = source;
		if (mMyLocationEnabled && mLocationSource != null) {
			mLocationSource.activate(mLocationListener);
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled) {
			return;
		}
		mMyLocationEnabled = enabled;
		if (mLocationSource != null) {
			if (enabled) {
				mLocationSource.activate(mLocationListener);
			} else {
				mLocationSource.deactivate();
			}
		}
		if (!enabled) {
			mMyLocation = null;
			mRedraw.run();
		}
	}

	// ********** LISTENERS ****************

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	/**
	 * The stand-in's map opens no info windows (a tap on a marker goes straight to the info window
	 * click), so the adapter is only kept.
	 */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		/**
		 * @return the whole info window for the marker, or null for the default frame around
		 *         {@link #getInfoContents(Marker)}
		 */
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/**
		 * @return true if the click is consumed (no info window then)
		 */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}
}
