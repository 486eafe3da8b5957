/*
 * Launches the system image capture app to write a new image file and hands the file path back to
 * the caller. onCreate takes the target directory from the custom path extra, or a default folder
 * on external storage, creates it if needed and names the file after the current time in
 * milliseconds. Without mounted storage it shows a toast and finishes. The chosen path is saved in
 * the instance state, so a recreated activity can still answer the capture result.
 * onActivityResult returns RESULT_OK with the path under the "uri" extra, or RESULT_CANCELED, and
 * finishes either way.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.File;

/**
 * Activity that handles starting of camera app and returns the resulting image
 * path
 */
public class CameraActivity extends Activity {

	protected static final String PHOTO_TAKEN = "photo_taken";
	private static final String OUT_FILE_PATH = "out_file_path";

    // intent extra for custom path, where picture is saved
    public static final String INTENT_EXTRA_CUSTOM_PATH = "extra_storage_path";
	
    private File mOutFile;
	private boolean done = true;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Returning here keeps a recreated activity from launching a second capture.
		if (icicle != null && icicle.getString(OUT_FILE_PATH) != null) {
			// recreated while the camera app is open; wait for its result
			mOutFile = new File(icicle.getString(OUT_FILE_PATH));
			return;
		}
		// checking external storage exists
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File root;
			// using path from custom path given by intent, if it exists
			if (getIntent().hasExtra(INTENT_EXTRA_CUSTOM_PATH)) {
				root = new File(getIntent().getStringExtra(INTENT_EXTRA_CUSTOM_PATH));
			} else {
				// use Alpregio Camera as default path
				final File picturePath = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
				root = new File(picturePath, "Camera");
			}
			if (!root.exists()) {
				root.mkdirs();
			}
			mOutFile = new File(root, "image" + System.currentTimeMillis() + ".png");
			Log.d(getClass(), "Creating image storage file: " + mOutFile.getPath());
			startCameraActivity();
		} else {
			Toast.makeText(this, MyApplication.getAppContext().getResources().getString(R.string.Keine_SD_Karte_gefunden_),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	protected void startCameraActivity() {
		final Uri outputFileUri = Uri.fromFile(mOutFile);
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent oldIntent) {
		Intent intent = new Intent();
		if (resultCode == RESULT_OK) {
			// The extra is named "uri" but holds a plain file path; ShortcomingsDetectiveActivity
			// reads it by that name.
			intent.putExtra("uri", mOutFile.getPath());
			Log.d(getClass(), mOutFile.getPath());
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.getBoolean(CameraActivity.PHOTO_TAKEN)) {
			done = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CameraActivity.PHOTO_TAKEN, done);
		if (mOutFile != null) {
			// Without this the recreated activity would have no file path to return.
			outState.putString(OUT_FILE_PATH, mOutFile.getPath());
		}
	}
}
