/*
 * Stand-in for the Facebook Android SDK's DialogError (com.facebook.android.DialogError), the error
 * of a failed login dialog; see Facebook.java in this folder.
 */
package com.facebook.android;

/**
 * An error of the login dialog, such as a page that could not be loaded.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
