package de.mirorix.iconnav;

import android.content.Context;

import de.mirorix.alpregio.Deuter.R;

import java.util.Locale;

/**
 * The ways the main menu can be laid out. The build picks one with the string resource
 * main_menu_layout_type, which holds the name of a constant.
 */
public enum MenuLayoutType {
	LIST, LISTWITHICONS, ICONGRID, ICONGRIDTRANSPARENT, ICONGRIDADAC;

	/**
	 * Reads the configured layout type. A missing or unknown name gives LIST, so the result is
	 * never null.
	 */
	public static MenuLayoutType getMenuLayoutType(Context context) {
		try {
			return MenuLayoutType.valueOf(context.getString(R.string.main_menu_layout_type).trim().toUpperCase(Locale.US));
		} catch (Exception e) {
			e.printStackTrace();
			return LIST;
		}
	}
}
