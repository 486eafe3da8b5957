package de.mirorix.application;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The application object. It keeps the application context for the classes that have none at
 * hand (static initialisers, singletons, helpers).
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * The directory of the recorded and imported tracks on external storage: each track is a
	 * "name.gpx" file with a "name.tour" folder beside it. It is created when missing.
	 */
	public static File getTracksDirectory() {
		File tracksDir = new File(new File(Environment.getExternalStorageDirectory(), "AlpRegio"), "Tracks");
		if (!tracksDir.exists()) {
			tracksDir.mkdirs();
		}
		return tracksDir;
	}
}
