/*
 * Stand-in for the old Google AdMob Ads SDK (com.google.ads.InterstitialAd).
 * That SDK is no longer served by any registry and needs Google's ad servers; this is the
 * project's own small replacement with only the members the app calls. It serves no ads:
 * every request ends in onFailedToReceiveAd with NO_FILL.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. Since none is ever loaded, show() has nothing to show.
 */
public class InterstitialAd implements Ad {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	/**
	 * Answers, later on the main thread as the real SDK does, that no ad is there.
	 */
	public void loadAd(AdRequest adRequest) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null) {
					mAdListener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	/**
	 * Shows the loaded ad; no ad is ever loaded, so nothing is shown.
	 */
	public void show() {
	}
}
