/*
 * Part of the stand-in for the Google Maps Android API v2: the view of SupportMapFragment.
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws the map's lines (in their colours, by z-index), markers (a dot with the title) and
 * my-location point over a plain background, placed by the map's projection. A tap on a marker
 * clicks it and, unless the click is consumed, its info window; a long press on a draggable
 * marker drags it, elsewhere it long-clicks the map. With gestures enabled, dragging pans and
 * pinching zooms the camera (once the pinch ends).
 */
final class MapCanvasView extends View {

	private static final int BACKGROUND_COLOR = Color.rgb(238, 236, 228);
	private static final float MARKER_RADIUS_DP = 6;
	private static final float MY_LOCATION_RADIUS_DP = 8;
	private static final float TOUCH_RADIUS_DP = 20;

	private final GoogleMap mMap;
	private final float mDensity;
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMyLocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	private Marker mDraggedMarker;
	private float mPinchScale;

	MapCanvasView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		mDensity = getResources().getDisplayMetrics().density;

		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(4 * mDensity);
		mLinePaint.setStrokeJoin(Paint.Join.ROUND);
		mMarkerPaint.setColor(Color.rgb(123, 31, 162));
		mTitlePaint.setColor(Color.rgb(33, 33, 33));
		mTitlePaint.setTextSize(12 * mDensity);
		mMyLocationPaint.setColor(Color.rgb(0, 150, 136));

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				final Marker marker = markerAt(e);
				if (marker != null
						&& (mMap.mOnMarkerClickListener == null || !mMap.mOnMarkerClickListener.onMarkerClick(marker))
						&& mMap.mOnInfoWindowClickListener != null) {
					// The tap goes straight to the info window click, and no info window is shown,
					// unlike the real map, where a tap on a marker opens its info window and the
					// click comes only from a tap on that window.
					mMap.mOnInfoWindowClickListener.onInfoWindowClick(marker);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				final Marker marker = markerAt(e);
				if (marker == null) {
					if (mMap.mOnMapLongClickListener != null) {
						mMap.mOnMapLongClickListener.onMapLongClick(mMap.getProjection().fromScreenLocation(
								new Point((int) e.getX(), (int) e.getY())));
					}
				} else if (marker.isDraggable() && mMap.mUiSettings.mAllGesturesEnabled) {
					mDraggedMarker = marker;
					if (mMap.mOnMarkerDragListener != null) {
						mMap.mOnMarkerDragListener.onMarkerDragStart(marker);
					}
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mMap.mUiSettings.mAllGesturesEnabled && !mScaleDetector.isInProgress()) {
					final Point centre = new Point(Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f
							+ distanceY));
					mMap.moveCamera(CameraUpdateFactory.newLatLng(mMap.getProjection().fromScreenLocation(centre)));
				}
				return true;
			}
		});

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				mPinchScale = 1;
				return mMap.mUiSettings.mAllGesturesEnabled;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mPinchScale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// twice the finger distance is one zoom level more
				final double zoomChange = Math.log(mPinchScale) / Math.log(2);
				// The camera zooms once, when the pinch ends, unlike the real map, which zooms
				// while the fingers move.
				mMap.moveCamera(CameraUpdateFactory.zoomTo((float) (mMap.getCameraPosition().zoom + zoomChange)));
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.setViewSize(w, h, mDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a plain colour is drawn here, with no map tiles, unlike the real map, which draws
		// the tiles of its map type under the lines and markers.
		canvas.drawColor(BACKGROUND_COLOR);
		final Projection projection = mMap.getProjection();

		final List<Polyline> polylines = new ArrayList<Polyline>(mMap.mPolylines);
		Collections.sort(polylines, new Comparator<Polyline>() {
			@Override
			public int compare(Polyline lhs, Polyline rhs) {
				return Float.compare(lhs.getZIndex(), rhs.getZIndex());
			}
		});
		for (final Polyline polyline : polylines) {
			final List<LatLng> points = polyline.getPoints();
			if (polyline.isVisible() && points.size() > 1) {
				final Path path = new Path();
				for (int i = 0; i < points.size(); i++) {
					final Point point = projection.toScreenLocation(points.get(i));
					if (i == 0) {
						path.moveTo(point.x, point.y);
					} else {
						path.lineTo(point.x, point.y);
					}
				}
				mLinePaint.setColor(polyline.getColor());
				canvas.drawPath(path, mLinePaint);
			}
		}

		final float markerRadius = MARKER_RADIUS_DP * mDensity;
		for (final Marker marker : mMap.mMarkers) {
			final Point point = projection.toScreenLocation(marker.getPosition());
			// Each marker is drawn as a dot of one colour, whatever its icon, unlike the real map,
			// which draws the marker's image.
			canvas.drawCircle(point.x, point.y, markerRadius, mMarkerPaint);
			if (marker.getTitle() != null) {
				canvas.drawText(marker.getTitle(), point.x + 1.5f * markerRadius,
						point.y + mTitlePaint.getTextSize() / 3, mTitlePaint);
			}
		}

		if (mMap.mMyLocation != null) {
			final Point point = projection.toScreenLocation(new LatLng(mMap.mMyLocation.getLatitude(), mMap.mMyLocation
					.getLongitude()));
			canvas.drawCircle(point.x, point.y, MY_LOCATION_RADIUS_DP * mDensity, mMyLocationPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDraggedMarker != null) {
			final Marker marker = mDraggedMarker;
			final int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
				marker.setPosition(mMap.getProjection().fromScreenLocation(
						new Point((int) event.getX(), (int) event.getY())));
			}
			if (action == MotionEvent.ACTION_MOVE) {
				if (mMap.mOnMarkerDragListener != null) {
					mMap.mOnMarkerDragListener.onMarkerDrag(marker);
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mDraggedMarker = null;
				if (mMap.mOnMarkerDragListener != null) {
					mMap.mOnMarkerDragListener.onMarkerDragEnd(marker);
				}
			}
			return true;
		}

		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * @return the topmost marker within touch reach of the event, or null
	 */
	private Marker markerAt(MotionEvent event) {
		final Projection projection = mMap.getProjection();
		final float reach = TOUCH_RADIUS_DP * mDensity;
		for (int i = mMap.mMarkers.size() - 1; i >= 0; i--) {
			final Marker marker = mMap.mMarkers.get(i);
			final Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.hypot(point.x - event.getX(), point.y - event.getY()) <= reach) {
				return marker;
			}
		}
		return null;
	}
}
