package de.mirorix.saveoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.utils.DownloadProgressDialog;

/**
 * Transparent overlay on the map where the user drags a rectangle to choose the area to save
 * offline. It shows the estimated download size for that rectangle, or for the whole visible map
 * when no rectangle is drawn.
 */
public class MapSavingView extends View
{
	// ~ Private variables
	// -----------------------------------------------------------------------------

	// Status bar heights per screen density
	private static final int DENSITY_HIGH_STATUSBAR_HEIGHT = 38;
	/**
	 * Values are in pixels. Any density other than 120 or 160 dpi uses the high-density values.
	 */
	private static final int DENSITY_MEDIUM_STATUSBAR_HEIGHT = 25;
	private static final int DENSITY_LOW_STATUSBAR_HEIGHT = 19;

	private ActionMode mActionMode;

	private int zoomMin = 10;
	/**
	 * This inclusive zoom range is summed over in both tile counts, so widening it multiplies the
	 * estimate.
	 */
	private int zoomMax = 16;

	// Selection rectangle
	private boolean shouldDrawRect = false;
	private boolean isRectDrawn = false;

	// Paint-stuff
	private Paint paint;
	private int strokeWidth;

	private int statusBarHeight;

	private int displayHeight;
	private int minWidth;
	private int minHeight;
	/**
	 * Touch coordinates are clamped to these limits in onTouchEvent; setHeightPadding lowers
	 * maxHeight further.
	 */
	private int maxWidth;
	private int maxHeight;
	private GoogleMap mMap;

	// Corner-coordinates for rectangle
	private int[] touchValues;

	private Rect savingRect;

	// TextView for file size
	private TextView mFileSizeTextView;

	private int expectedFileCount;

	// Northern limit
	private double north;
	// Western limit
	private double west;
	// Eastern limit
	private double east;
	// Southern limit
	private double south;

