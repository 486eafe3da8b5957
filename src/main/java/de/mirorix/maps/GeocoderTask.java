/*
 * Runs an address lookup off the UI thread, either in reverse from a Location or forward from a
 * search string. A progress dialog appears only if the lookup is still running 400 ms after start.
 * onPreExecute arms a timer and doInBackground picks the lookup from the first parameter and
 * stores the result. onPostExecute then stops the timer, closes any dialog and hands the list to
 * onPostExecuteWrapped. The volatile ON_PROGRESS flag is shared between the timer thread, the UI
 * thread and completion, and subclasses react only through the two empty hooks because the
 * lifecycle methods are final.
 */
package de.mirorix.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeocoderTask extends AsyncTask<Object, Void, List<Address> > {

	public static final int TYPE_FROM_LOCATION = 0;
	public static final int TYPE_FROM_STRING = 1;

	protected Location inputLocation;

	protected String inputString;
	protected List<Address> geocodingResult = null;

	private Activity mActivity;
	private ProgressDialog progressDialog;
	private Timer progressTimer;
	private Geocoder mGeocoder;

	private String mCustomDialogMessage;

	private int type = -1; // 0 = getFromLocation(), 1 = getFromLocationName()

	private volatile boolean ON_PROGRESS = false;

	private static final int PROGRESS_TIMER = 400;

	
	public GeocoderTask(Activity owner) {
		this.mActivity = owner;
		this.mGeocoder = new Geocoder(owner);
	}

	public GeocoderTask(Activity owner, String customDialogMessage) {
		this(owner);
		this.mCustomDialogMessage = customDialogMessage;
	}

	public void executeWrapped(Object... params) {
		// From Honeycomb on, the default executor runs tasks one after another, so the thread pool
		// lets several lookups run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}

	@Override
	protected final void onPreExecute() {
		final String message;
		if (mCustomDialogMessage == null) {
			message = mActivity.getString(R.string._Wird_geladen_____);
		} else {
			message = mCustomDialogMessage;
		}
		
		ON_PROGRESS = true;

		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (ON_PROGRESS) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread because onPostExecute may clear the
							// flag after this runnable was posted. Without this check, a dialog
							// would open after completion and never be dismissed.
							if (!ON_PROGRESS) {
								return;
							}
							progressDialog = ProgressDialog.show(mActivity, "", message, true, true, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling only closes the dialog, and the lookup keeps
									// running.
									dialog.dismiss();
								}
							});
						}
					});
				}
			}
		}, PROGRESS_TIMER);
	}

	@Override
	protected final List<Address> doInBackground(Object... params) {
		List<Address> addresses = null;
		// params[0] must be TYPE_FROM_LOCATION or TYPE_FROM_STRING, and params[1] must be the
		// matching Location or String. Any other type leaves the result null.
		type = (Integer) params[0]; // required

		switch (type) {
		case TYPE_FROM_LOCATION:
			inputLocation = (Location) params[1];
			try {
				// Asks for at most one address in a reverse lookup, and up to ten in a name
				// search.
				addresses = mGeocoder.getFromLocation(inputLocation.getLatitude(), inputLocation.getLongitude(), 1);
			} catch (Exception e) {
				// An exception is only printed, and the task then completes with a null list.
				e.printStackTrace();
			}
			break;

		case TYPE_FROM_STRING:
			inputString = (String) params[1];
			Log.e(getClass(), "inputstring: " + inputString);

			try {
				addresses = mGeocoder.getFromLocationName(inputString, 10);
				Log.e(getClass(), "got addresses: size = " + addresses.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		
		default:
			// Case not implemented
			break;
		}
		// Stored before the hook so that doInBackgroundWrapped, which still runs on the background
		// thread, can read it.
		geocodingResult = addresses;
		doInBackgroundWrapped();
		return addresses;
	}

	protected void doInBackgroundWrapped() {
		
	}

	@Override
	protected final void onPostExecute(List<Address> addresses) {
		progressTimer.cancel();
		ON_PROGRESS = false;

		// The dialog is still null when the task finished before the timer fired.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		onPostExecuteWrapped(addresses);
	}

	protected void onPostExecuteWrapped(List<Address> addresses) {
		
	}

	/**
	 * Joins address parts into lines, skipping any part equal to the feature name so the name is
	 * not repeated. The feature name itself is skipped when it equals the house number. For
	 * feature "5", street "Main St", number "5", locality "Town" and country "X", the result is
	 * "Main St 5\nTown\nX".
	 */
	public static String addressToString(Address address) {
		String result = new String();

		if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getSubThoroughfare())) {
			result = result.concat(address.getFeatureName());
		}

		if ((address.getThoroughfare() != null) && (!address.getThoroughfare().equals(address.getFeatureName()))) {
			if (result.length() > 0) {result = result.concat("\n");}
			result = result.concat(address.getThoroughfare());

			if (address.getSubThoroughfare() != null) {
				result = result.concat(" " + address.getSubThoroughfare());	
			}
		}

		if ((address.getLocality() != null) && (!address.getLocality().equals(address.getFeatureName()))) {
			if (result.length() > 0) {result = result.concat("\n");}
			result = result.concat(address.getLocality());
			if ((address.getSubLocality() != null) && (!address.getSubLocality().equals(address.getFeatureName()))) {
				result = result.concat(" (" + address.getSubLocality() + ")");
			}
		}
		if ((address.getAdminArea() != null) && (!address.getAdminArea().equals(address.getFeatureName()))) {
			result = result.concat(", " + address.getAdminArea());
		}

		if ((address.getCountryName() != null) && (!address.getCountryName().equals(address.getFeatureName()))) {
			result = result.concat("\n" + address.getCountryName());
		}

		return result;
	}

}
