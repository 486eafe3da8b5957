/*
 * Hosts the map fragment and sets it up for a plain map, the tour planner or the track recorder,
 * chosen from boolean intent extras in onCreate. The chosen mode, stored in mExtraMode, later
 * decides which menu items exist. The edit item opens the fragment's action mode, and the
 * save-route item stores the current RoutingContainer contents as a saved tour. startOfflineSaving
 * keeps at most one SaveMapTilesTask, cancelling the previous one before starting another and
 * again on destroy. getRoundedDistanceString is a static formatter for distances between two
 * locations.
 */
package de.mirorix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.Routing;
import de.mirorix.saveoffline.SaveMapTilesTask;
import de.mirorix.utils.AdsFullscreenManager;

import java.util.ArrayList;

public class GMapActivity extends SherlockFragmentActivity implements MapFragmentContainer.MapFragmentContainerHolder {
	private ActionBarManager mActionBarManager;
	private SaveMapTilesTask mSaveMapTilesTask;

	/**
	 * Read once in onCreate; it decides whether the edit item survives onCreateOptionsMenu outside
	 * the tour planner.
	 */
	private boolean mOfflineFunctionality;

	/**
	 * Null means a plain map. It is set in onCreate before the fragment is created, and
	 * onCreateOptionsMenu reads it.
	 */
	private MapFragmentContainer.MapExtraMode mExtraMode = null;
	
	public static final String MAP_PREFERENCES = "MAP_PREFERENCES";
	/**
	 * Key holding the routing info dialog checkbox state; when true, the dialog is not shown on
	 * later tour-planner starts.
	 */
	public static final String PREFERENCE_HIDE_MANUAL = "PREFERENCE_HIDE_MANUAL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmapsv2);

		mOfflineFunctionality = AppProperties.includeOfflineFunctionality();

		// Do we have to draw anything additional? Parse intent. Currently we
		// support two possible extra modes: Tour planner and track recorder.
		if (getIntent().getBooleanExtra("ROUTING_MODE", false)) {
			// ROUTING_MODE is checked first, so an intent with both flags set opens the tour
			// planner.
			mExtraMode = MapFragmentContainer.MapExtraMode.MODE_TOURPLANNER;
			// Context.MODE_PRIVATE is 0, so this is the same preferences file that
			// displayRoutingInfoDialog writes with mode 0.
			SharedPreferences prefs = getSharedPreferences(MAP_PREFERENCES, Context.MODE_PRIVATE);
			if (!prefs.getBoolean(PREFERENCE_HIDE_MANUAL, false)) {
				displayRoutingInfoDialog();
			}
		} else if (getIntent().getBooleanExtra("TRACKING_MODE", false)) {
			mExtraMode = MapFragmentContainer.MapExtraMode.MODE_TRACKRECORDER;
		} else {
			mExtraMode = null;
		}

