/*
 * Sets, replaces or deletes the waypoint at the list position passed in the intent. A waypoint can
 * come from typed text geocoded by MyGeocoderTask, from the cached current location, or from a GPS
 * fix awaited behind a progress dialog; the map option instead opens the map activity and closes
 * this screen. Every chosen or deleted waypoint goes through applyWayPoint, which writes to
 * RoutingContainer and finishes the activity. The listener registered with LocationManagement is
 * removed when the dialog is cancelled, when a fix is used, and in onDestroy.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SubActivity from TourPlanning
 */
public class TourPlanningSubActivity extends SherlockActivity implements
        View.OnClickListener, View.OnKeyListener, LocationManagement.OnNewLocationListener {
    private EditText editText;
    private ImageView buttonOk;
    private LinearLayout mapOption;
    private LinearLayout locationOption;
    /**
     * Index into the oepnv items; a value equal to the item count means a new waypoint will be
     * appended.
     */
    private int listPosition;
    /**
     * Set only when waiting for GPS; onNewGPSLocation accepts a fix only while this dialog is
     * still showing.
     */
    private ProgressDialog gpsProgressDialog;

    private RelativeLayout currentWayPointLayout;
    private TextView currentWayPointTextView;
    private RelativeLayout buttonLayout;
    private Button buttonDel;

    private ActionBarManager mActionBarManager;

    private RoutingContainer routingContainer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourplanning_sub);

        // layout
        editText = (EditText) findViewById(R.id.tourPlanningSubEditText);
        buttonOk = (ImageView) findViewById(R.id.tourPlannungSubButtonOk);
        mapOption = (LinearLayout) findViewById(R.id.tourPlanningSubMapOption);
        locationOption = (LinearLayout) findViewById(R.id.tourPlanningSubLocationOption);

        currentWayPointLayout = (RelativeLayout) findViewById(R.id.tourPlanningSubCurrentWayPoint);
        currentWayPointTextView = (TextView) findViewById(R.id.tourPlanningSubWayPointDesc);
        buttonLayout = (RelativeLayout) findViewById(R.id.tourPlanningSubButtonLayout);
        buttonDel = (Button) findViewById(R.id.tourPlanningSubWayPointButtonDel);

        // set events
        editText.setOnKeyListener(this);
        buttonOk.setOnClickListener(this);
        mapOption.setOnClickListener(this);
        locationOption.setOnClickListener(this);
        buttonDel.setOnClickListener(this);

        // get routing container instance
        routingContainer = RoutingContainer.instance();
        // get list position
        listPosition = getIntent().getIntExtra("ROUTING_LISTPOSITION", 0);
        // A position at or past the end is clamped to the item count, so a later apply appends.
        // For example, with 3 items and an extra of 5, listPosition becomes 3. Only an existing
        // item is shown through displayWayPoint, which reveals the waypoint panel and the delete
        // button.
        if (routingContainer.getOepnvItemsSize() <= listPosition) {
            listPosition = routingContainer.getOepnvItemsSize();
        } else {
            // display way point
            displayWayPoint(routingContainer.getOepnvItem(listPosition));
        }

        // Action bar
        mActionBarManager = new ActionBarManager(this);
        mActionBarManager.init(getSupportActionBar());
        getSupportActionBar().setTitle(getString(R.string.Tourenplaner));
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        // Reacting only to ACTION_DOWN keeps one Enter press from starting two geocoding runs, one
        // for the down and one for the up event.
        if (view == editText && event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            // emulate button click
            onClick(buttonOk);
        }
        // Returning false leaves the key event unconsumed, so normal key handling still runs.
        return false;
    }

    @Override
    public void onClick(final View view) {
        // event for mapOption
        if (view == mapOption) {
            final Intent mapIntent = new Intent(this, GMapActivity.class);
            mapIntent.putExtra("ROUTING_MODE", true);
            startActivity(mapIntent);
            // Finishing means this screen is not returned to from the map.
            finish();
        }
        // event for locationOption
        if (view == locationOption) {
            // A cached location is applied immediately without waiting for a new fix.
            if (LocationManagement.CURRENT_LOCATION != null) {
                // Location available - apply point
                final RoutingAddress location = new RoutingAddress(Locale.getDefault());
                location.setLatitude(LocationManagement.CURRENT_LOCATION.getLatitude());
                location.setLongitude(LocationManagement.CURRENT_LOCATION.getLongitude());
                location.setFeatureName(getString(R.string.Aktuelle_Position));
                applyWayPoint(location);
            } else if (LocationManagement.instance().isGpsProviderEnabled()) {
                // display progress bar
                gpsProgressDialog = ProgressDialog.show(this, "",
                        getString(R.string._GPS_wird_abgefragt___), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                dialog.dismiss();
                                LocationManagement.instance().removeOnNewLocationListener(
                                        TourPlanningSubActivity.this);
                            }
                        });
                // wait for new location
                LocationManagement.instance().setOnNewLocationListener(this);
                LocationManagement.instance().enableAccurateTracking(this);
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_),
                        Toast.LENGTH_LONG).show();
            }
        }
        // event for OK BUTTON
        if (view == buttonOk) {
            // hide keyboard
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden on every press, even when the field is empty and nothing is
            // geocoded.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // String has to be valid
            if (editText.getText().length() > 0) {
                // geocode address
                new MyGeocoderTask(this).execute(1, editText.getText().toString());
            }
        }
        // event for DEL BUTTON
        if (view == buttonDel) {
            // Null makes applyWayPoint delete the item at listPosition, if there is one.
            applyWayPoint(null);
        }
    }

    /**
     * A null address deletes the item at listPosition if one exists. Otherwise the address replaces
     * the item at listPosition, or is appended when listPosition is past the end. The screen
     * always finishes afterwards.
     */
    private void applyWayPoint(final RoutingAddress address) {
        if (address == null) {
            if (listPosition < routingContainer.getOepnvItemsSize()) {
                routingContainer.removeItem(listPosition);
            }
        } else {
            if (listPosition < routingContainer.getOepnvItemsSize()) {
                // setItem receives the index mapped by getDifferentOepnvPosition, while the bounds
                // check above and removeItem use listPosition directly.
                routingContainer.setItem(routingContainer.getDifferentOepnvPosition(listPosition), address);
            } else {
                routingContainer.addItem(address);
            }
        }
        finish();
    }

    private void displayWayPoint(final RoutingAddress address) {
        currentWayPointTextView.setText(GeocoderTask.addressToString(address));
        currentWayPointLayout.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNewGPSLocation(final Location location) {
        // The isShowing check drops fixes that arrive after the dialog was cancelled.
        // Unregistering before applyWayPoint stops later fixes from applying the waypoint a second
        // time.
        if (location != null && gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
            gpsProgressDialog.dismiss();
            final RoutingAddress waypoint = new RoutingAddress(Locale.getDefault());
            waypoint.setLatitude(location.getLatitude());
            waypoint.setLongitude(location.getLongitude());
            waypoint.setFeatureName(getString(R.string.Aktuelle_Position));
            LocationManagement.instance().removeOnNewLocationListener(this);
            applyWayPoint(waypoint);
        }
    }

    /**
     * Network fixes are ignored; only a GPS fix completes the wait.
     */
    @Override
    public void onNewNetworkLocation(final Location location) {
        // do nothing
    }

    @Override
    public void onDestroy() {
        // Unregisters in case the screen is left while a GPS fix is still pending.
        LocationManagement.instance().removeOnNewLocationListener(this);
        super.onDestroy();
    }

    /**
     * Turns geocoding results into a waypoint: a null list means failure, more than one result
     * opens a picker, a single result is applied directly, and an empty list shows a toast.
     */
    private class MyGeocoderTask extends GeocoderTask {
        public MyGeocoderTask(final Activity activity) {
            super(activity);
        }

        @Override
        protected void onPostExecuteWrapped(final List<Address> addresses) {
            // geocoding failed
            if (addresses == null) {
                String s;

                // A null result is reported as a service problem when the network is up, and as a
                // connection problem otherwise.
                if (AppProperties.isNetworkAvailable()) {
                    s = TourPlanningSubActivity.this.getString(R.string.Der_Google_Geocoding_Service_ist_gerade_nicht_verfuegbar);
                } else {
                    s = TourPlanningSubActivity.this.getString(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
                }
                // inform user
                Toast.makeText(TourPlanningSubActivity.this, s, Toast.LENGTH_LONG).show();
            } else if (addresses.size() > 1) {
                final ArrayList<CharSequence> listResults = new ArrayList<CharSequence>();
                // Filter results
                for (int i = 0; i < addresses.size(); i++) {
                    final Address address = addresses.get(i);
                    // Results without a feature name are removed from addresses itself, so the
                    // remaining addresses line up with listResults and a dialog item index selects
                    // the right address. With [A named, B unnamed, C named], removing B at i=1 and
                    // decrementing i makes the next pass check C, leaving both lists as [A, C].
                    if (address.getFeatureName() != null && !address.getFeatureName().equals("")) {
                        listResults.add(DnDListAdapter.convertAddressToString(address));
                    } else {
                        addresses.remove(address);
                        // stay on the same index after removal
                        i--;
                    }
                }
                // convert arraylist to charsequence array
                final CharSequence[] results = new CharSequence[listResults.size()];
                // Copies into an array because AlertDialog.Builder.setItems takes a CharSequence
                // array.
                for (int i = 0; i < results.length; i++) {
                    results[i] = listResults.get(i);
                }
                // build alert dialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        TourPlanningSubActivity.this);
                builder.setTitle(TourPlanningSubActivity.this.getString(R.string.Wegpunkt_auswaehlen));
                builder.setItems(results, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int item) {
                        // apply new waypoint
                        applyWayPoint(RoutingAddress.convertAddress(addresses.get(item)));
                    }
                });
                // show alert dialog
                final AlertDialog alert = builder.create();
                alert.show();
            } else if (addresses.size() == 1) {
                // save result
                applyWayPoint(RoutingAddress.convertAddress(addresses.remove(0)));
            } else {
                Toast.makeText(TourPlanningSubActivity.this.getApplicationContext(),
                        TourPlanningSubActivity.this.getString(R.string.Die_Suche_war_leider_erfolglos), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
