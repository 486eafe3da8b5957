/*
 * Stand-in for the old Google AdMob Ads SDK (com.google.ads.AdSize).
 * That SDK is no longer served by any registry and needs Google's ad servers; this is the
 * project's own small replacement with only the members the app calls. It serves no ads.
 */
package com.google.ads;

/**
 * The size of a banner ad.
 */
public final class AdSize {

	/** The standard banner. */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
