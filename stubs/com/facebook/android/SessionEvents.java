/*
 * Stand-in for SessionEvents of the Facebook Android SDK's sample code (package
 * com.facebook.android), which the app took over; see Facebook.java in this folder.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners about logins. Listeners stay registered until they are removed.
 */
public class SessionEvents {

	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();

	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		sLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// A copy, so a listener may register further listeners while it is told.
		for (AuthListener listener : new ArrayList<AuthListener>(sAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(sAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	/**
	 * Told about the outcome of a login.
	 */
	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	/**
	 * Told about a logout.
	 */
	public static interface LogoutListener {

		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
