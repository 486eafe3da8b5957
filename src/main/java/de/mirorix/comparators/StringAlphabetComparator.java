package de.mirorix.comparators;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares two Strings alphabetically, the German way (umlauts beside their vowels, case
 * ignored).
 */
public class StringAlphabetComparator implements Comparator<String> {
	private Collator mCollator;

	@Override
	public int compare(final String object1, final String object2) {
		// Built on the first compare and reused, as in JSONAlphabetComparator.
		if (mCollator == null) {
			mCollator = Collator.getInstance(Locale.GERMAN);
			mCollator.setStrength(Collator.SECONDARY);
		}

		return mCollator.compare(object1.trim(), object2.trim());
	}
}
