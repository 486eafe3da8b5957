package de.mirorix.utils;

import java.util.Timer;

/**
 * A timer that remembers being cancelled. The tasks that show a delayed progress dialog check
 * isCancelled() under a lock on the timer, so no dialog is opened once the work is done.
 */
public class ProgressTimer extends Timer {

	private boolean mCancelled = false;

	@Override
	public void cancel() {
		mCancelled = true;
		super.cancel();
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
