/*
 * Shows the current altitude on a scale and fetches fresh values through an AltimeterTask.
 * onCreate sets up the action bar, both views with one shared DisplaySize, a cancelable progress
 * dialog and the task, then starts a search at once. A search shows the dialog and registers this
 * activity as altitude listener. Each way a search ends goes through stopAltitudeSearch, which
 * dismisses the dialog and unregisters: a new value, a report of no signal or no altitude, or the
 * user cancelling the dialog. The refresh button starts a new search; the task is set up in
 * onCreate and torn down in onDestroy.
 */
package de.mirorix.tools;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;

/**
 * Altitude Activity shows altitude information and allows refreshing of altitude values.
 * 
 */
public class AltimeterActivity extends SherlockActivity implements View.OnClickListener, DialogInterface.OnCancelListener, IAltitudeListener {

	private AltitudeView mAltitudeView;
	private ProgressDialog mProgressDialog;
	private Button mRefreshAltitudeButton;
	private AltimeterTask mAltimeterTask;
	private ActionBarManager mActionBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise find
		// no views.
		setContentView(R.layout.altimeter_activity);

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(getString(R.string.Hoehenmesser));
		
		AltitudeScaleView scaleView = (AltitudeScaleView) findViewById(R.id.altitude_scale_view);
		mAltitudeView = (AltitudeView) findViewById(R.id.altitude_view);

		// Both views get the same DisplaySize, so the altitude line and the scale ticks map a
		// given altitude to the same pixel row.
		DisplaySize display = new DisplaySize(this.getWindowManager().getDefaultDisplay(), this.getBaseContext().getResources()
				.getDisplayMetrics());
		scaleView.setDisplay(display);
		mAltitudeView.setDisplay(display);

		mRefreshAltitudeButton = (Button) findViewById(R.id.refresh_altitude_button);
		mRefreshAltitudeButton.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(getString(R.string._GPS_wird_abgefragt___));
		mProgressDialog.setIndeterminate(true);
		// Cancelling the dialog calls onCancel, which ends the search the same way a received
		// value does.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mAltimeterTask = new AltimeterTask();
		// Paired with tearDown in onDestroy; the task is prepared before startAltitudeSearch
		// registers with it.
		mAltimeterTask.setUp();
		startAltitudeSearch();
	}

	@Override
	public void onDestroy() {
		mAltimeterTask.tearDown();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		startAltitudeSearch();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		stopAltitudeSearch();
	}

	@Override
	public void onNewAltitude(final long altitude) {
		stopAltitudeSearch();
		mAltitudeView.setAltitudeValue(altitude);
	}

	@Override
	public void onNoSignal() {
		stopAltitudeSearch();
		Toast notEnabledToast = Toast.makeText(getApplicationContext(),
				getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_),
				Toast.LENGTH_LONG);
		notEnabledToast.setGravity(4, 0, 0);
		notEnabledToast.show();
	}

	@Override
	public void onNoAltitudeValue() {
		stopAltitudeSearch();
		Toast noAltitudeToast = Toast.makeText(getApplicationContext(),
				getString(R.string.Die_GPS_Koordinate_enthaelt_keine_Hoehe), Toast.LENGTH_LONG);
		noAltitudeToast.setGravity(4, 0, 0);
		noAltitudeToast.show();
	}

	/**
	 * Shows the GPS progress dialog and starts the altitude listener.
	 * Reuses the last altitude value, if there is any.
	 */
	private void startAltitudeSearch() {
		final long lastAltitude = mAltimeterTask.getLastAltitude();
		// -12000 marks that no altitude value is known yet
		if (lastAltitude != -12000L) {
			mAltitudeView.setAltitudeValue(lastAltitude);
		}
		mProgressDialog.show();
		mAltimeterTask.registerAltitudeListener(this);
	}

	/**
	 * Hides the GPS progress dialog and removes the altitude listener.
	 */
	private void stopAltitudeSearch() {
		mProgressDialog.dismiss();
		mAltimeterTask.removeAltitudeListener(this);
	}
}
