/*
 * Shows a splash screen and then builds the app's start screen: a navigation fragment, an info
 * menu of extra pages and a prompt to download additional media. After that it starts background
 * jobs that refresh the cached category trees and dynamic menus. The main layout is built by
 * initializeApp, either at once in onCreate or after the splash delay once the window has focus.
 * initializeUI rebuilds the navigation fragment for the current orientation. Download state is
 * kept in the "ApplicationPreferences" file, in the keys DontAskAgain, DownloadPaused and
 * downloadLater, and in the DownloadUrls and DownloadPaused intent extras handled by onNewIntent.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.iconnav.MenuLayoutType;
import de.mirorix.iconnav.NavigationFragment;
import de.mirorix.iconnav.NavigationGridAdacFragment;
import de.mirorix.iconnav.NavigationGridFragment;
import de.mirorix.iconnav.NavigationListFragment;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.CatTree;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.utils.Log;
import de.mirorix.utils.NavigationItem;
import de.mirorix.utils.NavigationItemsHelper;
import de.mirorix.utils.SeasonalUtils;
import de.mirorix.utils.UnitUtils;
import de.mirorix.utils.UpdateChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main Activity
 * 
 */
public class MainActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		NavigationItemsHelper.NavigationItemClickListener {
	/**
	 * Rebuilt on every initializeUI call, so its type always matches the current menu layout type
	 * and orientation.
	 */
	private NavigationFragment mNavigationFragment;
	private FrameLayout mFragmentContainer;
	private ImageView mBtnInfo;
	private Resources mResources;

	private View mPlaceHolderViewTop;
	private View mPlaceHolderViewBottom;
	private OAApiV1 mApi;
	private OAApiV2 mApiV2;

	private NavigationItem navigationMenu;
	/**
	 * Maps each info-menu title to its decoded URI. It holds three fixed local HTML pages plus the
	 * entries of menuMoreItems that NavigationItemsHelper can handle; a duplicate title replaces
	 * the earlier entry.
	 */
	private HashMap<String, String> menuMoreUris;
	/**
	 * Kept so that showDownloadFilesDialog never stacks a second prompt and so that onDestroy can
	 * tell whether the prompt was still open.
	 */
	private AlertDialog downloadFilesDialog;
	private DownloadFileTask downloadFileTask;
	/**
	 * True only during the run of initializeApp that finds no stored "virgin" flag, that is, the
	 * first start after install or after the app data is cleared.
	 */
	private boolean isVirgin = false;
	/**
	 * Set on the UI thread when the splash delay ends; onWindowFocusChanged reads it to start the
	 * main layout if focus was away at that moment.
	 */
	private boolean splashTimeOver = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppProperties and Log are set up before the API singletons are fetched, because the
		// flags read below come from AppProperties.
		AppProperties.init();
		Log.init(this);
		mApiV2 = OAApiV2.instance(this);
		mApi = OAApiV1.instance(this);
		// With the region filter on, the region tree is loaded early so the filter screens do not
		// have to wait for it.
		if (AppProperties.includeRegionFilter()) {
			mApi.preLoadRegionTree();
		}
		mResources = getResources();
		
		boolean splashScreen = mResources.getBoolean(R.bool.splash_screen);
		
