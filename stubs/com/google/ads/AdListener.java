/*
 * Stand-in for the old Google AdMob Ads SDK (com.google.ads.AdListener).
 * That SDK is no longer served by any registry and needs Google's ad servers; this is the
 * project's own small replacement with only the members the app calls. It serves no ads.
 */
package com.google.ads;

/**
 * Receives the events of an ad. The stand-in only ever calls onFailedToReceiveAd.
 */
public interface AdListener {

	/** An ad was received. */
	void onReceiveAd(Ad ad);

	/** No ad could be loaded; error tells why. */
	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	/** The ad opens a full-screen view. */
	void onPresentScreen(Ad ad);

	/** The full-screen view of the ad was closed. */
	void onDismissScreen(Ad ad);

	/** A click on the ad leaves the application. */
	void onLeaveApplication(Ad ad);
}