	public MapSavingView(Context context, GoogleMap map)
	{
		super(context);
		mMap = map;

		// Set stroke width and status bar height dependent on pixel density
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int density = metrics.densityDpi;

		if (density == 120)
		{
			strokeWidth = 2;
			statusBarHeight = DENSITY_LOW_STATUSBAR_HEIGHT;
		} else if (density == 160)
		{
			strokeWidth = 4;
			statusBarHeight = DENSITY_MEDIUM_STATUSBAR_HEIGHT;
		} else
		{
			strokeWidth = 6;
			statusBarHeight = DENSITY_HIGH_STATUSBAR_HEIGHT;
		}

		// Determine maximum x and y coordinates
		displayHeight = metrics.heightPixels;
		minWidth = minHeight = 0;
		maxWidth = metrics.widthPixels;
		maxHeight = displayHeight - statusBarHeight;

		// Anti-alising for nicer drawing:
		paint = new Paint();
		paint.setAntiAlias(true);

		// Init paint
		paint.setColor(0xff000000);
		paint.setStrokeWidth(strokeWidth);

		// Initial creation of rectangle
		savingRect = new Rect();

		// Init touch-array for corner-coordinates
		touchValues = new int[4];
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (shouldDrawRect)
		{
			// Update rectangle
			savingRect.set(
					touchValues[0],
					touchValues[1],
					touchValues[2],
					touchValues[3]);

			// Clip area which won't be greyed out
			canvas.clipRect(
					savingRect,
					Region.Op.DIFFERENCE);

			// Grey rest of screen out
			canvas.drawARGB(
					70,
					0,
					0,
					0);

			// Reset clipping
			canvas.clipRect(
					new Rect(
							0,
							0,
							canvas.getWidth(),
							canvas.getHeight()),
					Region.Op.REPLACE);

			// Only draw corner circles if rectangle has width and height
			if (savingRect.width() != 0 && savingRect.height() != 0)
			{
				// Draw circles for better user notice

				canvas.drawCircle(
						touchValues[0],
						touchValues[1],
						10,
						paint);
				canvas.drawCircle(
						touchValues[0],
						touchValues[3],
						10,
						paint);
				canvas.drawCircle(
						touchValues[2],
						touchValues[1],
						10,
						paint);
				canvas.drawCircle(
						touchValues[2],
						touchValues[3],
						10,
						paint);
			}

			expectedFileCount = getExpectedFileCountForSavingRect();
		}

		// Rectangle already drawn
		else if (isRectDrawn)
		{
			// Nothing to do here
			return;
		}

		// Update number of tiles in Overlay
		else
		{

			// With no rectangle, the estimate follows the visible map and is recomputed on every
			// draw.
			expectedFileCount = getExpectedFileCountForMap();
		}

		// ###########################
		// Update TextView/ActionModeMessage with expected file size of the
		// download
		// ###########################

		if (mFileSizeTextView != null || mActionMode != null)
		{
			// every file size is estimated with 35.48kb and the expected
			// total size is displayed
			long expectedFileSize = MapLayerType.tileSizeInBytes * expectedFileCount;

			if (mFileSizeTextView != null)
			{
				this.mFileSizeTextView.setText("~ "
						+ DownloadProgressDialog.bytesToString(expectedFileSize));
			}
			if (mActionMode != null)
			{
				this.mActionMode.setTitle("~ "
						+ DownloadProgressDialog.bytesToString(expectedFileSize));
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Get event values
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Prevent rect from going out of bounds:
		// If rect goes out of bounds => force to set to max/min (depending on
		// direction)
		if (x > maxWidth)
		{
			x = maxWidth;
		}
		if (x < minWidth)
		{
			x = minWidth;
		}
		if (y > maxHeight)
		{
			y = maxHeight;
		}
		if (y < minHeight)
		{
			y = minHeight;
		}

		switch (event.getAction())
		{
		// Stop drawing rectangle
			case MotionEvent.ACTION_UP:
				// Ensure minimum size for Rect: 15 pixels in width and height
				if (Math.abs(touchValues[2] - touchValues[0]) >= 15
						&& Math.abs(touchValues[3] - touchValues[1]) >= 15)
				{
					// Set rect drawn
					isRectDrawn = true;
				} else
				{
					// Reset everything:
					isRectDrawn = false;
					shouldDrawRect = false;
					invalidate();
				}
				break;

			// Move rectangle
			case MotionEvent.ACTION_MOVE:
				// Update 2nd touchValues (lower right corner) with current x
				// and y if touch to draw Rect is down
				if (shouldDrawRect)
				{
					// The anchor stays put, so dragging in any direction just moves the opposite
					// corner.
					touchValues[2] = x;
					touchValues[3] = y;
					invalidate();
				}
				break;
			// Touch-down on screen
			case MotionEvent.ACTION_DOWN:
				// If rectangle is already drawn, check if corner (within some
				// pixels) was touched
				if (isRectDrawn)
				{
					// Check which corner is touched and act accordingly:
					if (isOnLeftTopCorner(
							x,
							y))
					{
						// Left top corner touched => switch values so they
						// match swipe
						int oldTouchValX0 = touchValues[0];
						int oldTouchValY0 = touchValues[1];
						touchValues[0] = touchValues[2];
						touchValues[1] = touchValues[3];
						touchValues[2] = oldTouchValX0;
						touchValues[3] = oldTouchValY0;
						shouldDrawRect = true;
					} else if (isOnLeftBottomCorner(
							x,
							y))
					{
						// Left bottom corner touched => switch values so they
						// match swipe
						int oldTouchValX0 = touchValues[0];
						// Swapping only x turns the touched bottom-left corner into the dragged
						// corner.
						touchValues[0] = touchValues[2];
						touchValues[2] = oldTouchValX0;
						shouldDrawRect = true;

					} else if (isOnRightTopCorner(
							x,
							y))
					{
						// Right top corner touched => switch values so they
						// match swipe
						int oldTouchValY0 = touchValues[1];
						// Swapping only y turns the touched top-right corner into the dragged
						// corner.
						touchValues[1] = touchValues[3];
						touchValues[3] = oldTouchValY0;
						shouldDrawRect = true;

					} else if (isOnRightBottomCorner(
							x,
							y))
					{
						// Right bottom corner touched => nothing to do, just
						// continue to draw
						shouldDrawRect = true;

					} else
					{
						// Touched on area other than the corners => "create" a
						// new rectangle
						// by simply drawing a new one on top of the old one
						touchValues[0] = x;
						touchValues[1] = y;
						touchValues[2] = x;
						touchValues[3] = y;
						shouldDrawRect = true;
						isRectDrawn = false;
					}

				} else
				{
					// If no rectangle is drawn, remember first set of
					// coordinates
					touchValues[0] = x;
					touchValues[1] = y;
					touchValues[2] = x;
					touchValues[3] = y;
					shouldDrawRect = true;
				}

				break;
		}
		// Returning true for ACTION_DOWN is what makes this view receive the following MOVE and UP
		// events of the gesture.
		return true;
	}

	// A corner counts as touched within 25 pixels of it
	private boolean isOnLeftTopCorner(int x, int y)
	{
		if (x >= savingRect.left - 25
				&& x <= savingRect.left + 25
				&& y >= savingRect.top - 25
				&& y <= savingRect.top + 25)
		{
			return true;
		}

		return false;
	}

	private boolean isOnLeftBottomCorner(int x, int y)
	{
		if (x >= savingRect.left - 25
				&& x <= savingRect.left + 25
				&& y >= savingRect.bottom - 25
				&& y <= savingRect.bottom + 25)
		{
			return true;
		}

		return false;
	}

	private boolean isOnRightTopCorner(int x, int y)
	{
		if (x >= savingRect.right - 25
				&& x <= savingRect.right + 25
				&& y >= savingRect.top - 25
				&& y <= savingRect.top + 25)
		{
			return true;
		}

		return false;
	}

	private boolean isOnRightBottomCorner(int x, int y)
	{
		if (x >= savingRect.right - 25
				&& x <= savingRect.right + 25
				&& y >= savingRect.bottom - 25
				&& y <= savingRect.bottom + 25)
		{
			return true;
		}

		return false;
	}

	public void setFileSizeTextView(TextView tv)
	{
		this.mFileSizeTextView = tv;
	}

	public void setActionMode(ActionMode mActionMode)
	{
		this.mActionMode = mActionMode;
	}

	/**
	 * Gets the area to be saved: the drawn rectangle if there is one,
	 * otherwise the visible region of the map.
	 * 
	 * @return The geographic bounds of the area to be saved.
	 */
	public LatLngBounds getSavingArea()
	{

		LatLngBounds savingArea;

		// Rectangle drawn => get area from its corners
		if (shouldDrawRect || isRectDrawn)
		{
			// Sorting the corners makes leftUpPixel the top-left and rightDownPixel the
			// bottom-right on screen.
			int[] drawnRectCoords = new int[touchValues.length];

			// Swap X coordinates if left is to the right of right
			if (touchValues[0] > touchValues[2])
			{
				drawnRectCoords[0] = touchValues[2];
				drawnRectCoords[2] = touchValues[0];
			} else
			{
				drawnRectCoords[0] = touchValues[0];
				drawnRectCoords[2] = touchValues[2];
			}

			// Swap Y coordinates if bottom is above top
			if (touchValues[1] > touchValues[3])
			{
				drawnRectCoords[1] = touchValues[3];
				drawnRectCoords[3] = touchValues[1];
			} else
			{
				drawnRectCoords[1] = touchValues[1];
				drawnRectCoords[3] = touchValues[3];
			}
			Point leftUpPixel = new Point(
					drawnRectCoords[0],
					drawnRectCoords[1]);
			Point rightDownPixel = new Point(
					drawnRectCoords[2],
					drawnRectCoords[3]);

			// Get geocoordinates of saving area
			LatLng leftUp = mMap.getProjection().fromScreenLocation(leftUpPixel);
			LatLng rightDown = mMap.getProjection().fromScreenLocation(rightDownPixel);
			// LatLngBounds takes (southwest, northeast), built here from the bottom-left and
			// top-right corners.
			savingArea = new LatLngBounds(new LatLng(
					rightDown.latitude,
					leftUp.longitude), new LatLng(
					leftUp.latitude,
					rightDown.longitude));

		} else
		{
			// No rectangle drawn => get area from boundaries of screen
			LatLngBounds screenBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

			savingArea = screenBounds;
		}

		return savingArea;
	}

	/**
	 * Estimates the tile count for the drawn rectangle: the tiles covered at each zoom level are
	 * summed, then multiplied by the base layer plus its sublayers. This also overwrites the
	 * north/west/east/south fields.
	 */
	private int getExpectedFileCountForSavingRect()
	{

		// ########################
		// Get coordinates of current position
		// #########################

		int rectLeft;
		int rectRight;

		int rectTop;
		int rectBottom;

		// Swap X-coordinates if left is to the right:

		if (savingRect.width() < 0)
		{
			rectLeft = savingRect.right;
			rectRight = savingRect.left;
		} else
		{
			rectLeft = savingRect.left;
			rectRight = savingRect.right;
		}

		// Swap Y-coordinates if top is below bottom:

		if (savingRect.height() < 0)
		{
			rectTop = savingRect.bottom;
			rectBottom = savingRect.top;
		} else
		{
			rectTop = savingRect.top;
			rectBottom = savingRect.bottom;
		}

		// Set boundaries of the drawn screen area.
		Point leftUp = new Point(
				rectLeft,
				rectTop);
		Point rightDown = new Point(
				rectRight,
				rectBottom);

		// Get geocoordinates of screen boundaries (Upper left and lower right)
		LatLng leftUpper = mMap.getProjection().fromScreenLocation(leftUp);
		LatLng rightDowner = mMap.getProjection().fromScreenLocation(rightDown);

		// Northern limit
		north = leftUpper.latitude;
		// Western limit
		west = leftUpper.longitude;
		// Eastern limit
		east = rightDowner.longitude;
		// Southern limit
		south = rightDowner.latitude;

		// ####################
		// Loop through all chosen zoom-levels => Get tile coordinates of upper
		// left and lower right corner
		// and add the cardinality of both sets to each other
		// ####################

		long fileCnt = 0;

		for (int tmpZoom = zoomMin; tmpZoom <= zoomMax; tmpZoom++)
		{

			// Get X/Y tile-number for northern and southern limit

			TileInfo upperLeft = TileUtils.getMapTileFromCoordinates(
					this.north,
					this.west,
					tmpZoom);
			TileInfo lowerRight = TileUtils.getMapTileFromCoordinates(
					this.south,
					this.east,
					tmpZoom);

			// Get width of area
			int width = (lowerRight.x - upperLeft.x) + 1;
			// Get height of area
			int height = (lowerRight.y - upperLeft.y) + 1;
			fileCnt += (long) width * height;
		}

		// 1 counts the selected base layer itself; each sublayer adds the same set of tiles again.
		// Example: 40 tiles with 2 sublayers gives 120 files.
		int sublayerCount = 1;

		sublayerCount += MapLayerContainer.instance(getContext()).getSelectedLayer().getSubLayerCount();

		return (int) Math.min(Integer.MAX_VALUE, fileCnt * sublayerCount);
	}

	private int getExpectedFileCountForMap()
	{
		LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

		// Northern limit
		this.north = bounds.northeast.latitude;
		// Western limit
		this.west = bounds.southwest.longitude;
		// Eastern limit
		this.east = bounds.northeast.longitude;
		// Southern limit
		this.south = bounds.southwest.latitude;

		long fileCnt = 0;

		for (int tmpZoom = zoomMin; tmpZoom <= zoomMax; tmpZoom++)
		{
			// Get X/Y tile-number for northern and southern limit
			TileInfo upperLeft = TileUtils.getMapTileFromCoordinates(
					this.north,
					this.west,
					tmpZoom);
			TileInfo lowerRight = TileUtils.getMapTileFromCoordinates(
					this.south,
					this.east,
					tmpZoom);

			// Get width of area
			int width = (lowerRight.x - upperLeft.x) + 1;
			// Get height of area
			int height = (lowerRight.y - upperLeft.y) + 1;
			fileCnt += (long) width * height;
		}

		int sublayerCount = 1;

		sublayerCount += MapLayerContainer.instance(getContext()).getSelectedLayer().getSubLayerCount();

		return (int) Math.min(Integer.MAX_VALUE, fileCnt * sublayerCount);
	}

	public void setHeightPadding(int heightPadding)
	{
		// The padding is subtracted from the clamp limit, so touches cannot drag the rectangle
		// into that strip at the bottom.
		maxHeight = displayHeight - statusBarHeight - heightPadding;
	}

	public void clearView()
	{
		// Clearing both flags makes onDraw fall back to the whole-map estimate and getSavingArea
		// use the visible region.
		this.isRectDrawn = false;
		this.shouldDrawRect = false;

		invalidate();
	}
}
