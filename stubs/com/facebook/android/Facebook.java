/*
 * Stand-in for the Facebook Android SDK's old Facebook class (com.facebook.android.Facebook).
 * That SDK signs the user in at Facebook's service and posts through its Graph API, neither of
 * which is available here; this is the project's own small replacement with only the members the
 * app calls. Signing in always succeeds, and posts are kept in POSTED_FEED_ITEMS.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A session with Facebook: authorize signs in, request posts to the Graph API.
 */
public class Facebook {

	/**
	 * Activity code of authorize asking for the login dialog rather than the Facebook app.
	 */
	public static final int FORCE_DIALOG_AUTH = -1;

	/**
	 * The stand-in's record: the parameters of every feed item posted through request, in order.
	 */
	public static final List<Bundle> POSTED_FEED_ITEMS = Collections.synchronizedList(new ArrayList<Bundle>());

	private static final AtomicLong sNextPostId = new AtomicLong(1);

	private final String mAppId;

	private String mAccessToken = null;

	/**
	 * Expiry in milliseconds since 1970; 0 means the token does not expire.
	 */
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * A session is valid with an access token that has not expired.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Signs in. There is no sign-in service behind the stand-in, so the session becomes valid at
	 * once and the listener's onComplete is called with an empty Bundle.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAccessToken = mAppId + "-" + System.currentTimeMillis();
		mAccessExpires = 0;
		listener.onComplete(new Bundle());
	}

	/**
	 * Posts to the Graph API path, e.g. "me/feed". A feed item is kept in POSTED_FEED_ITEMS and
	 * answered with its new id as {"id":"<n>"}; without a valid session the answer is an
	 * OAuthException, as the Graph API gives it.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (!"POST".equals(httpMethod) || !graphPath.endsWith("feed")) {
			throw new IOException("The stand-in only posts feed items, not " + httpMethod + " " + graphPath);
		}
		if (!isSessionValid()) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
		}
		POSTED_FEED_ITEMS.add(new Bundle(params));
		return "{\"id\":\"" + sNextPostId.getAndIncrement() + "\"}";
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Callbacks of authorize.
	 */
	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
