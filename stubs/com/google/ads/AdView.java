/*
 * Stand-in for the old Google AdMob Ads SDK (com.google.ads.AdView).
 * That SDK is no longer served by any registry and needs Google's ad servers; this is the
 * project's own small replacement with only the members the app calls. It serves no ads:
 * every request ends in onFailedToReceiveAd with NO_FILL, and the view stays empty.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner ad view. It shows nothing, since no ad is ever served.
 */
public class AdView extends View implements Ad {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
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
					mAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	/**
	 * Drops a pending answer and the listener.
	 */
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mAdListener = null;
	}
}
