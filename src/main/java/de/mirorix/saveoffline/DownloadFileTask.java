package de.mirorix.saveoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.ServerSetting;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.DownloadProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the files named in urls[1..] into an "AlpRegio" folder on external storage; urls[0]
 * holds the download type, not a URL. The result string is the message shown to the user, and
 * onPostExecute detects success by comparing it to a localized string.
 */
public class DownloadFileTask extends AsyncTask<String, Object, String>
{

	// ~ Static fields/initializers
	// ---------------------------------------------

	private static final int RESET_PROGRESSBAR = 0;

	/**
	 * The first publishProgress value selects the branch in onProgressUpdate. RESET_PROGRESSBAR
	 * carries the file position and urls.length as Integers; PUBLISH_TO_USER carries the bytes
	 * loaded so far as a Long.
	 */
	private static final int PUBLISH_TO_USER = 1;

	public static final String TYPE_ADDITIONAL_MEDIA_DOWNLOAD = "audio";

	// ~ Instance fields
	// --------------------------------------------------------

	private Context activity;

	private File destinationFile;

	private boolean destinationComplete;

	private DownloadProgressDialog progressDialog;

	private int currentFilePosition;

	private boolean additionalMediaDownload;

	/**
	 * Set only by the Pause button or pause(), so that onCancelled can tell a pause from an abort.
	 */
	private boolean paused = false;

	/**
	 * Assigned in doInBackground and read in onPostExecute, so it is null if the SD card check
	 * fails first.
	 */
	private String thisType;

	// ~ Constructors
	// -------------------------------------------------------------

	public DownloadFileTask(Context activity,
			boolean additionalMediaDownload)
	{
		super();

		this.activity = activity;

		this.additionalMediaDownload = additionalMediaDownload;

	}

	// ~ Public methods ---------------------------------------------------------

