package de.mirorix.tileproviders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.mirorix.api.ServerSetting;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Draws the marker images of the maps: pins with the category icon of a tour or POI, circles with
 * the number of objects of a cluster, and pins with the letter of a tour planner waypoint. Each
 * image is made once per name and kept until clearCachedBitmaps().
 */
public class MarkerIconFactory {

	/** the category icon of an icon name, the same address the lists show it from */
	private static final String CATEGORY_ICON_URL = "http://res.static.example/icons/vendor/%1$s/%1$s.geocontent.png";

	/** sizes in dp */
	private static final int PIN_WIDTH = 32;
	private static final int PIN_HEIGHT = 42;
	private static final int PIN_ICON_SIZE = 20;
	private static final int CLUSTER_WIDTH = 36;
	private static final int BORDER_WIDTH = 2;

	private static final int COLOR_CATEGORY = Color.rgb(46, 125, 50);
	private static final int COLOR_CLUSTER = Color.rgb(21, 101, 192);
	private static final int COLOR_ROUTING = Color.rgb(211, 47, 47);

	/** the key of the default icon, no icon name can be empty */
	private static final String DEFAULT_KEY = "";

	private static final HashMap<String, Bitmap> sCategoryIcons = new HashMap<String, Bitmap>();
	private static final HashMap<String, BitmapDescriptor> sCategoryMarkers = new HashMap<String, BitmapDescriptor>();
	private static final HashMap<String, BitmapDescriptor> sClusterMarkers = new HashMap<String, BitmapDescriptor>();
	private static final HashMap<String, Bitmap> sRoutingMarkers = new HashMap<String, Bitmap>();

	/**
	 * @param iconName
	 *            the icon name of the category, or null for the default marker
	 * @return a pin showing the category icon
	 */
	public static BitmapDescriptor newCategoryMarkerIcon(String iconName) {
		final String key = iconName == null ? DEFAULT_KEY : iconName;
		synchronized (sCategoryMarkers) {
			final BitmapDescriptor cached = sCategoryMarkers.get(key);
			if (cached != null) {
				return cached;
			}
		}

		final Bitmap icon = iconName == null ? null : getCachedCategoryIcon(iconName);
		final BitmapDescriptor marker = BitmapDescriptorFactory.fromBitmap(drawPin(COLOR_CATEGORY, icon, null));

		// A marker without its icon (not loaded yet on the main thread) is not kept, so a later
		// call can still show the icon.
		if (iconName == null || icon != null) {
			synchronized (sCategoryMarkers) {
				sCategoryMarkers.put(key, marker);
			}
		}
		return marker;
	}

	/**
	 * @param countText
	 *            the number of objects in the cluster
	 * @return a circle of getClusterMarkerWidth() pixels showing the number
	 */
	public static BitmapDescriptor newClusterMarkerIcon(String countText) {
		synchronized (sClusterMarkers) {
			BitmapDescriptor marker = sClusterMarkers.get(countText);
			if (marker == null) {
				final int width = getClusterMarkerWidth();
				final float border = dp(BORDER_WIDTH);
				final Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

				paint.setColor(Color.WHITE);
				canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
				paint.setColor(COLOR_CLUSTER);
				canvas.drawCircle(width / 2f, width / 2f, width / 2f - border, paint);

				// Longer numbers get a smaller text, so "1234" still fits into the circle.
				final float textSize = countText.length() > 2 ? width / 3f : width / 2.4f;
				drawCenteredText(canvas, countText, width / 2f, width / 2f, textSize);

				marker = BitmapDescriptorFactory.fromBitmap(bitmap);
				sClusterMarkers.put(countText, marker);
			}
			return marker;
		}
	}

	/**
	 * @param letter
	 *            the letter of the waypoint, "A" for the first one
	 * @return a pin showing the letter
	 */
	public static Bitmap newRoutingMarkerIcon(String letter) {
		synchronized (sRoutingMarkers) {
			Bitmap marker = sRoutingMarkers.get(letter);
			if (marker == null) {
				marker = drawPin(COLOR_ROUTING, null, letter);
				sRoutingMarkers.put(letter, marker);
			}
			return marker;
		}
	}

