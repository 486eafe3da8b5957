/*
 * Shows an emergency screen with a fixed emergency number from resources and a dial button, plus
 * the device position as formatted coordinates. onCreate picks one of three location paths. If
 * LocationManagement.CURRENT_LOCATION is already set, it is shown at once. If GPS is enabled, the
 * activity registers itself as listener, turns on accurate tracking and waits behind a progress
 * dialog until onNewGPSLocation fills in the text. Otherwise a no-signal text is shown. onClick
 * reads that text back to decide whether to warn that no position is available.
 */
package de.mirorix.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.location.LocationManagement;

public class EmergencyCallActivity extends SherlockActivity implements View.OnClickListener, LocationManagement.OnNewLocationListener {

	private Button callButton;
	private TextView messageTextView, currentLocationTextView;
	private String emergencyNumber;
	private ActionBarManager mActionBarManager;
	/**
	 * HTML entity string that Html.fromHtml turns into a single character shown before the number
	 * in the message.
	 */
	private static final String utf8phoneIcon = "&#x260E";
	/**
	 * Created only in the GPS-enabled branch of onCreate, so it stays null otherwise;
	 * onNewGPSLocation checks for that.
	 */
	private ProgressDialog gpsProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergencycall);

		Resources res = getResources();

		messageTextView = (TextView) findViewById(R.id.emergencyCallMessage01);
		currentLocationTextView = (TextView) findViewById(R.id.emergencyCallLocation);
		callButton = (Button) findViewById(R.id.emergencyCallButton01);
		callButton.setOnClickListener(this);

		emergencyNumber = res.getString(R.string.emergency_number);
		// Appended after the layout's message text, giving a tail of the form "( icon number).".
		messageTextView.append("( " + (Html.fromHtml(utf8phoneIcon)) + " " + emergencyNumber + ").");

		// The branch order matters: a known location wins even when GPS is off, and the toast
		// appears only when there is neither a location nor an enabled GPS provider.
		if (LocationManagement.CURRENT_LOCATION != null) {
			String gpsLocation = LocationManagement.instance().getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLatitude()) + " N, " + LocationManagement.instance().getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLongitude()) + " O";
			if (LocationManagement.CURRENT_LOCATION.hasAltitude()) {
				// Altitude is rounded to whole units, e.g. 845.6 becomes 846 and the text ends in
				// " (846)".
				long altitude = Math.round(LocationManagement.CURRENT_LOCATION.getAltitude());
				gpsLocation = gpsLocation.concat(" (" + Long.toString(altitude) + ")");
			}
			currentLocationTextView.setText(gpsLocation);
		} else if (LocationManagement.instance().isGpsProviderEnabled()) {
			//display progress dialog
			gpsProgressDialog = ProgressDialog.show(this, "", getString(R.string._GPS_wird_abgefragt___), true, true);

			//register listener for location
			LocationManagement.instance().setOnNewLocationListener(this);
			LocationManagement.instance().enableAccurateTracking(this);

			//display temporary string to indicate that system is reacting
			currentLocationTextView.setText(" ... ");
		} else {
			// A duration of 1 is the value of Toast.LENGTH_LONG.
			Toast.makeText(getApplicationContext(), getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_), 1).show();
			currentLocationTextView.setText(getString(R.string.Kein_GPS_Signal));
		}

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(getString(R.string.Notruf));
	}

	@Override
	public void onClick(View view) {
		if (view == callButton) {
			try {
				// Detects a missing position by comparing against the exact " ... " placeholder
				// and no-signal text set in onCreate; if either text changes there, this check
				// must change too.
				String currentLocation = currentLocationTextView.getText().toString();

				//Start call in any case; tell the user if no valid GPS location is available yet
				if (currentLocation.equals(" ... ") || currentLocation.equals(getString(R.string.Kein_GPS_Signal))) {
					Toast.makeText(getApplicationContext(), getString(R.string.Kein_GPS_Signal), Toast.LENGTH_LONG).show();
				}
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// confirms the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber));
				startActivity(callIntent);
			} catch (Exception e) {
				e.printStackTrace();
				// If no activity can take the dial intent, the number is shown in a toast instead.
				Toast.makeText(getApplicationContext(), getString(R.string.Notruf) + ": " + emergencyNumber, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Network fixes are ignored; only GPS fixes update the position text.
	 */
	@Override
	public void onNewNetworkLocation(Location location) {
	}

	@Override
	public void onNewGPSLocation(Location location) {
		// Builds the same text as onCreate, but from the shared
		// LocationManagement.CURRENT_LOCATION.
		String gpsLocation = LocationManagement.instance().getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLatitude()) + " N, " + LocationManagement.instance().getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLongitude()) + " O";
		if (LocationManagement.CURRENT_LOCATION.hasAltitude()) {
			long altitude = Math.round(LocationManagement.CURRENT_LOCATION.getAltitude());
			gpsLocation = gpsLocation.concat(" (" + Long.toString(altitude) + ")");
		}
		// After the first fix is shown, the waiting dialog is closed and the accurate tracking
		// started in onCreate is turned off.
		currentLocationTextView.setText(gpsLocation);
		//stop progress dialog
		if (gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
			gpsProgressDialog.dismiss();
		}
		//stop accurate tracking
		LocationManagement.instance().disableAccurateTracking(this);

		//DEBUG
		Toast.makeText(this, "DEBUG: GOT LOCATION", 1).show();

	}

	@Override
	public void onDestroy() {
		// Undoes the listener registration from onCreate; it runs even on paths where no
		// registration was made.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

}
