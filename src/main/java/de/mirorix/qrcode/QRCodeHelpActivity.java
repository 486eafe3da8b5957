/*
 * Shows an HTML help page for QR scanning and a button that opens QRCodeActivity. onCreate sets up
 * the layout and action bar, then setTemplate fills the scannerIntroTemplate.html asset with
 * localized strings and loads the result into the WebView, using the directory from
 * getCacheDirectory as base URL.
 */
package de.mirorix.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sourceforge.jtpl.Template;

public class QRCodeHelpActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_help);

		ActionBarManager actionBarManager = new ActionBarManager(this);
		actionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(getString(R.string.qrcode_help_title));

		WebView qrcodeWebView = (WebView) findViewById(R.id.qrcodeHelpWebView);

		setTemplate(qrcodeWebView);

		Button btnScan = (Button) findViewById(R.id.qrcodeHelpButtonScan);
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QRCodeHelpActivity.this, QRCodeActivity.class);
				startActivity(intent);
			}
		});
	}

	private void setTemplate(WebView webView) {
		Template tmpl;
		try {
			// If the asset cannot be opened the trace is printed and the method returns, leaving
			// the WebView without content while the scan button still works.
			tmpl = new Template(new InputStreamReader(getAssets().open("scannerIntroTemplate.html")));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Each assign fills the template placeholder named by the first argument with a string
		// resource, so the page text follows the device language.
		tmpl.assign("Hinweise", getString(R.string.Hinweise));
		tmpl.assign("Bitte_folgende_Hinweise_beachten", getString(R.string.Bitte_folgende_Hinweise_beachten_));
		tmpl.assign("Licht_1_normal", getString(R.string.Licht_sollte_ausreichend_sein_1_normal_));
		tmpl.assign("Licht_2_bold", getString(R.string.Licht_sollte_ausreichend_sein_2_bold_));
		tmpl.assign("Licht_3_normal", getString(R.string.Licht_sollte_ausreichend_sein_3_normal));
		tmpl.assign("5_15_cm_Abstand", getString(R.string.Abstand_));
		tmpl.assign("zum_QR_Code", getString(R.string.zum_QR_Code));
		tmpl.assign("Stillhalten", getString(R.string.Stillhalten));
		tmpl.assign("Warten", getString(R.string.Warten_));
		tmpl.assign("bis_der_Code_gescannt_wird", getString(R.string.bis_der_Code_gescannt_wird));

		String htmlData = tmpl.out();
		// The base URL ends with a separator so relative links in the HTML resolve to files inside
		// the returned directory.
		webView.loadDataWithBaseURL("file:///" + getCacheDirectory() + File.separator, htmlData, "text/html", "utf-8",
				"");
	}

    private File getCacheDirectory() {
        File targetDirectory;
        String state = Environment.getExternalStorageState();
        // Uses an AlpRegio folder on external storage when it is mounted, otherwise the app's
        // internal cache; mkdirs is attempted if the folder is missing and its result is ignored.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File dir = Environment.getExternalStorageDirectory();
            targetDirectory = new File(dir, "AlpRegio");
        } else {
            targetDirectory = getCacheDir();
        }
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
        return targetDirectory;
    }
}
