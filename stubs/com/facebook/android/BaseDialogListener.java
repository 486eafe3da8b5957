/*
 * Stand-in for BaseDialogListener of the Facebook Android SDK's sample code (package
 * com.facebook.android), which the app took over; see Facebook.java in this folder.
 */
package com.facebook.android;

/**
 * A DialogListener that only has to implement onComplete; errors are printed, a cancel is ignored.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	@Override
	public void onFacebookError(FacebookError e) {
		e.printStackTrace();
	}

	@Override
	public void onError(DialogError e) {
		e.printStackTrace();
	}

	@Override
	public void onCancel() {
	}
}
