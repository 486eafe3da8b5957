package de.mirorix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

/**
 * If you want to display a fullscreen ad activate its invocation on the onCreate() methode of your launcher activity. It will be displayed every
 * LAUNCH_COUNT_TILL_AD_DISPLAY times the respective Activity is started.
 */
public class AdsFullscreenManager implements AdListener {
	private static final int LAUNCH_COUNT_TILL_AD_DISPLAY = 10;
	private static final String ADS_ACTIVITY_LAUNCH_COUNTER = "AdsFullscreenManagerLaunchCounter";

	/** This controls AdMob Interstitial Ads */
	private InterstitialAd mInterstitial;

	/**
	 * If you want to display a fullscreen ad activate its invocation on the onCreate() methode of your launcher activity. It will be displayed every LAUNCH_COUNT_TILL_AD_DISPLAY times the
	 * respective Activity is started.
	 */
	public AdsFullscreenManager(Activity activity) {
		// Preferences from getPreferences belong to this one activity, so each activity that
		// builds this manager keeps its own launch count.
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		int launchCounter = settings.getInt(ADS_ACTIVITY_LAUNCH_COUNTER, 0);
		launchCounter++;

		// The stored count runs from 1 to 9 and resets to 0 on the tenth launch, so every tenth
		// construction loads an ad.
		if (launchCounter == LAUNCH_COUNT_TILL_AD_DISPLAY) {
			launchCounter = 0;
			showFullscreenAd(activity);
		}
		// Save new value
		settings.edit().putInt(ADS_ACTIVITY_LAUNCH_COUNTER, launchCounter).commit();
	}

	private void showFullscreenAd(Activity activity) {
		// Create the interstitial
		mInterstitial = new InterstitialAd(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// The listener is set before loadAd so that onReceiveAd is there to show the ad once it
		// has loaded.
		mInterstitial.setAdListener(AdsFullscreenManager.this);

		// Create ad request
		AdRequest adRequest = new AdRequest();
		// Begin loading your interstitial
		mInterstitial.loadAd(adRequest);
	}

	@Override
	public void onDismissScreen(Ad arg0) {

	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// A failed load is only logged; the counter has already been reset, so the next try comes
		// ten launches later.
		Log.e(getClass(), "Failed to receive: " + arg1.name());
	}

	@Override
	public void onLeaveApplication(Ad arg0) {

	}

	@Override
	public void onPresentScreen(Ad arg0) {

	}

	@Override
	public void onReceiveAd(Ad ad) {
		mInterstitial.show();
	}
}
