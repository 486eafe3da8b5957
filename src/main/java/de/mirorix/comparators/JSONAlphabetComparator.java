/*
 * Orders JSON objects by their trimmed "name" value with a German collator at secondary strength,
 * which ignores case but still tells accents apart.
 */
package de.mirorix.comparators;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

public class JSONAlphabetComparator implements Comparator<JSONObject> {
	private Collator mCollator;

	@Override
	public int compare(final JSONObject object1, final JSONObject object2) {
		String a = object1.optString("name");
		String b = object2.optString("name");
		// Built on the first comparison, then reused for every later call.
		if (mCollator == null) {
			mCollator = Collator.getInstance(Locale.GERMAN);
			mCollator.setStrength(Collator.SECONDARY);
		}

		a = a.trim();
		b = b.trim();

		return mCollator.compare(a, b);
	}
}