		// The splash is shown only on a fresh start; after recreation, such as a rotation,
		// savedInstanceState is not null and the main layout is built at once.
		if (splashScreen && savedInstanceState == null) {
			setContentView(R.layout.splash);
			LinearLayout splash = (LinearLayout) findViewById(R.id.mainActivitySplashLayout);
			// A splash image from the API takes precedence; when none is returned, the bundled
			// splash resource is used, or the seasonal one when seasonal backgrounds are on.
			Drawable drawable = mApi.getNextRandomSplashscreen();
			if (drawable == null) {
				int splashId = R.drawable.splash;
				if (AppProperties.seasonalBackgroundImage()) {
					splashId = SeasonalUtils.getSeasonalSplashId();
				}
				splash.setBackgroundResource(splashId);
			}
			else {
				splash.setBackgroundDrawable(drawable);
			}

			// Portrait is locked while the splash shows and released again near the end of
			// initializeApp.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			// The delay runs on its own thread so the UI thread stays free; an interrupt only ends
			// the wait early.
			final long splashTime = mResources.getInteger(R.integer.splash_time);
			Thread timer = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(splashTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// After the splash delay the main layout is built at once when the activity has
					// window focus, else when it gets the focus back (onWindowFocusChanged).
					runOnUiThread(new Runnable() {
						public void run() {
							splashTimeOver = true;
							if (MainActivity.this.hasWindowFocus()) {
								initializeApp.run();
							}
						}
					});

				}
			});
			timer.start();
		} else {
			initializeApp.run();
		}
	}

	/**
	 * Builds the main screen, reads first-run and intro preferences, offers media downloads and
	 * starts the background update jobs. It runs on the UI thread, either directly from onCreate
	 * or after the splash delay, once the window has the focus.
	 */
	private Runnable initializeApp = new Runnable() {
		@Override
		public void run() {
			setContentView(R.layout.main);

			mFragmentContainer = (FrameLayout) findViewById(R.id.mainactivity_navigation_fragment_container);
			mPlaceHolderViewTop = (View) findViewById(R.id.placeholderTop);
			mPlaceHolderViewBottom = (View) findViewById(R.id.placeholderBottom);
			mBtnInfo = (ImageView) findViewById(R.id.mainactivity_btn_info);
			mBtnInfo.setOnClickListener(MainActivity.this);
			// The navigation menu is built from the navigationItems resource and shared by the
			// navigation fragment, onItemClick and the dynamic-menu update in UpdateTask.
			String[] addNavItems = mResources.getStringArray(R.array.navigationItems);
			navigationMenu = NavigationItemsHelper.getNavigationMenu(addNavItems);

			menuMoreUris = new HashMap<String, String>();
			menuMoreUris.put(mResources.getString(R.string.legal_notice), "file://impressum.html");
			menuMoreUris.put(mResources.getString(R.string.data_privacy_statement), "file://Privacy.html");
			menuMoreUris.put(mResources.getString(R.string.acknowledgements), "file://Acknowledgements.html");
			String[] arr = mResources.getStringArray(R.array.menuMoreItems);
			String uri;
			for (int i = 0; i < arr.length; i = i + 2) {
				try {
					uri = URLDecoder.decode(arr[i + 1], "utf-8");
					// Only URIs that NavigationItemsHelper can turn into an intent are offered, so
					// every info-menu entry leads somewhere.
					if (NavigationItemsHelper.canHandleUri(uri))
						menuMoreUris.put(arr[i], uri);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// This needs mFragmentContainer and navigationMenu from the lines above; before them
			// initializeUI would do nothing or show an empty menu.
			initializeUI(mResources.getConfiguration());

			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			// The flag is read and cleared in one pass, so isVirgin is true for this run only and
			// the first-run branch below does not repeat on a later start.
			isVirgin = prefs.getBoolean("virgin", true);
			if (isVirgin) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("virgin", false);
				prefEditor.commit();
			}

			boolean showIntro = prefs.getBoolean("showIntro", true);
			if (showIntro && AppProperties.hasIntroMessage()) {
				showIntroDialog();
			}
			
			try {
				String[] array = mResources.getStringArray(R.array.additionalMedia);

				// On the first run a notification offers the download instead of a dialog. An
				// empty media list throws NotFoundException, which the catch below logs, so no
				// notification is posted.
				if (isVirgin) {
					if (array == null || array.length == 0) {
						throw (new NotFoundException("Array was found but is broken or empty"));
					}
					NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					Notification notification = new Notification();
					notification.icon = R.drawable.icon;
					notification.defaults = Notification.DEFAULT_ALL;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					// Tapping the notification reopens this activity with the raw URLs as the
					// DownloadUrls extra, which onNewIntent or the last branch below turns into
					// the download prompt.
					Intent intent = new Intent(MainActivity.this, MainActivity.class);
					intent.putExtra("DownloadUrls", array);
					String title;
					if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide())
						title = mResources.getString(R.string.additional_media_title);
					else if (AppProperties.includeAudioGuide())
						title = mResources.getString(R.string.additional_audio_title);
					else
						title = mResources.getString(R.string.additional_video_title);
					notification.setLatestEventInfo(MainActivity.this, title, mResources.getString(R.string.download_now_msg),
							PendingIntent.getActivity(MainActivity.this, 0, intent, 0));

					// The count of media entries serves as the notification id, for example 3 URLs
					// give id 3.
					int notificationID = array.length;

					mNM.notify(notificationID, notification);

				} else if (array != null && array.length > 0 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& !prefs.getBoolean("DontAskAgain", false)) {
					// On later runs the user is asked directly, but only with external storage
					// mounted and unless "No" was chosen before. The link array has "audio" at
					// index 0 followed by the decoded URLs, so 2 URLs give {"audio", url1, url2}.
					String[] downloadLinks = new String[array.length + 1];
					downloadLinks[0] = "audio";
					try {
						for (int i = 1; i < downloadLinks.length; i++) {
							downloadLinks[i] = URLDecoder.decode(array[i - 1], "UTF-8");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					showDownloadFilesDialog(downloadLinks);
				} else if (getIntent().getStringArrayExtra("DownloadUrls") != null) {
					// A launch from the download notification carries the URLs in its intent; they
					// are handed to onNewIntent, which shows the prompt and removes the extra.
					onNewIntent(getIntent());
				}
			} catch (NotFoundException e) {
				e.printStackTrace();
			}
			// Releases the portrait lock set for the splash.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			LocationManagement locManagement = LocationManagement.instance();
			if (!locManagement.isGpsProviderEnabled()) {
				showGPSDisabledDialog();
			}

			// Jobs
			new UpdateChecker(MainActivity.this).execute();
			long lastUpdateTime = prefs.getLong("lastUpdateTime", 0);
			long currentTime = System.currentTimeMillis();
			// HALF_DAY_MILLIS is 43,200,000 ms, i.e. a full update at most every 12 hours. A
			// missing timestamp reads as 0, so the first launch always updates.
			if (lastUpdateTime + UnitUtils.HALF_DAY_MILLIS < currentTime) {
				// A full update refreshes all trees and menus and stores the current time; between
				// full updates only the top-tip tree is refreshed, and only when AppProperties
				// asks for it.
				new UpdateTask().executeWrapped(false);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putLong("lastUpdateTime", currentTime);
				prefEditor.commit();
			} else if (AppProperties.callDelegateAfterAsynchronousUpdates()) {
				new UpdateTask().executeWrapped(true);
			}
		}
	};

	/**
	 * Refreshes cached category trees, dynamic menus and the region tree off the UI thread. Its
	 * single parameter is true to refresh only the top-tip tree.
	 */
	private class UpdateTask extends AsyncTask<Boolean, Void, Void> {

		/**
		 * From API 11 a plain execute runs tasks one after another, so the thread pool executor is
		 * used to run this task alongside other tasks such as UpdateChecker.
		 */
		public void executeWrapped(Boolean... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// A tree is reloaded from cache at once only when updateCatTree reports true and the
			// window has focus; otherwise onResume reloads the tour and POI trees when the
			// activity returns.
			if (mApiV2.updateCatTree(MainActivity.this, CatTree.TreeType.TOPTIP) && MainActivity.this.hasWindowFocus()) {
				mApiV2.reloadTreeFromCache(MainActivity.this, CatTree.TreeType.TOPTIP);
			}

			// Callers always pass exactly one value, so params[0] is present.
			Boolean updateTopTippsOnly = params[0];
			if (!updateTopTippsOnly) {
				ArrayList<NavigationItem> dynamicMenuNavItems = navigationMenu.getAllNavigationItemsStartingWithUri("menu://dynamicMenu/");
				for (NavigationItem item : dynamicMenuNavItems) {
					String menuIdentifier = item.getUri().replace("menu://dynamicMenu/", "");
					mApi.updateAndSaveDynamicMenu(menuIdentifier);
				}

				if (mApiV2.updateCatTree(MainActivity.this, CatTree.TreeType.POI) && MainActivity.this.hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, CatTree.TreeType.POI);
				}
				if (mApiV2.updateCatTree(MainActivity.this, CatTree.TreeType.TOUR) && MainActivity.this.hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, CatTree.TreeType.TOUR);
				}
				if (mApiV2.updateCatTree(MainActivity.this, CatTree.TreeType.SKIRESORT) && MainActivity.this.hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, CatTree.TreeType.SKIRESORT);
				}
				// The region tree is refreshed when either filter that uses it is on; the result
				// is only logged.
				if (AppProperties.includeRegionFilter() || AppProperties.includeWhatWhereFilter()) {
					boolean regionTreeUpdated = mApi.updateAndSaveRegionTree();
					Log.d(getClass(), "updateAndSaveRegionTree " + regionTreeUpdated);
				}
				
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter items are the menu titles, so the clicked item is found again by its title.
		String menuTitle = (String) parent.getAdapter().getItem(position);

		NavigationItem navigationItem = navigationMenu.getNavigationItemByTitle(menuTitle);
		onNavigationItemClicked(navigationItem);
	}

	/**
	 * A non-cancelable dialog: the positive button opens the system location settings, and the
	 * negative one closes it with a short hint that GPS stays off.
	 */
	private void showGPSDisabledDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.gps_disabled_msg).setCancelable(false).setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Toast.makeText(MainActivity.this, R.string.gps_notactivated_msg, Toast.LENGTH_SHORT).show();
			}
		});

		AlertDialog aDialog = adb.create();
		aDialog.show();
	}

	/**
	 * Lays out the main screen for the given orientation and puts in a new navigation fragment of
	 * the configured layout type.
	 */
	private void initializeUI(Configuration configuration) {

		// The container is null until initializeApp has set the main layout, so a configuration
		// change during the splash does nothing here.
		if (mFragmentContainer != null) {
			LinearLayout mainLayout = ((LinearLayout) mFragmentContainer.getParent());
			if (AppProperties.useBlackInfoButton()) {
				mBtnInfo.setBackgroundResource(R.drawable.btn_info_black);
			}
			// In landscape both placeholders get weight 0 and the navigation container takes the
			// whole height with weight 100.
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0f);
				mPlaceHolderViewTop.setLayoutParams(placeholderParams);
				mPlaceHolderViewBottom.setLayoutParams(placeholderParams);
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 100f);
				mFragmentContainer.setLayoutParams(linearLayoutParams);
				mainLayout.setBackgroundResource(R.color.landscape_background_color);
			} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

				// In portrait the margins come from string resources as percentages of the height;
				// for example top 10 and bottom 15 leave the container a weight of 75.
				float marginTopPercent = Float.parseFloat(mResources.getString(R.string.mainlist_margin_top_percent));
				float marginBottomPercent = Float.parseFloat(mResources.getString(R.string.mainlist_margin_bottom_percent));
				LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, marginTopPercent);
				mPlaceHolderViewTop.setLayoutParams(placeholderParams);
				placeholderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, marginBottomPercent);
				mPlaceHolderViewBottom.setLayoutParams(placeholderParams);
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 100f - marginTopPercent
						- marginBottomPercent);
				mFragmentContainer.setLayoutParams(linearLayoutParams);
				if (mNavigationFragment != null) {
					setNavigationFragment();
				}
				int backgroundImage = R.drawable.mainbackground;
				if (AppProperties.seasonalBackgroundImage()) {
					backgroundImage = SeasonalUtils.getSeasonalMainBackgroundId();
				}
				mainLayout.setBackgroundResource(backgroundImage);
			}

			// Each layout type picks a fragment class and its options; grid fragments also get the
			// orientation so they can size their grid.
			MenuLayoutType layoutType = MenuLayoutType.getMenuLayoutType(this);

			switch (layoutType) {
			case LIST:
				mNavigationFragment = new NavigationListFragment();
				break;
			case LISTWITHICONS:
				mNavigationFragment = new NavigationListFragment();
				((NavigationListFragment) mNavigationFragment).setDisplayIcons(true);
				break;
			case ICONGRID:
				mNavigationFragment = new NavigationGridFragment();
				((NavigationGridFragment) mNavigationFragment).setScreenOrientation(configuration.orientation);
				break;
			case ICONGRIDTRANSPARENT:
				mNavigationFragment = new NavigationGridFragment();
				((NavigationGridFragment) mNavigationFragment).setUseTransparentGrid(true);
				((NavigationGridFragment) mNavigationFragment).setScreenOrientation(configuration.orientation);
				break;
			case ICONGRIDADAC:
				mNavigationFragment = new NavigationGridAdacFragment();
				break;
			default:
				break;
			}
			// The new fragment gets the shared menu and reports clicks to onNavigationItemClicked
			// before it replaces the one in the container.
			mNavigationFragment.setNavigationMenu(navigationMenu);
			mNavigationFragment.setNavigationItemClickListener(this);
			setNavigationFragment();
		}
	}

	/**
	 * A plain commit throws IllegalStateException once the activity state has been saved; the
	 * fragment is then committed anyway with commitAllowingStateLoss.
	 */
	private void setNavigationFragment() {
		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.mainactivity_navigation_fragment_container, mNavigationFragment).commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			getSupportFragmentManager().beginTransaction().replace(R.id.mainactivity_navigation_fragment_container, mNavigationFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The main layout is adjusted here instead of recreating the activity, so the splash and
		// the first-run checks do not run again.
		super.onConfigurationChanged(newConfig);
		initializeUI(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the tour and POI trees from cache each time the activity comes back, picking up
		// what UpdateTask saved while the window had no focus.
		if (mApiV2 != null) {
			mApiV2.reloadTreeFromCache(this, CatTree.TreeType.TOUR);
			mApiV2.reloadTreeFromCache(this, CatTree.TreeType.POI);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A splash that lost the focus before its time was over is left when the focus comes back.
		if (hasFocus && splashTimeOver && mFragmentContainer == null) {
			initializeApp.run();
		}
	}
	
	@Override
	public void onDestroy() {
		// A download prompt still open when the activity ends is recorded as "downloadLater" in
		// the preferences.
		if (downloadFilesDialog != null && downloadFilesDialog.isShowing()) {
			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("downloadLater", true);
			prefEditor.commit();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
        // The running download is paused when the activity leaves the screen; an intent with the
        // DownloadPaused extra later starts a new task for the same media.
        if (downloadFileTask!=null) downloadFileTask.pause();
		super.onStop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Handles two cases: DownloadUrls with raw URLs from the notification leads to the prompt,
		// and the DownloadPaused extra starts the download of all additionalMedia entries without
		// asking.
		String[] array = intent.getStringArrayExtra("DownloadUrls");
		if (array != null) {
			String[] downloadLinks = new String[array.length + 1];
			downloadLinks[0] = "audio";
			try {
				for (int i = 1; i < downloadLinks.length; i++) {
					downloadLinks[i] = URLDecoder.decode(array[i - 1], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			showDownloadFilesDialog(downloadLinks);
			// The extra is removed from the activity's own intent so that a later run of
			// initializeApp does not show the prompt again.
			getIntent().removeExtra("DownloadUrls");
		} else if (intent.hasExtra("DownloadPaused")) {
			array = mResources.getStringArray(R.array.additionalMedia);
			String[] downloadLinks = new String[array.length + 1];
			downloadLinks[0] = "audio";
			try {
				for (int i = 1; i < downloadLinks.length; i++) {
					downloadLinks[i] = URLDecoder.decode(array[i - 1], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The new task is kept in downloadFileTask so that onStop can pause it.
			downloadFileTask = new DownloadFileTask(this, true);
			downloadFileTask.execute(downloadLinks);
		}
	}

	private void showDownloadFilesDialog(final String[] downloadLinks) {
		// If a prompt is already showing, this call does nothing, so repeated triggers never stack
		// dialogs.
		if (downloadFilesDialog == null || !downloadFilesDialog.isShowing()) {
			String msg;

			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			// A stored DownloadPaused key selects the continue message instead of the start
			// message.
			if (prefs.contains("DownloadPaused")) {
				msg = mResources.getString(R.string.download_audio_continue_msg);
			} else {
				msg = mResources.getString(R.string.download_audio_start_msg);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// "Yes" starts the download and clears DontAskAgain, so the prompt may appear again on
			// later starts.
			builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					downloadFileTask = new DownloadFileTask(MainActivity.this, true);
					downloadFileTask.execute(downloadLinks);
					dialog.dismiss();
					SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.remove("DontAskAgain");
					prefEditor.commit();
				}
			}).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putBoolean("DontAskAgain", true);
					prefEditor.commit();
				}
			}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Toast.makeText(MainActivity.this, R.string.download_next_chance_hint, Toast.LENGTH_LONG).show();
					SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.remove("DontAskAgain");
					prefEditor.commit();
				}
			});
			downloadFilesDialog = builder.create();
			downloadFilesDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// The info button opens a list of the menuMoreUris titles, plus a download entry at the
		// end when additional media exist and the audio guide is on.
		if (v == mBtnInfo) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.more);

			String[] array;
			CharSequence[] items;
			try {
				array = mResources.getStringArray(R.array.additionalMedia);

				if (array != null && array.length > 0 && AppProperties.includeAudioGuide()) {
					int c = 0;
					items = new CharSequence[menuMoreUris.size() + 1];
					items[items.length - 1] = mResources.getString(R.string.download_audio_title);
					// The for loop fills exactly menuMoreUris.size() slots, which is items.length
					// - 1, so the while loop runs once. Titles follow the HashMap's key order, not
					// the order they were added.
					while (c < items.length - 1) {
						for (String overview : menuMoreUris.keySet()) {
							items[c] = overview;
							c++;
						}

					}
				} else {
					// Without downloadable media the list is just the titles; a missing
					// additionalMedia resource also leads here, with array set to null.
					items = menuMoreUris.keySet().toArray(new CharSequence[menuMoreUris.size()]);
				}
			} catch (NotFoundException e) {
				array = null;
				items = menuMoreUris.keySet().toArray(new CharSequence[menuMoreUris.size()]);
			}
			final String[] additionalMedia = array;
			final CharSequence[] menuItems = items;

			builder.setItems(menuItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The URI is looked up by title; the download title has no URI and is checked
					// first.
					String uri = menuMoreUris.get(menuItems[item].toString());
					if (menuItems[item].toString().equals(mResources.getString(R.string.download_audio_title))) {
						SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefEditor = prefs.edit();
						// DownloadPaused is removed before the prompt, so the prompt shows the
						// start message, not the continue message.
						prefEditor.remove("DownloadPaused");
						prefEditor.commit();
						String[] downloadLinks = new String[additionalMedia.length + 1];
						downloadLinks[0] = "audio";
						try {
							for (int i = 1; i < downloadLinks.length; i++) {
								downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1], "UTF-8");
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						showDownloadFilesDialog(downloadLinks);
						dialog.dismiss();
					} else if (uri != null) {
						// Other entries open whatever activity NavigationItemsHelper builds from
						// their URI; a null intent does nothing.
						Intent intent = NavigationItemsHelper.getIntentFromUri(MainActivity.this, uri, menuItems[item].toString());
						if (intent != null)
							startActivity(intent);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void showIntroDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK only closes the intro; the neutral button also stores showIntro as false, which stops
		// initializeApp from showing the intro again.
		builder.setMessage(R.string.app_start_message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setNeutralButton(R.string.Dialog_nie_mehr_zeigen, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("showIntro", false);
				prefEditor.commit();
			}
		});
		AlertDialog introDialog = builder.create();
		introDialog.show();
	}

	@Override
	public void onNavigationItemClicked(NavigationItem item) {
		// Plain items are opened through the intent built from their URI; if starting it fails,
		// for example because no activity matches, a toast is shown instead.
		if (!item.isMenu()) {
			String uri = item.getUri();
			Intent intent = NavigationItemsHelper.getIntentFromUri(MainActivity.this, uri, item.getTitle());
			if (intent != null)
				try {
					Log.e(getClass(), "trying to start activity for uri " + uri);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
		} else {
			// Menu items open SubMenuListActivity with the item itself as an extra, so its
			// children can be listed there.
			final Intent intent = new Intent(MainActivity.this, SubMenuListActivity.class);
			intent.putExtra("headerText", item.getTitle());
			intent.putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBMENU_ADDITIONAL);
			intent.putExtra("navigationSubMenu", item);
			// The tree type passed is always POI, whatever the submenu holds.
			intent.putExtra("treeType", CatTree.TreeType.POI.name());

			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

}
