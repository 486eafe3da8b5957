package de.mirorix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.ProjectConfiguration.VersionInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Class to check if an update of the app is available.
 * Checking is only done once a day, if the app is started over WiFi and if desired by the user.
 */
public class UpdateChecker {

	/**
	 * Loaded lazily by getPreferences(), so the constructor never touches storage.
	 */
	private SharedPreferences mPreferences;
	private final Activity mActivity;

	private static final String CHECK_FOR_UPDATE_KEY = "checkForUpdate";
	private static final String LAST_UPDATE_CHECK_TIME_KEY = "lastUpdateCheckTime";

	/**
	 * Constructor with the calling Activity as an argument.
	 *
	 * @param callingActivity - the Activity from which the update checking is called
	 */
	public UpdateChecker(Activity callingActivity) {
		// This Activity provides the preferences, the connectivity service, the package manager
		// and the dialog context.
		mActivity = callingActivity;
	}

	/**
	 * Call this method to check for new updates.
	 */
	public void execute() {

		// only check for updates if update checking is allowed, time is up and WiFi is connected
		if (updateCheckAllowed() && timeToUpdate() && wifiIsConnected()) {
			// Saved before the request starts, so a failed or unanswered request still blocks
			// another check for 24 hours.
			saveTimeOfUpdateCheck();
			int versionCode = getVersionCode();
			// checking for update happens on a different thread
			new CheckVersionTask().executeWrapped(versionCode);
		}
	}

	/**
	 * Update checking is only allowed if the user has not chosen 'do not show again'.
	 *
	 * @return true if update checking is allowed, else false
	 */
	private boolean updateCheckAllowed() {
		// Defaults to true, so update checks stay enabled until the user picks the 'never show
		// again' button.
		return getPreferences().getBoolean(CHECK_FOR_UPDATE_KEY, true);
	}

	/**
	 * An update check should be done once a day, so only check for update if the it is at least
	 * one day later than the last update check.
	 *
	 * @return true if a day has passed since the last update check, else false.
	 */
	private boolean timeToUpdate() {
		// A stored time of 0 (the default) makes the first check always pass.
		long lastUpdateCheckTime = getPreferences().getLong(LAST_UPDATE_CHECK_TIME_KEY, 0);
		long currentTime = System.currentTimeMillis();
		// Uses a strict 24 hour window: a check at 10:00 allows the next one only after 10:00 the
		// following day.
		return lastUpdateCheckTime + UnitUtils.ONE_DAY_MILLIS < currentTime;
	}

	/**
	 * Checks if device is currently connected to WiFi.
	 *
	 * @return true if device is connected to WiFi, else false
	 */
	private boolean wifiIsConnected() {
		ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Saves the current time as the last update check time, so checking for update will not happen
	 * automatically again for the next 24 hours.
	 */
	private void saveTimeOfUpdateCheck() {
		long lastUpdateCheckTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(LAST_UPDATE_CHECK_TIME_KEY, lastUpdateCheckTime);
		// commit() writes synchronously, so the time is stored before the background task starts.
		editor.commit();
	}

	private SharedPreferences getPreferences() {
		if (mPreferences == null) {
			// Mode 0 is Context.MODE_PRIVATE; the update dialog's buttons write to the same file.
			mPreferences = mActivity.getSharedPreferences("ApplicationPreferences", 0);
		}
		return mPreferences;
	}

	private String getPackageName() {
		return mActivity.getPackageName();
	}

	/**
	 * Retrieves the version code (android:versionCode from the AndroidManifest).
	 *
	 * @return - the version code of this app
	 */
	private int getVersionCode() {
		// Stays 0 if the package lookup fails, so any positive remote version code then counts as
		// newer.
		int versionCode = 0;
		try {
			PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i(getClass(), "current version code: " + versionCode);
		return versionCode;
	}

	/**
	 * Displays an AlertDialog to ask the user to update.
	 *
	 * @param versionInfo - the VersionInfo object read from the web
	 */
	private void showUpdateAvailableDialog(final VersionInfo versionInfo) {
		String message = mActivity.getString(R.string.Neue_Version_verfuegbar);
		if (versionInfo.hasChangeLog()) {
			// Both the message and the change log are parsed as HTML below, so the change log may
			// contain markup.
			message += "<br/><br/><b>" + mActivity.getString(R.string.Neue_Funktionen) + "</b><br/>" + versionInfo.getChangeLog();
		}

		TextView textView = new TextView(mActivity);
		textView.setText(Html.fromHtml(message));
		textView.setPadding(32, 32, 32, 32);
		textView.setTextSize(18);
		textView.setTextColor(Color.BLACK);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.Update_verfügbar)
				.setView(textView)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						try {
							// try starting market activity for this app
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							Log.i(getClass(), "trying to start market activity");
							mActivity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// open store url in web view if no Google Play app was found
							Intent intent = new Intent(mActivity, WebViewActivity.class);
							try {
								// WebViewActivity reads the page address from the "url" extra.
								intent.putExtra("url", URLDecoder.decode("https://play.google.com/store/apps/details?id=" + getPackageName(), "UTF-8"));
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							try {
								Log.i(getClass(), "trying to start web view activity");
								mActivity.startActivity(intent);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				})
				.setNegativeButton(R.string.Dialog_nie_mehr_zeigen, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						SharedPreferences.Editor prefEditor = getPreferences().edit();
						// Disables all future checks; nothing in this class sets the flag back to
						// true.
						prefEditor.putBoolean(CHECK_FOR_UPDATE_KEY, false);
						prefEditor.commit();
					}
				})
				.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Stores nothing, so the next check happens once 24 hours have passed
						// since the last one.
						dialog.dismiss();
					}
				});

		final AlertDialog updateDialog = builder.create();
		updateDialog.show();
	}

	/**
	 * Inner private subclass to get version info from web separate from main thread
	 */
	private class CheckVersionTask extends AsyncTask<Integer, Void, VersionInfo> {

		private int mVersionCode;

		@SuppressLint("NewApi")
		public void executeWrapped(Integer... versionCode) {
			// From API 11 the default AsyncTask executor is serial, so the thread pool keeps this
			// task from waiting behind other tasks.
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, versionCode);
			} else {
				execute(versionCode);
			}
		}

		@Override
		protected VersionInfo doInBackground(Integer... params) {
			// Kept in a field because onPostExecute receives only the result, not the parameters.
			mVersionCode = params[0];
			OAApiV1 api = OAApiV1.instance(mActivity);
			return api.getVersionInfoFromWeb();
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(VersionInfo result) {
			if (result == null) {
				Log.d(getClass(), "Getting version info failed.");
			} else {
				int marketVersionCode = result.getVersionCode();
				// Only a strictly higher remote version code shows the dialog; equal or lower
				// codes do nothing.
				if (mVersionCode < marketVersionCode && !mActivity.isFinishing()
						&& !(Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed())) {
					showUpdateAvailableDialog(result);
				}
			}
		}
	}

}
