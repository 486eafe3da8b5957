/*
 * Hosts a Google Maps child fragment and draws on it everything the host activities hand over:
 * list results, which may be clustered, a single detailed tour, POI or GPX track, a tour-planner
 * route built from long-press waypoints, and the live line of a track recording. Hosts push data
 * through the detail-list, details and tracking callbacks. Each of these clears the polylines and
 * markers kept in mPolylines and mMarkers, then hands the drawing to one of three AsyncTasks,
 * whose background half builds geometry and whose UI-thread half adds the map objects. ClusterTask
 * restarts whenever onCameraChange sees a new zoom, LoadDetailsTask draws detail and track
 * geometry, and LoadRoutingTask geocodes and routes the waypoints held in the RoutingContainer
 * obtained through instance(). The map is obtained only in onResume, so code that touches mMap
 * relies on that having run, and onDestroyView cancels the tasks and removes every map object.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.clustering.IClusterable;
import de.mirorix.clustering.LatLngE6;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.clustering.QuadTreeNode.ClusteringListener;
import de.mirorix.clustering.QuadTreeNodeWrapper;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationManagement.OnNewLocationListener;
import de.mirorix.maps.CompassLayer;
import de.mirorix.maps.Geocoder;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapPolygons;
import de.mirorix.maps.MapSelectionView;
import de.mirorix.maps.Polygon;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.Pois;
import de.mirorix.objects.Pois.Poi;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.objects.RoutingResult.Step;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.saveoffline.MapSavingView;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.tracking.TrackRecorder.RecordingStatus;
import de.mirorix.tracking.TrackRecorder.TrackRecorderListener;
import de.mirorix.tracking.TrackRecorderService;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.Log;
import de.mirorix.utils.OrientationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

/**
 * One instance serves as the click, camera, marker, info window, location, sensor, recorder and
 * action-mode callback at once, so onClick has to tell its buttons apart by comparing view
 * identity.
 */
