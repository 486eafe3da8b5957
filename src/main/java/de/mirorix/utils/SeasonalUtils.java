/*
 * Picks summer or winter background and splash drawables from the current date. Summer runs from 1
 * April through 14 November inclusive. Calendar.MONTH is zero-based, hence the +1, so 15 November
 * counts as winter.
 */
package de.mirorix.utils;

import de.mirorix.alpregio.Deuter.R;

import java.util.Calendar;

public abstract class SeasonalUtils {

	public static int getSeasonalMainBackgroundId() {
		return isSummer() ? R.drawable.mainbackground : R.drawable.mainbackground_winter;
	}
	public static int getSeasonalTableBackgroundId() {
		return isSummer() ? R.drawable.tablebackground : R.drawable.tablebackground_winter;
	}

	public static int getSeasonalSplashId() {
		return isSummer() ? R.drawable.splash : R.drawable.splash_winter;
	}

	private static boolean isSummer() {
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH) + 1;
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		if((4 <= month && 10 >= month) || (month == 11 && dayOfMonth <= 14)) {
			return true;
		} else {
			return false;
		}
	}
}
