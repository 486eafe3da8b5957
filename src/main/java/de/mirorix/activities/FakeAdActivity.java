/*
 * Shows the bundled HTML asset web_oa.html full-screen in a WebView, with the action bar hidden.
 * Tapping the close image finishes the activity, so that image is the on-screen way out.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;

public class FakeAdActivity extends SherlockActivity {

	private WebView mWebView;
	private ImageView mCloseButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fakead_activity);

		mWebView = (WebView) findViewById(R.id.fakead_activity_webview);
		mCloseButton = (ImageView) findViewById(R.id.fakead_activity_imageview);

		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		getSupportActionBar().hide();

		mWebView.loadUrl("file:///android_asset/web_oa.html");
	}

}
