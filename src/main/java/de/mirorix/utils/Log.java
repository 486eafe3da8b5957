package de.mirorix.utils;

import android.content.Context;

import de.mirorix.alpregio.Deuter.R;

/**<br>
 * <b>Description:</b>
 * This class is a simple Logger.
 * It has the same api as the Android Log, but handles visibility of messages dynamically.<br><br>
 *
 */
public class Log {
	
	private static final String TAG = "Debug-";
	private static boolean enabled = false;

	/**
	 * <b>Description:</b>
	 * This method must be called first. This will cause the Log to be enabled, if <em>R.bool.write_log</em> is true.
	 */
	public static void init(Context context) {
		enabled = context.getResources().getBoolean(R.bool.write_log);
	}
	
	/**
	 * <b>Description:</b>
	 * This is a wrapper for <em>Android.util.Log.v()</em>.
	 */
	public static void v(Class<?> cls, String msg) {
		if (enabled)
			android.util.Log.v(TAG+cls.getSimpleName(), msg);
	}
	
	/**
	 * <b>Description:</b>
	 * This is a wrapper for <em>Android.util.Log.e()</em>.
	 */
	public static void e(Class<?> cls, String msg) {
		if (enabled)
			android.util.Log.e(TAG+cls.getSimpleName(), msg);
	}

	/**
	 * <b>Description:</b>
	 * This is a wrapper for <em>Android.util.Log.d()</em>.
	 */
	public static void d(Class<?> cls, String msg) {
		if (enabled)
			android.util.Log.d(TAG+cls.getSimpleName(), msg);	
	}
	
	/**
	 * <b>Description:</b>
	 * This is a wrapper for <em>Android.util.Log.i()</em>.
	 */
	public static void i(Class<?> cls, String msg) {
		if (enabled)
			android.util.Log.i(TAG+cls.getSimpleName(),msg);
	}
	
	/**
	 * <b>Description:</b>
	 * Can be called from somewhere else in the app.
	 * @return true if Log is Visible
	 */
	public static boolean isEnabled() {
		return enabled;
	}

}