public class MapFragmentContainer extends SherlockFragment implements IDetailListFragment, IDetailsFragment,
		ITrackingFragment, OnClickListener, OnInfoWindowClickListener, OnCameraChangeListener, OnNewLocationListener,
		OnMapLongClickListener, OnMarkerDragListener, OnMarkerClickListener, InfoWindowAdapter,
		TrackRecorderListener, ActionMode.Callback, SensorEventListener {

	/**
	 * Cycled by toggleTracking in the order NONE, TRACK, TRACK_N_ROTATE and back to NONE. TRACK
	 * follows the location, and TRACK_N_ROTATE also turns the map with the orientation sensor
	 * while gestures are locked.
	 */
	private enum LocationTrackingMode {
		NONE, TRACK, TRACK_N_ROTATE;
	}

	/**
	 * Selects extra UI on top of the plain map. It is stored as the constant's name under
	 * BUNDLE_KEY_EXTRA_MODE and read back in onCreate; without a mode only the base buttons are
	 * wired.
	 */
	public enum MapExtraMode {
		MODE_TOURPLANNER, MODE_TRACKRECORDER;

		public static final String BUNDLE_KEY_EXTRA_MODE = "extra_map_mode";
	}

	/**
	 * Set once in onResume from the child SupportMapFragment. It stays null if that fragment
	 * returns no map, and most methods assume it is set.
	 */
	private GoogleMap mMap;

	private Resources mResources;
	private Vibrator mVibrator;
	private SensorManager mSensorManager;

	private ImageView mBtnLocation;
	private ImageView mBtnFullscreen;
	private ImageView mBtnCompass;
	private ImageView mBtnLayer;
	/**
	 * The track-recording buttons below are found only in MODE_TRACKRECORDER and stay null in
	 * every other mode.
	 */
	private Button mBtnTRStart;
	private Button mBtnTRPause;
	private Button mBtnTRStop;
	private Button mBtnTRResume;

	private ImageView mBtnTRAddWaypoint;
	private ImageView mBtnTRAddImage;

	private ImageView mImageViewMapLogo;
	private ImageView mImageViewMapScale;
	private ImageView mImageTrackingCourse;

	private TextView mTextViewLocationDegrees;
	private TextView mTextViewMapScale;

	/**
	 * The info bar views are looked up only in MODE_TRACKRECORDER and MODE_TOURPLANNER, so
	 * showInfoBar and hideInfoBar need one of those modes.
	 */
	private TextView mTextViewLeftInfoBar;
	private TextView mTextViewCenterInfoBar;
	private TextView mTextViewRightInfoBar;
	private RelativeLayout mInfoBar;

	private ProgressBar mProgressBar;

	private LocationManagement mLocationManagement;
	private MapLayerContainer mMapLayerContainer;
	private TrackRecorderService mTrackRecorderService;

	/**
	 * Map objects owned by this fragment. Every redraw path removes them from the map and clears
	 * these lists, and onDestroyView does this for all of them.
	 */
	private List<Polyline> mPolylines;
	private List<TileOverlay> mTileOverlays;
	/**
	 * Maps each drawn marker to the list object it stands for. The value is null for routing
	 * letters, route step markers, tour start markers and GPX waypoints. onInfoWindowClick opens
	 * details only for a non-null value.
	 */
	private HashMap<Marker, TourOrPoi> mMarkers;

	/**
	 * Objects with valid coordinates from the last onNewListData call; each new ClusterTask takes
	 * this list as its input.
	 */
	private List<IClusterable> mClusterables;
	/**
	 * Clusters in the order ClusterTask published them. mVisibleMarkers is keyed by the index into
	 * this list, so a marker exists for index i only while the center of cluster i lies inside the
	 * visible region.
	 */
	private List<QuadTreeNode> mGeneratedClusters;
	private HashMap<Integer, Marker> mVisibleMarkers;

	private LoadDetailsTask mLoadDetailsTask;
	private ClusterTask mClusterTask;
	/**
	 * True only when the host is a DetailListTabActivity. Clustering and the zoom on cluster
	 * marker clicks both depend on it.
	 */
	private boolean mSupportsClustering;

	private boolean mCompassViewEnabled = false;
	private boolean mFullscreenEnabled = false;

	private LocationTrackingMode mLocationTrackingMode = LocationTrackingMode.NONE;
	/**
	 * Last zoom handled by onCameraChange. No real zoom is -1, so resetting the field to -1 makes
	 * the next camera change count as a zoom change and restart clustering.
	 */
	private float mCurrentZoom = -1;
	/**
	 * Three states drive onSensorChanged. Null means the next reading starts a 500 ms animated
	 * rotation and sets the field to true. True drops readings while that animation runs. False,
	 * set on finish or cancel, makes every later reading move the camera at once.
	 */
	private Boolean mSensorAnimationLock = null;
	private MapExtraMode mMapExtraMode;

	/**
	 * With a null mode no arguments are set, so onCreate leaves mMapExtraMode null and the plain
	 * map is shown.
	 */
	public static MapFragmentContainer newInstance(final MapExtraMode extraMode) {
		final MapFragmentContainer fragment = new MapFragmentContainer();

		if (extraMode != null) {
			final Bundle args = new Bundle();
			args.putString(MapExtraMode.BUNDLE_KEY_EXTRA_MODE, extraMode.name());
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		// Resources are kept for reading the start point strings in onResume.
		mResources = getResources();

		mPolylines = new ArrayList<Polyline>();
		mTileOverlays = new ArrayList<TileOverlay>();
		mMarkers = new HashMap<Marker, TourOrPoi>();
		mGeneratedClusters = new ArrayList<QuadTreeNode>();
		mVisibleMarkers = new HashMap<Integer, Marker>();
		// Both objects are obtained through instance(). This fragment registers as new-location
		// listener on the location management in onResume and removes itself in onDestroy.
		mMapLayerContainer = MapLayerContainer.instance(getActivity());
		mLocationManagement = LocationManagement.instance();
		mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// The sensor manager is used only for the orientation sensor in rotate mode; the vibrator
		// gives feedback on long-press and drag start.
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

		// valueOf throws IllegalArgumentException for a name that is not a MapExtraMode constant,
		// so the argument must be the one newInstance stores.
		if (getArguments() != null && getArguments().containsKey(MapExtraMode.BUNDLE_KEY_EXTRA_MODE)) {
			mMapExtraMode = MapExtraMode.valueOf(getArguments().getString(MapExtraMode.BUNDLE_KEY_EXTRA_MODE));

			if (mMapExtraMode != null) {
				switch (mMapExtraMode) {
					case MODE_TOURPLANNER:
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle instanceState) {
		final View rootView = inflater.inflate(R.layout.mapfragment_container, container, false);
		Log.e(getClass(), "OnCreateView MapFragmentContainer");

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMap);

		mBtnLocation = (ImageView) rootView.findViewById(R.id.btnLocation);
		mBtnLocation.setOnClickListener(this);

		mBtnFullscreen = (ImageView) rootView.findViewById(R.id.btnFullscreen);
		mBtnFullscreen.setOnClickListener(this);

		mBtnCompass = (ImageView) rootView.findViewById(R.id.btnCompass);
		mBtnCompass.setOnClickListener(this);

		mBtnLayer = (ImageView) rootView.findViewById(R.id.btnLayer);
		mBtnLayer.setOnClickListener(this);

		// Location Degree and Map Scale
		mTextViewLocationDegrees = (TextView) rootView.findViewById(R.id.tvLocationDegrees);
		mTextViewMapScale = (TextView) rootView.findViewById(R.id.tvMapScale);
		mImageViewMapScale = (ImageView) rootView.findViewById(R.id.imgMapScale);
		mImageViewMapLogo = (ImageView) rootView.findViewById(R.id.imgMapLogo);
		mImageTrackingCourse = (ImageView) rootView.findViewById(R.id.imgLocationCourse);

		// Mode-specific views are wired here. In MODE_TRACKRECORDER a separate button layer is
		// inflated and appended on top of the root FrameLayout, so its buttons exist only in that
		// mode.
		if (mMapExtraMode != null) {
			switch (mMapExtraMode) {
				case MODE_TRACKRECORDER:
					mInfoBar = (RelativeLayout) rootView.findViewById(R.id.infoBarMap);
					mTextViewLeftInfoBar = (TextView) rootView.findViewById(R.id.textViewLeftInfoBarMap);
					mTextViewCenterInfoBar = (TextView) rootView.findViewById(R.id.textViewCenterInfoBarMap);
					mTextViewRightInfoBar = (TextView) rootView.findViewById(R.id.textViewRightInfoBarMap);

					final RelativeLayout trackRecordingLayout = (RelativeLayout) inflater.inflate(
							R.layout.mapfragment_container_trackrecording_button_layer, container, false);

					mBtnTRAddImage = (ImageView) trackRecordingLayout.findViewById(R.id.btnTrackRecordAddImage);
					mBtnTRAddImage.setOnClickListener(this);
					// The image and waypoint buttons stay disabled until a first track point
					// exists; onNewTrackPoint and onRecordingStatusChanged enable them.
					mBtnTRAddImage.setEnabled(false);

					mBtnTRAddWaypoint = (ImageView) trackRecordingLayout.findViewById(R.id.btnTrackRecordAddWaypoint);
					mBtnTRAddWaypoint.setOnClickListener(this);
					mBtnTRAddWaypoint.setEnabled(false);

					mBtnTRStart = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordStart);
					mBtnTRStart.setOnClickListener(this);

					mBtnTRPause = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordPause);
					mBtnTRPause.setOnClickListener(this);

					mBtnTRStop = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordStop);
					mBtnTRStop.setOnClickListener(this);

					mBtnTRResume = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordResume);
					mBtnTRResume.setOnClickListener(this);

					((FrameLayout) rootView).addView(trackRecordingLayout);
					break;
				case MODE_TOURPLANNER:
					mInfoBar = (RelativeLayout) rootView.findViewById(R.id.infoBarMap);
					mTextViewLeftInfoBar = (TextView) rootView.findViewById(R.id.textViewLeftInfoBarMap);
					mTextViewCenterInfoBar = (TextView) rootView.findViewById(R.id.textViewCenterInfoBarMap);
					mTextViewRightInfoBar = (TextView) rootView.findViewById(R.id.textViewRightInfoBarMap);
					break;
				default:
					break;
			}
		}

		final FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.mapFragmentContainer);
		// Make the receiving parent (MapFragmentContainer) outside the GoogleMap visible
		((ViewGroup) rootView).requestTransparentRegion(mapContainer);

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle state) {
		super.onActivityCreated(state);

		// The child fragment is looked up by tag first, so a recreated container reuses the
		// restored map fragment instead of adding a second map.
		final FragmentManager fManager = getChildFragmentManager();
		Fragment fragment = fManager.findFragmentByTag("mapFragment");
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			fManager.beginTransaction().add(R.id.mapFragmentContainer, fragment, "mapFragment").commit();
		}

		// Clustering runs only for the list tab; other hosts get one marker per object.
		mSupportsClustering = getActivity() instanceof DetailListTabActivity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// All map setup runs only the first time a map is obtained. Later resumes go straight to
		// restoring the layer, the scale and the tracking state.
		if (mMap == null) {
			Log.e(getClass(), "mMap was null");

			final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(
					"mapFragment");
			mMap = mapFragment.getMap();

			// Returning here skips the rest of onResume, so layers, markers and tracking state are
			// not restored until a later resume obtains a map.
			if (mMap == null) {
				Log.e(getClass(), "GoogleMap cant be obtained -> Google Play Services not installed.");
				return;
			}

			// Initialize the LocationSource and GPS button of the GoogleMap
			mMap.setLocationSource(mLocationManagement);
			mMap.setMyLocationEnabled(true);
			// Store map settings
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setCompassEnabled(false);

			// Set listeners
			mMap.setOnCameraChangeListener(this);
			mMap.setOnInfoWindowClickListener(this);

			// The marker click listener exists only to zoom into clusters, so it is set only when
			// clustering is supported.
			if (mSupportsClustering) {
				mMap.setOnMarkerClickListener(this);
			}

			mLocationManagement.setOnNewLocationListener(this);

			final Location location = mLocationManagement.getLastKnownLocation();

			// The camera starts at the last fix at zoom 15 when the preference allows it and a fix
			// exists. Otherwise it starts at the start point from the string resources at zoom 12,
			// and those strings must parse as doubles.
			if (AppProperties.startMapAtUserPosition() && location != null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location.getLongitude()), 15));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(Double.parseDouble(mResources.getString(R.string.startpoint_lat)),
								Double.parseDouble(mResources.getString(R.string.startpoint_lon))), 12));
			}

			// Long-press adds waypoints, dragging moves them, and this fragment supplies the info
			// windows. All three are needed only for route planning.
			if (mMapExtraMode != null) {
				switch (mMapExtraMode) {
					case MODE_TOURPLANNER:
						mMap.setOnMapLongClickListener(this);
						mMap.setOnMarkerDragListener(this);
						mMap.setInfoWindowAdapter(this);
						break;
					default:
						break;
				}
			}
		}

		// Load selected layer
		organizeLayers(mMapLayerContainer.getSelectedLayer(), false);

		// Init location degrees
		final Location location = mLocationManagement.getLastKnownLocation();
		updateLocationDegreesTextView(location);

		// Init map scale
		mImageViewMapScale.post(new Runnable() {
			@Override
			public void run() {
				updateMapScaleTextView();
			}
		});

		// Restore the previous tracking state of the map
		if (mLocationTrackingMode == LocationTrackingMode.TRACK) {
			// The icons follow the mode kept in mLocationTrackingMode, which survives pause and
			// resume.
			mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_act);
		} else if (mLocationTrackingMode == LocationTrackingMode.TRACK_N_ROTATE) {
			// Rotate mode registers the sensor listener again, because onStop removed it, here
			// with the normal delay instead of the game delay used in toggleTracking. The lock is
			// reset so the first reading animates again.
			mSensorAnimationLock = null;
			mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_richtung);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_NORMAL);
			mMap.getUiSettings().setAllGesturesEnabled(false);
		}

		if (mMapExtraMode != null) {
			switch (mMapExtraMode) {
				case MODE_TOURPLANNER:
					// Draws the waypoints and route already held in RoutingContainer and fetches
					// any legs that have no result yet.
					new LoadRoutingTask().executeWrapped(LoadRoutingTask.TYPE_INIT);
					break;
				case MODE_TRACKRECORDER:

					// Raises the logo above the recording button bar once; the tag marks the
					// margin as applied, so later resumes do not add it again. Posted so the bar
					// has its measured height: a bar 120 px high and a bottom margin of 16 give a
					// margin of 136.
					mImageViewMapLogo.post(new Runnable() {

						@Override
						public void run() {
							if (mImageViewMapLogo.getTag() == null) {
								final LayoutParams lp = (LayoutParams) mImageViewMapLogo.getLayoutParams();
								final int bottomMargin = lp.bottomMargin;
								lp.setMargins(0, 0, 0, ((View) mBtnTRStart.getParent()).getHeight() + bottomMargin);
								mImageViewMapLogo.setLayoutParams(lp);
								mImageViewMapLogo.setTag(true);
							}
						}
					});

					// Refresh the buttons for TrackRecording according to the current status
					if (mTrackRecorderService != null) {
						// The service may have changed state while the fragment was paused, so the
						// buttons are synced to its current status.
						onRecordingStatusChanged(mTrackRecorderService.getRecordingStatus());
					}

					break;
				default:
					break;
			}
		}

		// Content is reloaded from the host only when mMarkers is empty, for example after
		// onDestroyView cleared it. Each host type supplies its own current data.
		if (mMarkers.size() == 0) {
			final Activity activity = getActivity();

			if (activity instanceof DetailListTabActivity) {
				final DetailListTabActivity listTabActivity = (DetailListTabActivity) activity;

				// ClusterTask.onPreExecute empties mMarkers, so with clustering the presence of
				// cluster markers shows that the list data is already drawn.
				if (mVisibleMarkers.isEmpty()) {
					onNewListData(listTabActivity.getCurrentListElements(), false);
				}
			} else if (activity instanceof DetailsTabActivity) {
				final DetailsTabActivity detailsTabActivity = (DetailsTabActivity) activity;

				onNewDetailedData(detailsTabActivity.getCurrentObjectData());
			} else if (activity instanceof TrackingTabActivity) {
				final TrackingTabActivity trackingTabActivity = (TrackingTabActivity) activity;

				onNewTrackData(trackingTabActivity.getCurrentObjectData());
			}
		}

		Log.e(getClass(), "onResume()");
	}

	@Override
	public void onDestroyView() {
		// ClusterTask checks isCancelled before it publishes and draws, and onPostExecute does not
		// run after cancel, so no cluster markers are added once the view is gone.
		if (mClusterTask != null) {
			mClusterTask.cancel(false);
		}

		if (mLoadDetailsTask != null) {
			mLoadDetailsTask.cancel(false);
		}

		// All markers, cluster markers, tile overlays and polylines are removed from the map and
		// the lists emptied, so a new view starts empty and onResume reloads the content.
		Iterator<Marker> iterator = mMarkers.keySet().iterator();
		while (iterator.hasNext()) {
			final Marker marker = iterator.next();
			marker.remove();
		}
		mMarkers.clear();

		final Iterator<Entry<Integer, Marker>> iter = mVisibleMarkers.entrySet().iterator();
		while (iter.hasNext()) {
			final Entry<Integer, Marker> entry = iter.next();
			entry.getValue().remove();
		}
		mVisibleMarkers.clear();

		Iterator<TileOverlay> iteratorTileOverlay = mTileOverlays.iterator();
		while (iteratorTileOverlay.hasNext()) {
			TileOverlay tileOverlay = iteratorTileOverlay.next();
			tileOverlay.remove();
		}
		mTileOverlays.clear();

		Iterator<Polyline> iteratorPolyline = mPolylines.iterator();
		while (iteratorPolyline.hasNext()) {
			Polyline polyline = iteratorPolyline.next();
			polyline.remove();
		}
		mPolylines.clear();

		Log.e(getClass(), "onDestroyView() removed markers");
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		// The sensor listener is registered only in rotate mode. The mode is kept, so onResume
		// registers the listener again.
		if (mLocationTrackingMode == LocationTrackingMode.TRACK_N_ROTATE) {
			mSensorManager.unregisterListener(this);
		}

		Log.e(getClass(), "OnStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mLocationManagement.removeOnNewLocationListener(this);
		// Marker bitmaps cached by the icon factory are dropped when the fragment is destroyed.
		MarkerIconFactory.clearCachedBitmaps();
		Log.e(getClass(), "OnDestroy()");
		super.onDestroy();
	}

	public void setTrackRecorderService(final TrackRecorderService service) {
		// Register this fragment as listener of the given service, or unregister it from the previous service
		// when the service is unset
		if (service == null) {
			if (mTrackRecorderService != null) {
				mTrackRecorderService.removeTrackRecorderListener(this);
			}
		} else {
			service.addTrackRecorderListener(this);
		}

		mTrackRecorderService = service;
	}

	/**
	 * Moves the tracking mode one step further for each press of the location button.
	 */
	private void toggleTracking() {
		final Location location = mLocationManagement.getLastKnownLocation();

		switch (mLocationTrackingMode) {
			case NONE:
				// Entering TRACK jumps to the last fix at zoom 15 if one exists. The mode changes
				// only when accurate tracking can be enabled; otherwise a toast is shown and the
				// mode stays NONE.
				if (location != null) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(location.getLatitude(), location.getLongitude()), 15));
				}

				final boolean successful = mLocationManagement.enableAccurateTracking(this);
				if (!successful) {
					Toast.makeText(getActivity(), getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
				} else {
					mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_act);
					mLocationTrackingMode = LocationTrackingMode.TRACK;
				}
				break;
			case TRACK:
				// Entering TRACK_N_ROTATE lets the orientation sensor drive the bearing and
				// disables all gestures, so touches cannot fight the rotation.
				mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_richtung);
				mSensorAnimationLock = null;
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_GAME);
				mMap.getUiSettings().setAllGesturesEnabled(false);
				mLocationTrackingMode = LocationTrackingMode.TRACK_N_ROTATE;
				break;
			case TRACK_N_ROTATE:
				// Leaving rotation stops sensor updates, resets bearing and tilt to a flat
				// north-up view at the current zoom, disables accurate tracking and gives the
				// gestures back.
				mSensorManager.unregisterListener(this);

				final LatLng center;

				if (location == null) {
					// Maintain current position
					center = mMap.getCameraPosition().target;
				} else {
					// Set camera position to user position
					center = new LatLng(location.getLatitude(), location.getLongitude());
				}

				// Bearing 0 -> north
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().bearing(0)
						.tilt(0).zoom(mMap.getCameraPosition().zoom).target(center).build()));

				mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_inact);

				// Hide the course indicator
				mImageTrackingCourse.setVisibility(View.GONE);

				mLocationManagement.disableAccurateTracking(this);
				mLocationTrackingMode = LocationTrackingMode.NONE;

				mMap.getUiSettings().setAllGesturesEnabled(true);
				break;
		}
	}

	/**
	 * Flips the window's fullscreen flag and the button icon, then notifies the host. The host
	 * activity must implement MapFragmentContainerHolder, or the cast at the end throws
	 * ClassCastException.
	 */
	private void toggleFullscreen() {
		final Activity activity = getActivity();

		if (!mFullscreenEnabled) {
			mBtnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			mBtnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		mFullscreenEnabled = !mFullscreenEnabled;
		((MapFragmentContainerHolder) activity).onFragmentFullscreenToggled(mFullscreenEnabled);
	}

	/**
	 * Compass mode hides the action bar, pins the screen orientation to the current one and stacks
	 * a CompassLayer over the map; tapping the layer deactivates it and calls back here to undo
	 * everything. The off branch removes the root's last child, which is the compass view only if
	 * nothing was added after it.
	 */
	private void toggleCompassView() {
		final ViewGroup group = (ViewGroup) getView();

		if (!mCompassViewEnabled) {
			getSherlockActivity().getSupportActionBar().hide();
			final CompassLayer compassLayer = new CompassLayer(getActivity());
			getSherlockActivity().setRequestedOrientation(OrientationUtils.getScreenOrientation(getActivity()));
			compassLayer.getView().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					compassLayer.deactivate();
					toggleCompassView();
				}
			});
			group.addView(compassLayer.activate().getView());
		} else {
			getSherlockActivity().getSupportActionBar().show();
			getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			group.removeViewAt(group.getChildCount() - 1);
		}

		mCompassViewEnabled = !mCompassViewEnabled;
	}

	/**
	 * Does nothing until the map exists. Tilt and bearing are reset so the saving area matches a
	 * flat north-up view. Compass mode is closed first because it also relies on being the root's
	 * last child. The action mode's tag carries the MapSavingView that onActionItemClicked reads.
	 */
	public void enableActionMode() {
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().tilt(0)
					.bearing(0).zoom(mMap.getCameraPosition().zoom).target(mMap.getCameraPosition().target).build()));

			if (mCompassViewEnabled) {
				toggleCompassView();
			}

			final ActionMode actionMode = getSherlockActivity().startActionMode(this);
			final MapSavingView savingView = new MapSavingView(getActivity(), mMap);
			actionMode.setTag(savingView);
			savingView.setActionMode(actionMode);

			// Height of the bottom bar that holds the coordinates text. It is used both as padding
			// inside the saving view and as its bottom margin, so the saving area sits above that
			// bar.
			final int bottomLayoutHeight = ((View) mTextViewLocationDegrees.getParent()).getHeight();
			savingView.setHeightPadding(bottomLayoutHeight);

			final ViewGroup group = (ViewGroup) getView();
			group.addView(savingView);

			// Position saving view above bottom bar
			final FrameLayout.LayoutParams lp = (LayoutParams) savingView.getLayoutParams();
			lp.setMargins(0, 0, 0, bottomLayoutHeight);
			savingView.setLayoutParams(lp);

			mBtnCompass.setVisibility(View.GONE);
			mBtnFullscreen.setVisibility(View.GONE);
			mBtnLayer.setVisibility(View.GONE);
			mBtnLocation.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from onDestroyActionMode. It removes the root's last child, which is the saving view
	 * added in enableActionMode, and shows the map buttons again. The coordinates text is
	 * refreshed from the last fix, or blanked when there is none.
	 */
	public void disableActionMode() {
		final ViewGroup group = (ViewGroup) getView();
		group.removeViewAt(group.getChildCount() - 1);

		mBtnCompass.setVisibility(View.VISIBLE);
		mBtnFullscreen.setVisibility(View.VISIBLE);
		mBtnLayer.setVisibility(View.VISIBLE);
		mBtnLocation.setVisibility(View.VISIBLE);

		// Update location degrees
		final Location location = mLocationManagement.getLastKnownLocation();
		if (location != null) {
			updateLocationDegreesTextView(location);
		} else {
			mTextViewLocationDegrees.setText("");
		}
	}

	/**
	 * Shows an {@link AlertDialog} for selecting the map type.
	 */
	private void showLayerSelectionDialog() {
		final AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
		adBuilder.setTitle(getString(R.string.Kartentyp_waehlen_));
		adBuilder.setView(new MapSelectionView(getActivity()));
		adBuilder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// When the dialog is cancelled the selected layer is read back from the container
				// and applied with zoom correction, so the camera lands inside the layer's allowed
				// zoom range.
				organizeLayers(mMapLayerContainer.getSelectedLayer(), true);

				// Update the action bar
				if (getSherlockActivity() instanceof GMapActivity) {
					// The options menu is rebuilt only when the host is a GMapActivity.
					getSherlockActivity().supportInvalidateOptionsMenu();
				}
			}
		}).show();
	}

	// ********** BUTTON LAYOUT RELATED ****************

	private void updateLocationDegreesTextView(final Location location) {
		// A null location leaves the text unchanged. The text has the form "<lat> N, <lon> O",
		// with the rounded altitude in parentheses when present; an altitude of 1234.6 gives
		// "(1235)".
		if (location != null) {
			String degrees = mLocationManagement.getCoordinateDegreesString(location.getLatitude()) + " N, "
					+ mLocationManagement.getCoordinateDegreesString(location.getLongitude()) + " O";

			if (location.hasAltitude()) {
				final long altitude = Math.round(location.getAltitude());
				degrees = degrees.concat(" (" + Long.toString(altitude) + ")");
			}

			mTextViewLocationDegrees.setText(degrees);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateMapScaleTextView() {
		// Map scale based on the distance between the lower right and lower left corner
		final Location locationRight = new Location("Distance");
		// Measures the real distance between the two bottom corners of the visible region and
		// their distance in pixels, then scales it to the width of the scale image. For example,
		// 2000 m across 1000 px with a 150 px image gives 0.15 × 2000 = 300 m. Above 10000 m whole
		// kilometres are shown by integer division, so 12500 m reads 12 km.
		locationRight.setLatitude(mMap.getProjection().getVisibleRegion().nearRight.latitude);
		locationRight.setLongitude(mMap.getProjection().getVisibleRegion().nearRight.longitude);

		final Location locationLeft = new Location("Distance");
		locationLeft.setLatitude(mMap.getProjection().getVisibleRegion().nearLeft.latitude);
		locationLeft.setLongitude(mMap.getProjection().getVisibleRegion().nearLeft.longitude);

		final float distanceGeoPoints = locationRight.distanceTo(locationLeft);
		final Point pointRight = mMap.getProjection().toScreenLocation(
				mMap.getProjection().getVisibleRegion().nearRight);
		final Point pointLeft = mMap.getProjection().toScreenLocation(mMap.getProjection().getVisibleRegion().nearLeft);

		final int distancePixels = pointRight.x - pointLeft.x;

		final double percent = (double) mImageViewMapScale.getWidth() / (double) distancePixels;
		final double distanceTmp = distanceGeoPoints * percent;
		final long distance = Math.round(distanceTmp);
		String scale;
		if (distance > 10000) {
			scale = Long.toString(distance / 1000).concat(" km");
		} else {
			scale = Long.toString(distance).concat(" m");
		}
		mTextViewMapScale.setText(scale);
	}

	/**
	 * Shows the info bar and moves the map buttons below it.
	 */
	private void showInfoBar() {
		// The visibility check keeps the margin change from being applied twice. The top margins
		// of the compass and fullscreen buttons grow sixfold to clear the bar, so 10 px becomes 60
		// px, and hideInfoBar divides by six to undo it.
		if (mInfoBar.getVisibility() == View.GONE) {
			mInfoBar.setVisibility(View.VISIBLE);

			LayoutParams lp1 = (LayoutParams) mBtnCompass.getLayoutParams();
			lp1.setMargins(lp1.leftMargin, lp1.topMargin * 6, lp1.rightMargin, lp1.bottomMargin);

			LayoutParams lp2 = (LayoutParams) mBtnFullscreen.getLayoutParams();
			lp2.setMargins(lp2.leftMargin, lp2.topMargin * 6, lp2.rightMargin, lp2.bottomMargin);

			// In recording mode the container of the image button is pushed down by the same
			// factor.
			if (mMapExtraMode != null && mMapExtraMode == MapExtraMode.MODE_TRACKRECORDER) {
				RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) ((LinearLayout) mBtnTRAddImage
						.getParent()).getLayoutParams();
				lp3.setMargins(lp3.leftMargin, lp3.topMargin * 6, lp3.rightMargin, lp3.bottomMargin);

				((LinearLayout) mBtnTRAddImage.getParent()).invalidate();
			}
		}
	}

	/**
	 * Hides the info bar and moves the map buttons back up.
	 */
	private void hideInfoBar() {
		// Integer division gives back the original margin because showInfoBar multiplied it by
		// six; for example, 60 / 6 returns 10.
		if (mInfoBar.getVisibility() == View.VISIBLE) {
			FrameLayout.LayoutParams lp1 = (LayoutParams) mBtnCompass.getLayoutParams();
			lp1.setMargins(lp1.leftMargin, lp1.topMargin / 6, lp1.rightMargin, lp1.bottomMargin);

			LayoutParams lp2 = (LayoutParams) mBtnFullscreen.getLayoutParams();
			lp2.setMargins(lp2.leftMargin, lp2.topMargin / 6, lp2.rightMargin, lp2.bottomMargin);

			mInfoBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the InfoBar for actual routing result containers
	 */
	private void showRoutingInfoBar() {
		final RoutingContainer routingContainer = RoutingContainer.instance();
		// Shows the summed distance and duration of all routed legs, or hides the bar when no leg
		// has a result.
		if (routingContainer.getResultSize() > 0) {
			// At the moment only a sum of all routes is shown
			final String distanceString = MyApplication.getAppContext().getString(R.string.Strecke__) + " "
					+ Routing.getTourDistanceAsString(routingContainer);
			final String durationString = MyApplication.getAppContext().getString(R.string.Dauer__) + " "
					+ Routing.getTourDurationAsString(routingContainer);
			mTextViewLeftInfoBar.setText(distanceString);
			mTextViewRightInfoBar.setText(durationString);
			showInfoBar();
		} else {
			hideInfoBar();
		}
	}

	// ********** MAP RELATED ****************

	/**
	 * Loads the selected layer with its own tiles and overlaid tiles to the map.
	 * 
	 * @param selectedLayer
	 *            The layer to load.
	 * @param adjustZoomLevel
	 *            If true, the zoom level will be recalculated to meet zoom constraints.
	 */
	private void organizeLayers(final MapLayer selectedLayer, final boolean adjustZoomLevel) {
		// Update the basemap
		final MapLayerType layerType = selectedLayer.getLayerType();
		// The layer type decides the base map type; any custom tiles come from the overlays added
		// below.
		mMap.setMapType(layerType.getGoogleMapType());

		// Update logo
		mImageViewMapLogo.setBackgroundResource(layerType.getLogoResId());

		// Remove all old overlays
		for (final TileOverlay tileOverlay : mTileOverlays) {
			tileOverlay.remove();
		}
		mTileOverlays.clear();

		// Add all overlays
		final List<TileOverlayOptions> selectedOverlays = selectedLayer.getOverlays();
		for (int i = 0; i < selectedOverlays.size(); i++) {
			final TileOverlayOptions toOptions = selectedOverlays.get(i);

			if (toOptions != null) {
				// Overlays keep their list order with z-indexes in [0, 1): three overlays get 0,
				// 0.33 and 0.67, so all stay below the route polylines at z 1.5 and 2.
				toOptions.zIndex(((float) i) / (float) selectedOverlays.size());
				mTileOverlays.add(mMap.addTileOverlay(toOptions));
			}
		}

		if (adjustZoomLevel) {
			// This will call the zoom correction
			onCameraChange(mMap.getCameraPosition());
		}
	}

	/**
	 * Shows the copyright logo matching the selected layer and the given camera position.
	 * 
	 * @param position
	 *            The current camera position.
	 */
	private void setCopyright(final CameraPosition position) {
		// Show copyright logo for OSM MapType
		if (mMap.getMapType() == GoogleMap.MAP_TYPE_NONE) {
			// Only map type NONE, where tiles come from overlays, gets these logos. At zoom 6 or
			// less one fixed logo applies. Above that, only the three layer types in the condition
			// below, and only with OSM content, get region-dependent logos; other layers keep the
			// logo that organizeLayers set.
			if (position.zoom <= 6) {
				mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_naturalearth);
			} else {
				final MapLayer selectedLayer = mMapLayerContainer.getSelectedLayer();

				Log.e(getClass(), "containsOSMContent = " + selectedLayer.containsOSMContent());

				if (selectedLayer.containsOSMContent()
						&& (selectedLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_SUMMER
								|| selectedLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_WINTER || selectedLayer
								.getLayerType() == MapLayerType.SWISSTOPO)) {
					// Case only outdooractive and swisstopo
					int innerLogoId;
					int outerLogoId;

					// SWISSTOPO uses its own inner and outer logos; the two other layer types
					// share one pair.
					if (selectedLayer.getLayerType() == MapLayerType.SWISSTOPO) {
						innerLogoId = R.drawable.img_logo_swisstopo;
						outerLogoId = R.drawable.img_logo_openstreetmap_swisstopo;
					} else {
						innerLogoId = R.drawable.img_logo_outdooractive;
						outerLogoId = R.drawable.img_logo_outdooractive_osm;
					}

					// Below the layer's minimum zoom the plain OSM logo is used. Otherwise the
					// camera target is tested against the inner polygons first, then the outer
					// ones, and the first polygon that contains it decides the logo. A target in
					// none of them gets the plain OSM logo.
					if (position.zoom < selectedLayer.getMinZoom()) {
						mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
					} else {
						// Area polygons of given map type -> check if center of screen is contained in them
						final Polygon[] innerPolygons = MapPolygons.getInnerPolygons(selectedLayer.getLayerType());
						if (innerPolygons != null && innerPolygons.length > 0) {
							for (int i = 0; i < innerPolygons.length; i++) {
								if (innerPolygons[i].contains(position.target)) {
									mImageViewMapLogo.setBackgroundResource(innerLogoId);
									return;
								}
							}
						}

						final Polygon[] outerPolygons = MapPolygons.getOuterPolygons(selectedLayer.getLayerType());
						if (outerPolygons != null && outerPolygons.length > 0) {
							for (int i = 0; i < outerPolygons.length; i++) {
								if (outerPolygons[i].contains(position.target)) {
									mImageViewMapLogo.setBackgroundResource(outerLogoId);
									return;
								}
							}
						}

						// Set the base description for OSM map matching in the whole other area
						mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
					}
				}
			}
		}
	}

	@Override
	public void onCameraChange(final CameraPosition position) {
		// With overlay-only maps a fractional zoom is rounded and animated to: 12.4 rounds to 12.
		// That animation triggers a new callback whose integer zoom passes this check. Only
		// integer zooms reach the range and clustering logic.
		if (mMap.getMapType() == GoogleMap.MAP_TYPE_NONE && position.zoom != Math.ceil(position.zoom)) {
			//Force perfect integer zoom
			int intZoom = Math.round(position.zoom);
			mMap.animateCamera(CameraUpdateFactory.zoomTo(intZoom));
		} else {

			// If zoom changed -> check if zoom is inside the specified levels of the selected layer. If not jump to closest fitting level
			if (mCurrentZoom != position.zoom) {
				Log.e(getClass(), "Zoom changed: " + mCurrentZoom + " " + position.zoom);

				final MapLayer currentLayer = mMapLayerContainer.getSelectedLayer();
				final int minZoom = currentLayer.getMinZoomLayered();
				final int maxZoom = currentLayer.getMaxZoomLayered();

				Log.e(getClass(), "Zoomlevel layered: " + maxZoom + " " + minZoom);

				// An out-of-range zoom snaps to the nearer bound. With min 5 and max 18, zoom 19
				// gives 1 > -14 and picks 18, and zoom 3 gives -15 > 2, false, and picks 5.
				// Returning skips scale and clustering, which the callback from the animation then
				// handles.
				if (position.zoom > maxZoom || position.zoom < minZoom) {
					final int i = position.zoom - maxZoom > minZoom - position.zoom ? maxZoom : minZoom;
					mMap.animateCamera(CameraUpdateFactory.zoomTo(i));
					Log.e(getClass(), "Camera Animated.");
					return;
				}
			}

			// A real zoom change refreshes the scale and restarts clustering, because the cluster
			// distance depends on the zoom. The running task is told to stop and is cancelled with
			// interruption first.
			if (mCurrentZoom != position.zoom) {
				updateMapScaleTextView();
				mCurrentZoom = position.zoom;

				if (mSupportsClustering) {
					if (mClusterTask != null) {
						mClusterTask.interuptClustering();
						mClusterTask.cancel(true);
					}

					mClusterTask = new ClusterTask(mClusterables);
					mClusterTask.executeWrapped();
				}
			} else if (mClusterTask != null && mClusterTask.getStatus() != Status.RUNNING) {
				// Panning without a zoom change keeps the clusters. It adds markers for clusters
				// that came into view and removes those that left, keyed by cluster index. This is
				// skipped while a task still runs, because its onPostExecute makes the same pass.
				final VisibleRegion vr = mMap.getProjection().getVisibleRegion();

				for (int i = 0; i < mGeneratedClusters.size(); i++) {
					final QuadTreeNode cluster = mGeneratedClusters.get(i);
					if (vr.latLngBounds.contains(cluster.getClusterCenter())) {
						// Add marker
						if (!mVisibleMarkers.containsKey(i)) {
							mVisibleMarkers.put(i, mMap.addMarker(cluster.toMarkerOptions(getActivity())));
						}
					} else {
						// Remove marker
						if (mVisibleMarkers.containsKey(i)) {
							mVisibleMarkers.remove(i).remove();
						}
					}
				}
			}

			// Update logo
			setCopyright(position);
		}
	}

	// ********** UI RELATED ****************

	@Override
	public void onClick(final View v) {
		// Each check compares identity with a button field. The recording button fields are null
		// outside MODE_TRACKRECORDER and never match the non-null clicked view.
		if (v == mBtnLocation) {
			toggleTracking();
		}

		if (v == mBtnFullscreen) {
			toggleFullscreen();
		}

		if (v == mBtnCompass) {
			toggleCompassView();
		}

		if (v == mBtnLayer) {
			showLayerSelectionDialog();
		}

		if (v == mBtnTRStart) {
			// Start and resume need an enabled GPS provider and a TrackingTabActivity host. Pause
			// and stop go to the bound service and do nothing when no service is set.
			if (mLocationManagement.isGpsProviderEnabled()) {
				final TrackingTabActivity activity = (TrackingTabActivity) getActivity();
				activity.startTracking();
			} else {
				Toast.makeText(getActivity(), MyApplication.getAppContext().getString(R.string.GPS_nicht_verfuegbar),
						Toast.LENGTH_SHORT).show();
			}
		}

		if (v == mBtnTRPause) {
			if (mTrackRecorderService != null) {
				mTrackRecorderService.pauseTracking();
			}
		}

		if (v == mBtnTRResume) {
			if (mLocationManagement.isGpsProviderEnabled()) {
				final TrackingTabActivity activity = (TrackingTabActivity) getActivity();
				activity.resumeTracking();
			} else {
				Toast.makeText(getActivity(), MyApplication.getAppContext().getString(R.string.GPS_nicht_verfuegbar),
						Toast.LENGTH_SHORT).show();
			}
		}

		if (v == mBtnTRStop) {
			if (mTrackRecorderService != null) {
				mTrackRecorderService.stopTracking();
			}
		}

		if (v == mBtnTRAddImage) {
			final TrackingTabActivity activity = (TrackingTabActivity) getActivity();
			activity.createGPXImage();
		}

		if (v == mBtnTRAddWaypoint) {
			final TrackingTabActivity activity = (TrackingTabActivity) getActivity();
			activity.createGPXWaypoint();
		}
	}

	@Override
	public void onNewGPSLocation(final Location location) {
		// In both tracking modes the camera follows the fix but keeps its bearing, zoom and tilt,
		// so the rotation set by the sensor is not undone.
		if (mLocationTrackingMode != LocationTrackingMode.NONE) {
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
					.bearing(mMap.getCameraPosition().bearing).zoom(mMap.getCameraPosition().zoom)
					.tilt(mMap.getCameraPosition().tilt)
					.target(new LatLng(location.getLatitude(), location.getLongitude())).build()));
		}

		updateLocationDegreesTextView(location);
	}

	@Override
	public void onNewNetworkLocation(final Location location) {
		// Network fixes only update the coordinates text and never move the camera.
		updateLocationDegreesTextView(location);
	}

	@Override
	public void onInfoWindowClick(final Marker marker) {
		// The clicked object is found in this order: first the object of a directly drawn marker,
		// then, for a cluster marker, the first clusterable of the cluster at that marker's index.
		// A failed lookup in the second step is only printed.
		TourOrPoi clickedTourOrPoi = mMarkers.get(marker);

		if (clickedTourOrPoi == null) {
			for (final Entry<Integer, Marker> entry : mVisibleMarkers.entrySet()) {
				if (entry.getValue().equals(marker)) {
					try {
						clickedTourOrPoi = (TourOrPoi) mGeneratedClusters.get(entry.getKey()).getClusterables().get(0);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (clickedTourOrPoi != null) {
			// Tracks open the tracking activity with only a title; other objects open the details
			// activity with id, type and title.
			if (clickedTourOrPoi instanceof GPXTrack) {
				final Intent intent = new Intent(getActivity(), TrackingTabActivity.class);
				intent.putExtra("headerText", clickedTourOrPoi.getTitle());
				startActivity(intent);
			} else {

				final String objectId = clickedTourOrPoi.getId();
				final String type = clickedTourOrPoi.getType();
				final String title = clickedTourOrPoi.getTitle();

				final Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
				intent.putExtra("headerText", title);
				intent.putExtra("objectId", objectId);
				intent.putExtra("objectType", type);
				startActivity(intent);
			}
		} else if (mMapExtraMode == MapExtraMode.MODE_TOURPLANNER && !marker.getTitle().equals("")
				&& marker.getTitle().charAt(0) != ' ') {
			// In the tour planner a letter marker's title maps back to its waypoint index, so 'C'
			// minus 'A' gives 2, and that item is removed. Titles that start with a space belong
			// to start and step markers, and empty titles to other markers, so neither starts a
			// removal.
			final int index = marker.getTitle().charAt(0) - LoadRoutingTask.START_VALUE;
			new LoadRoutingTask().execute(LoadRoutingTask.TYPE_UPDATE_REMOVED_ITEM, index);
		}
	}

	@Override
	public void onNewListData(final List<TourOrPoi> newListData, final boolean rememberUIState) {
		// A null or empty list leaves the map as it is.
		if (newListData != null && newListData.size() > 0) {

			// Clear all old polylines and markers
			Iterator<Polyline> iteratorPolyline = mPolylines.iterator();
			while (iteratorPolyline.hasNext()) {
				final Polyline polyline = iteratorPolyline.next();
				polyline.remove();
			}
			mPolylines.clear();

			Iterator<Marker> iterator = mMarkers.keySet().iterator();
			while (iterator.hasNext()) {
				final Marker marker = iterator.next();
				marker.remove();
			}
			mMarkers.clear();

			// Sentinel bounds outside the valid coordinate ranges, so the first valid point
			// replaces them.
			double minLatitude = 81;
			double maxLatitude = -81;
			double minLongitude = 181;
			double maxLongitude = -181;

			mClusterables = new ArrayList<IClusterable>();

			Iterator<TourOrPoi> iteratorTourOrPoi = newListData.iterator();

			while (iteratorTourOrPoi.hasNext()) {
				final TourOrPoi top = iteratorTourOrPoi.next();
				final double latitude = top.getLatitude();
				final double longitude = top.getLongitude();

				// Points with a zero latitude or longitude, or with NaN, are logged and left out
				// of both the bounds and the clusterables.
				if (latitude != 0 && longitude != 0 && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
					if (minLatitude > latitude) {
						minLatitude = latitude;
					}

					if (maxLatitude < latitude) {
						maxLatitude = latitude;
					}

					if (minLongitude > longitude) {
						minLongitude = longitude;
					}

					if (maxLongitude < longitude) {
						maxLongitude = longitude;
					}
					mClusterables.add(top);
				} else {
					Log.d(getClass(), "Invalid coordinates: " + top.getTitle() + " (id=" + top.getId() + ")");
				}
			}

			// The camera moves only when the points span a range in both directions. A single
			// point, or points on one meridian or one parallel, leave the camera in place, and
			// clustering then waits for the next zoom change.
			if (minLatitude < maxLatitude && minLongitude < maxLongitude) {
				// The bounds are fitted into 80% of the screen height and the full width, with 20
				// px padding.
				final int height = (int) ((float) getResources().getDisplayMetrics().heightPixels * 0.80f);
				final int width = getResources().getDisplayMetrics().widthPixels;

				// Reset the zoom so the camera change listener starts the clustering
				mCurrentZoom = -1;

				// Moves camera to bounds
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude,
						minLongitude), new LatLng(maxLatitude, maxLongitude)), width, height, 20));
			}
		}
	}

	@Override
	public void onNewDetailedData(final DetailedTourOrPoi newDetailed) {
		if (newDetailed != null) {
			// A new detail request is ignored while an earlier load is still running and has not
			// been cancelled.
			if (mLoadDetailsTask == null || mLoadDetailsTask.getStatus() != AsyncTask.Status.RUNNING
					|| mLoadDetailsTask.isCancelled()) {

				// Clear polylines and markers
				Iterator<Polyline> iteratorPolyline = mPolylines.iterator();
				while (iteratorPolyline.hasNext()) {
					final Polyline polyline = iteratorPolyline.next();
					polyline.remove();
				}
				mPolylines.clear();

				Iterator<Marker> iterator = mMarkers.keySet().iterator();
				while (iterator.hasNext()) {
					final Marker marker = iterator.next();
					marker.remove();
				}
				mMarkers.clear();

				mLoadDetailsTask = new LoadDetailsTask();

				mLoadDetailsTask.executeWrapped(newDetailed);
			}
		}
	}

	@Override
	public void onMarkerDrag(final Marker marker) {
		// Currently no implementation needed
	}

	@Override
	public void onMarkerDragEnd(final Marker marker) {
		// The dropped marker's title carries its letter, which LoadRoutingTask turns back into the
		// item index of the waypoint to update.
		marker.hideInfoWindow();
		final Location l = new Location("TMP");
		l.setLatitude(marker.getPosition().latitude);
		l.setLongitude(marker.getPosition().longitude);
		new LoadRoutingTask().executeWrapped(LoadRoutingTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, marker.getTitle(), l);
	}

	@Override
	public void onMarkerDragStart(final Marker marker) {
		if (mVibrator != null) {
			mVibrator.vibrate(200);
		}
	}

	@Override
	public void onMapLongClick(final LatLng point) {
		// Builds an marker to a given position
		if (mVibrator != null) {
			mVibrator.vibrate(200);
		}

		final Location location = new Location("TMP");
		location.setLatitude(point.latitude);
		location.setLongitude(point.longitude);

		// The new letter continues after the existing waypoints. With two items stored, 'A' + 2
		// gives 'C', so LoadRoutingTask gets index 2; that is not below the size of 2, so the item
		// is appended.
		char markerLetter = (char) (LoadRoutingTask.START_VALUE + RoutingContainer.instance().getItemsSize());

		final MarkerOptions markerOptions = new MarkerOptions();
		final String title = Character.toString(markerLetter);
		markerOptions.title(title);
		markerOptions.position(point);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(title)));
		markerOptions.draggable(true);

		// The marker is added at once with a null object, so it shows before geocoding finishes.
		// LoadRoutingTask later finds it by title and sets its snippet and position.
		mMarkers.put(mMap.addMarker(markerOptions), null);

		new LoadRoutingTask().executeWrapped(LoadRoutingTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, title, location);
	}

	@Override
	public View getInfoContents(final Marker marker) {
		// Used only in the tour planner. Markers show their title and snippet. For titles that
		// start with a space, which are start and step markers, the delete icon is hidden, because
		// onInfoWindowClick removes only letter markers.
		final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.gmap_routing_infowindow, null);

		final TextView title = (TextView) layout.findViewById(R.id.routingInfoWindowTitle);
		title.setText(marker.getTitle());

		final TextView description = (TextView) layout.findViewById(R.id.routingInfoWindowDescription);
		description.setText(marker.getSnippet());

		if (marker.getTitle().charAt(0) == ' ') {
			final ImageView delete = (ImageView) layout.findViewById(R.id.routingInfoWindowDelete);
			delete.setVisibility(View.GONE);
		}

		return layout;
	}

	@Override
	public View getInfoWindow(final Marker marker) {
		// An empty title gets an empty view as the whole window, so the map never calls
		// getInfoContents, which reads the first character and needs a non-empty title. Any other
		// title returns null, and the default frame wraps getInfoContents.
		return (marker.getTitle().equals("")) ? LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null)
				: null;
	}

	@Override
	public void onTick(final int passedSeconds) {
		// do nothing
	}

	/**
	 * Changes the button layout.
	 */
	@Override
	public void onRecordingStatusChanged(final RecordingStatus newStatus) {
		// Buttons per status: STOPPED shows only start, STARTED shows only pause, and PAUSED shows
		// stop and resume. Image and waypoint buttons are disabled on STOPPED and enabled on
		// STARTED only once a track point exists; PAUSED leaves them as they are.
		switch (newStatus) {
			case STOPPED:
				mBtnTRStart.setVisibility(View.VISIBLE);
				mBtnTRPause.setVisibility(View.GONE);
				mBtnTRStop.setVisibility(View.GONE);
				mBtnTRResume.setVisibility(View.GONE);
				mBtnTRAddImage.setEnabled(false);
				mBtnTRAddWaypoint.setEnabled(false);
				break;
			case STARTED:
				mBtnTRStart.setVisibility(View.GONE);
				mBtnTRPause.setVisibility(View.VISIBLE);
				mBtnTRStop.setVisibility(View.GONE);
				mBtnTRResume.setVisibility(View.GONE);

				if (mTrackRecorderService != null && mTrackRecorderService.getLastTrackPoint() != null) {
					mBtnTRAddImage.setEnabled(true);
					mBtnTRAddWaypoint.setEnabled(true);
				}
				break;
			case PAUSED:
				mBtnTRStart.setVisibility(View.GONE);
				mBtnTRPause.setVisibility(View.GONE);
				mBtnTRStop.setVisibility(View.VISIBLE);
				mBtnTRResume.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onNewTrackData(final GPXTrack newTrackData) {
		// Uses the same gating as onNewDetailedData; the GPXTrack goes into LoadDetailsTask as its
		// DetailedTourOrPoi input.
		if (newTrackData != null) {
			if (mLoadDetailsTask == null || mLoadDetailsTask.getStatus() != AsyncTask.Status.RUNNING
					|| mLoadDetailsTask.isCancelled()) {

				// Clear polylines and markers
				Iterator<Polyline> iteratorPolyline = mPolylines.iterator();
				while (iteratorPolyline.hasNext()) {
					final Polyline polyline = iteratorPolyline.next();
					polyline.remove();
				}
				mPolylines.clear();

				Iterator<Marker> iterator = mMarkers.keySet().iterator();
				while (iterator.hasNext()) {
					final Marker marker = iterator.next();
					marker.remove();
				}
				mMarkers.clear();

				Log.e(getClass(), "onNewTrackData()");
				mLoadDetailsTask = new LoadDetailsTask();
				mLoadDetailsTask.executeWrapped(newTrackData);
			}
		}
	}

	@Override
	public void onNewTrackPoint(final Vector<Location> trackPoints, final Location newTrackPoint) {
		// The first point of a recording enables adding images and waypoints.
		if (trackPoints.size() == 1) {
			mBtnTRAddImage.setEnabled(true);
			mBtnTRAddWaypoint.setEnabled(true);
		}

		// Convert all tracking points to LatLng and draw the line on the map for visualisation
		final ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
		for (final Location l : trackPoints) {
			latLngs.add(new LatLng(l.getLatitude(), l.getLongitude()));
		}
		// The whole track replaces the points of the first polyline only. If no polyline has been
		// drawn yet, the recorded points are not shown.
		if (mPolylines.size() > 0) {
			mPolylines.get(0).setPoints(latLngs);
			mPolylines.get(0).setVisible(true);
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Clusters are only displayed when the title AND snippet are null
		if (mSupportsClustering && marker.getTitle() == null && marker.getSnippet() == null) {
			// Try to be smart and automatically zoom to the cluster
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mMap.getCameraPosition().zoom
					+ 1), 200, null);
			// Consuming the click stops the info window from opening; the camera zooms one level
			// deeper onto the cluster over 200 ms.
			return true;
		}

		// Other markers fall back to the default handling, which opens their info window.
		return false;
	}

	@Override
	public IDetailListFragment.DetailListTabType getTabType() {
		return IDetailListFragment.DetailListTabType.MAP;
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		// The inflated menu holds the save item that onActionItemClicked handles.
		mode.getMenuInflater().inflate(R.menu.mapactivity_actionmode_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		// Returning false reports that the menu does not change after it is created.
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final com.actionbarsherlock.view.MenuItem item) {
		// Save reads the area from the MapSavingView stored as the tag in enableActionMode and
		// hands it to the host, which must be a GMapActivity. Every item ends the action mode,
		// which leads to disableActionMode through onDestroyActionMode.
		if (item.getItemId() == R.id.mapactivity_actionmode_save) {
			final LatLngBounds bounds = ((MapSavingView) mode.getTag()).getSavingArea();
			((GMapActivity) getActivity()).startOfflineSaving(bounds);
		}

		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		disableActionMode();
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// Do nothing
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Readings are ignored unless the fragment is resumed, no first rotation animation is
		// running, the mode is TRACK_N_ROTATE and a map exists.
		if (isResumed()) {
			if (mSensorAnimationLock == null || !mSensorAnimationLock) {
				if (mLocationTrackingMode == LocationTrackingMode.TRACK_N_ROTATE && mMap != null) {
					// Request a recalculation of the degree according to the orientation of display and store the latest degree
					final int rotatedDegree = OrientationUtils.getRotatedDegree(getSherlockActivity(),
							event.values[0]);

					// If no position is available then use actual camera position otherwise initial position
					final Location location = mLocationManagement.getLastKnownLocation();
					// Centers on the last fix, or keeps the current camera target when there is
					// none.
					final LatLng center;
					if (location == null) {
						center = mMap.getCameraPosition().target;
					} else {
						center = new LatLng(location.getLatitude(), location.getLongitude());
					}

					final CameraPosition cameraPosition = CameraPosition.builder().bearing(rotatedDegree)
							.zoom(mMap.getCameraPosition().zoom).target(center).build();

					// The first reading after entering rotate mode stops any camera animation and
					// rotates smoothly over 500 ms; the course indicator appears only after that
					// animation finishes. Later readings move the camera directly, so the rotation
					// keeps up with the sensor.
					if (mSensorAnimationLock == null) {
						mSensorAnimationLock = true;

						// Stop the current running animation to switch to new Animation
						mMap.stopAnimation();
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500,
								new CancelableCallback() {

									@Override
									public void onFinish() {
										mSensorAnimationLock = false;
										mImageTrackingCourse.setVisibility(View.VISIBLE);
									}

									@Override
									public void onCancel() {
										mSensorAnimationLock = false;
									}
								});
					} else {
						// Stop the current running animation to apply immediately the change of rotation
						mMap.stopAnimation();
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
			}
		}
	}

	/**
	 * Host activities implementing this are told when fullscreen is toggled. toggleFullscreen
	 * casts the activity to this type without a check.
	 */
	public interface MapFragmentContainerHolder {
		void onFragmentFullscreenToggled(final boolean fullscreenEnabled);
	}

	// ********** HELPER CLASSES ****************

	private class ClusterTask extends AsyncTask<Void, Object, Void> implements ClusteringListener {
		/**
		 * Built off the UI thread from the projection and camera captured in onPreExecute, because
		 * map calls must run on the UI thread. Clusters arrive one by one through
		 * onClusterGenerated and publishProgress, so markers appear while clustering is still
		 * running.
		 */
		private QuadTreeNode mQuadTree;
		private List<IClusterable> mClusterables;
		/**
		 * True when clustering applies at the captured zoom; otherwise every object gets its own
		 * marker.
		 */
		private boolean mShowClusters;

		private Projection mProjection;
		private CameraPosition mCameraPosition;

		// A random dummy object for signaling an interuption
		private Object mRecursionStopper = null;

		public ClusterTask(final List<IClusterable> clusterables) {
			mClusterables = clusterables;
		}

		/**
		 * From API 11 on, execute runs tasks one after another, so the thread pool is used to let
		 * this task run alongside other AsyncTasks.
		 */
		public void executeWrapped(final Void... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			// Remove old markers
			Iterator<Marker> iterator = mMarkers.keySet().iterator();

			// Every earlier marker and cluster is cleared, mMarkers included, so stale objects
			// never mix with the new clustering.
			while (iterator.hasNext()) {
				final Marker marker = iterator.next();
				marker.remove();
			}
			mMarkers.clear();

			// Remove old clusters
			final Iterator<Entry<Integer, Marker>> iter = mVisibleMarkers.entrySet().iterator();
			while (iter.hasNext()) {
				final Entry<Integer, Marker> entry = iter.next();
				entry.getValue().remove();
			}
			mVisibleMarkers.clear();
			mGeneratedClusters.clear();

			// Projection and camera are captured here on the UI thread for doInBackground to use.
			mProjection = mMap.getProjection();
			mCameraPosition = mMap.getCameraPosition();
			// Clustering applies only below one level under the layer's maximum zoom. With a
			// maximum of 18, zoom 16.9 clusters and zoom 17 shows single markers.
			mShowClusters = mMap.getCameraPosition().zoom < mMapLayerContainer.getSelectedLayer().getMaxZoomLayered() - 1;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			Log.e(getClass(), " objects size: " + params.length + " ");
			// The cluster distance is one and a half cluster marker widths, so a 40 px marker
			// gives 60 px. The screen points (0,0) and (60,60) are converted to coordinates, and
			// the absolute difference of their LatLngE6 longitudes becomes the span passed to the
			// quadtree.
			final int markerWidth = (int) (MarkerIconFactory.getClusterMarkerWidth() * 1.5f);

			final LatLng latLng = mProjection.fromScreenLocation(new Point(0, 0));
			final LatLng latLngMarker = mProjection.fromScreenLocation(new Point(markerWidth, markerWidth));
			final LatLngE6 latLngE6 = new LatLngE6(latLng);
			final LatLngE6 latLngE6Marker = new LatLngE6(latLngMarker);
			final int lonSpan;

			if (latLngE6.longitude > latLngE6Marker.longitude) {
				lonSpan = latLngE6.longitude - latLngE6Marker.longitude;
			} else {
				lonSpan = latLngE6Marker.longitude - latLngE6.longitude;
			}

			Log.e(getClass(), "MarkerWidth = " + markerWidth + " , LonSpan " + lonSpan);

			if (mShowClusters) {
				// Clustering
				// Create ClusterNode Tree by inserting all of the elements
				mQuadTree = new QuadTreeNode(QuadTreeNode.WHOLE_WORLD);

				// Generate clusters asynchronly for interaction
				final List<QuadTreeNode> clusters = mQuadTree.createClusters(mClusterables, lonSpan, new LatLngE6(
						mCameraPosition.target), this, mRecursionStopper);

				// The generated clusters are already published via onClusterGenerated

				Log.e(getClass(), "Generated " + clusters.size() + " clusters");
			} else {
				// No clustering -> just render all markers without center calculation
				for (final IClusterable clusterable : mClusterables) {
					// Doesn't create clusters but rather returns object wrapped and then toMarkerOptions() is called
					// -> one marker of one single clusterable object
					final QuadTreeNodeWrapper wrapper = new QuadTreeNodeWrapper(clusterable);
					// onProgressUpdate casts the wrapper to QuadTreeNode, so each object is
					// handled like a one-item cluster with its own marker.
					publishProgress(wrapper);
				}
				Log.e(getClass(), "Added points without clustering");
			}

			Log.e(getClass(), "CLUSTERING DONE");
			return null;
		}

		/**
		 * Gives mRecursionStopper a new object. onCameraChange calls this just before
		 * cancel(true).
		 */
		public void interuptClustering() {
			mRecursionStopper = new Object();
		}

		@Override
		protected void onProgressUpdate(final Object... params) {
			// Each published node is appended to mGeneratedClusters. If its center lies in the
			// captured visible region, a marker is added under the node's index, which equals the
			// list size before the append.
			if (!isCancelled()) {
				final QuadTreeNode clusterNode = (QuadTreeNode) params[0];

				if (mProjection.getVisibleRegion().latLngBounds.contains(clusterNode.getClusterCenter())) {
					mVisibleMarkers
							.put(mGeneratedClusters.size(), mMap.addMarker(clusterNode.toMarkerOptions(getActivity())));
				}

				mGeneratedClusters.add(clusterNode);
			}
		}

		@Override
		public void onPostExecute(final Void result) {
			// Calculating all the visible markers for current view
			final VisibleRegion vr = mMap.getProjection().getVisibleRegion();

			// The final pass checks against the current region, which may differ from the captured
			// one if the user panned during clustering. It adds missing markers and removes those
			// now off screen.
			for (int i = 0; i < mGeneratedClusters.size(); i++) {
				final QuadTreeNode cluster = mGeneratedClusters.get(i);
				if (vr.latLngBounds.contains(cluster.getClusterCenter())) {
					// Add marker
					if (!mVisibleMarkers.containsKey(i)) {
						mVisibleMarkers.put(i, mMap.addMarker(cluster.toMarkerOptions(getActivity())));
					}
				} else {
					// Remove marker
					if (mVisibleMarkers.containsKey(i)) {
						mVisibleMarkers.remove(i).remove();
					}
				}
			}
		}

		@Override
		public void onClusterGenerated(final QuadTreeNode cluster) {
			// Called by the quadtree inside createClusters on the background thread; publishing
			// hands the node over to the UI thread.
			if (!isCancelled()) {
				publishProgress(cluster);
			}
		}

	}

	/**
	 * Draws one detailed object. A tour with geometry gets a start marker, route polylines, linked
	 * POI markers and any GPX waypoints, and a GPX template adds its own line; other objects get a
	 * single marker. doInBackground sends options as publishProgress(code, options, object),
	 * onProgressUpdate adds them on the UI thread, and the min and max fields collect the bounds
	 * that UPDATE_LAST_POLYLINE zooms to.
	 */
	private class LoadDetailsTask extends AsyncTask<DetailedTourOrPoi, Object, Object> {
		/**
		 * Codes sent in params[0] of publishProgress. UPDATE_LAST_POLYLINE also fits the camera to
		 * the bounds gathered so far, so it must be sent last, after all coordinates have been
		 * read.
		 */
		private static final int UPDATE_POLYLINE = 1;
		private static final int UPDATE_MARKER = 2;
		private static final int UPDATE_LAST_POLYLINE = 3;

		/**
		 * These start outside the valid coordinate ranges, so the first point read replaces them.
		 */
		private double minLatitude = 81;
		private double maxLatitude = -81;
		private double minLongitude = 181;
		private double maxLongitude = -181;

		/**
		 * Travel mode drawable id of each public transport step, in order; polyline j takes its
		 * color from colors.get(j).
		 */
		private ArrayList<Integer> colors = new ArrayList<Integer>();

		public void executeWrapped(final DetailedTourOrPoi... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(final DetailedTourOrPoi... params) {
			final DetailedTourOrPoi objectData = params[0];
			// May be null; it is passed unchanged to getRoundedDistanceString for every distance
			// snippet.
			final Location currentLocation = mLocationManagement.getLastKnownLocation();
			final String distancePrefix = getString(R.string.Entfernung__);

			// If an detailed object data is a tour then diplay the geometry and the starting position otherwise only the position
			if (DetailedTourOrPoiType.isTour(objectData.getType())) {
				// Draw the geometry if possible
				final String geometry = objectData.getGeometry();

				// A tour without geometry gets no start marker, route or linked POIs; only the
				// template part below can still draw a line.
				if (geometry != null) {
					final double startLatitude;
					final double startLongitude;

					// Tours always have the start position set for the first element
					startLatitude = objectData.getLatitude();
					startLongitude = objectData.getLongitude();

					// Add starting marker
					final MarkerOptions markerOptions = new MarkerOptions();
					// The leading space marks this as a non-letter marker for the space checks in
					// getInfoContents and onInfoWindowClick.
					final String startTitle = " " + getString(R.string.Startpunkt_der_Tour) + " ";

					markerOptions.title(startTitle);
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.tour_start));
					markerOptions.position(new LatLng(startLatitude, startLongitude));
					final Location startLocation = new Location("TourOrPoi");
					startLocation.setLatitude(startLatitude);
					startLocation.setLongitude(startLongitude);
					markerOptions.snippet(distancePrefix.concat(" ").concat(
							GMapActivity.getRoundedDistanceString(currentLocation, startLocation)));
					publishProgress(UPDATE_MARKER, markerOptions, null);

					// Check what type of tour it is
					if (objectData.getRoutingContainer() == null
							|| objectData.getRoutingContainer().getPositionsOfOepnvItems().size() <= 0) {
						// Default polyline
						PolylineOptions polylineOptions = new PolylineOptions();

						// Z-Index puts polyline above the tile overlays
						polylineOptions.zIndex(2);
						// Tours without public transport items draw one polyline in the object's
						// own color.
						polylineOptions.color(objectData.getPolylineColor());

						// The geometry is space-separated "lon,lat" pairs, longitude first, as the
						// index use below shows.
						String[] coordinates = geometry.split(" ");
						int dismissFactor;
						// Long geometries are thinned by keeping every n-th point. 3500 points
						// give n = 3 and indexes 0, 3, ..., 3498, which is 1167 points; 1000
						// points or fewer are all kept.
						if (coordinates.length > 1000) {
							// Reduce number of coordinates to about 1000
							dismissFactor = coordinates.length / 1000;
						} else {
							dismissFactor = 1;
						}

						for (int i = 0; i * dismissFactor < coordinates.length && !isCancelled(); i++) {
							String[] values = coordinates[i * dismissFactor].split(",");
							double latitude = Double.valueOf(values[1]);
							double longitude = Double.valueOf(values[0]);
							minLatitude = (minLatitude > latitude) ? latitude : minLatitude;
							maxLatitude = (maxLatitude < latitude) ? latitude : maxLatitude;
							minLongitude = (minLongitude > longitude) ? longitude : minLongitude;
							maxLongitude = (maxLongitude < longitude) ? longitude : maxLongitude;
							polylineOptions.add(new LatLng(latitude, longitude));
						}

						publishProgress(UPDATE_LAST_POLYLINE, polylineOptions);
					} else {
						// With public transport items, each step of every routing result gets a
						// marker at its start, and the geometry is split into one colored polyline
						// per step.
						final RoutingContainer routingContainer = objectData.getRoutingContainer();
						final Collection<RoutingResult> results = routingContainer.getResultValues();

						// A round tour's return leg (key -1) comes first in the results and starts at the last item.
						int l = routingContainer.getResult(-1) != null ? routingContainer.getItemsSize() - 1 : 0;
						// l is the waypoint index where the current result starts and advances
						// modulo the item count after each result. With 3 items and a return leg,
						// the results start at items 2, 0 and 1.
						for (final RoutingResult result : results) {
							// Only the first leg of the first route in each result is read.
							final ArrayList<Step> steps = result.getRoutes().get(0).getLegs().get(0).getSteps();

							int k = 0;
							for (final Step step : steps) {
								final MarkerOptions stepMarkerOptions = new MarkerOptions();
								// Step markers are titled with the travel line, or with the
								// network's travel mode name when the line is empty, and padded
								// with spaces.
								String title = step.getTravel_line();
								if (title == null || title.equals("")) {
									title = RoutingNetwork.getNetworkByName(objectData.getRoutingNetwork())
											.getTravelMode().getName();
								}
								stepMarkerOptions.title(" " + title + " ");
								// Anchored near the icon's top-left corner, so that corner sits on
								// the step's start.
								stepMarkerOptions.anchor(0.05f, 0.05f);

								String from = null;
								String to = null;

								// The first step starts at waypoint l. The last step ends at the
								// next waypoint, or at item 0 on a round tour's return leg.
								// Names not set here come from getMentz_info.
								if (k == 0) {
									from = DnDListAdapter.convertAddressToString(routingContainer.getItem(l));
								} else if (k == steps.size() - 1) {
									// Last element
									if (l + 1 >= routingContainer.getItemsSize()) {
										to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
									} else {
										to = DnDListAdapter.convertAddressToString(routingContainer.getItem(l + 1));
									}
								}

								if (step.getMentz_info() != null) {
									if (from == null) {
										from = step.getMentz_info().getFrom().getName();
									}

									if (to == null) {
										to = step.getMentz_info().getTo().getName();
									}

									stepMarkerOptions
											.snippet(MyApplication.getAppContext().getResources()
													.getString(R.string.von)
													+ " "
													+ from
													+ "\n"
													+ MyApplication.getAppContext().getResources()
															.getString(R.string.bis) + " " + to);
								} else {
									// Without step details the snippet spans the whole leg and
									// wraps to item 0 after the last item; with 3 items and l = 2
									// it reads from item 2 to item 0.
									stepMarkerOptions.snippet(MyApplication.getAppContext().getResources()
											.getString(R.string.von)
											+ " "
											+ DnDListAdapter.convertAddressToString(routingContainer.getItem(l))
											+ "\n"
											+ MyApplication.getAppContext().getResources().getString(R.string.bis)
											+ " "
											+ DnDListAdapter.convertAddressToString(routingContainer.getItem((l + 1)
													% routingContainer.getItemsSize())));
								}

								stepMarkerOptions.draggable(false);
								stepMarkerOptions.position(new LatLng(step.getStart_location().getLat(), step
										.getStart_location().getLng()));
								Log.d(getClass(), "TravelMode: " + step.getTravel_mode());
								// -1 means there is no drawable for the travel mode, and the
								// network's default icon is used. The raw value still goes into
								// colors for the polyline color.
								final int i = Routing.getTravelModeDrawable(step.getTravel_mode());
								colors.add(i);
								if (i == -1) {
									stepMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
											.decodeResource(MyApplication.getAppContext().getResources(), Routing
													.getDefaultTravelModeDrawable(objectData.getRoutingNetwork()))));
								} else {
									stepMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
											.decodeResource(MyApplication.getAppContext().getResources(), i)));
								}

								publishProgress(UPDATE_MARKER, stepMarkerOptions, null);

								k++;
							}

							l = (l + 1) % routingContainer.getItemsSize();
						}

						// sizes holds an exclusive end index into coordinates for each step. Each
						// segment starts at the last index the previous one read, so adjacent
						// polylines share their joining point; sizes 4 and 9 give points 0–3, then
						// 3–8.
						String[] coordinates = geometry.split(" ");
						final ArrayList<Integer> sizes = Routing.getRoutingStepSizes(routingContainer);
						int help = 0;
						for (int j = 0; j < sizes.size(); j++) {
							PolylineOptions polylineOptions = new PolylineOptions();
							// Z-Index puts polyline above the tile overlays
							polylineOptions.zIndex(2);
							polylineOptions.color(Routing.getPolyLineColor(colors.get(j)));

							for (int i = help; i < sizes.get(j); i++) {
								String[] values = coordinates[i].split(",");
								double latitude = Double.valueOf(values[1]);
								double longitude = Double.valueOf(values[0]);
								minLatitude = (minLatitude > latitude) ? latitude : minLatitude;
								maxLatitude = (maxLatitude < latitude) ? latitude : maxLatitude;
								minLongitude = (minLongitude > longitude) ? longitude : minLongitude;
								maxLongitude = (maxLongitude < longitude) ? longitude : maxLongitude;
								polylineOptions.add(new LatLng(latitude, longitude));
								help = i;
							}

							// Only the last segment is sent as UPDATE_LAST_POLYLINE, so the camera
							// fits the bounds once, after every segment has been read.
							if (j == sizes.size() - 1) {
								publishProgress(UPDATE_LAST_POLYLINE, polylineOptions);
							} else {
								publishProgress(UPDATE_POLYLINE, polylineOptions);
							}
						}
					}

					// Get the connected pois data
					final OAApiV1 api = OAApiV1.instance(getActivity());
					// Linked POIs come from internal storage where possible. Ids missing there are
					// collected, fetched from the web in batches and cached.
					final Pois pois = objectData.getPois();
					if (pois != null) {
						final ArrayList<Poi> poi = pois.getPoi();
						if (poi != null) {
							String idList = new String("");

							final Set<DetailedTourOrPoi> linkedPois = new HashSet<DetailedTourOrPoi>();
							for (int i = 0; i < poi.size() && !isCancelled(); i++) {
								final Poi poiItem = poi.get(i);
								if (poiItem != null) {
									final String id = poiItem.getId();

									// Internal storage is prior
									if (id != null) {
										// Any exception, such as the id not being in storage, puts
										// the id on the list for the web request.
										try {
											final DetailedTourOrPoi linkedPoi = api
													.receiveDetailedGsonFromInternalStorage(id);
											linkedPois.add(linkedPoi);
										} catch (final Exception e) {
											// Fill up, ids not found in internal storage
											if (idList.length() > 0) {
												idList = idList.concat("," + id);
											} else {
												idList = idList.concat(id);
											}
										}
									}
								}

								// Flushes after every tenth item and after the last one, so 25
								// POIs flush at i = 9, 19 and 24. Each flush fetches the collected
								// ids, adds markers for all POIs gathered in this batch and resets
								// both collections.
								if (i == poi.size() - 1 || (i + 1) % 10 == 0) {
									// Query the web in blocks of 10 ids and fill up temporary storage
									if (idList.length() > 0) {
										final Set<DetailedTourOrPoi> fromWeb = api
												.receiveDetailedTourOrPoisFromWeb(idList);

										// Cache them in the internal storage
										api.cacheDetailedGsonsToInternalStorage(fromWeb, 10);

										linkedPois.addAll(fromWeb);
									}

									// Add the markers
									for (final TourOrPoi linkedPoi : linkedPois) {
										if (linkedPoi != null) {
											final double latitude = linkedPoi.getLatitude();
											final double longitude = linkedPoi.getLongitude();

											// Avoid markers with Lat/Lng 0/0
											if (latitude != 0 && longitude != 0) {
												final MarkerOptions tmpMarkerOptions = new MarkerOptions();
												final Location location = new Location("TourOrPoi");
												location.setLatitude(latitude);
												location.setLongitude(longitude);
												tmpMarkerOptions.position(new LatLng(latitude, longitude));
												tmpMarkerOptions.title(linkedPoi.getTitle());
												tmpMarkerOptions.snippet(distancePrefix.concat(" ").concat(
														GMapActivity.getRoundedDistanceString(currentLocation,
																location)));
												tmpMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(linkedPoi
														.getIconName()));
												// POI markers keep their object, so
												// onInfoWindowClick can open the POI's details.
												publishProgress(UPDATE_MARKER, tmpMarkerOptions, linkedPoi);
											}
										}
									}

									// Reset
									idList = new String("");
									linkedPois.clear();
								}
							}
						}
					}

					// GPX waypoints get the generic category icon and no linked object.
					if (objectData instanceof GPXTrack) {
						final ArrayList<GPXWaypoint> items = ((GPXTrack) objectData).getGpxItems();
						if (items != null) {
							for (int i = 0; i < items.size() && !isCancelled(); i++) {
								final GPXWaypoint item = items.get(i);

								final MarkerOptions tmpMarkerOptions = new MarkerOptions();
								final Location location = new Location("GPXImage");
								location.setLatitude(item.getLatitude());
								location.setLongitude(item.getLongitude());

								tmpMarkerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
								tmpMarkerOptions.title(item.getTitle());
								tmpMarkerOptions.snippet(distancePrefix.concat(" ").concat(
										GMapActivity.getRoundedDistanceString(currentLocation, location)));
								tmpMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(null));
								publishProgress(UPDATE_MARKER, tmpMarkerOptions, null);
							}
						}
					}
				}

				/***********************************************************************************************/
				/************************** DISPLAY TEMPLATE GPX TRACK *****************************************/
				/***********************************************************************************************/

				if (objectData instanceof GPXTrack) {
					// The template is drawn for GPX tracks whether or not a tour geometry exists.
					final GPXTrack gpxTrack = (GPXTrack) objectData;

					// Draw the template if possible
					if (gpxTrack.getGeometryTemplate() != null) {
						PolylineOptions polylineOptions = new PolylineOptions();

						// Z-Index puts the template below the tour polyline
						polylineOptions.zIndex(1.5f);
						polylineOptions.color(Color.argb(200, 50, 50, 255));
						String[] coordinates = gpxTrack.getGeometryTemplate().split(" ");
						int dismissFactor;

						if (coordinates.length > 1000) {
							// Reduce number of coordinates to about 1000
							dismissFactor = coordinates.length / 1000;
						} else {
							dismissFactor = 1;
						}

						for (int i = 0; i * dismissFactor < coordinates.length && !isCancelled(); i++) {
							final String[] values = coordinates[i * dismissFactor].split(",");
							final double latitude = Double.valueOf(values[1]);
							final double longitude = Double.valueOf(values[0]);

							// Only use the template for the bounds if there is no tour geometry
							if (objectData.getGeometry() == null) {
								minLatitude = (minLatitude > latitude) ? latitude : minLatitude;
								maxLatitude = (maxLatitude < latitude) ? latitude : maxLatitude;
								minLongitude = (minLongitude > longitude) ? longitude : minLongitude;
								maxLongitude = (maxLongitude < longitude) ? longitude : maxLongitude;
							}

							polylineOptions.add(new LatLng(latitude, longitude));
						}

						// Without a tour geometry the template is the only line, so it carries the
						// camera fit. Otherwise it is added without moving the camera, because the
						// tour polyline already fits the view.
						if (objectData.getGeometry() == null) {
							publishProgress(UPDATE_LAST_POLYLINE, polylineOptions);
						} else {
							publishProgress(UPDATE_POLYLINE, polylineOptions);
						}
					}
				}
			} else {
				// Objects that are not tours get one marker at their position when both
				// coordinates are non-zero. onPostExecute then zooms to that marker, because no
				// polyline exists.
				final double latitude = objectData.getLatitude();
				final double longitude = objectData.getLongitude();

				// Avoid invalid coordinates
				if (latitude != 0 && longitude != 0) {
					minLatitude = latitude;
					minLongitude = longitude;

					final MarkerOptions markerOptions = new MarkerOptions();
					final Location tourOrPoiLocation = new Location("tourOrPoi");
					tourOrPoiLocation.setLatitude(latitude);
					tourOrPoiLocation.setLongitude(longitude);
					markerOptions.title(objectData.getTitle());
					markerOptions.snippet(distancePrefix.concat(" ".concat(GMapActivity.getRoundedDistanceString(
							currentLocation, tourOrPoiLocation))));
					markerOptions.position(new LatLng(latitude, longitude));
					markerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(objectData.getIconName()));

					publishProgress(UPDATE_MARKER, markerOptions, null);
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(final Object... params) {
			// params[0] is the update code; for markers params[2] is the linked object or null.
			final int update = (Integer) params[0];

			switch (update) {
				case UPDATE_POLYLINE:
					mPolylines.add(mMap.addPolyline((PolylineOptions) params[1]));
					break;
				case UPDATE_MARKER:
					mMarkers.put(mMap.addMarker((MarkerOptions) params[1]), (TourOrPoi) params[2]);
					break;
				case UPDATE_LAST_POLYLINE:
					mPolylines.add(mMap.addPolyline((PolylineOptions) params[1]));
					// Fits the bounds collected by doInBackground so far, with 40 px padding.
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude,
							minLongitude), new LatLng(maxLatitude, maxLongitude)), 40));
					break;
			}
		}

		@Override
		protected void onPostExecute(final Object result) {
			mProgressBar.setVisibility(View.GONE);

			// With no polylines but at least one marker, such as a single POI, the camera centers
			// on one marker at zoom 15; with several markers, the HashMap iteration order decides
			// which one.
			if (mPolylines.size() == 0 && mMarkers.size() >= 1) {
				final Marker marker = mMarkers.keySet().iterator().next();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 15));
			}
		}

	}

	/**
	 * Keeps the waypoints and route results of RoutingContainer in sync with the map. params[0] is
	 * the type, followed by the marker title and a Location for TYPE_UPDATE_NEW_OR_MOVED_ITEM, or
	 * by the item index for TYPE_UPDATE_REMOVED_ITEM. doInBackground geocodes and routes, storing
	 * the leg from item i to i+1 under key 2i+1 and a round tour's return leg under -1, then
	 * returns the tour geometry. Any failed step calls cancel(false), which leads to onCancelled
	 * instead of onPostExecute.
	 */
	private class LoadRoutingTask extends AsyncTask<Object, Void, String> {
		private static final int TYPE_INIT = 1;
		private static final int TYPE_UPDATE_NEW_OR_MOVED_ITEM = 2;
		private static final int TYPE_UPDATE_REMOVED_ITEM = 3;
		/**
		 * Waypoint letters start here, so item i is labelled 'A' + i; onMapLongClick and
		 * onInfoWindowClick convert with the same base.
		 */
		private static final char START_VALUE = 'A';

		/**
		 * These start outside the valid coordinate ranges, so the first polyline point replaces
		 * them.
		 */
		private double minLatitude = 81;
		private double maxLatitude = -81;
		private double minLongitude = 181;
		private double maxLongitude = -181;

		private int type;
		/**
		 * Marker options built in the background and added in onPostExecute. The list stays null
		 * when TYPE_INIT finds no items, and then no markers are added.
		 */
		private List<MarkerOptions> mInitMarkers;
		/**
		 * Drawable id per public transport step, filled by the step marker loops in onPostExecute
		 * before the polylines read it by index.
		 */
		private ArrayList<Integer> colors = new ArrayList<Integer>();
		/**
		 * Index of the added or moved item; it stays -1 for the other types.
		 */
		private int itemPosition = -1;
		/**
		 * Field initializers run when the task is constructed, so it must be created while the
		 * fragment is attached and getActivity returns a context.
		 */
		private Geocoder mGeocoder = new Geocoder(getActivity());
		/**
		 * Changed from the background thread in doInBackground, then read on the UI thread in
		 * onPostExecute and showRoutingInfoBar.
		 */
		private RoutingContainer routingContainer = RoutingContainer.instance();

		public void executeWrapped(final Object... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(final Object... params) {
			// Get the position list
			final ArrayList<Integer> positions = routingContainer.getPositionsOfOepnvItems();
			type = (Integer) params[0];

			switch (type) {
				case TYPE_INIT:
					// Builds letter markers for all items and fetches only legs that have no
					// stored result; the round tour leg is also fetched only if it is missing.
					if (routingContainer.getItemsSize() > 0) {
						mInitMarkers = new ArrayList<MarkerOptions>();

						// Adding all stored positions
						char letter = START_VALUE;
						for (int i = 0; i < routingContainer.getItemsSize(); i++) {
							final RoutingAddress waypoint = routingContainer.getItem(i);
							final MarkerOptions markerOptions = new MarkerOptions();

							markerOptions.title(Character.toString(letter));
							markerOptions.snippet(DnDListAdapter.convertAddressToString(waypoint));
							markerOptions.draggable(true);
							markerOptions.position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
							markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory
									.newRoutingMarkerIcon(Character.toString(letter))));

							mInitMarkers.add(markerOptions);

							letter++;
						}

						// Get the routes between the waypoints
						for (int i = 0; i < routingContainer.getItemsSize(); i++) {
							// The leg from item i to i+1 is stored under key 2i+1, so 0→1 is key 1
							// and 1→2 is key 3.
							RoutingResult lastResult = routingContainer.getResult(2 * i + 1);
							if (lastResult == null && i + 1 < routingContainer.getItemsSize()) {
								RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i),
										routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork(),
										positions.contains(i), i);

								if (routingResult != null) {
									routingContainer.putResult(2 * i + 1, routingResult);
								} else {
									cancel(false);
								}
							}
						}

						// Getting round tour way
						RoutingResult lastResult = routingContainer.getResult(-1);
						if (lastResult == null && routingContainer.isRoundTour()) {
							RoutingResult routingResult = Routing.getRoutingGeometry(
									routingContainer.getItem(routingContainer.getItemsSize() - 1),
									routingContainer.getItem(0), Routing.getSelectedRoutingNetwork(), false, 0);
							if (routingResult != null) {
								routingContainer.putResult(-1, routingResult);
							} else {
								cancel(false);
							}
						}
					}
					break;
				case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
					// Determine the original item position
					itemPosition = ((String) params[1]).charAt(0) - START_VALUE;

					// Getting Address information
					final Location inputLocation = (Location) params[2];
					Address result;

					try {
						// Only the first address for the point is used. A missing or empty result
						// throws into the catch, which cancels the task.
						final List<Address> addresses = mGeocoder.getFromLocation(inputLocation.getLatitude(),
								inputLocation.getLongitude(), 1);

						if (addresses != null && addresses.size() != 0) {
							result = addresses.get(0);
						} else {
							throw new Exception("Empty result from geocorder");
						}
					} catch (final Exception e) {
						e.printStackTrace();
						// If an exception occurs the added item cannot interpreted an underlaying address
						cancel(false);
						break;
					}

					// Take the result only if it lies within a specific range
					boolean isUsefull = false;

					if (result != null) {
						final Location resultLocation = new Location("TMP");
						resultLocation.setLatitude(result.getLatitude());
						resultLocation.setLongitude(result.getLongitude());

						// Result within a range of 50m
						if (resultLocation.distanceTo(inputLocation) <= 50) {
							isUsefull = true;
						} else {
							isUsefull = false;
						}
					}

					if (!isUsefull) {
						// Create a label as "Latitude, Longitude"
						result = new Address(Locale.getDefault());
						result.setLatitude(inputLocation.getLatitude());
						result.setLongitude(inputLocation.getLongitude());
						result.setFeatureName(Routing.AddressToLatLonString(result));
						Log.d(getClass(), "Geocoder - not usefull");
					}

					// If the item is moved from the list or by dragging then update it
					if (itemPosition >= 0 && itemPosition < routingContainer.getItemsSize()) {
						routingContainer.setItem(itemPosition, RoutingAddress.convertAddress(result));
					} else {
						routingContainer.addItem(RoutingAddress.convertAddress(result));
					}

					// This type builds no letter markers. The empty list only lets onPostExecute
					// add step markers.
					mInitMarkers = new ArrayList<MarkerOptions>();

					// Get the routes between the waypoints
					for (int i = 0; i < routingContainer.getItemsSize() && !isCancelled(); i++) {
						// Only get the routing results that are missing
						if (i + 1 < routingContainer.getItemsSize() && routingContainer.getResult(2 * i + 1) == null) {
							RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i),
									routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork(),
									positions.contains(i), i);
							if (routingResult != null) {
								routingContainer.putResult(2 * i + 1, routingResult);
							} else {
								cancel(false);
							}
						}
					}

					// Getting round tour way
					if (!isCancelled() && routingContainer.isRoundTour()) {
						// Unlike TYPE_INIT, the return leg is requested again here even when a
						// result under -1 already exists.
						RoutingResult routingResult = Routing.getRoutingGeometry(
								routingContainer.getItem(routingContainer.getItemsSize() - 1),
								routingContainer.getItem(0), Routing.getSelectedRoutingNetwork(), false, 0);

						if (routingResult != null) {
							routingContainer.putResult(-1, routingResult);
						} else {
							cancel(false);
						}
					}
					break;
				case TYPE_UPDATE_REMOVED_ITEM:
					// Removing the selected item from the data storage
					final int itemPositionRemove = (Integer) params[1];
					// The index comes from the marker title in onInfoWindowClick.
					routingContainer.removeItemFromMap(itemPositionRemove);

					// Reinit markers
					mInitMarkers = new ArrayList<MarkerOptions>();
					// All letter markers are rebuilt so the letters stay consecutive after a
					// removal: removing B from A, B, C relabels the remaining items A and B.
					for (int i = 0; i < routingContainer.getItemsSize(); i++) {
						char letter = START_VALUE;
						letter = (char) (letter + i);
						final Address waypoint = routingContainer.getItem(i);
						final MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.title(Character.toString(letter));
						markerOptions.snippet(DnDListAdapter.convertAddressToString(waypoint));
						markerOptions.draggable(true);
						markerOptions.position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory
								.newRoutingMarkerIcon(Character.toString(letter))));

						mInitMarkers.add(markerOptions);
					}

					// Get the routes between the waypoints
					for (int i = 0; i < routingContainer.getItemsSize() && !isCancelled(); i++) {
						// Only get the routing results that are missing
						if (i + 1 < routingContainer.getItemsSize() && routingContainer.getResult(2 * i + 1) == null) {
							final RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i),
									routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork(),
									positions.contains(i), i);

							if (routingResult != null) {
								routingContainer.putResult(2 * i + 1, routingResult);
							} else {
								cancel(false);
							}
						}
					}

					// Getting round tour way
					if (!isCancelled() && routingContainer.isRoundTour()) {
						RoutingResult routingResult = Routing.getRoutingGeometry(
								routingContainer.getItem(routingContainer.getItemsSize() - 1),
								routingContainer.getItem(0), Routing.getSelectedRoutingNetwork(), false, 0);

						if (routingResult != null) {
							routingContainer.putResult(-1, routingResult);
						} else {
							cancel(false);
						}
					}
					break;
			}

			// A geometry string is returned only when the task was not cancelled, at least one leg
			// exists and the string is not empty. Null tells onPostExecute there is no line to
			// draw, as with a single waypoint.
			if (!isCancelled() && routingContainer.getResultSize() > 0) {
				final String tourGeometryString = Routing.getTourGeometryString(routingContainer);

				if (tourGeometryString.length() > 0) {
					return tourGeometryString;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			final SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {
				activity.supportInvalidateOptionsMenu();
			}

			mProgressBar.setVisibility(View.INVISIBLE);
			switch (type) {
				case TYPE_INIT:
					// Step markers for public transport legs are appended to the letter markers,
					// then all are added at once with null objects.
					if (mInitMarkers != null) {
						if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
							final Collection<RoutingResult> results = routingContainer.getResultValues();

							// A round tour's return leg (key -1) comes first in the results and starts at the last item.
							int l = routingContainer.getResult(-1) != null ? routingContainer.getItemsSize() - 1 : 0;
							for (final RoutingResult routingResult : results) {
								final ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0)
										.getSteps();

								int k = 0;
								for (final Step step : steps) {
									final MarkerOptions markerOptions = new MarkerOptions();
									String title = step.getTravel_line();
									if (title == null || title.equals("")) {
										title = Routing.getTravelModeFromNetwork();
									}
									markerOptions.title(" " + title + " ");
									markerOptions.anchor(0.05f, 0.05f);

									String from = null;
									String to = null;

									if (k == 0) {
										from = DnDListAdapter.convertAddressToString(routingContainer.getItem(l));
									} else if (k == steps.size() - 1) {
										// Last element
										if (l + 1 >= results.size()) {
											to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
										} else {
											to = DnDListAdapter.convertAddressToString(routingContainer.getItem(l + 1));
										}
									}

									if (step.getMentz_info() != null) {
										if (from == null) {
											from = step.getMentz_info().getFrom().getName();
										}

										if (to == null) {
											to = step.getMentz_info().getTo().getName();
										}

										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ from
												+ "\n"
												+ MyApplication.getAppContext().getResources()
														.getString(R.string.bis) + " " + to);
									} else if (l + 1 >= routingContainer.getItemsSize()) {
										// Without step details the snippet covers the whole leg,
										// and the last item's leg wraps to item 0.
										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer.getItem(l))
												+ "\n"
												+ MyApplication.getAppContext().getResources().getString(R.string.bis)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
									} else {
										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer.getItem(l))
												+ "\n"
												+ MyApplication.getAppContext().getResources().getString(R.string.bis)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer
														.getItem(l + 1)));
									}

									markerOptions.draggable(false);
									markerOptions.position(new LatLng(step.getStart_location().getLat(), step
											.getStart_location().getLng()));
									Log.d(getClass(), "TravelMode: " + step.getTravel_mode());
									final int i = Routing.getTravelModeDrawable(step.getTravel_mode());
									colors.add(i);
									if (i == -1) {
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
												.decodeResource(MyApplication.getAppContext().getResources(),
														Routing.getSelectedTravelModeDrawable())));
									} else {
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
												.decodeResource(MyApplication.getAppContext().getResources(), i)));
									}
									mInitMarkers.add(markerOptions);
									k++;
								}
								l = (l + 1) % routingContainer.getItemsSize();
							}
						}

						// Finally set the markers
						for (final MarkerOptions markerOptions : mInitMarkers) {
							mMarkers.put(mMap.addMarker(markerOptions), null);
						}
						mInitMarkers.clear();
					}
					break;
				case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
					// Updates the letter marker for itemPosition in place. For an appended item
					// this is the marker onMapLongClick already added with the same letter.
					final Address resultAddress = routingContainer.getItem(itemPosition);
					char letter = START_VALUE;
					letter = (char) (letter + itemPosition);

					// Updating the dragged item for the markers
					for (final Iterator<Marker> iterator = mMarkers.keySet().iterator(); iterator.hasNext();) {
						final Marker marker = iterator.next();
						if (marker.getTitle().equals(Character.toString(letter))) {
							marker.setSnippet(DnDListAdapter.convertAddressToString(resultAddress));
							marker.setPosition(new LatLng(resultAddress.getLatitude(), resultAddress.getLongitude()));
						}

						// Step markers, whose titles start with a space, and markers with empty
						// titles are dropped through the iterator's remove, so the key set
						// iteration keeps going; step markers are rebuilt below.
						if (marker.getTitle().equals("") || marker.getTitle().startsWith(" ")) {
							marker.remove();
							iterator.remove();
						}
					}

					if (mInitMarkers != null) {
						if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
							final Collection<RoutingResult> results = routingContainer.getResultValues();

							// A round tour's return leg (key -1) comes first in the results and starts at the last item.
							int l = routingContainer.getResult(-1) != null ? routingContainer.getItemsSize() - 1 : 0;
							for (final RoutingResult routingResult : results) {
								final ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0)
										.getSteps();

								int k = 0;
								for (final Step step : steps) {
									final MarkerOptions markerOptions = new MarkerOptions();
									String title = step.getTravel_line();
									if (title == null || title.equals("")) {
										title = Routing.getTravelModeFromNetwork();
									}
									markerOptions.title(" " + title + " ");
									markerOptions.anchor(0.05f, 0.05f);

									String from = null;
									String to = null;

									if (k == 0) {
										from = DnDListAdapter.convertAddressToString(routingContainer.getItem(l));
									} else if (k == steps.size() - 1) {
										// Last element
										if (l + 1 >= results.size()) {
											to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
										} else {
											to = DnDListAdapter.convertAddressToString(routingContainer.getItem(l + 1));
										}
									}

									if (step.getMentz_info() != null) {
										if (from == null) {
											from = step.getMentz_info().getFrom().getName();
										}

										if (to == null) {
											to = step.getMentz_info().getTo().getName();
										}

										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ from
												+ "\n"
												+ MyApplication.getAppContext().getResources()
														.getString(R.string.bis) + " " + to);
									} else if (l + 1 >= routingContainer.getItemsSize()) {
										markerOptions
												.snippet(MyApplication.getAppContext().getResources()
														.getString(R.string.von)
														+ " "
														+ DnDListAdapter.convertAddressToString(routingContainer
																.getItem(l))
														+ "\n"
														+ MyApplication.getAppContext().getResources()
																.getString(R.string.bis)
														+ " "
														+ DnDListAdapter
																.convertAddressToString(routingContainer.getItem(0)));
									} else {
										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer.getItem(l))
												+ "\n"
												+ MyApplication.getAppContext().getResources().getString(R.string.bis)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer
														.getItem(l + 1)));
									}

									markerOptions.draggable(false);
									markerOptions.position(new LatLng(step.getStart_location().getLat(), step
											.getStart_location().getLng()));
									Log.d(getClass(), "TravelMode: " + step.getTravel_mode());
									final int i = Routing.getTravelModeDrawable(step.getTravel_mode());
									colors.add(i);
									if (i == -1) {
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
												.decodeResource(MyApplication.getAppContext().getResources(),
														Routing.getSelectedTravelModeDrawable())));
									} else {
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
												.decodeResource(MyApplication.getAppContext().getResources(), i)));
									}
									mInitMarkers.add(markerOptions);
									k++;
								}
								l = (l + 1) % routingContainer.getItemsSize();
							}
						}

						// Finally set the markers
						for (final MarkerOptions markerOptions : mInitMarkers) {
							mMarkers.put(mMap.addMarker(markerOptions), null);
						}
						mInitMarkers.clear();
					}
					break;
				case TYPE_UPDATE_REMOVED_ITEM:
					// Clear the markers
					for (Marker marker : mMarkers.keySet()) {
						marker.remove();
					}
					mMarkers.clear();

					if (mInitMarkers != null) {
						if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
							final Collection<RoutingResult> results = routingContainer.getResultValues();

							// A round tour's return leg (key -1) comes first in the results and starts at the last item.
							int l = routingContainer.getResult(-1) != null ? routingContainer.getItemsSize() - 1 : 0;
							for (final RoutingResult routingResult : results) {
								final ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0)
										.getSteps();

								int k = 0;
								for (final Step step : steps) {
									final MarkerOptions markerOptions = new MarkerOptions();
									String title = step.getTravel_line();
									if (title == null || title.equals("")) {
										title = Routing.getTravelModeFromNetwork();
									}
									markerOptions.title(" " + title + " ");
									markerOptions.anchor(0.05f, 0.05f);

									String from = null;
									String to = null;

									if (k == 0) {
										from = DnDListAdapter.convertAddressToString(routingContainer.getItem(l));
									} else if (k == steps.size() - 1) {
										// Last element
										if (l + 1 >= results.size()) {
											to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
										} else {
											to = DnDListAdapter.convertAddressToString(routingContainer.getItem(l + 1));
										}
									}

									if (step.getMentz_info() != null) {
										if (from == null) {
											from = step.getMentz_info().getFrom().getName();
										}

										if (to == null) {
											to = step.getMentz_info().getTo().getName();
										}

										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ from
												+ "\n"
												+ MyApplication.getAppContext().getResources()
														.getString(R.string.bis) + " " + to);
									} else if (l + 1 >= routingContainer.getItemsSize()) {
										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer.getItem(l))
												+ "\n"
												+ MyApplication.getAppContext().getResources().getString(R.string.bis)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
									} else {
										markerOptions.snippet(MyApplication.getAppContext().getResources()
												.getString(R.string.von)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer.getItem(l))
												+ "\n"
												+ MyApplication.getAppContext().getResources().getString(R.string.bis)
												+ " "
												+ DnDListAdapter.convertAddressToString(routingContainer
														.getItem(l + 1)));
									}

									markerOptions.draggable(false);
									markerOptions.position(new LatLng(step.getStart_location().getLat(), step
											.getStart_location().getLng()));
									Log.d(getClass(), "TravelMode: " + step.getTravel_mode());
									final int i = Routing.getTravelModeDrawable(step.getTravel_mode());
									colors.add(i);
									if (i == -1) {
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
												.decodeResource(MyApplication.getAppContext().getResources(),
														Routing.getSelectedTravelModeDrawable())));
									} else {
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
												.decodeResource(MyApplication.getAppContext().getResources(), i)));
									}
									mInitMarkers.add(markerOptions);
									k++;
								}
								l = (l + 1) % routingContainer.getItemsSize();
							}
						}

						// Finally set the markers
						for (final MarkerOptions markerOptions : mInitMarkers) {
							mMarkers.put(mMap.addMarker(markerOptions), null);
						}
						mInitMarkers.clear();
					}
					break;
			}

			// Recode geometry
			if (result != null) {
				// A geometry result replaces all polylines: one per public transport step in its
				// step color, otherwise one line for the whole tour.
				for (Polyline polyline : mPolylines) {
					polyline.remove();
				}
				mPolylines.clear();

				String[] coordinates = result.split(" ");
				// If result has been returned then the calculation of the route line
				// was successful
				if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
					// Same split as in LoadDetailsTask: sizes are exclusive end indexes, and each
					// segment starts at the last index of the previous one. colors was filled by
					// the step marker loop earlier in this method.
					final ArrayList<Integer> sizes = Routing.getRoutingStepSizes(routingContainer);
					int help = 0;
					for (int j = 0; j < sizes.size(); j++) {
						PolylineOptions polylineOptions = new PolylineOptions();

						// Z-Index puts polyline above the tile overlays
						polylineOptions.zIndex(2);
						polylineOptions.color(Routing.getPolyLineColor(colors.get(j)));

						for (int i = help; i < sizes.get(j); i++) {
							String[] values = coordinates[i].split(",");
							double latitude = Double.valueOf(values[1]);
							double longitude = Double.valueOf(values[0]);
							minLatitude = (minLatitude > latitude) ? latitude : minLatitude;
							maxLatitude = (maxLatitude < latitude) ? latitude : maxLatitude;
							minLongitude = (minLongitude > longitude) ? longitude : minLongitude;
							maxLongitude = (maxLongitude < longitude) ? longitude : maxLongitude;
							polylineOptions.add(new LatLng(latitude, longitude));
							help = i;
						}

						mPolylines.add(mMap.addPolyline(polylineOptions));
					}
				} else {
					PolylineOptions polylineOptions = new PolylineOptions();
					// Z-Index puts polyline above the tile overlays
					polylineOptions.zIndex(2);
					// A single line with alpha 200 out of 255.
					polylineOptions.color(Color.argb(200, 255, 50, 50));

					for (int i = 0; i < coordinates.length; i++) {
						String[] values = coordinates[i].split(",");
						double latitude = Double.valueOf(values[1]);
						double longitude = Double.valueOf(values[0]);
						minLatitude = (minLatitude > latitude) ? latitude : minLatitude;
						maxLatitude = (maxLatitude < latitude) ? latitude : maxLatitude;
						minLongitude = (minLongitude > longitude) ? longitude : minLongitude;
						maxLongitude = (maxLongitude < longitude) ? longitude : maxLongitude;
						polylineOptions.add(new LatLng(latitude, longitude));
					}
					mPolylines.add(mMap.addPolyline(polylineOptions));
				}

				// If an item is added or updated via Geocoder then focus to the item
				// Otherwise change the camera position to show all polylines
				if (type == TYPE_UPDATE_NEW_OR_MOVED_ITEM) {
					// For an added or moved waypoint the camera centers on it and keeps the zoom.
					// The other types fit the bounds of all lines with 20 px padding.
					final Address address = routingContainer.getItem(itemPosition);
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(address.getLatitude(), address
							.getLongitude())));
				} else {
					// Animate zoom to fitting polyline bounds (and adding padding)
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
							new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)), 20));
				}
			} else {
				//max 1 point present
				for (Polyline polyline : mPolylines) {
					// With no geometry all lines are removed; if exactly one marker is left, the
					// camera centers on it at zoom 15.
					polyline.remove();
				}
				mPolylines.clear();

				//Set camera after marker delete
				if (mMarkers.size() == 1) {
					final Marker marker = mMarkers.keySet().iterator().next();
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 15));
				}
			}

			// The info bar shows the total distance and duration, or hides when no leg is left.
			showRoutingInfoBar();
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after any cancel(false). The message depends on
			// network availability, and markers added earlier, such as the long-press marker, stay
			// on the map.
			mProgressBar.setVisibility(View.INVISIBLE);
			final String s;
			if (AppProperties.isNetworkAvailable()) {
				s = getString(R.string.Der_Google_Geocoding_Service_ist_gerade_nicht_verfuegbar);
			} else {
				s = getString(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
			}
			Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
		}
	}
}
