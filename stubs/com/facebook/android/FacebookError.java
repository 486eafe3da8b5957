/*
 * Stand-in for the Facebook Android SDK's FacebookError (com.facebook.android.FacebookError), the
 * error Facebook's service reports; see Facebook.java in this folder.
 */
package com.facebook.android;

/**
 * An error reported by Facebook.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
