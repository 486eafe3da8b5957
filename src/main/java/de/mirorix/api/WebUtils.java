/*
 * Static helpers for web requests: the User-Agent header text, splitting id collections into
 * comma-joined batches of 20, and adding the key and lang query parameters. appendLangAndKey reads
 * the language through the OAApiV2 singleton, so calling it creates that singleton if none exists
 * yet.
 */
package de.mirorix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import de.mirorix.alpregio.Deuter.R;

import java.util.Collection;
import java.util.Iterator;

public class WebUtils {

	public static String getUserAgentValue(Context context) {
		String appname = context.getString(R.string.app_name);

		// identify app version
		String version;
		try {
			// The ComponentName only supplies the context's package name, whose version name is
			// read; if the package is not found, "unknown version" is used.
			ComponentName comp = new ComponentName(context, OAApiV1.class);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "unknown version";
			e.printStackTrace();
		}

		// identify device
		String androidinfo = Build.DEVICE;
		if (androidinfo == null) {
			androidinfo = "unknown device";
		}

		String androidmodel = Build.MODEL;
		if (androidmodel == null) {
			androidmodel = "unknown model";
		}

		// format an identification string
		int osversion = Build.VERSION.SDK_INT;
		String androidVersion = "unknown OS";

		// SDK levels 3 to 18 get a release name; any other level stays "unknown OS".
		if (osversion == 3) {
			androidVersion = "Android 1.5 Cupcake";
		} else if (osversion == 4) {
			androidVersion = "Android 1.6 Donut";
		} else if (osversion == 5) {
			androidVersion = "Android 2.0 Eclair";
		} else if (osversion == 6) {
			androidVersion = "Android 2.0.1 Eclair";
		} else if (osversion == 7) {
			androidVersion = "Android 2.1 Eclair";
		} else if (osversion == 8) {
			androidVersion = "Android 2.2 Froyo";
		} else if (osversion == 9) {
			androidVersion = "Android 2.3.x Gingerbread";
		} else if (osversion == 10) {
			androidVersion = "Android 2.3.x Gingerbread";
		} else if (osversion == 11) {
			androidVersion = "Android 3.0.x Honeycomb";
		} else if (osversion == 12) {
			androidVersion = "Android 3.1.x Honeycomb";
		} else if (osversion == 13) {
			androidVersion = "Android 3.2 Honeycomb";
		} else if (osversion == 14) {
			androidVersion = "Android 4.0.x Ice Cream Sandwich";
		} else if (osversion == 15) {
			androidVersion = "Android 4.0.x Ice Cream Sandwich";
		} else if (osversion == 16) {
			androidVersion = "Android 4.1 Jelly Bean";
		} else if (osversion == 17) {
			androidVersion = "Android 4.2 Jelly Bean";
		} else if (osversion == 18) {
			androidVersion = "Android 4.3 Jelly Bean";
		}
		String locale = context.getResources().getConfiguration().locale
				.toString();
		// Example: "App 1.2 (device-model; Android 4.2 Jelly Bean; de_DE)".
		String userAgentValue = appname + " " + version + " (" + androidinfo
				+ "-" + androidmodel + "; " + androidVersion + "; " + locale
				+ ")";

		// replace umlauts by their ASCII spellings
		userAgentValue = userAgentValue.replace("ä", "ae");
		// Only lowercase ä, ü and ö are covered; uppercase umlauts and other non-ASCII characters
		// stay as they are.
		userAgentValue = userAgentValue.replace("ü", "ue");
		userAgentValue = userAgentValue.replace("ö", "oe");

		return userAgentValue;
	}

	/**
	 * Splits ids into batches of at most 20, each joined by commas: 45 ids give 3 strings of 20,
	 * 20 and 5 ids, 40 ids give exactly 2, and an empty collection gives an empty array.
	 */
	public static String[] requestifyIdCollection(Collection<String> toBeRequestified) {
		// The array size is the ceiling of size / 20.
		String[] out = new String[(((toBeRequestified.size() % 20) == 0) ? toBeRequestified.size() / 20
				: (toBeRequestified.size() / 20) + 1)];
		Iterator<String> it = toBeRequestified.iterator();
		int i = 0;
		int cnt = 0;
		StringBuilder builder = new StringBuilder();
		while (it.hasNext()) {
			i++;
			builder.append(it.next());
			// Every 20th id closes a batch with no trailing comma; each other id is followed by
			// one.
			if (i % 20 != 0) {
				builder.append(",");
			} else {
				out[cnt] = builder.toString();
				cnt++;
				builder = new StringBuilder();
			}
		}
		// A partial last batch ends with a comma, which substring removes; for 45 ids, i ends at
		// 45 and out[2] gets ids 41 to 45.
		if ((i % 20 != 0) && (builder.length() > 0)) {
			out[cnt] = builder.substring(0, builder.length() - 1);
		}
		return out;
	}

	public static void appendLangAndKey(Context context, Uri.Builder builder) {
		// Appended after any parameters already on the builder.
		builder.appendQueryParameter("key", context.getString(R.string.api_key));
		builder.appendQueryParameter("lang", OAApiV2.instance(context)
				.getLanguage(context));
	}

}
