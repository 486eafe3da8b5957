/*
 * Stand-in for the old Google AdMob Ads SDK (com.google.ads.AdRequest).
 * That SDK is no longer served by any registry and needs Google's ad servers; this is the
 * project's own small replacement with only the members the app calls. It serves no ads.
 */
package com.google.ads;

/**
 * A request for an ad, passed to loadAd.
 */
public class AdRequest {

	/**
	 * Why an ad could not be loaded.
	 */
	public enum ErrorCode {
		/** The request succeeded but no ad was there to serve. */
		NO_FILL
	}

	public AdRequest() {
	}
}
