/*
 * Shows how much storage the offline data takes and lets the user delete it. onCreate starts one
 * CalculateFileSizeTask per location: the map tile database and the AlpRegio folder on external
 * storage (only when it is mounted), plus the app's cache and files directories. Each task writes
 * its running and final byte count into its own TextView. The delete button asks for confirmation,
 * then DeleteFileTask passes all four locations to FolderDeleter with the patterns "oids" and
 * "lastmodified" and, when it finishes, starts the four size tasks again. Both task types read the
 * File fields set in onCreate.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.saveoffline.FolderDeleter;
import de.mirorix.utils.DownloadProgressDialog;

import java.io.File;

/**
 * Class to specify Offline Settings
 */
public class OfflineSettingsActivity extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * Loaded once when the class initializes, through the application context. Each is used as a
	 * String.format pattern whose single argument is the human-readable size.
	 */
	private static final String infoStringMapsSD = MyApplication
			.getAppContext().getString(
					R.string.Offline_Karten_belegen__s_Speicherplatz_);
	private static final String infoStringImagesSD = MyApplication
			.getAppContext().getString(
					R.string.Bilder_und_Medieninhalte_belegen__s_Speicherplatz_);
	private static final String infoStringContentPhone = MyApplication
			.getAppContext().getString(
					R.string.Inhalte_belegen__s_Speicherplatz_);
	private static final String infoStringImagesPhone = MyApplication
			.getAppContext().getString(
					R.string.Bilder_belegen__s_Speicherplatz_);

	/**
	 * Stays null when external storage is not mounted; the null check in doInBackground lets size
	 * tasks receive it anyway.
	 */
	private File cacheDirSD;
	private File mapCacheDirSD;
	private File cacheDir;
	private File internalDir;
	private Button deleteButton;
	private TextView mapsSD;
	private TextView imagesSD;
	private TextView contentPhone;
	private TextView imagesPhone;

	private ActionBarManager mActionBarManager;
	private OAApiV1 api;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.offlinesettings);
		api = OAApiV1.instance(this);

		mapsSD = (TextView) findViewById(R.id.offlineSettingsSDMaps);
		imagesSD = (TextView) findViewById(R.id.offlineSettingsSDImages);
		contentPhone = (TextView) findViewById(R.id.offlineSettingsPhoneContent);
		imagesPhone = (TextView) findViewById(R.id.offlineSettingsPhoneImages);
		deleteButton = (Button) findViewById(R.id.offlineSettingsButton01);
		deleteButton.setOnClickListener(this);

		// init sd card info and calculate sd card folder sizes
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// The map tiles are a single sqlite file rather than a folder, so getSizeExceptPattern
			// takes its isFile branch and adds the file length directly.
			String dbPath = Environment.getExternalStorageDirectory()
					+ File.separator + "AlpRegio" + File.separator
					+ "offline_tiles" + ".sqlite";
			mapCacheDirSD = new File(dbPath);
			// The SD-card label is filled only by this task, so it shows nothing until the first
			// progress update arrives.
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);

			cacheDirSD = new File(Environment.getExternalStorageDirectory(),
					"AlpRegio");
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);
		} else {
			mapsSD.setText(MyApplication.getAppContext().getString(
					R.string.Keine_SD_Karte_gefunden_));
			imagesSD.setText("");
		}
		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(R.string.Offline_Einstellungen);

		// calculate phone content folder sizes
		cacheDir = getCacheDir();
		new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);
		internalDir = getFilesDir();
		new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);
	}

	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Achtung)
					.setMessage(
							R.string.Sollen_die_Offline_Inhalte_wirklich_geloescht_werden_)
					.setCancelable(false)
					.setNegativeButton(R.string.Abbrechen,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// The deletion runs on a background thread, while
									// deleteSaveOfflineSet is called right after the task is
									// started, on the UI thread, without waiting for the files to
									// be gone.
									new DeleteFileTask()
											.executeWrapped(cacheDirSD,
													mapCacheDirSD, cacheDir,
													internalDir);
									api.deleteSaveOfflineSet();

									dialog.dismiss();
								}
							});
			AlertDialog warnDialog = builder.create();
			warnDialog.show();

		}

	}

	/**
	 * AsyncTask to calculate the total size of a folder (incl.subfolders)
	 */
	private class CalculateFileSizeTask extends
			AsyncTask<Object, Long, Long> {

		/**
		 * Select which TextView a task instance updates; 0 matches no case, so nothing is shown.
		 */
		private static final int MODE_MAPS_SD = 1;
		private static final int MODE_IMAGES_SD = 2;
		private static final int MODE_CONTENT_PHONE = 3;
		private static final int MODE_IMAGES_PHONE = 4;
		/**
		 * Written in doInBackground and read on the UI thread in onProgressUpdate and
		 * onPostExecute, which the AsyncTask framework runs after it.
		 */
		private int MODE = 0;
		/**
		 * An AsyncTask can run only once, so each instance starts counting from 0 and sums the
		 * sizes of a single location.
		 */
		private long foldersize = 0;
		private File file;

		/**
		 * From API 11, plain execute runs AsyncTasks one after another on a single thread; the
		 * thread pool lets the size tasks run at the same time.
		 */
		public void executeWrapped(Object... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected Long doInBackground(Object... params) {

			// params[0] must be an Integer mode and params[1] a File, otherwise the casts throw
			// ClassCastException.
			MODE = (Integer) params[0];
			file = (File) params[1];

			// A null or missing location leaves foldersize at 0, so the label reports a size of
			// zero.
			if (file != null && file.exists())
				getSizeExceptPattern(file, "oids", "lastmodified");

			return foldersize;
		}

		@Override
		protected void onProgressUpdate(Long... update) {
			// Receives the running total published after each counted file, so a label grows while
			// the scan is still going.
			long currentSizeBytes = update[0];
			String currentSize = DownloadProgressDialog
					.bytesToString(currentSizeBytes);
			switch (MODE) {
			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, currentSize));
				break;
			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, currentSize));
				break;
			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone,
						currentSize));
				break;
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone,
						currentSize));
				break;
			default:
				break;
			}

		}

		@Override
		protected void onPostExecute(Long result) {
			String currentSize = DownloadProgressDialog.bytesToString(result);
			switch (MODE) {
			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, currentSize));
				break;
			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, currentSize));
				break;
			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone,
						currentSize));
				break;
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone,
						currentSize));
				break;
			default:
				break;
			}

		}

		/**
		 * Walks the tree depth-first and adds each size to the shared foldersize field, so the
		 * value returned by the recursive call is ignored. For example, a folder holding a.jpg
		 * (100 bytes), lastmodified (10 bytes) and sub/b.png (50 bytes) totals 150. When the
		 * argument is itself a file, the patterns are not checked and no progress is published;
		 * onPostExecute shows that size.
		 */
		public long getSizeExceptPattern(File folder, String... pattern) {

			if (folder.isFile()) {
				foldersize += folder.length();
			} else {

				// iterate folder structure
				File[] filelist = folder.listFiles();
				for (int i = 0; i < filelist.length; i++) {
					if (!filelist[i].isDirectory()) {

						File f = filelist[i];
						boolean skip = false;

						for (int k = 0; k < pattern.length; k++) {
							// This is a case-sensitive substring match, so a name such as
							// "x_oids.dat" is skipped as well.
							if (f.getName().contains(pattern[k])) {
								skip = true;
								break;
							}
						}
						if (!skip) {
							foldersize += f.length();
							this.publishProgress(foldersize);
						}

					} else {
						getSizeExceptPattern(filelist[i], pattern);
					}
				}
			}

			return foldersize;
		}
	}

	/**
	 * AsyncTask to delete all files contained in a specified folder
	 */
	private class DeleteFileTask extends AsyncTask<File, Object, Void> {

		/**
		 * Kept so that onPostExecute can close the dialog opened in onPreExecute.
		 */
		ProgressDialog myDialog;

		public void executeWrapped(File... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {

			// The dialog is indeterminate and cancelable; cancelling it only closes the dialog and
			// does not stop the deletion.
			myDialog = ProgressDialog
					.show(OfflineSettingsActivity.this,
							"",
							MyApplication.getAppContext().getString(
									R.string._Wird_geloescht___),
							true,
							true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
		}

		@Override
		protected Void doInBackground(File... params) {

			// The "DontAskAgain" and "DownloadPaused" flags are removed before any files are
			// deleted; the commit writes synchronously, which is acceptable on this background
			// thread.
			SharedPreferences prefs = getSharedPreferences(
					"ApplicationPreferences", 0);

			SharedPreferences.Editor prefEditor = prefs.edit();

			prefEditor.remove("DontAskAgain");
			prefEditor.remove("DownloadPaused");
			prefEditor.commit();

			// delete all files in the folders except those matching the patterns
			for (int i = 0; i < params.length; i++) {

				File toDelete = params[i];
				// Uses the same patterns that the size calculation skips.
				FolderDeleter.deleteFolderContentExceptPattern(toDelete,
						"oids", "lastmodified");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The user may already have dismissed the dialog by cancelling it.
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}

			// recalculate the displayed folder sizes
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);
			// Without mounted external storage, mapCacheDirSD and cacheDirSD are null here, so
			// those two tasks finish with 0.
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);

		}
	}

}