	/**
	 * Wrapper-method for <code>execute</code>, which checks which SDK-Level is
	 * in use and calls the appropriate method.
	 * 
	 * @param urls
	 *            Download type followed by the URLs to the files to be
	 *            downloaded.
	 */
	public void executeWrapped(String... urls)
	{
		// Call execute on a separate task pool if API level is at least 11
		if (Build.VERSION.SDK_INT >= 11)
		{
			// Runs on the shared thread pool, so this download does not wait behind other
			// AsyncTasks on the serial executor.
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					urls);
		} else
		{
			this.execute(urls);
		}
	}

	@Override
	protected void onPreExecute()
	{

		progressDialog = new DownloadProgressDialog(activity,
				MyApplication.getAppContext().getString(
						R.string.Datei_wird_heruntergeladen___),
				false);

		if (additionalMediaDownload)
		{

			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					MyApplication.getAppContext().getString(R.string.Pause),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Must be set before cancel() so onCancelled sees it. cancel(false)
							// does not interrupt the thread; the loops below stop at their next
							// isCancelled() check.
							paused = true;
							cancel(false);
						}
					});

		}

		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				MyApplication.getAppContext().getString(R.string.Abbrechen),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						cancel(false);
					}
				});

		progressDialog.show();

	}

	@Override
	protected String doInBackground(String... urls)
	{

		int failed_count = 0;

		// Number of files to be downloaded is total number of files, minus 1
		// (the first element holds the download type)

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File baseDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			baseDir.mkdirs();

			if (additionalMediaDownload)
			{
				SharedPreferences prefs = activity.getSharedPreferences(
						"ApplicationPreferences",
						Context.MODE_PRIVATE);

				// Resumes at the index that was stored when the download was paused. The default
				// of 1 skips the type element at urls[0].
				currentFilePosition = prefs.getInt(
						"DownloadPaused",
						1);
			} else
			{
				currentFilePosition = 1;
			}

			thisType = urls[0];

			while (currentFilePosition < urls.length && !isCancelled())
			{

				// Force GUI update
				publishProgress(RESET_PROGRESSBAR,
						currentFilePosition,
						urls.length);

				String filename = urls[currentFilePosition];

				HttpURLConnection ucon = null;
				BufferedInputStream is = null;
				BufferedOutputStream bufferedOutputStream = null;
				try
				{
					// Drop slashes from filename
					String encodedFilename = URLEncoder.encode(filename, "utf-8");
					// Replace "+"-signs with "%20"
					encodedFilename = encodedFilename.replace(
							"+",
							"%20");

					destinationFile = new File(baseDir, encodedFilename);
					destinationComplete = false;
					// destinationFile always refers to the latest file started. On cancel or
					// failure, only this file is deleted; earlier completed files stay.
					destinationFile.createNewFile();

					// Only spaces are escaped in the URL. The URL-encoding above applies only to
					// the local name, e.g. "a/b c.mp3" is saved as "a%2Fb%20c.mp3".
					filename = filename.replace(
							" ",
							"%20");

					URL url = new URL(ServerSetting.apply(filename));

					// Open connection
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setRequestMethod("GET");
					ucon.setDoInput(true);
					ucon.setUseCaches(false);
					ucon.connect();

					// getContentLength() returns -1 when the server sends no length, so the
					// free-space check then always passes.
					long bytesToLoad = ucon.getContentLength();
					progressDialog.setBytesToLoad(bytesToLoad);

					// Check for free space before downloading
					if (TileUtils.bytesAvailableOnSdCard() < bytesToLoad)
					{
						// This returns before any further files are tried, and it bypasses the
						// failed-count summary.
						ucon.disconnect();
						return MyApplication.getAppContext().getString(
								R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
					}

					is = new BufferedInputStream(ucon.getInputStream());
					FileOutputStream fos = new FileOutputStream(destinationFile);
					bufferedOutputStream = new BufferedOutputStream(
							fos,
							1024);

					long downloadedBytes = 0;
					byte[] baf = new byte[1024];
					int c;

					// read() returns -1 at end of stream. A cancel breaks out mid-file and leaves
					// a partial file, which onCancelled deletes.
					while ((c = is.read(
							baf,
							0,
							1024)) >= 0)
					{

						// Stop download if cancelled
						if (isCancelled())
						{
							break;
						}

						bufferedOutputStream.write(
								baf,
								0,
								c);
						downloadedBytes += c;
						publishProgress(PUBLISH_TO_USER, downloadedBytes);
					}

					// Close files
					bufferedOutputStream.close();
					is.close();

					ucon.disconnect();

					// Stop download if cancelled
					if (isCancelled())
					{
						// The loop breaks before the increment, so currentFilePosition still
						// points at the unfinished file; on pause that index is stored and
						// downloaded again.
						break;
					}

					destinationComplete = true;

				} catch (Exception e)
				{
					closeQuietly(bufferedOutputStream);
					closeQuietly(is);
					if (ucon != null)
					{
						ucon.disconnect();
					}
					e.printStackTrace();
					// A failed file is counted and skipped, and the loop continues with the next
					// URL.
					failed_count++;
				}

				currentFilePosition++;
			}

			// Return depending on number of files to be downloaded
			if (urls.length == 2 || failed_count == 0)
			{
				if (failed_count > 0)
				{
					return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
				} else
				{
					return MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
				}
			} else
			{
				// Number of files to be downloaded is total number of files,
				// minus 1
				// (the first element holds the download type)
				int successful_saved_count = (urls.length - 1) - failed_count;
				return String.format(
						MyApplication.getAppContext().getString(
								R.string._d_von__d_Dateien_erfolgreich_heruntergeladen_),
						successful_saved_count,
						(urls.length - 1));
			}

		} else
		{
			return MyApplication.getAppContext().getString(
					R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		}
	}

	// This is called each time you call publishProgress()
	@Override
	protected void onProgressUpdate(Object... values)
	{

		switch (((Integer) values[0]).intValue())
		{
			// Reset progress bar for the next file
			case RESET_PROGRESSBAR:
				this.progressDialog.resetProgressOne();

				Integer filePos = (Integer) values[1];

				// Number of files to be downloaded is total number of files,
				// minus 1
				// (the first element holds the download type)
				Integer totalFiles = ((Integer) values[2]) - 1;

				// If more than 1 file is to be saved, add text detailing the
				// progress
				if (totalFiles > 1)
				{
					this.progressDialog.getDialogMessage().setText(
							MyApplication.getAppContext().getString(R.string.Datei_)
									+ filePos.toString()
									+ MyApplication.getAppContext().getString(R.string._von_)
									+ totalFiles.toString()
									+ MyApplication.getAppContext().getString(
											R.string._wird_heruntergeladen___));
				}
				break;
			// Update progress bar according to progress of current file
			case PUBLISH_TO_USER:
				progressDialog.setLoadedBytes(
						(Long) values[1],
						DownloadProgressDialog.PROGRESS_ONE);
				break;
			default:
				break;
		}

	}

	@Override
	protected void onPostExecute(String result)
	{

		// Dismiss download dialog

		if (this.progressDialog != null && this.progressDialog.isShowing())
		{
			this.progressDialog.dismiss();
		}

		// Only the success string matches. The summary of a multi-file download with failed
		// files and all error messages take the else branch.
		if (result.equals(MyApplication.getAppContext().getString(R.string.Download_erfolgreich_)))
		{

			// Set preference to not offer additional media downloads again if
			// download was successful
			if (additionalMediaDownload)
			{
				SharedPreferences prefs = activity.getSharedPreferences(
						"ApplicationPreferences",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean(
						"DontAskAgain",
						true);

				// Clearing the resume index makes the next run start again at urls[1].
				if (prefs.contains("DownloadPaused"))
				{
					prefEditor.remove("DownloadPaused");
				}

				prefEditor.commit();
			}

			if (thisType.equals(TYPE_ADDITIONAL_MEDIA_DOWNLOAD)
					&& activity instanceof DetailsTabActivity)
			{
				try
				{
					( (DetailsTabActivity) activity ).prepareMediaPlayer(destinationFile.getName());
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		} else
		{
			if (destinationFile != null && !destinationComplete)
			{
				destinationFile.delete();
			}
		}

		Toast.makeText(
				activity,
				result,
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled()
	{
		// Dismiss download dialog
		if (this.progressDialog != null && this.progressDialog.isShowing())
		{
			this.progressDialog.dismiss();
		}

		// Delete partially downloaded file
		if (destinationFile != null)
		{
			// Only the file in progress when the cancel happened is deleted.
			destinationFile.delete();
		}

		String resultString;

		if (additionalMediaDownload && paused)
		{
			resultString = MyApplication.getAppContext().getString(R.string.Download_pausiert_);

			SharedPreferences prefs = activity.getSharedPreferences(
					"ApplicationPreferences",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor prefEditor = prefs.edit();
			// This is the index of the unfinished file, read back as "DownloadPaused" when the
			// download resumes.
			prefEditor.putInt(
					"DownloadPaused",
					currentFilePosition);
			prefEditor.commit();

			NotificationManager mNM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

			// Create Notification
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			notification.defaults = Notification.DEFAULT_ALL;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(activity, MainActivity.class);
			// Carries the same resume index to MainActivity when the notification is tapped.
			notificationIntent.putExtra("DownloadPaused", currentFilePosition);

			String notificationTitle;

			if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide())
			{
				notificationTitle = MyApplication.getAppContext().getString(
						R.string.Zusaetzliche_Medieninhalte);
			} else if (AppProperties.includeAudioGuide())
			{
				notificationTitle = MyApplication.getAppContext().getString(
						R.string.Zusaetzliche_Audioinhalte);
			} else
			{
				notificationTitle = MyApplication.getAppContext().getString(
						R.string.Zusaetzliche_Videoinhalte);
			}

			notification.setLatestEventInfo(
					activity,
					notificationTitle,
					MyApplication.getAppContext().getString(
							R.string.Download_unterbrochen___Jetzt_fortsetzen___),
					PendingIntent.getActivity(
							activity,
							0,
							notificationIntent,
							0));

			// Notification id derived from the current file position
			int notificationID = new Integer(currentFilePosition).hashCode();

			mNM.notify(
					notificationID,
					notification);

		} else
		{
			resultString = MyApplication.getAppContext().getString(R.string.Download_abgebrochen_);
		}

		Toast.makeText(
				activity,
				resultString,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Same effect as the Pause button, which onCancelled reports as a pause even when
	 * additionalMediaDownload is false? No: the pause branch requires additionalMediaDownload, so
	 * otherwise this is reported as an abort.
	 */
	public void pause()
	{
		paused = true;
		cancel(false);
	}

	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

}
