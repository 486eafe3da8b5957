/*
 * Drives a WebView's progress indicators, action-bar title and back/forward buttons from page
 * events, and hands every link click to WebViewActivity.handleUrlLoading. onPageStarted records
 * the URL being loaded in mCurrentUrl and onPageFinished clears it, so a non-null value means a
 * load is in progress. In new-activity-instance mode, a finished load whose URL differs from the
 * started one, or which has no title, closes the activity instead.
 */
package de.mirorix.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.activities.WebViewActivity;

public class MyWebViewClient extends WebViewClient {

	public static final String WEBVIEW_FULLSCREEN_IMAGE_URI = "webimage://http://img.static.example/img/1024/1024//%s/t";

	private SherlockFragmentActivity activity;

	private ImageButton buttonForward;
	private ImageButton buttonBack;
	private boolean mUseButtonNavigation;
	private ProgressBar progressLarge;
	private boolean mFullscreen;
	private boolean mOnlyLoadExternEnabled;
	private boolean mLoadInNewActivityInstance;
	private String mCurrentUrl;

	public MyWebViewClient(SherlockFragmentActivity activity) {
		this(activity, null, null, null);
	}

	public MyWebViewClient(SherlockFragmentActivity activity,
			ProgressBar progressLarge, ImageButton buttonBack,
			ImageButton buttonForward) {
		super();
		this.activity = activity;
		this.progressLarge = progressLarge;
		this.buttonBack = buttonBack;
		this.buttonForward = buttonForward;
		// Button navigation is on only when both buttons are given; the one-argument constructor
		// passes none, so it stays off.
		this.mUseButtonNavigation = buttonForward != null && buttonBack != null;
		this.mFullscreen = false;
		this.mOnlyLoadExternEnabled = false;
		this.mLoadInNewActivityInstance = false;
		this.mCurrentUrl = null;
	}

	/**
	 * The extern-only and new-instance modes exclude each other: each setter clears the other
	 * flag.
	 */
	public void setOnlyLoadExternEnabled(boolean enabled) {
		this.mOnlyLoadExternEnabled = enabled;
		this.mLoadInNewActivityInstance = false;
	}

	public void setLoadInNewActivityInstanceEnabled(boolean enabled) {
		this.mLoadInNewActivityInstance = enabled;
		this.mOnlyLoadExternEnabled = false;
	}

	public void setFullscreenEnabled(boolean enabled) {
		this.mFullscreen = enabled;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		WebViewActivity.handleUrlLoading(activity, view, this, url,
				mOnlyLoadExternEnabled, mLoadInNewActivityInstance,
				mLoadInNewActivityInstance && mCurrentUrl != null);
		// Returning true stops the WebView from loading the URL itself, so all loading is left to
		// handleUrlLoading.
		return true;
	}

	@Override
	public void onPageFinished(WebView webview, String url) {
		Log.e(getClass(), "page finished: " + mCurrentUrl + " " + url + " "
				+ webview.getTitle());
		if (mLoadInNewActivityInstance
				&& ((mCurrentUrl != null && !mCurrentUrl.equals(url)) || webview
						.getTitle() == null)) {
			Log.e(getClass(), "LoadInNewActivityInstance is true and "
					+ mCurrentUrl + " redirected to " + url + ". Activity finished.");
			activity.finish();
		} else {
			mCurrentUrl = null;
			if (webview.getTitle() != null && webview.getTitle().length() > 0)
				if (activity != null)
					activity.getSupportActionBar().setTitle(webview.getTitle());
			// Fullscreen mode shows progress in the large ProgressBar, otherwise in the action
			// bar's indeterminate indicator; onPageStarted uses the same switch to show it.
			if (mFullscreen) {
				if (progressLarge != null && progressLarge.isShown())
					progressLarge.setVisibility(View.GONE);
			} else {
				if (activity != null)
					activity.setSupportProgressBarIndeterminateVisibility(false);
			}
			// Buttons
			if (mUseButtonNavigation) {
				// Alpha 255 draws a usable button fully opaque and 102 dims it; invalidate redraws
				// it with the new alpha.
				if (webview.canGoForward()) {
					buttonForward.getBackground().setAlpha(255);
				} else {
					buttonForward.getBackground().setAlpha(102);
				}
				buttonForward.invalidate();
				if (webview.canGoBack()) {
					buttonBack.getBackground().setAlpha(255);
				} else {
					buttonBack.getBackground().setAlpha(102);
				}
				buttonBack.invalidate();
			}
		}
	}

	@Override
	public void onPageStarted(WebView webview, String url, Bitmap favicon) {
		// webview info logged here!
		Log.e(getClass(), "page started: " + url);
		mCurrentUrl = url;
		if (mFullscreen) {
			if (progressLarge != null)
				progressLarge.setVisibility(View.VISIBLE);
		} else {
			if (activity != null)
				activity.setSupportProgressBarIndeterminateVisibility(true);
		}
	}
}
