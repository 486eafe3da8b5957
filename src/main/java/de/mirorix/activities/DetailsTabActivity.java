package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GalleryFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.IDetailsFragment.DetailsTabType;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocalServiceConnector;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.CatTree.TreeType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Pois;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;
import de.mirorix.views.MediaPlayerView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

/**
 * Tab activity showing the details of one tour, POI or ski resort. The object is read from the
 * internal storage, or else from the web, and handed to the tab fragments. An audio guide file of
 * the object is played in the media player at the bottom of the details tab. Where the audio guide
 * is included, the linked POIs with media are watched by LocalService, whose notification opens
 * this screen for the POI.
 */
public class DetailsTabActivity extends SherlockFragmentActivity implements
		MapFragmentContainer.MapFragmentContainerHolder, ActionBarManager.GlobalTabListener {

	private static final String SELECTED_TAB_KEY = "selectedTab";

	/**
	 * Step of the forward and backward buttons of the media player.
	 */
	private static final int MEDIAPLAYER_SEEK_STEP_MILLIS = 10000;

	private ActionBarManager mActionBarManager;

	private String mObjectId;

	/**
	 * Decides which tabs are created; taken from the intent before anything is loaded.
	 */
	private String mObjectType;

	private String mHeaderText;

	private boolean mFromTourPlanning;

	/**
	 * Null until the LoadElementTask has finished.
	 */
	private DetailedTourOrPoi mCurrentObjectData;

	/**
	 * Tag of the selected tab, reported by the tab listeners.
	 */
	private String mCurrentTabTag;

	private LoadElementTask mLoadElementTask;

	private LoadMediaPoisTask mLoadMediaPoisTask;

	private SaveContentsTask mSaveContentsTask;

	private LocalServiceConnector mLocalServiceConnector;

	private View mMediaLayout;

	private MediaPlayerView mMediaPlayerView;

	private Button mVideoButton;

	/**
	 * Null until prepareMediaPlayer has found the audio file.
	 */
	private MediaPlayer mMediaPlayer;

	private Handler mHandler;

	/**
	 * Moves the seek bar and the time along while the audio file plays.
	 */
	private final Runnable mMediaProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				showMediaPosition(mMediaPlayer.getCurrentPosition());
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.details_tabactivity);

		mObjectId = getIntent().getStringExtra("objectId");
		mHeaderText = getIntent().getStringExtra("headerText");
		mFromTourPlanning = getIntent().getBooleanExtra("fromTourPlanning", false);
		mObjectType = getIntent().getStringExtra("objectType");
		if (mObjectType == null) {
			// Shortcuts name only the tree of the object. The proximity notification of
			// LocalService names neither; its objects are POIs.
			String treeType = getIntent().getStringExtra("treeType");
			if (TreeType.TOUR.name().equals(treeType)) {
				mObjectType = DetailedTourOrPoiType.tour.name();
			} else if (TreeType.SKIRESORT.name().equals(treeType)) {
				mObjectType = DetailedTourOrPoiType.skiresort.name();
			} else {
				mObjectType = DetailedTourOrPoiType.poi.name();
			}
		}

		mMediaLayout = findViewById(R.id.details_media_layout);
		mMediaPlayerView = (MediaPlayerView) findViewById(R.id.details_mediaplayer);
		mVideoButton = (Button) findViewById(R.id.details_video_button);
		mHandler = new Handler();

		createAndAddTabs(savedInstanceState);

		getSupportActionBar().setTitle(mHeaderText != null ? mHeaderText : "");

		mLoadElementTask = new LoadElementTask();
		mLoadElementTask.executeWrapped(mObjectId);
	}

	/**
	 * create tabs
	 */
	private void createAndAddTabs(Bundle savedInstanceState) {
		mActionBarManager = new ActionBarManager(this);

		String[] tabTypes;
		if (DetailedTourOrPoiType.isTour(mObjectType)) {
			tabTypes = getResources().getStringArray(R.array.tab_order_details_tour);
		} else if (DetailedTourOrPoiType.skiresort.name().equals(mObjectType)) {
			tabTypes = getResources().getStringArray(R.array.tab_order_details_skiresort);
		} else {
			tabTypes = getResources().getStringArray(R.array.tab_order_details_poi);
		}

		for (int i = 0; i < tabTypes.length; i++) {
			// Keys that map to no tab type add no tab. The tab tag is the enum name.
			DetailsTabType tabType = DetailsTabType.fromAlpBuilderKey(tabTypes[i]);
			if (tabType != null) {
				Bundle args = new Bundle();
				args.putString(DetailsTabType.BUNDLE_KEY_TABTYPE, tabType.name());
				switch (tabType) {
				case DETAILS:
					mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Beschreibung),
							new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, args));
					break;
				case MAP:
					// Without an extra mode the map shows the object and its linked POIs.
					mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Karte),
							new TabListener<MapFragmentContainer>(this, tabType.name(), MapFragmentContainer.class));
					break;
				case IMAGES:
					mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Bilder),
							new TabListener<GalleryFragment>(this, tabType.name(), GalleryFragment.class, args));
					break;
				case ELEVATIONPROFILE:
					mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Profil),
							new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, args));
					break;
				case LIFTS:
					mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Lifte),
							new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, args));
					break;
				case OFFLINE:
					if (AppProperties.includeOfflineFunctionality()) {
						mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Offline_speichern),
								new TabListener<DetailsWebViewFragment>(this, tabType.name(), DetailsWebViewFragment.class, args));
					}
					break;
				default:
					break;
				}
			}
		}
		// The listener is set before init, so the tab selected by init is reported as well.
		mActionBarManager.setGlobalTabListener(this);
		mActionBarManager.init(getSupportActionBar());

		// After a recreation the tab shown before is selected again; all tabs are visible here, so
		// the tag still finds its position.
		String selectedTag = savedInstanceState != null ? savedInstanceState.getString(SELECTED_TAB_KEY) : null;
		if (selectedTag != null) {
			mActionBarManager.selectNavigationItem(getSupportActionBar(), selectedTag);
		} else {
			getSupportActionBar().setSelectedNavigationItem(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(SELECTED_TAB_KEY, mCurrentTabTag);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu exists only once the object is loaded; loading calls
		// supportInvalidateOptionsMenu to build it.
		if (mCurrentObjectData != null) {
			getSupportMenuInflater().inflate(R.menu.detailstabactivity_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mCurrentObjectData != null) {
			DetailsMenuHelper.onPrepareOptionsMenu(this, mCurrentObjectData, menu);
		}

		// The overflow entry is hidden when the helper left none of its sub items visible.
		MenuItem overflowItem = menu.findItem(R.id.details_submenu_mehr);
		if (overflowItem != null && overflowItem.hasSubMenu()) {
			SubMenu overflowSubmenu = overflowItem.getSubMenu();
			overflowItem.setVisible(overflowSubmenu.hasVisibleItems());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mCurrentObjectData != null && DetailsMenuHelper.onOptionsItemSelected(this, mCurrentObjectData, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		if (mLoadElementTask != null) {
			mLoadElementTask.cancel(true);
			// onCancelled runs only after the load ends; the timer must not open the dialog before.
			synchronized (mLoadElementTask.progressTimer) {
				mLoadElementTask.progressTimer.cancel();
			}
			mLoadElementTask = null;
		}
		if (mLoadMediaPoisTask != null) {
			mLoadMediaPoisTask.cancel(true);
			mLoadMediaPoisTask = null;
		}
		if (mSaveContentsTask != null) {
			mSaveContentsTask.cancel(false);
			mSaveContentsTask = null;
		}

		// The proximity alerts of the linked POIs end with this screen.
		if (mLocalServiceConnector != null && mLocalServiceConnector.isBoundToService()) {
			mLocalServiceConnector.unbindMe();
		}

		mHandler.removeCallbacks(mMediaProgressUpdater);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		super.onDestroy();
	}

	public DetailedTourOrPoi getCurrentObjectData() {
		return mCurrentObjectData;
	}

	/**
	 * Saves the current object with its map section, images and media for offline use, and adds it
	 * to the merkzettel.
	 */
	public void startOfflineSavingNow() {
		if (mCurrentObjectData != null) {
			ArrayList<MapLayer> mapLayers = MapLayerContainer.instance(this).getAllSaveableLayers();
			// Only one save task runs; a previous one is cancelled without interrupting it.
			if (mSaveContentsTask != null)
				mSaveContentsTask.cancel(false);
			mSaveContentsTask = new SaveContentsTask(this, mapLayers);
			mSaveContentsTask.executeWrapped(mCurrentObjectData);
		}
	}

	/**
	 * Loads the audio file with the given name from the folder where the offline saving and the
	 * DownloadFileTask put media files, and shows it in the media player ready to play.
	 * 
	 * @param fileName
	 *        the name of the file, the url-encoded address it was loaded from
	 */
	public void prepareMediaPlayer(String fileName) {
		mHandler.removeCallbacks(mMediaProgressUpdater);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(new File(getMediaDirectory(), fileName).getAbsolutePath());
			mMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		}
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeCallbacks(mMediaProgressUpdater);
				mMediaPlayerView.getPlayButton().setText(R.string.mediaplayer_play);
				showMediaPosition(0);
			}
		});

		mMediaPlayerView.setDuration(mMediaPlayer.getDuration());
		mMediaPlayerView.getPlayButton().setText(R.string.mediaplayer_play);
		showMediaPosition(0);
		mMediaPlayerView.setVisibility(View.VISIBLE);
		updateMediaLayoutVisibility();
	}

	@Override
	public void onFragmentFullscreenToggled(boolean fullscreenEnabled) {
		if (fullscreenEnabled) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	@Override
	public void onTabSelected(String tag) {
		mCurrentTabTag = tag;
		updateMediaLayoutVisibility();
	}

	/**
	 * Hides the tabs that have nothing to show for the loaded object. Hiding rebuilds the tabs and
	 * selects the first one, so the tab shown before is selected again while it is still there.
	 */
	private void hideTabsWithoutContent(DetailedTourOrPoi data) {
		final String selectedTag = mCurrentTabTag;

		if (data.getImages() == null || data.getImages().getImage() == null || data.getImages().getImage().size() == 0) {
			hideTab(DetailsTabType.IMAGES);
		}
		if (data.getElevationProfile() == null) {
			hideTab(DetailsTabType.ELEVATIONPROFILE);
		}
		if (data.getSkiresort() == null) {
			hideTab(DetailsTabType.LIFTS);
		}

		if (selectedTag != null && !selectedTag.equals(mCurrentTabTag)
				&& mActionBarManager.containsAndShowsABNavigationItem(getSupportActionBar(), selectedTag)) {
			mActionBarManager.selectNavigationItem(getSupportActionBar(), selectedTag);
		}
	}

	private void hideTab(DetailsTabType tabType) {
		if (mActionBarManager.containsAndShowsABNavigationItem(getSupportActionBar(), tabType.name())) {
			mActionBarManager.hideABNavigationItem(getSupportActionBar(), tabType.name());
		}
	}

	/**
	 * Offers the audio file of the object in the media player, or else its video through a button.
	 * An audio file saved before is prepared at once; otherwise the play button downloads it first.
	 */
	private void initMediaControls(final DetailedTourOrPoi data) {
		if (AppProperties.includeAudioGuide() && data.getAudio() != null) {
			mMediaPlayerView.getPlayButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer == null) {
						// The task calls prepareMediaPlayer when the file is there.
						new DownloadFileTask(DetailsTabActivity.this, false).executeWrapped(
								DownloadFileTask.TYPE_ADDITIONAL_MEDIA_DOWNLOAD, data.getAudio());
					} else if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						mHandler.removeCallbacks(mMediaProgressUpdater);
						mMediaPlayerView.getPlayButton().setText(R.string.mediaplayer_play);
					} else {
						mMediaPlayer.start();
						mMediaPlayerView.getPlayButton().setText(R.string.Pause);
						mHandler.post(mMediaProgressUpdater);
					}
				}
			});
			mMediaPlayerView.getFwdButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						int position = Math.min(mMediaPlayer.getCurrentPosition() + MEDIAPLAYER_SEEK_STEP_MILLIS,
								mMediaPlayer.getDuration());
						mMediaPlayer.seekTo(position);
						showMediaPosition(position);
					}
				}
			});
			mMediaPlayerView.getBwdButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						int position = Math.max(mMediaPlayer.getCurrentPosition() - MEDIAPLAYER_SEEK_STEP_MILLIS, 0);
						mMediaPlayer.seekTo(position);
						showMediaPosition(position);
					}
				}
			});
			mMediaPlayerView.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The seek bar counts milliseconds, see MediaPlayerView.setDuration.
					if (fromUser && mMediaPlayer != null) {
						mMediaPlayer.seekTo(progress);
						mMediaPlayerView.getProgressTextView().setText(MediaPlayerView.millisToMinuteString(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			mMediaPlayerView.setVisibility(View.VISIBLE);

			String fileName = getMediaFileName(data.getAudio());
			if (fileName != null && new File(getMediaDirectory(), fileName).exists()) {
				prepareMediaPlayer(fileName);
			}
		} else if (AppProperties.includeVideoGuide() && data.getVideo() != null) {
			mVideoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A video saved offline is played from the file, any other from the web.
					String fileName = getMediaFileName(data.getVideo());
					File videoFile = fileName != null ? new File(getMediaDirectory(), fileName) : null;
					Intent intent = new Intent(DetailsTabActivity.this, VideoViewActivity.class);
					intent.putExtra(VideoViewActivity.VIDEO_URI, videoFile != null && videoFile.exists() ? videoFile
							.getAbsolutePath() : ServerSetting.apply(data.getVideo()));
					startActivity(intent);
				}
			});
			mVideoButton.setVisibility(View.VISIBLE);
		}
		updateMediaLayoutVisibility();
	}

	/**
	 * The media controls lie over the bottom of the details tab only.
	 */
	private void updateMediaLayoutVisibility() {
		boolean hasMediaControls = mMediaPlayerView.getVisibility() == View.VISIBLE || mVideoButton.getVisibility() == View.VISIBLE;
		mMediaLayout.setVisibility(hasMediaControls && DetailsTabType.DETAILS.name().equals(mCurrentTabTag) ? View.VISIBLE
				: View.GONE);
	}

	private void showMediaPosition(int millis) {
		mMediaPlayerView.getSeekBar().setProgress(millis);
		mMediaPlayerView.getProgressTextView().setText(MediaPlayerView.millisToMinuteString(millis));
	}

	/**
	 * The folder where SaveContentsTask and DownloadFileTask put the media files.
	 */
	private static File getMediaDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AlpRegio");
	}

	/**
	 * The file name the saving tasks give a media file: its address url-encoded, with "%20" for a
	 * space.
	 */
	private static String getMediaFileName(String url) {
		try {
			return URLEncoder.encode(url, "utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Media that the included guides can play: audio with the audio guide, video with the video
	 * guide.
	 */
	private static boolean hasGuideMedia(DetailedTourOrPoi tourOrPoi) {
		return (AppProperties.includeAudioGuide() && tourOrPoi.getAudio() != null)
				|| (AppProperties.includeVideoGuide() && tourOrPoi.getVideo() != null);
	}

	/**
	 * Reads the object from the internal storage, where routing tours and objects saved offline
	 * are, or else from the web.
	 */
	private class LoadElementTask extends AsyncTask<String, Void, DetailedTourOrPoi> {

		private ProgressTimer progressTimer;

		private ProgressDialog progressDialog;

		public void executeWrapped(String... params) {
			// From API 11 on, plain execute runs tasks one after another; the thread pool keeps
			// this load from waiting behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			progressTimer = new ProgressTimer();
			// The progress dialog appears only if loading takes longer than 400 ms. Showing it and
			// cancelling the timer both lock progressTimer, so the dialog is not opened after
			// onPostExecute has run.
			progressTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(DetailsTabActivity.this, "",
											getString(R.string._Wird_geladen_____), true, true,
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													dialog.dismiss();
													// Cancelling the loading dialog leaves the whole
													// activity.
													DetailsTabActivity.this.finish();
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
		protected DetailedTourOrPoi doInBackground(String... params) {
			final String objectId = params[0];
			final OAApiV1 api = OAApiV1.instance(DetailsTabActivity.this);

			DetailedTourOrPoi result = null;
			try {
				result = api.receiveDetailedGsonFromInternalStorage(objectId);
			} catch (Exception e) {
				Log.d(getClass(), "details of " + objectId + " not in internal storage -> get data from web");
				if (!isCancelled()) {
					Set<DetailedTourOrPoi> fromWeb = api.receiveDetailedTourOrPoisFromWeb(objectId);
					if (fromWeb.size() > 0) {
						result = fromWeb.iterator().next();
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			// The timer must not open the dialog for a screen that is gone.
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected void onPostExecute(DetailedTourOrPoi result) {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// A null result means the object could be read neither from the internal storage nor
			// from the web; OK on the error dialog leaves the activity.
			if (result != null) {
				mCurrentObjectData = result;

				if (mHeaderText == null) {
					// A planned route has no title yet; it is named after the planner it comes from.
					getSupportActionBar().setTitle(mFromTourPlanning ? getString(R.string.Tourenplaner) : result.getTitle());
				}

				hideTabsWithoutContent(result);

				// The tab shown gets the data now; the others read it through
				// getCurrentObjectData when they are shown.
				IDetailsFragment currentFragment = (IDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
				supportInvalidateOptionsMenu();
				if (currentFragment != null)
					currentFragment.onNewDetailedData(result);

				initMediaControls(result);

				if (AppProperties.includeAudioGuide() && result.getPois() != null && result.getPois().getPoi() != null
						&& result.getPois().getPoi().size() > 0) {
					mLoadMediaPoisTask = new LoadMediaPoisTask();
					mLoadMediaPoisTask.executeWrapped(result.getPois());
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
				builder.setTitle(getString(R.string.Hinweis))
						.setMessage(getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_))
						.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								DetailsTabActivity.this.finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Collects the linked POIs that carry guide media, from the internal storage or else from the
	 * web, and has LocalService alert the user when one of them is near.
	 */
	private class LoadMediaPoisTask extends AsyncTask<Pois, Void, Set<DetailedTourOrPoi>> {

		public void executeWrapped(Pois... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected Set<DetailedTourOrPoi> doInBackground(Pois... params) {
			final OAApiV1 api = OAApiV1.instance(DetailsTabActivity.this);
			final Set<DetailedTourOrPoi> mediaPois = new HashSet<DetailedTourOrPoi>();

			// Ids not found in the internal storage are asked from the web in one comma-separated
			// request.
			String idList = "";
			for (Pois.Poi poi : params[0].getPoi()) {
				if (poi != null && poi.getId() != null) {
					try {
						DetailedTourOrPoi linkedPoi = api.receiveDetailedGsonFromInternalStorage(poi.getId());
						if (hasGuideMedia(linkedPoi)) {
							mediaPois.add(linkedPoi);
						}
					} catch (Exception e) {
						idList = idList.length() > 0 ? idList.concat("," + poi.getId()) : poi.getId();
					}
				}
			}
			if (idList.length() > 0 && !isCancelled()) {
				for (DetailedTourOrPoi linkedPoi : api.receiveDetailedTourOrPoisFromWeb(idList)) {
					if (hasGuideMedia(linkedPoi)) {
						mediaPois.add(linkedPoi);
					}
				}
			}
			return mediaPois;
		}

		@Override
		protected void onPostExecute(Set<DetailedTourOrPoi> mediaPois) {
			if (mediaPois.size() > 0 && !isFinishing()) {
				Log.d(getClass(), mediaPois.size() + " linked POIs with media");
				// The connector hands the POIs to the service once it is bound, and unbinds when
				// the service has alerted all of them.
				mLocalServiceConnector = new LocalServiceConnector(DetailsTabActivity.this, mediaPois);
				bindService(new Intent(DetailsTabActivity.this, LocalService.class), mLocalServiceConnector,
						Context.BIND_AUTO_CREATE);
			}
		}
	}
}
