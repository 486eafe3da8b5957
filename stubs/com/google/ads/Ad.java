/*
 * Stand-in for the old Google AdMob Ads SDK (com.google.ads.Ad).
 * That SDK is no longer served by any registry and needs Google's ad servers; this is the
 * project's own small replacement with only the members the app calls. It serves no ads.
 */
package com.google.ads;

/**
 * An ad (banner or interstitial), handed to the AdListener callbacks.
 */
public interface Ad {
}