	/**
	 * Loads the category icon if it isn't loaded yet. Called off the main thread, so that the
	 * markers drawn later on the main thread find it.
	 * 
	 * @return a copy of the icon (the default icon if it can't be had), which the caller may
	 *         recycle
	 */
	public static Bitmap getCategoryIcon(String iconName) {
		Bitmap icon = iconName == null ? null : getCachedCategoryIcon(iconName);
		if (icon == null) {
			return drawPin(COLOR_CATEGORY, null, null);
		}
		return icon.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * @return the width of a cluster marker in pixels
	 */
	public static int getClusterMarkerWidth() {
		return Math.round(dp(CLUSTER_WIDTH));
	}

	/**
	 * Forgets all images made so far.
	 */
	public static void clearCachedBitmaps() {
		// The bitmaps are not recycled: markers on other maps may still show them.
		synchronized (sCategoryIcons) {
			sCategoryIcons.clear();
		}
		synchronized (sCategoryMarkers) {
			sCategoryMarkers.clear();
		}
		synchronized (sClusterMarkers) {
			sClusterMarkers.clear();
		}
		synchronized (sRoutingMarkers) {
			sRoutingMarkers.clear();
		}
	}

	/**
	 * @return the icon of the given name, or null if it can't be had (now)
	 */
	private static Bitmap getCachedCategoryIcon(String iconName) {
		synchronized (sCategoryIcons) {
			if (sCategoryIcons.containsKey(iconName)) {
				return sCategoryIcons.get(iconName);
			}
		}

		final String url = String.format(CATEGORY_ICON_URL, iconName);
		Bitmap icon = null;

		// Icons the lists have shown already lie in the image loader's disc cache.
		try {
			final File file = ImageLoaderManager.getImageLoaderInstance(MyApplication.getAppContext()).getDiscCache()
					.get(url);
			if (file != null && file.exists()) {
				icon = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		} catch (Exception e) {
			Log.e(MarkerIconFactory.class, "Reading cached icon failed: " + e.getMessage());
		}

		if (icon == null) {
			// No download on the main thread; the marker shows the default icon then.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				return null;
			}
			icon = downloadIcon(url);
		}

		// A failed download is kept as null, so the same name isn't asked for again.
		synchronized (sCategoryIcons) {
			sCategoryIcons.put(iconName, icon);
		}
		return icon;
	}

	private static Bitmap downloadIcon(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(ServerSetting.apply(url)).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(MarkerIconFactory.class, "Loading icon " + url + " failed: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Draws a pin: a circle with a white border whose tip at the bottom center points at the
	 * position. Inside is the icon, else the text, else a white dot.
	 */
	private static Bitmap drawPin(int color, Bitmap icon, String text) {
		final int width = Math.round(dp(PIN_WIDTH));
		final int height = Math.round(dp(PIN_HEIGHT));
		final float border = dp(BORDER_WIDTH);
		final float radius = width / 2f;

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		final Path tip = new Path();
		tip.moveTo(radius * 0.4f, radius * 1.6f);
		tip.lineTo(width - radius * 0.4f, radius * 1.6f);
		tip.lineTo(radius, height);
		tip.close();

		paint.setColor(Color.WHITE);
		canvas.drawPath(tip, paint);
		canvas.drawCircle(radius, radius, radius, paint);
		paint.setColor(color);
		canvas.drawCircle(radius, radius, radius - border, paint);

		if (icon != null) {
			final float half = dp(PIN_ICON_SIZE) / 2f;
			canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new RectF(radius - half,
					radius - half, radius + half, radius + half), paint);
		} else if (text != null) {
			drawCenteredText(canvas, text, radius, radius, radius);
		} else {
			paint.setColor(Color.WHITE);
			canvas.drawCircle(radius, radius, radius / 3f, paint);
		}
		return bitmap;
	}

	private static void drawCenteredText(Canvas canvas, String text, float centerX, float centerY, float textSize) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline lies below the center by half the text's height.
		final float baseline = centerY - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text, centerX, baseline, paint);
	}

	private static float dp(int dp) {
		return dp * MyApplication.getAppContext().getResources().getDisplayMetrics().density;
	}
}
