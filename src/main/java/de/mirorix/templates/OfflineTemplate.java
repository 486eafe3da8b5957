/*
 * Shows the offline-storage tab for a tour or point of interest. populateTemplate fills the
 * offlineTabTemplate.html asset with the escaped title, the distance string from getDistanceString
 * and the localized labels. It then caches the output in mGeneratedContent, loads it into the
 * WebView, and reuses the cache on later calls.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.DetailedTourOrPoi;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sourceforge.jtpl.Template;

public class OfflineTemplate extends TemplateBase {
	public OfflineTemplate(Activity activity) {
		super(activity);
	}

	@Override
	public void populateTemplate(DetailedTourOrPoi tourOrPoi, WebView webView) {
		if (mGeneratedContent == null) {
			Template templateTmp;

			try {
				templateTmp = new Template(new InputStreamReader(activity.getAssets().open("offlineTabTemplate.html")));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			// Setting title
			String title = tourOrPoi.getTitle();
			// A null title skips all of this, so the WebView is not loaded and mGeneratedContent
			// stays null, making the next call try again.
			if (title != null) {
				templateTmp.assign("title", TextUtils.htmlEncode(title));
				// Setting distance
				String distance = getDistanceString(tourOrPoi);
				templateTmp.assign("distance", distance);

				templateTmp.assign("Entfernung_von_hier", activity.getString(R.string.Entfernung_von_hier));
				templateTmp.assign("Touren", activity.getString(R.string.Touren));
				templateTmp.assign("Offline_Speicherung_Beschreibung", activity.getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_));

				// Generating string
				mGeneratedContent = templateTmp.out();

				// Loading data into webview
				webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent , "text/html", "utf-8", "");
			}
		}
		else {
			// Already created.. reuse view
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent , "text/html", "utf-8", "");
		}
	}
}
