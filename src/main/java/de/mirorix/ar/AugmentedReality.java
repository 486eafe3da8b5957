package de.mirorix.ar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationManagement.OnNewLocationListener;
import de.mirorix.maps.CompassLayer;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tools.CameraAccess;
import de.mirorix.utils.Log;
import de.mirorix.utils.OrientationUtils;
import de.mirorix.views.CameraPreview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Peak finder: the camera preview with the compass heading, and the names of the POIs the app
 * holds, each placed at the bearing it has from the current location.
 */
public class AugmentedReality extends SherlockActivity implements SensorEventListener, OnNewLocationListener {

	/** used when the camera tells no view angle */
	private static final float DEFAULT_VIEW_ANGLE = 60f;

	/** POIs farther away than this (in meters) are not shown */
	private static final float MAX_DISTANCE = 50000f;

	private CameraAccess mCameraAccess;
	private FrameLayout mPreviewLayout;
	private TextView mTextViewHeading;
	private TextView mTextViewStatus;
	private PoiOverlayView mOverlayView;

	private SensorManager mSensorManager;
	private LocationManagement mLocationManagement;
	private LoadPoisTask mLoadPoisTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.augmented_reality);

		// The camera picture fills the screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();

		mPreviewLayout = (FrameLayout) findViewById(R.id.arCameraPreview);
		mTextViewHeading = (TextView) findViewById(R.id.arHeading);
		mTextViewStatus = (TextView) findViewById(R.id.arStatus);

		mOverlayView = new PoiOverlayView(this);
		((FrameLayout) findViewById(R.id.arOverlay)).addView(mOverlayView);

		mCameraAccess = new CameraAccess();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mLocationManagement = LocationManagement.instance();

		mLoadPoisTask = new LoadPoisTask();
		mLoadPoisTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		mCameraAccess.loadCamera();
		if (mCameraAccess.isAvailable()) {
			final boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			mCameraAccess.setDisplayOrientation(getResources().getConfiguration().orientation);
			mOverlayView.setViewAngle(getViewAngle(mCameraAccess.getCamera(), portrait));
			mPreviewLayout.addView(new CameraPreview(this, mCameraAccess.getCamera()));
		}

		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);

		mLocationManagement.setOnNewLocationListener(this);
		mLocationManagement.enableAccurateTracking(this);
		mOverlayView.setLocation(mLocationManagement.getLastKnownLocation());
		updateStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		mLocationManagement.removeOnNewLocationListener(this);

		if (mCameraAccess.isAvailable()) {
			mCameraAccess.releaseCamera();
		}
		mPreviewLayout.removeAllViews();
	}

	@Override
	public void onDestroy() {
		if (mLoadPoisTask != null) {
			mLoadPoisTask.cancel(false);
		}
		super.onDestroy();
	}

	/**
	 * The screen's width shows the camera's horizontal angle in landscape and, as the preview is
	 * turned, its vertical angle in portrait.
	 */
	private static float getViewAngle(Camera camera, boolean portrait) {
		float angle;
		try {
			final Camera.Parameters parameters = camera.getParameters();
			angle = portrait ? parameters.getVerticalViewAngle() : parameters.getHorizontalViewAngle();
		} catch (RuntimeException e) {
			angle = 0;
		}
		return angle > 0 ? angle : DEFAULT_VIEW_ANGLE;
	}

	/**
	 * Shows what is still missing: the POIs or the location.
	 */
	private void updateStatus() {
		if (mLoadPoisTask != null && mLoadPoisTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTextViewStatus.setText(R.string._Wird_geladen_____);
			mTextViewStatus.setVisibility(View.VISIBLE);
		} else if (mOverlayView.getLocation() == null) {
			mTextViewStatus.setText(R.string.Standort_wird_bestimmt___);
			mTextViewStatus.setVisibility(View.VISIBLE);
		} else {
			mTextViewStatus.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth, turned by the display rotation as in the compass.
		final int degree = OrientationUtils.getRotatedDegree(this, event.values[0]);
		mTextViewHeading.setText(Integer.toString(degree).concat("° ").concat(CompassLayer.degreeToDirectionString(degree)));
		mOverlayView.setHeading(degree);
	}

	@Override
	public void onNewGPSLocation(Location location) {
		mOverlayView.setLocation(location);
		updateStatus();
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		mOverlayView.setLocation(location);
		updateStatus();
	}

	/**
	 * Reads the POIs of all POI categories from the stored lists.
	 */
	private class LoadPoisTask extends AsyncTask<Void, Void, List<TourOrPoi>> {

		@Override
		protected List<TourOrPoi> doInBackground(Void... params) {
			final List<TourOrPoi> pois = new ArrayList<TourOrPoi>();
			final OAApiV1 api = OAApiV1.instance(AugmentedReality.this);
			final CatTree tree = OAApiV2.instance(AugmentedReality.this).getCatTree(AugmentedReality.this,
					CatTree.TreeType.POI);
			if (tree == null || tree.getCategory() == null) {
				return pois;
			}

			// The ids of a category and of its sub categories; a POI listed twice is taken once.
			final List<String> categoryIds = new ArrayList<String>();
			for (Category category : tree.getCategory()) {
				categoryIds.add(category.getId());
				if (category.getCategory() != null) {
					for (Category subCategory : category.getCategory()) {
						categoryIds.add(subCategory.getId());
					}
				}
			}

			final Set<String> ids = new HashSet<String>();
			for (String categoryId : categoryIds) {
				if (isCancelled()) {
					break;
				}
				try {
					for (TourOrPoi poi : api.getOidsElements("oids-" + api.getLanguage() + "-" + categoryId, null,
							null, null)) {
						if (ids.add(poi.getId())) {
							pois.add(poi);
						}
					}
				} catch (IOException e) {
					// no list stored for this category
					Log.d(getClass(), "No POIs of category " + categoryId);
				}
			}
			return pois;
		}

		@Override
		protected void onPostExecute(List<TourOrPoi> result) {
			mOverlayView.setPois(result);
			mLoadPoisTask = null;
			updateStatus();
		}
	}

	/**
	 * Draws the name and distance of each POI whose bearing lies within the view angle around the
	 * heading: the middle of the view is the heading, its edges are half the view angle off.
	 */
	public static class PoiOverlayView extends View {

		private final Paint mTextPaint;
		private final Paint mBackgroundPaint;

		private List<TourOrPoi> mPois = new ArrayList<TourOrPoi>();
		private Location mLocation;
		private float mHeading;
		private float mViewAngle = DEFAULT_VIEW_ANGLE;

		public PoiOverlayView(Context context) {
			super(context);
			final float density = context.getResources().getDisplayMetrics().density;
			mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTextSize(16 * density);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mBackgroundPaint = new Paint();
			mBackgroundPaint.setColor(Color.argb(160, 0, 0, 0));
		}

		public void setPois(List<TourOrPoi> pois) {
			mPois = pois;
			invalidate();
		}

		public void setLocation(Location location) {
			mLocation = location;
			invalidate();
		}

		public Location getLocation() {
			return mLocation;
		}

		public void setHeading(float heading) {
			mHeading = heading;
			invalidate();
		}

		public void setViewAngle(float viewAngle) {
			mViewAngle = viewAngle;
			invalidate();
		}

		/**
		 * @return the angle from the heading to the bearing, from -180 to 180 (positive: to the
		 *         right)
		 */
		static float getAngleOffHeading(float bearing, float heading) {
			float diff = (bearing - heading) % 360f;
			if (diff > 180f) {
				diff -= 360f;
			} else if (diff < -180f) {
				diff += 360f;
			}
			return diff;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mLocation == null || mPois == null) {
				return;
			}

			final int width = getWidth();
			final float lineHeight = mTextPaint.getTextSize() * 2.6f;
			// Labels start in the upper third; each one shown goes a line lower, so labels at
			// nearly the same bearing don't cover each other.
			float y = getHeight() / 3f;

			for (TourOrPoi poi : mPois) {
				final Location poiLocation = new Location("poi");
				poiLocation.setLatitude(poi.getLatitude());
				poiLocation.setLongitude(poi.getLongitude());

				if (mLocation.distanceTo(poiLocation) > MAX_DISTANCE) {
					continue;
				}

				final float diff = getAngleOffHeading(mLocation.bearingTo(poiLocation), mHeading);
				if (Math.abs(diff) > mViewAngle / 2f) {
					continue;
				}

				final float x = width / 2f + diff / mViewAngle * width;
				final String name = poi.getTitle();
				final String distance = GMapActivity.getRoundedDistanceString(mLocation, poiLocation);
				final float textWidth = Math.max(mTextPaint.measureText(name), mTextPaint.measureText(distance));
				final float textSize = mTextPaint.getTextSize();

				canvas.drawRect(x - textWidth / 2f - 6, y - textSize - 4, x + textWidth / 2f + 6, y + textSize + 8,
						mBackgroundPaint);
				canvas.drawText(name, x, y, mTextPaint);
				canvas.drawText(distance, x, y + textSize + 2, mTextPaint);

				y += lineHeight;
				if (y > getHeight() - lineHeight) {
					y = getHeight() / 3f;
				}
			}
		}
	}
}
