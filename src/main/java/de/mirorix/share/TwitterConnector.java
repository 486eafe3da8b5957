package de.mirorix.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;

/**
 * Shares a tour or POI on Twitter through Twitter's web share page, which lets the user sign in and
 * edit the tweet before it is sent.
 */
public class TwitterConnector {

	private static final String TWEET_URL = "https://twitter.com/intent/tweet";

	private Activity mActivity;

	public TwitterConnector(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Opens the share page with the title as text and the object's link as url.
	 */
	public void postTourOrPoiOnWall(final DetailedTourOrPoi tourOrPoi) {
		// The parameters are url-encoded by the builder.
		Uri uri = Uri.parse(TWEET_URL).buildUpon().appendQueryParameter("text", tourOrPoi.getTitle())
				.appendQueryParameter("url", OAApiV1.instance(mActivity).getLinkForTourOrPoi(tourOrPoi)).build();
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
