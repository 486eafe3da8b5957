/*
 * Edits a multi-stop route held in the shared RoutingContainer singleton and shows it as a
 * drag-and-drop list. onCreate loads a stored tour under the container's object id, or gives the
 * container a new timestamp id, then builds the routing-network toggle bar and wires drag
 * callbacks that delete or reorder items. Row controls tagged "action_index" add or remove oepnv
 * items, open options, or build a DetailedTourOrPoi for the details screen. Saving either stores
 * the tour at once or first runs CalculateRouteTask to fill missing route results. The container
 * is cleared in onDestroy.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.Log;
import de.mirorix.views.DnDListView;
import de.mirorix.views.DnDListView.DragPixelListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class TourPlanningActivity extends SherlockActivity implements
		OnClickListener, OnLongClickListener, OnItemClickListener,
		OnItemLongClickListener {

	public static final String isOepnvRouting = "NEEDROUTING_";

	private DnDListAdapter listAdapter;
	private DnDListView listView;
	private Button saveButton;
	private Button dontSaveButton; // Verwerfen
	private Button mapButton;
	private ActionBarManager mActionBarManager;
	/**
	 * Null until a tour is loaded from storage or built by the details or save actions. Its
	 * routing network picks the initially checked selector, and its title prefills the save
	 * dialog.
	 */
	private DetailedTourOrPoi routingTour = null;

	private FrameLayout trashcanView;
	private FrameLayout trashcanViewAnimationLayout;

	private LinearLayout networksLayout;
	private LinearLayout networkSelectorsLayout;
	private TextView networkHint;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.tourplanning);

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());

		getSupportActionBar().setTitle(getString(R.string.Tourenplaner));

		// load the stored tour of the container, or start a new one
		if (RoutingContainer.instance().getObjectId() != null) {
			try {
				routingTour = OAApiV1.instance(this)
						.receiveDetailedGsonFromInternalStorage(
								RoutingContainer.instance().getObjectId());
			} catch (Exception e) {
				// If loading fails, routingTour stays null and the container gets a fresh
				// timestamp id, so the screen behaves like a new tour.
				String tourId = Long.toString(System.currentTimeMillis());
				RoutingContainer.instance().setObjectId(tourId);

				e.printStackTrace();
			}
		} else {
			String tourId = Long.toString(System.currentTimeMillis());
			RoutingContainer.instance().setObjectId(tourId);
		}

		trashcanView = (FrameLayout) findViewById(R.id.tourPlanningTrashcan);
		trashcanViewAnimationLayout = (FrameLayout) findViewById(R.id.tourPlanningTrashcanAnimationLayout);

		networksLayout = (LinearLayout) findViewById(R.id.tourPlanningNetworksLayout);
		networkSelectorsLayout = (LinearLayout) findViewById(R.id.tourPlanningNetworkSelectors);
		networkHint = (TextView) findViewById(R.id.tourPlanningNetworkHint);
		// Must run after the network views are found and after routingTour is loaded, because it
		// reads both to decide which selector starts checked.
		organizeNetworkSelectors();

		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(this);

		dontSaveButton = (Button) findViewById(R.id.buttonDontSave);
		dontSaveButton.setOnClickListener(this);

		mapButton = (Button) findViewById(R.id.buttonRoutingMap);
		mapButton.setOnClickListener(this);

		listView = (DnDListView) findViewById(R.id.sortableDnDListView);

		listAdapter = new DnDListAdapter(this);

		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// The drag callbacks show the trashcan strip while a row is dragged, tint it while the
		// finger is over it, and decide on release between deleting and moving.
		listView.setDragPixelListener(new DragPixelListener() {

			@Override
			public void startDragging(int position, int touchX, int touchY) {
				trashcanViewAnimationLayout
						.setLayoutAnimation(AnimationUtils
								.loadLayoutAnimation(
										TourPlanningActivity.this,
										R.anim.layout_animation_top_slide));
				trashcanView.setVisibility(View.VISIBLE);
			}

			@Override
			public void drag(int x, int y) {

				// Drop threshold: trashcan layout top minus its height, minus the network bar
				// height when that bar is visible. For example, top 800, height 100 and bar 120
				// give 580, so y = 600 tints the strip red and y = 500 leaves it grey.
				int offset = 0;
				if (networksLayout.getVisibility() == View.VISIBLE)
					offset = networksLayout.getHeight();

				if (y >= trashcanViewAnimationLayout.getTop()
						- trashcanViewAnimationLayout.getHeight() - offset)
					trashcanView.setBackgroundColor(Color.argb(200, 255, 50,
							50));
				else
					trashcanView.setBackgroundColor(Color.argb(170, 170, 170,
							170));
			}

			@Override
			public void stopDragging(int from, int to, int pointX, int pointY) {
				int offset = 0;
				if (networksLayout.getVisibility() == View.VISIBLE)
					offset = networksLayout.getHeight();

				// Same threshold as in drag(), so the red tint and the actual delete always agree.
				if (pointY >= trashcanViewAnimationLayout.getTop()
						- trashcanViewAnimationLayout.getHeight() - offset) {
					// delete by dragging to trashbin
					listAdapter.deleteItem(from);
					// After any delete, every oepnv item is removed as well, and with it the
					// container's options.
					removeOepnvItems();
					listAdapter.notifyDataSetChanged();
					checkSaveButton();
				} else if (to != -1) {
					// move occured and target is valid
					listAdapter.moveItem(from, to);
					// Dropping a row back on its own place (from equals to) keeps the oepnv items.
					// Only a real move removes them.
					if (from - to != 0)
						removeOepnvItems();

					listAdapter.notifyDataSetChanged();
					checkSaveButton();
				}
				trashcanView.setVisibility(View.GONE);
			}
		});
		// Fills the adapter before the first display. onResume repeats this.
		listAdapter.resetItems();
		listAdapter.notifyDataSetChanged();

		// The fullscreen ad manager is created only when the app properties enable AdMob.
		if (AppProperties.includeAdMob())
			new AdsFullscreenManager(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tourplanningactivity_menu,
				menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same target as mapButton: the map screen in routing mode with the planner title.
		if (item.getItemId() == R.id.tourplanningactivity_menu_map) {
			Intent intent = new Intent(this, GMapActivity.class);
			intent.putExtra("ROUTING_MODE", true);
			intent.putExtra("headerText", getString(R.string.Tourenplaner));
			startActivity(intent);
			return true;
		} else if (item.getItemId() == R.id.tourplanningactivity_menu_wayoptions) {
			Intent intent = new Intent(this,
					TourPlanningWayOptionsActivity.class);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Other screens started from here work on the same singleton container, so on return the
		// list is rebuilt and the save button is re-checked.
		listAdapter.resetItems();
		listAdapter.notifyDataSetChanged();
		checkSaveButton();

	}

	@Override
	public void onClick(View v) {

		// String tags have the form "action_index", for example "deactivate_3", which gives index
		// 3. The text after the first underscore must be an integer or parseInt throws.
		// "deactivate" also contains "activate", so the deactivate branch has to be tested first.
		if ((v.getTag() != null) && (v.getTag() instanceof String)) {

			int index = Integer.parseInt(((String) v.getTag())
					.substring(((String) v.getTag()).indexOf("_") + 1));
			if (((String) v.getTag()).contains("deactivate")) {

				// remove item from routing container, reset list
				RoutingContainer.instance().removeOepnvItem(index);

				// The removed result key is 2 * position + 1. For example, position 2 removes
				// result 5, the key whose segment starts at item 2 when divided by 2 in
				// doInBackground.
				int position = RoutingContainer.instance()
						.getDifferentOepnvPosition(index - 1);

				// drop the routing result belonging to the removed item
				RoutingContainer.instance().removeResult(
						position + position + 1);

				listAdapter.resetItems();
				listAdapter.notifyDataSetChanged();

				// clear options when deleting an oepnv item
				RoutingContainer.instance().removeOption(index);
				return;

			} else if (((String) v.getTag()).contains("activate")) {

				// add an oepnv item after that item
				RoutingAddress routingAddress = new RoutingAddress(
						Locale.getDefault());
				routingAddress.setOepnvRouting(true);
				RoutingContainer.instance().addItem(index + 1, routingAddress);

				listAdapter.resetItems();
				listAdapter.notifyDataSetChanged();
				return;
			} else if (((String) v.getTag()).contains("details")) {

				// show details for the planned tour
				RoutingContainer morphedRoutingContainer = RoutingContainer
						.instance();
				// Builds a temporary, untitled tour object from the container. getItem(0) supplies
				// its coordinates, so the container must hold at least one item.
				routingTour = new DetailedTourOrPoi();
				routingTour.setId(morphedRoutingContainer.getObjectId());
				routingTour.setTitle("");
				routingTour
						.setType(DetailedTourOrPoiType.routingTour.name());
				routingTour
						.setRoutingContainer(morphedRoutingContainer);
				routingTour.setLatitude(morphedRoutingContainer.getItem(0)
						.getLatitude());
				routingTour.setLongitude(morphedRoutingContainer.getItem(0)
						.getLongitude());
				routingTour.setRoutingNetwork(Routing.getSelectedRoutingNetwork().getName());
				ArrayList<Integer> missingPositions = morphedRoutingContainer
						.checkResults();

				// incomplete route: nothing to show
				if ((missingPositions.size() != 0)
						&& (!morphedRoutingContainer.isRoundTour())) {
					return;
				}

				// add result
				double distance = Routing.getTourDistance(morphedRoutingContainer);
				double time = Routing.getTourDuration(morphedRoutingContainer);
				String geometry = Routing.getTourGeometryString(morphedRoutingContainer);
				routingTour.setLength(distance);
				routingTour.setTime((int) time);
				routingTour.setGeometry(geometry);

				// save object to storage
				OAApiV1 oaApiV1 = OAApiV1.instance(this);
				oaApiV1.cacheDetailedGsonToInternalStorage(
						routingTour.getId(), 0, routingTour);

				// just show intent
				Intent intent = new Intent(this, DetailsTabActivity.class);
				intent.putExtra("objectId", routingTour.getId());
				intent.putExtra("objectType",
						DetailedTourOrPoiType.routingTour.name());
				intent.putExtra("fromTourPlanning", true);
				startActivity(intent);

				return;

			} else if (((String) v.getTag()).contains("options")) {

				// open the options for this position
				Intent intent = new Intent(this,
						TourPlanningOptionsActivity.class);
				intent.putExtra("position", index);
				startActivity(intent);
				return;

			}

		}

		// Only untagged views reach these checks, because every tagged branch above returns.
		if (v == saveButton) {

			showSaveRouteDialog();

		} else if (v == dontSaveButton) {

			// delete all items from the list
			RoutingContainer.instance().clear();
			RoutingContainer.instance().setObjectId(
					Long.toString(System.currentTimeMillis()));

			listAdapter.resetItems();
			listAdapter.notifyDataSetChanged();
			checkSaveButton();

		} else if (v == mapButton) {

			Intent mapIntent = new Intent(this, GMapActivity.class);
			mapIntent.putExtra("ROUTING_MODE", true);
			mapIntent.putExtra("headerText", getString(R.string.Tourenplaner));
			startActivity(mapIntent);

		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns false, so long clicks are not consumed here.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap opens the sub screen for the tapped list position.
		Intent intent = new Intent(this, TourPlanningSubActivity.class);
		intent.putExtra("ROUTING_LISTPOSITION", position);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// Choice 0 edits and choice 1 deletes, matching the order of the options array. Delete
		// follows the same steps as a trashcan drop.
		final int pos = position;

		final CharSequence[] options = {getString(R.string.Bearbeiten),
				getString(R.string.Loeschen)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Optionen));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// first: edit
				if (item == 0) {
					Intent intent = new Intent(TourPlanningActivity.this,
							TourPlanningSubActivity.class);
					intent.putExtra("ROUTING_LISTPOSITION",
							pos);
					startActivity(intent);
				} else if (item == 1) {
					listAdapter.deleteItem(pos);
					removeOepnvItems();
					listAdapter.notifyDataSetChanged();
					checkSaveButton();

				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		return true;
	}

	private void checkSaveButton() {
		// Saving needs at least two items. One item leaves the button disabled, two enable it.
		saveButton.setEnabled(RoutingContainer.instance().getItemsSize() > 1);
	}

	@Override
	protected void onDestroy() {
		// Clearing the shared container means any route that was not saved is lost when this
		// activity is destroyed.
		RoutingContainer.instance().clear();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The network bar is hidden in landscape and shown again in portrait, matching the check
		// at the end of organizeNetworkSelectors.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (networksLayout != null) {
				networksLayout.setVisibility(View.GONE);
			}

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (networksLayout != null) {
				networksLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	private void organizeNetworkSelectors() {

		// The resource string is parsed into the available networks. With more than one, a toggle
		// bar is built. Otherwise the raw string itself becomes the selected network and the bar
		// stays hidden.
		String routingNetworks = getResources().getString(
				R.string.tour_planner_network_selectors);
		ArrayList<RoutingNetwork> networks = RoutingNetwork
				.getSelectedNetworks(routingNetworks);
		if (networks.size() > 1) {
			// Makes the toggles behave like radio buttons. Tapping the checked one unchecks it, so
			// it is checked again and nothing else happens. Tapping another one unchecks all the
			// others, selects its network, shows its hint and clears all results, since they were
			// computed for the previous network.
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					ToggleButton tb = (ToggleButton) v;
					if (!tb.isChecked()) {
						tb.setChecked(true);
					} else {
						for (int i = 0; i < networkSelectorsLayout
								.getChildCount(); i++) {
							// Each child of the selector layout is the inflated FrameLayout whose
							// first child is the ToggleButton. The click handler relies on that
							// structure.
							FrameLayout fl = (FrameLayout) networkSelectorsLayout
									.getChildAt(i);
							ToggleButton tmp = (ToggleButton) fl.getChildAt(0);
							if (!tmp.equals(v)) {
								tmp.setChecked(false);
							}
						}

						Log.e(getClass(),
								"RoutingNetwork applied_" + ((String) tb.getTag()));
						Routing.setSelectedRoutingNetwork(((String) tb.getTag()));
						displayNetworkHint(((String) tb.getTag()));

						// clear old results
						Log.e(getClass(), "TourplanningActivity: cleared old results");
						RoutingContainer.instance().clearResults();
						listAdapter.notifyDataSetChanged();
					}
				}

			};

			LayoutInflater lInflater = getLayoutInflater();
			boolean onetimeChecked = false;
			for (int i = 0; i < networks.size(); i++) {
				FrameLayout fl = (FrameLayout) lInflater.inflate(
						R.layout.network_selector_layout, null);
				ToggleButton tb = (ToggleButton) fl
						.findViewById(R.id.network_selector_togglebutton);
				// The tag holds the network's config name, which later goes to
				// setSelectedRoutingNetwork and getNetworkByName.
				tb.setTag(networks.get(i).getConfigName());
				tb.setOnClickListener(onClickListener);
				ImageView iconTmp = (ImageView) fl
						.findViewById(R.id.network_selector_imageview);
				iconTmp.setImageDrawable(networks.get(i).getIcon());

				networkSelectorsLayout.addView(fl);

				// Layout params exist only after addView. Weight 1 on every selector shares the
				// row evenly.
				LayoutParams lp = (LayoutParams) fl.getLayoutParams();
				lp.weight = 1;
				lp.height = getResources().getDimensionPixelSize(
						R.dimen.tourplanner_networkselector_height);
				fl.setLayoutParams(lp);

				// first network, or the one stored with the tour
				if (((i == 0) && (routingTour == null))
						|| ((routingTour != null) && routingTour
								.getRoutingNetwork().equals(networks.get(i)
								.getName()))) {
					if (!onetimeChecked) {
						tb.setChecked(true);
						onetimeChecked = true; // prevent for multiple true
												// flags
						Log.e(getClass(),
								"RoutingNetwork applied_" + ((String) tb.getTag()));
						Routing.setSelectedRoutingNetwork(((String) tb.getTag()));
						displayNetworkHint(((String) tb.getTag()));
					} else
						tb.setChecked(false);
				} else {
					tb.setChecked(false);
				}
			}

			// Only reached with more than one network.
			networksLayout.setVisibility(View.VISIBLE);

			// only one network available, disable visibility of network
			// selectors
		} else {
			Log.e(getClass(), "RoutingNetwork applied_" + routingNetworks);
			Routing.setSelectedRoutingNetwork(routingNetworks);
			networksLayout.setVisibility(View.GONE);
		}

		// hide for landscape setup
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			networksLayout.setVisibility(View.GONE);
		}

	}

	private void displayNetworkHint(String net) {
		// For an unknown name the previous hint text stays as it is.
		RoutingNetwork network = RoutingNetwork.getNetworkByName(net);
		if (network != null) {
			networkHint.setText(network.getHint());
		}
	}

	private void showSaveRouteDialog() {

		final Dialog dialog = new Dialog(TourPlanningActivity.this);
		dialog.setTitle(getString(R.string.Tourname));
		dialog.setContentView(R.layout.routing_save_dialog);

		// prefill the name of a stored tour
		final EditText editText = (EditText) dialog
				.findViewById(R.id.routing_save_dialog_edittext);
		// Only a tour that was loaded or saved earlier can supply a title.
		if (routingTour != null) {
			if (routingTour.getTitle() != null)
				editText.setText(routingTour.getTitle());
		}

		// CANCEL
		Button buttonCancel = (Button) dialog
				.findViewById(R.id.routing_save_dialog_btn_cancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// CONFIRM
		Button buttonSave = (Button) dialog
				.findViewById(R.id.routing_save_dialog_btn_save);
		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty title shows a toast and keeps the dialog open.
				if (editText.length() == 0)
					Toast.makeText(
							TourPlanningActivity.this,
							getString(R.string.Bitte_geben_Sie_einen_Titel_ein_),
							Toast.LENGTH_SHORT).show();
				else {

					RoutingContainer morphedRoutingContainer = RoutingContainer
							.instance();
					routingTour = new DetailedTourOrPoi();
					routingTour.setId(morphedRoutingContainer.getObjectId());
					routingTour.setTitle(editText.getText().toString());
					routingTour
							.setType(DetailedTourOrPoiType.routingTour.name());
					routingTour.setLatitude(morphedRoutingContainer.getItem(0)
							.getLatitude());
					routingTour.setLongitude(morphedRoutingContainer.getItem(0)
							.getLongitude());
					routingTour.setRoutingNetwork(
							Routing.getSelectedRoutingNetwork().getName());
					ArrayList<Integer> missingPositions = morphedRoutingContainer
							.checkResults();

					// With all results present, the tour is stored at once. Otherwise
					// CalculateRouteTask computes the missing keys and stores the same routingTour
					// in onPostExecute. The dialog closes in both cases.
					if (missingPositions.size() == 0) {
						// add result
						double distance = Routing.getTourDistance(morphedRoutingContainer);
						double time = Routing.getTourDuration(morphedRoutingContainer);
						String geometry = Routing.getTourGeometryString(morphedRoutingContainer);
						routingTour.setLength(distance);
						routingTour.setTime((int) time);
						routingTour.setGeometry(geometry);
						routingTour
								.setRoutingContainer(morphedRoutingContainer);
						// The saved flag is set on the container that is stored with the tour.
						routingTour.getRoutingContainer().setTourSaved(true);

						// save object to storage
						OAApiV1 oaApiV1 = OAApiV1.instance(TourPlanningActivity.this);
						// The tour is added to the saved list (Merkzettel) and also cached under
						// its id.
						oaApiV1.addToMerkzettel(routingTour);
						oaApiV1.cacheDetailedGsonToInternalStorage(
								routingTour.getId(), 0, routingTour);

						Toast.makeText(
								TourPlanningActivity.this,getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_),
								Toast.LENGTH_LONG).show();
					} else {
						// route is not complete - calculate
						new CalculateRouteTask()
								.executeWrapped(new Integer[][] { missingPositions
										.toArray(new Integer[missingPositions
												.size()]) });
					}

					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	/**
	 * Computes the missing route segments in the background, then stores the finished routingTour.
	 * The progress value is unused and the result is always null.
	 */
	private class CalculateRouteTask extends
			AsyncTask<Integer[], Integer, Integer> {
		private ProgressDialog progressDialog = null;
		private Timer progressTimer;
		/**
		 * The progress dialog appears only after this delay, so quick calculations show none.
		 */
		private final int PROGRESS_TIMER = 400; // in ms

		private RoutingContainer routingContainer;

		/**
		 * Written on the UI thread and read on the timer thread, hence volatile.
		 */
		private volatile boolean ON_PROGRESS = false;

		public void executeWrapped(Integer[]... routings) {
			// From Honeycomb on, the thread-pool executor is chosen explicitly. Older versions use
			// plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, routings);
			} else {
				execute(routings);
			}
		}

		@Override
		protected void onPreExecute() {
			ON_PROGRESS = true;
			// progress dialog implementation
			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (ON_PROGRESS) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again on the UI thread, because the task may finish
								// between the timer firing and this runnable running.
								if (!ON_PROGRESS)
									return;
								progressDialog = ProgressDialog
										.show(TourPlanningActivity.this,
												"",
												getString(R.string._Ihre_Route_wir_berechnet___),
												true, true,
												new DialogInterface.OnCancelListener() {
													public void onCancel(
															DialogInterface dialog) {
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
		protected Integer doInBackground(Integer[]... params) {
			Integer[] missingPositions = params[0];

			routingContainer = RoutingContainer.instance();
			ArrayList<Integer> oepnvOptions = routingContainer
					.getPositionsOfOepnvItems();
			for (int i = 0; i < missingPositions.length; i++) {

				RoutingResult routingResult = null;
				// Key -1 is the closing leg of a round trip, from the last item back to the first,
				// routed without the oepnv flag and with index 0.
				if (missingPositions[i].intValue() == -1) {
					// calculate route for the loop trip
					Address start = routingContainer
							.getItem(routingContainer.getItemsSize() - 1);
					Address end = routingContainer.getItem(0);
					routingResult = Routing.getRoutingGeometry(start, end,
							Routing.getSelectedRoutingNetwork(), false, 0);
				} else {

					// calculate tour here: get start items/end items of
					// missingPositions (/2)
					Address start = routingContainer
							.getItem(missingPositions[i].intValue() / 2);
					Address end = routingContainer
							.getItem((missingPositions[i].intValue() / 2)
									+ 1);
					routingResult = Routing.getRoutingGeometry(start, end,
							Routing.getSelectedRoutingNetwork(), oepnvOptions
									.contains(missingPositions[i].intValue() / 2),
							missingPositions[i].intValue() / 2);
				}

				// A null result cancels the task without interrupting it. The remaining keys are
				// still computed, but onCancelled then runs instead of onPostExecute, so nothing
				// is stored.
				if (routingResult != null)
					routingContainer.putResult(missingPositions[i], routingResult);
				else
					this.cancel(false);
			}

			return null;
		}

		@Override
		public void onPostExecute(Integer startId) {
			// Cleared before the dialog check, so a timer runnable still in the queue does not
			// open the dialog afterwards.
			ON_PROGRESS = false;
			progressTimer.cancel();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// add result
			double distance = Routing.getTourDistance(routingContainer);
			double time = Routing.getTourDuration(routingContainer);
			String geometry = Routing.getTourGeometryString(routingContainer);
			// routingTour was built by the save dialog before the task started, so only the
			// computed length, time and geometry are added here.
			routingTour.setLength(distance);
			routingTour.setTime((int) time);
			routingTour.setGeometry(geometry);
			routingTour.setRoutingContainer(routingContainer);
			routingTour.getRoutingContainer().setTourSaved(true);

			// save object to storage
			OAApiV1 oaApiV1 = OAApiV1.instance(TourPlanningActivity.this);
			oaApiV1.addToMerkzettel(routingTour);
			oaApiV1.cacheDetailedGsonToInternalStorage(
					routingTour.getId(), 0, routingTour);

			Toast.makeText(TourPlanningActivity.this,
					getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_),
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onCancelled() {
			// Shows the error toast. Any results already put into the container remain there.
			progressTimer.cancel();
			ON_PROGRESS = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(TourPlanningActivity.this,
					getString(R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Walks the container's oepnv vector from the end and deletes from the adapter each entry
	 * flagged for oepnv routing, using the same index. Going backwards keeps the indexes still to
	 * be visited valid. For example, flagged entries 1 and 3 are deleted in the order 3, then 1.
	 * Every deletion also clears all options in the container.
	 */
	private void removeOepnvItems() {

		// clear oepnv-items
		Vector<RoutingAddress> adr = RoutingContainer.instance().getOepnvItems();

		for (int i = adr.size() - 1; i >= 0; i--) {
			if ((adr.get(i) != null) && (adr.get(i).isOepnvRouting())) {
				listAdapter.deleteItem(i);
				RoutingContainer.instance().clearOptions();
			}
		}
	}

}