		// Inflate fragment
		getSupportFragmentManager().beginTransaction().add(R.id.gmapsV2FragmentContainer, MapFragmentContainer.newInstance(mExtraMode), "Map").commit();

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());

		// A headerText extra overrides the default map title.
		if (getIntent().getStringExtra("headerText") != null)
			getSupportActionBar().setTitle(getIntent().getStringExtra("headerText"));

		else
			getSupportActionBar().setTitle(getString(R.string.Karte));

		if (AppProperties.includeAdMob()) {
			// No reference is kept, so any effect comes from the constructor alone.
			new AdsFullscreenManager(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mapactivity_menu, menu);

		// Tour planner keeps only save-route; otherwise, with offline functionality, only edit is
		// kept; otherwise both are removed.
		if (mExtraMode != null && mExtraMode == MapFragmentContainer.MapExtraMode.MODE_TOURPLANNER) {
			menu.removeItem(R.id.mapactivity_menu_edit); // router doesn't
															// support editing
		} else if (mOfflineFunctionality) {
			menu.removeItem(R.id.mapactivity_menu_save_route);
		} else {
			menu.removeItem(R.id.mapactivity_menu_edit);
			menu.removeItem(R.id.mapactivity_menu_save_route);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		// Edit button
		menuItem = menu.findItem(R.id.mapactivity_menu_edit);
		// Items removed in onCreateOptionsMenu are not found, hence the null checks.
		if (menuItem != null) {
			menuItem.setVisible(MapLayerContainer.instance(this).getSelectedLayer().isSaveable());
		}

		// Save route button
		menuItem = menu.findItem(R.id.mapactivity_menu_save_route);
		if (menuItem != null) {
			// Save-route shows only once the container has at least two items, e.g. a start and a
			// destination.
			menuItem.setVisible(RoutingContainer.instance().getItemsSize() > 1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.mapactivity_menu_edit) {
			// Relies on the "Map" tag used when onCreate added the fragment; the tags must match
			// for this lookup.
			MapFragmentContainer mapFragment = (MapFragmentContainer) getSupportFragmentManager().findFragmentByTag("Map");
			mapFragment.enableActionMode();
		}
		// Both checks are independent, and the item is always passed on to super as well.
		if (menuItem.getItemId() == R.id.mapactivity_menu_save_route) {
			displaySaveRouteDialog();
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onDestroy() {
		if (mSaveMapTilesTask != null) {
			// Requests cancellation of the last tile-saving task, if one was started.
			mSaveMapTilesTask.cancel(false);
		}

		super.onDestroy();
	}

	/**
	 * Does nothing when the selected layer is not saveable. The bounds are passed as north
	 * latitude, west longitude, east longitude and south latitude. For example, a box from (47.0,
	 * 10.0) to (47.5, 10.8) gives 47.5, 10.0, 10.8, 47.0.
	 */
	public void startOfflineSaving(LatLngBounds latLngBounds) {
		MapLayer mapLayer = MapLayerContainer.instance(this).getSelectedLayer();
		if (mapLayer.isSaveable()) {
			ArrayList<MapLayer> layers = new ArrayList<MapLayer>(mapLayer.getSaveableLayers());
			if (mSaveMapTilesTask != null) {
				mSaveMapTilesTask.cancel(false);
			}
			mSaveMapTilesTask = new SaveMapTilesTask(this, layers);
			mSaveMapTilesTask.executeWrapped(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude, latLngBounds.southwest.latitude);
		}
	}

	/**
	 * The checkbox state is stored only when OK is pressed; closing the dialog any other way
	 * leaves the preference unchanged, so the dialog appears again.
	 */
	public void displayRoutingInfoDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.routing_info_dialog);
		dialog.setTitle(MyApplication.getAppContext().getString(R.string.Anleitung));

		final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.routing_info_dialog_checkbox);

		Button btnOk = (Button) dialog.findViewById(R.id.routing_info_dialog_button);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedPreferences(MAP_PREFERENCES, 0).edit().putBoolean(PREFERENCE_HIDE_MANUAL,	checkBox.isChecked()).commit();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Saving needs a non-empty title and an empty list from checkResults. Otherwise the user sees
	 * a toast and nothing is stored.
	 */
	private void displaySaveRouteDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(MyApplication.getAppContext().getString(R.string.Tourname));
		dialog.setContentView(R.layout.routing_save_dialog);

		final EditText edittext = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);

		Button btnCancel = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnSave = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With an empty title the dialog stays open so the user can type one.
				if (edittext.length() == 0) {
					String title = MyApplication.getAppContext().getString(R.string.Bitte_geben_Sie_einen_Titel_ein_);
					Toast.makeText(GMapActivity.this, title, Toast.LENGTH_SHORT).show();
				} else {
					final RoutingContainer routingContainer = RoutingContainer.instance();
					ArrayList<Integer> unknownRouteIndices = routingContainer.checkResults();
					if (unknownRouteIndices.size() == 0) {
						DetailedTourOrPoi routingTour = new DetailedTourOrPoi();
						routingTour.setType(DetailedTourOrPoiType.routingTour.name());
						// The container's object id is used as the tour id and as the cache key
						// below.
						routingTour.setId(routingContainer.getObjectId());
						routingTour.setTitle(edittext.getText().toString());
						// Start coordinates come from item 0, which exists whenever the save item
						// is visible.
						routingTour.setLatitude(routingContainer.getItem(0).getLatitude());
						routingTour.setLongitude(routingContainer.getItem(0).getLongitude());
						routingTour.setRoutingNetwork(Routing.getSelectedRoutingNetwork().getName());
						double length = Routing.getTourDistance(routingContainer);
						double time = Routing.getTourDuration(routingContainer);
						String geometry = Routing.getTourGeometryString(routingContainer);
						routingTour.setLength(length);
						// The duration is truncated to an int, e.g. 5399.8 becomes 5399.
						routingTour.setTime((int) time);
						routingTour.setGeometry(geometry);
						routingTour.setRoutingContainer(routingContainer);
						// Marks the container itself as saved, because the tour holds that same
						// container instance.
						routingTour.getRoutingContainer().setTourSaved(true);

						OAApiV1 instance = OAApiV1.instance(GMapActivity.this);
						instance.addToMerkzettel(routingTour);
						// Stores the tour in the Merkzettel and caches the same object under its
						// id.
						instance.cacheDetailedGsonToInternalStorage(routingTour.getId(), 0, routingTour);

						String message = MyApplication.getAppContext().getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_);
						Toast.makeText(GMapActivity.this, message, Toast.LENGTH_LONG).show();
					} else {
						String message = MyApplication.getAppContext().getString(R.string.Bitte_warten_Sie_einen_Augenblick__Ihre_Route_wird_noch_berechnet_);
						Toast.makeText(GMapActivity.this, message, Toast.LENGTH_LONG).show();
					}
					// Once a title is entered the dialog closes on either path, so after a wait
					// the user must open it again.
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	@Override
	public void onFragmentFullscreenToggled(boolean fullscreenEnabled) {
		// In fullscreen the action bar is hidden; leaving fullscreen shows it again.
		if (fullscreenEnabled) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	/**
	 * Returns the no-data text if either location is null. Otherwise distanceTo gives meters:
	 * 1234.5 m becomes 1.2345, times 10 is 12.345, rounded to 12, divided by 10 gives "1.2 km".
	 * Below 1000 m the value is rounded to whole meters, so 999.6 gives "1000 m", because the
	 * check runs before rounding.
	 */
	public static String getRoundedDistanceString(Location location1, Location location2) {
		String retVal;

		if (location1 == null || location2 == null) {
			retVal = MyApplication.getAppContext().getString(R.string.Keine_Angabe);
		} else {
			float distance = location1.distanceTo(location2);

			if (distance >= 1000) {
				distance /= 1000;
				double value = Math.round(distance * 10) / 10.0;
				retVal = new String(value + " km");
			} else {
				int value = Math.round(distance);
				retVal = new String(value + " m");
			}
		}

		return retVal;
	}

}
