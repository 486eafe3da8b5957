/*
 * Runs the track-recording screen: it starts and binds TrackRecorderService, builds the map,
 * image, waypoint and statistics tabs from a resource array, and lets the user start, continue or
 * template a recording and attach waypoints and photos. onCreate and onNewIntent start and bind
 * the service with the launch intent's extras. onServiceConnected then registers this activity as
 * listener, hands the service to the map fragment and starts LoadElementTask, which polls until
 * the service holds a GPXTrack and then updates title, menu and the visible fragment. The dialogs
 * write new items into that shared track and push it to the fragment in R.id.realtabcontent
 * through onNewTrackData. Each restart of the service follows the same order: stopSelf,
 * unbindService, startService, bindService.
 */
package de.mirorix.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GPXListFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.ITrackingFragment;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tools.CameraActivity;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;

public class TrackingTabActivity extends SherlockFragmentActivity implements
		View.OnClickListener, ActionBarManager.GlobalTabListener, MapFragmentContainer.MapFragmentContainerHolder,
		TrackRecorder.TrackRecorderListener, TrackRecorderService.TrackRecorderServiceLoadingListener {
	
	/**
	 * Extra set to true on the service intent when the activity was launched with ACTION_VIEW and
	 * a data URI.
	 */
	public static final String EXTRA_KEY_OPENED_EXTERN = "openedExtern";
	
	/**
	 * Extra carrying that data URI as a string, next to EXTRA_KEY_OPENED_EXTERN.
	 */
	public static final String EXTRA_KEY_DATA_URI_STRING = "dataUriString";
	
	/**
	 * Extra carrying the geometry of the current track when the user chooses the template option
	 * in startTracking.
	 */
	public static final String EXTRA_KEY_GEOMETRYTEMPLATE = "geometryTemplate";
	
	/**
	 * Assigned in onCreate and again in createAndAddTabs; the instance kept is the second one, the
	 * one that receives the tabs and the global tab listener.
	 */
	private ActionBarManager mActionBarManager;
	
	/**
	 * Offline save in progress; startOfflineSavingNow cancels the previous task before replacing
	 * it, and onDestroy cancels it.
	 */
	private SaveContentsTask saveContentsTask;

	/**
	 * Loader started anew on every service connection; cancelled on new intents, restarts, loading
	 * failures and destroy.
	 */
	private LoadElementTask mLoadElementTask;
	
	/**
	 * Last action mode started, kept so onTabSelected can finish it when the user switches tabs.
	 */
	private ActionMode mActionMode;
	
	/**
	 * Set before restarting the service from the new or template choice;
	 * LoadElementTask.onPostExecute calls startTracking once when it is set, then clears it.
	 */
	private boolean mStartImmediately;
	
	/**
	 * Set by onNewIntent and consumed by the next onResume, which then jumps back to the first
	 * tab.
	 */
	private boolean mNewIntentSet;
	
	/**
	 * Null until onServiceConnected and set back to null by the unbindService override, so most
	 * methods check it first.
	 */
	private TrackRecorderService mTrackRecorderService;
	
	/**
	 * One connection object, reused for every bind and unbind.
	 */
	private TrackRecorderServiceConnection mTrackRecorderServiceConnection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tracking_tabactivity);
		
		mActionBarManager = new ActionBarManager(this);
		createAndAddTabs();
		
		getSupportActionBar().setTitle(getString(R.string.Track_aufzeichnen));
		
		mStartImmediately = false;
		mNewIntentSet = false;
		
		mTrackRecorderServiceConnection = new TrackRecorderServiceConnection();
		
		// The service intent copies all extras of the launch intent, so the service receives the
		// same parameters the activity got.
		Intent intent = new Intent(this, TrackRecorderService.class);
		intent.putExtras(this.getIntent());
		// For an external open, e.g. a GPX file passed with ACTION_VIEW, the flag and the URI
		// string are added so the service can import the file.
		if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			if(getIntent().getData() != null) {
				intent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
				intent.putExtra(EXTRA_KEY_DATA_URI_STRING, getIntent().getData().toString());
			}
		}
		
		// startService keeps the service running beyond the binding; bindService with flag 0 does
		// not create it, it only attaches to the instance just started.
		startService(intent);
		bindService(intent, mTrackRecorderServiceConnection, 0);
		
		if(AppProperties.includeAdMob()) {
			new AdsFullscreenManager(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the first resume after onNewIntent switches to tab 0; the flag is cleared whether
		// or not a switch happened.
		if (mNewIntentSet && getSupportActionBar().getSelectedNavigationIndex() != 0) {
			getSupportActionBar().setSelectedNavigationItem(0);
		}
		mNewIntentSet = false;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only once track data exists; LoadElementTask and onNewTrackPoint
		// call supportInvalidateOptionsMenu so it is rebuilt after the data arrives.
		if (mTrackRecorderService != null && mTrackRecorderService.getCurrentObjectData() != null) {
			getSupportMenuInflater().inflate(R.menu.detailstabactivity_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mTrackRecorderService != null) {
			// DetailsMenuHelper decides item visibility from the current track, which may be null
			// while loading.
			DetailsMenuHelper.onPrepareOptionsMenu(this, mTrackRecorderService.getCurrentObjectData(), menu);
		}
		
		// The overflow item is hidden when the helper left none of its submenu items visible, so
		// no empty submenu is shown.
		MenuItem overflowItem = menu.findItem(R.id.details_submenu_mehr);
		if (overflowItem != null && overflowItem.hasSubMenu()) {
			SubMenu overflowSubmenu = overflowItem.getSubMenu();
			overflowItem.setVisible(overflowSubmenu.hasVisibleItems());
		}
		
		return true;
	}
	
	@Override
	public void unbindService(ServiceConnection conn) {
		// Every unbind in this class passes through this override, so listeners are detached and
		// the map fragment drops its service reference; the field stays null until the next
		// onServiceConnected.
		super.unbindService(conn);
		mTrackRecorderService.removeTrackRecorderListener(this);
		mTrackRecorderService.setTrackRecorderServiceLoadingListener(null);
		mTrackRecorderService = null;
		MapFragmentContainer map = (MapFragmentContainer) getSupportFragmentManager().findFragmentByTag(IDetailsFragment.DetailsTabType.MAP.name());
		if(map != null) {
			map.setTrackRecorderService(null);
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stays null when no service is bound, and the helper then gets a null track.
		GPXTrack object = null;
		if (mTrackRecorderService != null) {
			object = mTrackRecorderService.getCurrentObjectData();
		}
		return DetailsMenuHelper.onOptionsItemSelected(this, object, item);
		
	}
	
	public void startOfflineSavingNow() {
		if (mTrackRecorderService != null && mTrackRecorderService.getCurrentObjectData() != null) {
			// Marks the track as checked, collects every saveable map layer and saves the track's
			// content for those layers in the background.
			mTrackRecorderService.getCurrentObjectData().setCheckedInListView(true);
			ArrayList<MapLayer> mapLayers = MapLayerContainer.instance(this).getAllSaveableLayers();
			if (saveContentsTask != null)
				saveContentsTask.cancel(false);
			saveContentsTask = new SaveContentsTask(this, mapLayers);
			saveContentsTask.executeWrapped(mTrackRecorderService.getCurrentObjectData());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		if (mLoadElementTask != null) {
			mLoadElementTask.cancel(false);
			// a cancelled task never reaches onPostExecute, so its timer must not open the dialog
			synchronized (mLoadElementTask.progressTimer) {
				mLoadElementTask.progressTimer.cancel();
			}
			mLoadElementTask = null;
		}
		if (saveContentsTask != null) {
			saveContentsTask.cancel(false);
			saveContentsTask = null;
		}
		
		// The service is stopped only when no recording is running; because it was started with
		// startService, an active recording outlives the activity.
		if (mTrackRecorderService != null) {
			if (!mTrackRecorderService.isTracking()) {
				mTrackRecorderService.stopSelf();
			}
			unbindService(mTrackRecorderServiceConnection);
		}
		
		super.onDestroy();
		
	}
	
	@Override
	public void onBackPressed() {
		// Leaving by back stops the service whether or not a recording is running, unlike
		// onDestroy.
		if (mTrackRecorderService != null) {
			mTrackRecorderService.stopSelf();
			unbindService(mTrackRecorderServiceConnection);
			mTrackRecorderService = null;
		}
		
		super.onBackPressed();
	}
	
	/**
	 * create tabs
	 */
	private void createAndAddTabs() {
		mActionBarManager = new ActionBarManager(this);
		
		// Tab order comes from this string array; each key is mapped with fromAlpBuilderKey, and
		// keys that map to null or to an unhandled type add no tab.
		String[] tabTypes = getResources().getStringArray(R.array.tab_order_details_trackrecord);
		if (tabTypes != null && tabTypes.length > 0) {
			for (int i = 0; i < tabTypes.length; i++) {
				IDetailsFragment.DetailsTabType tabType = IDetailsFragment.DetailsTabType.fromAlpBuilderKey(tabTypes[i]);
				if (tabType != null) {
					Bundle args = new Bundle();
					switch (tabType) {
					case MAP:
						// Each tab is tagged with its type name, the tag that onServiceConnected
						// and unbindService use to find the map fragment and that onTabSelected
						// compares.
						args.putString("extra_map_mode", MapFragmentContainer.MapExtraMode.MODE_TRACKRECORDER.name());
						mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Karte),
								new TabListener<MapFragmentContainer>(this, tabType.name(), MapFragmentContainer.class, args));
						break;
					case IMAGES:
						// List and statistics fragments learn which content to show from the tab
						// type stored under this argument key.
						args.putString("IDetailsFragment-tabtype", tabType.name());
						mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Bilder),
								new TabListener<GPXListFragment>(this, tabType.name(), GPXListFragment.class, args));
						break;
					case WAYPOINTS:
						args.putString("IDetailsFragment-tabtype", tabType.name());
						mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Wegpunkte),
								new TabListener<GPXListFragment>(this, tabType.name(), GPXListFragment.class, args));
						break;
					case TRACK_STATISTIC:
						args.putString("IDetailsFragment-tabtype", tabType.name());
						mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Statistik),
								new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, args));
						break;
					default:
						break;
					}
				}
			}
		}
		// init runs after all tabs are added; the global listener routes tab changes to
		// onTabSelected.
		mActionBarManager.init(getSupportActionBar());
		mActionBarManager.setGlobalTabListener(this);
		
		// Selection uses the position in the resource array, so it assumes every key there
		// produced a tab; a key with no match leaves the selection as init set it.
		if (getIntent().getStringExtra("startTabKey") != null) {
			String startTabKey = getIntent().getStringExtra("startTabKey");
			for (int i = 0; i < tabTypes.length; i++) {
				if (tabTypes[i].equals(startTabKey)) {
					getSupportActionBar().setSelectedNavigationItem(i);
					break;
				}
			}
		} else {
			getSupportActionBar().setSelectedNavigationItem(0);
		}
		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Intents marked fromNotification only bring this screen forward and keep the current
		// service and track; any other intent replaces the loaded content.
		if (!intent.getBooleanExtra("fromNotification", false)) {
			setIntent(intent);
			mNewIntentSet = true;
			// abort current loading task
			if (mLoadElementTask != null) {
				mLoadElementTask.cancel(false);
			}
			// restart service
			mTrackRecorderService.stopSelf();
			unbindService(mTrackRecorderServiceConnection);
			Intent i = new Intent(this, TrackRecorderService.class);
			i.putExtras(intent);
			// Same external-open handling as in onCreate, applied to the new intent.
			if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
				if(intent.getData() != null) {
					i.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
					i.putExtra(EXTRA_KEY_DATA_URI_STRING, intent.getData().toString());
				}
			}
			startService(i);
			bindService(i, mTrackRecorderServiceConnection, 0);
		}
		super.onNewIntent(intent);
	}
	
	/**
	 * Returns null before the service is bound and while its track is still loading.
	 */
	public GPXTrack getCurrentObjectData() {
		return mTrackRecorderService == null ? null : mTrackRecorderService.getCurrentObjectData();
	}
	
	public void createGPXImage() {
		// A last track point is required because showImageDialog later takes the image position
		// from it.
		if(mTrackRecorderService != null && mTrackRecorderService.getLastTrackPoint() != null) {
			Intent intent = new Intent(TrackingTabActivity.this, CameraActivity.class);
			// The camera writes into the track directory; request code 1 is not checked again,
			// since onActivityResult handles any OK result as a photo.
			intent.putExtra("extra_storage_path", mTrackRecorderService.getTrackDir().getAbsolutePath());
			
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void createGPXWaypoint() {
		if(mTrackRecorderService != null && mTrackRecorderService.getLastTrackPoint() != null) {
			GPXWaypoint waypoint = new GPXWaypoint();
			// The timestamp id is temporary; showWaypointDialog replaces it with the title on
			// save.
			waypoint.setId(Long.toString(System.currentTimeMillis()));
			showWaypointDialog(waypoint);
		} else {
			Toast.makeText(this, getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == RESULT_OK) {
			String uri = data.getStringExtra("uri");
			File file = new File(uri);
			if(file.exists()) {
				GPXImage gpxImage = new GPXImage();
				gpxImage.setId("file://" + uri);
				showImageDialog(gpxImage);
			}
		}
		
	}
	
	/**
	 * resumes tracking AFTER it was stopped before
	 */
	public void resumeTracking() {
		// Unlike startTracking, no storage check or dialog is done and the service must already be
		// bound.
		mTrackRecorderService.startTracking();
	}
	
	/**
	 * For everything except resuming tracking after it was stopped before
	 */
	public void startTracking() {
		// Recording needs mounted external storage; otherwise only a long toast is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// A null id means the track was never named, so the title dialog comes first and
			// starts tracking on save.
			if (mTrackRecorderService.getCurrentObjectData().getId() == null) {
				showTrackDialog();
			} else {
				// => not empty
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.Neue_Tour_aufzeichnen__Tour_fortsetzen_oder_diese_Tour_als_Vorlage_verwenden_)).setItems(
						new String[] { this.getString(R.string.Neu), this.getString(R.string.Fortsetzen), this.getString(R.string.Vorlage) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the index in the item array: 0 new, 1 continue, 2
								// template.
								if (which == 0) {
									// leere neue Tour erstellen/starten
									getSupportActionBar().setTitle("");
									if (mLoadElementTask != null)
										mLoadElementTask.cancel(false);
									// Trace: the service restarts with a bare intent and an empty
									// track; once loaded, onPostExecute sees this flag and calls
									// startTracking, which finds a null id and opens the title
									// dialog.
									mStartImmediately = true;
									Intent intent = new Intent(TrackingTabActivity.this, TrackRecorderService.class);
									mTrackRecorderService.stopSelf();
									unbindService(mTrackRecorderServiceConnection);
									startService(intent);
									bindService(intent, mTrackRecorderServiceConnection, 0);
								} else if (which == 1) {
									// Tour fortsetzen
									if (mTrackRecorderService != null) {
										mTrackRecorderService.startTracking();
									}
								} else if (which == 2) {
									// Tour als Vorlage verwenden
									getSupportActionBar().setTitle("");
									if (mLoadElementTask != null)
										mLoadElementTask.cancel(false);
									mStartImmediately = true;
									Intent intent = new Intent(TrackingTabActivity.this, TrackRecorderService.class);
									// The geometry is read before stopSelf and unbindService,
									// because unbindService sets the service field to null.
									intent.putExtra(EXTRA_KEY_GEOMETRYTEMPLATE, mTrackRecorderService.getCurrentObjectData().getGeometry());
									mTrackRecorderService.stopSelf();
									unbindService(mTrackRecorderServiceConnection);
									startService(intent);
									bindService(intent, mTrackRecorderServiceConnection, 0);
								}
								dialog.dismiss();
							}
						});
				builder.show();
			}
		} else {
			Toast.makeText(this, R.string.Das_Tracking_konnte_nicht_gestartet_werden_Bitte_uberpruefen_Sie_die_Verfuegbarkeit_Ihres_externen_Telefonspeichers,
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onFragmentFullscreenToggled(boolean fullscreenEnabled) {
		// Hiding the action bar gives a fullscreen fragment the whole screen; it is shown again
		// when fullscreen ends.
		if (fullscreenEnabled) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}
	
	/**
	 * show AlertDialog to enter a title/name of a route
	 */
	private void showTrackDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(this.getString(R.string.Tourname));
		dialog.setContentView(R.layout.routing_save_dialog);
		
		final EditText editText = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button saveBtn = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				String title = editText.getText().toString();
				// The duplicate check uses the generated filename, not the raw title, since tracks
				// are stored as files named after it.
				String filename = DetailedTourOrPoi.generateFilename(title);
				
				File tracksDir = MyApplication.getTracksDirectory();
				// The directory is created first so that listFiles has a directory to list.
				if (!tracksDir.exists())
					tracksDir.mkdirs();
				
				// retrieve duplicate
				File[] gpxFiles = tracksDir.listFiles(new FileFilter() {
					
					@Override
					public boolean accept(File file) {
						return !file.isDirectory() && file.getName().toLowerCase(Locale.getDefault()).endsWith(".gpx");
					}
				});
				
				boolean titleExists = false;
				
				for (File currentGpxFile : gpxFiles) {
					// The last four characters are the extension, so "Tour1.gpx" compares as
					// "Tour1"; the filter lowercases the name, so "Tour1.GPX" matches too.
					if (currentGpxFile.getName().substring(0, currentGpxFile.getName().length() - 4).equals(filename)) {
						titleExists = true;
						break;
					}
				}
				
				// The dialog stays open on an empty or taken title so the user can correct it.
				if (title.length() == 0) {
					Toast.makeText(TrackingTabActivity.this, getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
				} else if (titleExists) {
					Toast.makeText(TrackingTabActivity.this, getString(R.string.Dieser_Titel_ist_bereits_vergeben), Toast.LENGTH_SHORT).show();
				} else {
					// get edittext value and store it to object instance
					// and display in actionbar
					getSupportActionBar().setTitle(title);
					// The title is passed to the service before recording starts.
					mTrackRecorderService.onTitleSelected(title);
					mTrackRecorderService.startTracking();
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * @param waypoint
	 *        the waypoint to edit the title and store to GPXTrack object
	 */
	private void showWaypointDialog(final GPXWaypoint waypoint) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(this.getString(R.string.Wegpunkt_Titel));
		dialog.setContentView(R.layout.routing_save_dialog);
		
		final EditText editText = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button saveBtn = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				String title = editText.getText().toString();
				// Waypoint titles are compared exactly against those already in the track.
				boolean titleExists = false;
				
				// check for duplicate title of waypoint
				if (mTrackRecorderService.getCurrentObjectData().getGpxWaypoints() != null) {
					for (GPXWaypoint currentWaypoint : mTrackRecorderService.getCurrentObjectData().getGpxWaypoints()) {
						if (currentWaypoint.getTitle().equals(title)) {
							titleExists = true;
							break;
						}
					}
				}
				
				if (title.length() == 0) {
					Toast.makeText(TrackingTabActivity.this, getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
				} else if (titleExists) {
					Toast.makeText(TrackingTabActivity.this, getString(R.string.Dieser_Titel_ist_bereits_vergeben), Toast.LENGTH_SHORT).show();
				} else {
					// get edittext value and store it to object instance
					Location lastLocation = mTrackRecorderService.getLastTrackPoint();
					
					waypoint.setTitle(title);
					// The id becomes the title, so ids stay unique while titles do; onClick finds
					// items to delete by id.
					waypoint.setId(title);
					
					waypoint.setLatitude(lastLocation.getLatitude());
					waypoint.setLongitude(lastLocation.getLongitude());
					// Integer.MAX_VALUE stands for an unknown altitude when the fix has none.
					waypoint.setAltitude(lastLocation.hasAltitude() ? (int) lastLocation.getAltitude() : Integer.MAX_VALUE);
					
					// The waypoint list is created on first use.
					if (mTrackRecorderService.getCurrentObjectData().getGpxWaypoints() == null) {
						ArrayList<GPXWaypoint> list = new ArrayList<GPXWaypoint>();
						mTrackRecorderService.getCurrentObjectData().setGpxWaypoints(list);
					}
					mTrackRecorderService.getCurrentObjectData().getGpxWaypoints().add(waypoint);
					
					// The visible tab is refreshed with the changed track.
					ITrackingFragment currentFragment = (ITrackingFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
					if (currentFragment != null)
						currentFragment.onNewTrackData(mTrackRecorderService.getCurrentObjectData());
					
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * @param gpxImage
	 *        the image to edit the title and store to GPXTrack object
	 */
	private void showImageDialog(final GPXImage gpxImage) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(this.getString(R.string.Bild_Titel));
		dialog.setContentView(R.layout.routing_save_dialog);
		
		final EditText editText = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling deletes the photo the camera just wrote, so unnamed images do not
				// remain.
				File tempImageFile = new File(gpxImage.getId().replace("file://", ""));
				tempImageFile.delete();
				dialog.dismiss();
			}
		});
		Button saveBtn = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				String title = editText.getText().toString();
				String newFilename = DetailedTourOrPoi.generateFilename(title);
				boolean titleExists = false;
				
				// check for duplicate image title, image title and filename
				if (mTrackRecorderService.getCurrentObjectData().getGpxImages() != null) {
					for (GPXImage currentImage : mTrackRecorderService.getCurrentObjectData().getGpxImages()) {
						// A title is refused if it equals an existing one or generates the same
						// filename, since two such images would map to the same file in the track
						// directory.
						if (currentImage.getTitle().equals(title) || DetailedTourOrPoi.generateFilename(currentImage.getTitle()).equals(newFilename)) {
							titleExists = true;
							break;
						}
					}
				}
				
				if (title.length() == 0) {
					Toast.makeText(TrackingTabActivity.this, getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
				} else if (titleExists) {
					Toast.makeText(TrackingTabActivity.this, getString(R.string.Dieser_Titel_ist_bereits_vergeben), Toast.LENGTH_SHORT).show();
				} else {
					// get edittext value and store it to object instance
					
					// rename file
					File tempImage = new File(gpxImage.getId().replace("file://", ""));
					// Trace: title "Summit View" gives generateFilename's result plus ".png" in
					// the track directory, and the id then points to the renamed file.
					File newImage = new File(mTrackRecorderService.getTrackDir(), newFilename.concat(".png"));
					tempImage.renameTo(newImage);
					gpxImage.setId("file://".concat(newImage.getAbsolutePath()));
					
					Location lastLocation = mTrackRecorderService.getLastTrackPoint();
					
					gpxImage.setTitle(title);
					
					gpxImage.setLatitude(lastLocation.getLatitude());
					gpxImage.setLongitude(lastLocation.getLongitude());
					gpxImage.setAltitude(lastLocation.hasAltitude() ? (int) lastLocation.getAltitude() : Integer.MAX_VALUE);
					// Integer.MAX_VALUE marks the heading as unknown until the orientation sensor
					// reports.
					gpxImage.setHeading(Integer.MAX_VALUE);
					final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
					// The listener takes one reading and unregisters itself; the image is already
					// in the list by then, so the later heading update changes that same object.
					SensorEventListener seListener = new SensorEventListener() {
						
						@Override
						public void onSensorChanged(SensorEvent event) {
							gpxImage.setHeading((int) event.values[0]);
							sensorManager.unregisterListener(this);
						}
						
						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {}
					};
					sensorManager.registerListener(seListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
					
					// When the list is created, i.e. for the first image of the track, that image
					// also becomes the track's image id.
					if (mTrackRecorderService.getCurrentObjectData().getGpxImages() == null) {
						ArrayList<GPXImage> list = new ArrayList<GPXImage>();
						mTrackRecorderService.getCurrentObjectData().setGpxImages(list);
						mTrackRecorderService.getCurrentObjectData().setImageid(gpxImage.getId());
					}
					
					mTrackRecorderService.getCurrentObjectData().getGpxImages().add(gpxImage);
					
					ITrackingFragment currentFragment = (ITrackingFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
					if (currentFragment != null)
						currentFragment.onNewTrackData(mTrackRecorderService.getCurrentObjectData());
					
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Synchronized on the activity so calls from tabs and the tab listener do not overlap; the
	 * work is done by the service, with this activity passed along.
	 */
	public synchronized void updateObjectData(boolean updateAllStatistics, Runnable... onPostExecuteRunnable) {
		mTrackRecorderService.updateObjectData(updateAllStatistics, this, onPostExecuteRunnable);
	}
	
	@Override
	public void onClick(View v) {
		// Delete buttons carry the item id as a string tag.
		if (v.getTag() != null && v.getTag() instanceof String) {
			String id = (String) v.getTag();
			
			// Searches the combined item list for the id, removes the first match there and from
			// its type-specific list; for an image the file on disk is deleted as well.
			for (int i = 0; i < mTrackRecorderService.getCurrentObjectData().getGpxItems().size(); i++) {
				if (((GPXWaypoint) mTrackRecorderService.getCurrentObjectData().getGpxItems().get(i)).getId().equals(id)) {
					GPXWaypoint gpxItem = (GPXWaypoint) mTrackRecorderService.getCurrentObjectData().getGpxItems().remove(i);
					// The image case is checked first; every other item is treated as a plain
					// waypoint.
					if (gpxItem instanceof GPXImage) {
						mTrackRecorderService.getCurrentObjectData().getGpxImages().remove(gpxItem);
						File imageFile = new File(gpxItem.getId().replace("file://", ""));
						imageFile.delete();
					} else {
						mTrackRecorderService.getCurrentObjectData().getGpxWaypoints().remove(gpxItem);
					}
					break;
				}
			}
			
			// gpx list update
			ITrackingFragment currentFragment = (ITrackingFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			if (currentFragment != null)
				currentFragment.onNewTrackData(mTrackRecorderService.getCurrentObjectData());
		}
	}
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Remembered so onTabSelected can close it.
		mActionMode = super.startActionMode(callback);
		return mActionMode;
	}
	
	@Override
	public void onTabSelected(String tag) {
		// Switching to the statistics tab recomputes the track data with updateAllStatistics
		// false.
		if (tag.equals(IDetailsFragment.DetailsTabType.TRACK_STATISTIC.name())) {
			updateObjectData(false);
		}
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}
	
	
	
	/**
	 * Waits in the background for the bound service to hold a track, then applies it to the UI; a
	 * progress dialog appears only when loading takes over 400 ms.
	 */
	private class LoadElementTask extends AsyncTask<Object, Object, GPXTrack> {
		
		private ProgressTimer progressTimer;
		
		private ProgressDialog progressDialog;
		
		public void executeWrapped(Object... params) {
			// From API 11 on the task runs on the thread pool executor; older versions only offer
			// execute.
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The timer fires on its own thread and posts to the UI thread; the check and show run
			// under the timer lock so they cannot interleave with cancel in onPostExecute or
			// onDestroy.
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(TrackingTabActivity.this, "",
											getString(R.string._Wird_geladen_____), true,
											true, new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													dialog.dismiss();
													TrackingTabActivity.this.finish();
												}
											});
								}
							}
						}
					});
				}
			}, 400);
		}
		
		@Override
		protected GPXTrack doInBackground(Object... params) {
			// Polls every 100 ms until the service has track data. cancel(false) does not
			// interrupt the thread, so the loop ends only through the isCancelled check; a
			// cancelled task does not reach onPostExecute. The service is read once, because
			// unbindService sets the field to null while the loop may still run.
			final TrackRecorderService service = mTrackRecorderService;
			while (!isCancelled() && service.getCurrentObjectData() == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return service.getCurrentObjectData();
		}
		
		@Override
		protected void onPostExecute(GPXTrack result) {
			// Cancelling and dismissing under the same lock means a timer callback already queued
			// sees isCancelled and shows no dialog.
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			// A null result arrives when onLoadingFailed calls this method directly; it shows an
			// error dialog whose only button closes the screen.
			if (result != null) {
				getSupportActionBar().setTitle(result.getTitle());
				
				ITrackingFragment currentFragment = (ITrackingFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
				supportInvalidateOptionsMenu();
				if (currentFragment != null)
					currentFragment.onNewTrackData(result);
				
				// Starts recording after a restart from the new or template choice; the flag is
				// cleared in either case so only one load acts on it.
				if (mStartImmediately) {
					startTracking();
				}
				
				mStartImmediately = false;
				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(TrackingTabActivity.this);
				builder.setTitle(getString(R.string.Fehler_beim_Importieren))
						.setMessage(getString(R.string.Die_GPX_Datei_konnte_nicht_gelesen_werden))
						.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								TrackingTabActivity.this.finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	@Override
	public void onTick(int elapsedSeconds) {
		
	}

	@Override
	public void onNewTrackPoint(Vector<Location> points,
			Location currentProcessingPoint) {
		// Logged at error level on each new point.
		Log.e(getClass(),"onUpdatedObjectData called");

		// Only the first point of a recording (size 1) rebuilds the menu and refreshes the visible
		// tab; later points are not pushed from here.
		if(points.size() == 1) {
			supportInvalidateOptionsMenu();
			ITrackingFragment currentFragment = (ITrackingFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			if (currentFragment != null)
				currentFragment.onNewTrackData(mTrackRecorderService.getCurrentObjectData());
		} 
	}

	@Override
	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus recordingStatus) {
		
	}

	@Override
	public void onLoadingFailed() {
		// Stops the polling loop in LoadElementTask; a cancelled task never reaches onPostExecute,
		// so its null branch (the error dialog) is called here.
		if(mLoadElementTask != null) {
			mLoadElementTask.cancel(false);
			mLoadElementTask.onPostExecute(null);
		}
		
	}

	@Override
	public void onLoadingCompleted(GPXTrack result) {
		
	}
	
	public class TrackRecorderServiceConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.e(getClass(),"Serivice connected");
			// The binder is cast to the service's own binder type to reach the service instance.
			mTrackRecorderService = ((TrackRecorderService.TrackRecorderServiceBinder) service).getService();
			
			mTrackRecorderService.addTrackRecorderListener(TrackingTabActivity.this);
			mTrackRecorderService.setTrackRecorderServiceLoadingListener(TrackingTabActivity.this);
			
			MapFragmentContainer map = (MapFragmentContainer) getSupportFragmentManager().findFragmentByTag(IDetailsFragment.DetailsTabType.MAP.name());
			if(map != null) {
				map.setTrackRecorderService(mTrackRecorderService);
			}
			
			
			// Sends the current recording status to listeners now, so newly attached ones need not
			// wait for the next change.
			mTrackRecorderService.notifyListenersAboutRecordingStatus();
			// Each connection, including after a restart, gets a new loader for the new service's
			// track.
			mLoadElementTask = new LoadElementTask();
			mLoadElementTask.executeWrapped();
			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.e(getClass(),"Serivice disconnected");
			// Losing the service connection closes the screen, since every action here needs the
			// service.
			TrackingTabActivity.this.finish();
		}
		
	}
	
}
