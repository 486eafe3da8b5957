package de.mirorix.community;

import android.graphics.Color;

import de.mirorix.alpregio.Deuter.R;

/**
 * Safety of password.
 */
public class PasswordSafety {

	/**
	 * Description of this safety.
	 */
	private int mDescriptionId;

	/**
	 * Color of this safety.
	 */
	private int mColor;

	/**
	 * How much squares are filled in the status bar?
	 */
	private int mSquareCount;

	/**
	 * Creates a new safety
	 * 
	 * @param descriptionId
	 *            Description of this safety.
	 * @param color
	 *            Color of this safety.
	 * @param squareCount
	 *            How much squares are filled in the status bar?
	 */
	private PasswordSafety(int descriptionId, int color, int squareCount) {
		mDescriptionId = descriptionId;
		mColor = color;
		mSquareCount = squareCount;
	}

	/**
	 * No password safety.
	 */
	public static PasswordSafety none() {
		// Every factory returns a new instance. Square counts run from 0 here to 5 for veryGood,
		// matching the five squares drawn by PasswordSafetyView, and this grey also fills the
		// unlit squares there.
		return new PasswordSafety(R.string.Passwort_unsicher, Color
				.parseColor("#cdcdcd"), 0);
	}

	/**
	 * Very low password safety.
	 */
	public static PasswordSafety veryLow() {
		return new PasswordSafety(R.string.Passwort_sehr_schwach, Color
				.parseColor("#ad0f03"), 1);
	}

	/**
	 * Low password safety.
	 */
	public static PasswordSafety low() {
		return new PasswordSafety(R.string.Passwort_schwach, Color
				.parseColor("#ffae00"), 2);
	}

	/**
	 * Medium password safety.
	 */
	public static PasswordSafety medium() {
		return new PasswordSafety(R.string.Passwort_maessig, Color
				.parseColor("#e7ea04"), 3);
	}

	/**
	 * Good password safety.
	 */
	public static PasswordSafety good() {
		return new PasswordSafety(R.string.Passwort_gut, Color
				.parseColor("#7ecd22"), 4);
	}

	/**
	 * Very good password safety.
	 */
	public static PasswordSafety veryGood() {
		return new PasswordSafety(R.string.Passwort_sehr_gut, Color
				.parseColor("#2d8001"), 5);
	}

	/**
	 * Checks the safety of a password.
	 * 
	 * @param password
	 *            Password to check.
	 * @return Safety of the password.
	 */
	public static PasswordSafety getSafety(String password) {
		// The password must not be null, since its length is read below. An empty password maps to
		// none, although its score of 0 would give veryLow. Bands: 0-19 veryLow, 20-39 low, 40-59
		// medium, 60-79 good, 80-100 veryGood.
		int passwordStrengthPercent = getPasswordStrength(password);

		return password.length() == 0 ? none()
				: passwordStrengthPercent < 20 ? veryLow()
						: passwordStrengthPercent < 40 ? low()
								: passwordStrengthPercent < 60 ? medium()
										: passwordStrengthPercent < 80 ? good()
												: veryGood();
	}

	public int getDescriptionId() {
		return mDescriptionId;
	}

	public int getColor() {
		return mColor;
	}

	public int getSquareCount() {
		return mSquareCount;
	}

	/**
	 * Rates the strength of a password.
	 * 
	 * @param sPW
	 *            Password to rate.
	 * @return Strength of the password between 0 and 100.
	 */
	private static int getPasswordStrength(String sPW) {
		// Total score
		int nTotalScore;

		// Example "Abc1": 4 * 4 = 16, one upper case +6, two lower case +4, one digit +4, giving
		// 30, which is low. The digit is last, so it earns no middle bonus.
		if (sPW != null && sPW.length() != 0) {
			int nAlphaUC = 0;
			int nAlphaLC = 0;
			int nNumberCount = 0;
			int nSymbolCount = 0;
			int nMidChar = 0;
			int nRepChar = 0;
			int nRepInc = 0;
			int nConsecAlphaUC = 0;
			int nConsecAlphaLC = 0;
			int nConsecNumber = 0;
			int nSeqAlpha = 0;
			int nSeqNumber = 0;
			int nSeqSymbol = 0;

			// Umlauts and ß are listed so they count as letters. The letter lists are tested
			// before the symbol pattern, which would otherwise match them. An underscore falls
			// into none of the four classes and only adds to the length score.
			String sAlphaUC = "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ";
			String sAlphaLC = "abcdefghijklmnopqrstuvwxyzäöüß";
			String sNumerics = "0123456789";
			String sSymbols = "[^a-zA-Z0-9_]";

			int nMultLength = 4;

			// Length of password in characters
			int nPasswordLength = sPW.length();
			nTotalScore = nPasswordLength * nMultLength;

			String sTmpAlphaUC = "";
			String sTmpAlphaLC = "";
			String sTmpNumber = "";

			// Loop through password to check for Symbol, Numeric, Lowercase and
			// Uppercase pattern matches
			for (int i = 0; i < nPasswordLength; i++) {
				String sTmp = sPW.substring(i, i + 1);

				if (sAlphaUC.contains(sTmp)) {
					// Compares with the last upper case letter seen, not with the preceding
					// character, so "AbA" counts one repeat. The lower case and digit checks below
					// work the same way.
					if (sTmpAlphaUC.length() > 0 && sTmpAlphaUC.equals(sTmp)) {
						nConsecAlphaUC++;
					}
					sTmpAlphaUC = sTmp;
					nAlphaUC++;
				}
				// Get lower case stats
				else if (sAlphaLC.contains(sTmp)) {
					if (sTmpAlphaLC.length() > 0 && sTmpAlphaLC.equals(sTmp)) {
						nConsecAlphaLC++;
					}
					sTmpAlphaLC = sTmp;
					nAlphaLC++;
				}
				// Get number stats
				else if (sNumerics.contains(sTmp)) {
					// Digits and symbols count as middle characters unless they are first or last.
					if (i > 0 && i < (nPasswordLength - 1)) {
						nMidChar++;
					}
					if (sTmpNumber.length() > 0 && sTmpNumber.equals(sTmp)) {
						nConsecNumber++;
					}
					sTmpNumber = sTmp;
					nNumberCount++;
				}
				// Get symbol stats
				else if (sTmp.matches(sSymbols)) {
					if (i > 0 && i < (nPasswordLength - 1)) {
						nMidChar++;
					}
					nSymbolCount++;
				}

				// Now check for matching characters in the rest of the string
				boolean bCharExists = false;
				// j - i is never zero because i == j is skipped; Math.abs makes matches before i
				// count positive. Example "aa": each a adds 2, so the duplicate deduction is 4 and
				// the final score is 0.
				for (int j = 0; j < nPasswordLength; j++) {
					if ((sPW.charAt(i) == sPW.charAt(j)) && (i != j)) {
						bCharExists = true;
						nRepInc += Math.abs(nPasswordLength / (j - i));
					}
				}

				if (bCharExists) {
					nRepChar++;
					int nUnqChar = nPasswordLength - nRepChar;
					// Make sure we don't devide by zero
					nRepInc = (int) (nUnqChar > 0 ? Math.ceil((double) nRepInc / nUnqChar)
							: Math.ceil(nRepInc));
				}
			}

			int nMultWeak = 2;
			int nMultHigh = 4;
			int nMultVeryHigh = 6;

			// Bonus for upper case letters mixed with other characters
			if (nAlphaUC > 0 && nAlphaUC < nPasswordLength) {
				nTotalScore += (nPasswordLength - nAlphaUC) * 2;
			}

			// Bonus for lower case letters mixed with other characters
			if (nAlphaLC > 0 && nAlphaLC < nPasswordLength) {
				nTotalScore += (nPasswordLength - nAlphaLC) * 2;
			}

			// Bonus for numbers mixed with other characters
			if (nNumberCount > 0 && nNumberCount < nPasswordLength) {
				nTotalScore += nNumberCount * nMultHigh;
			}

			// Bonus for symbols
			if (nSymbolCount > 0) {
				nTotalScore += nSymbolCount * nMultVeryHigh;
			}

			// Bonus for numbers or symbols in the middle of the password
			if (nMidChar > 0) {
				nTotalScore += nMidChar * nMultWeak;
			}

			// Deductions

			// If only letters
			if (((nAlphaLC > 0) || (nAlphaUC > 0)) && (nSymbolCount == 0)
					&& (nNumberCount == 0)) {
				nTotalScore -= nPasswordLength;
			}

			// IF only numbers
			if ((nAlphaLC == 0) && (nAlphaUC == 0) && (nSymbolCount == 0)
					&& (nNumberCount > 0)) {
				nTotalScore -= nPasswordLength;
			}

			// Deduction for duplicate characters
			if (nRepChar > 0) {
				nTotalScore -= nRepInc;
			}

			// Deduction for repeated upper case letters
			if (nConsecAlphaUC > 0) {
				nTotalScore -= nConsecAlphaUC * nMultWeak;
			}

			// Deduction for repeated lower case letters
			if (nConsecAlphaLC > 0) {
				nTotalScore -= nConsecAlphaLC * nMultWeak;
			}

			// Deduction for repeated numbers
			if (nConsecNumber > 0) {
				nTotalScore -= nConsecNumber * nMultWeak;
			}

			if (nSeqAlpha > 0) {
				nTotalScore += 0;
			}

			if (nSeqNumber > 0) {
				nTotalScore += 0;
			}

			if (nSeqSymbol > 0) {
				nTotalScore += 0;
			}

			// Keep the score between 0 and 100
			if (nTotalScore > 100) {
				nTotalScore = 100;
			} else if (nTotalScore < 0) {
				nTotalScore = 0;
			}
		} else {
			nTotalScore = 0;
		}

		return nTotalScore;
	}

}
