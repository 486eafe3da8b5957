/*
 * Renders a ski resort's slope, altitude and lift figures into an HTML page and shows it in a
 * WebView. populateTemplate loads the liftsTemplate.html asset and fills it through
 * assignStaticStrings, assignSlopes, assignAltitude and assignLifts. It then stores the output in
 * mGeneratedContent, so later calls on the same instance only reload that string. Each slope
 * color, the slope total and the lifts get a percentage bar, rendered as Base64 by
 * getPercentageViewAsBase64 and sized from the two constants below.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Skiresort;
import de.mirorix.views.PercentageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;

import net.sourceforge.jtpl.Template;

public class LiftsTemplate extends TemplateBase {

	/**
	 * Width passed for the full-width bars (total slopes and lifts); each slope color's bar is
	 * scaled down from it by that color's share of the total length.
	 */
	private static final int PERCENTAGE_VIEW_WIDTH = 70;
	private static final int PERCENTAGE_VIEW_HEIGHT = 15;

	public LiftsTemplate(Activity activity) {
		super(activity);
	}

	@Override
	public void populateTemplate(DetailedTourOrPoi currentObjectData, WebView webView) {
		// The page is built only once per instance; an asset read failure returns before anything
		// is cached, so the next call tries again.
		if (mGeneratedContent == null) {
			Template templateTmp;
			try {
				templateTmp = new Template(new InputStreamReader(activity.getAssets().open("liftsTemplate.html")));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// Every assign and block parse must happen before out(), which turns the filled
			// template into the final HTML string.
			assignStaticStrings(templateTmp);
			assignSlopes(currentObjectData, templateTmp);
			assignAltitude(currentObjectData, templateTmp);
			assignLifts(currentObjectData, templateTmp);
			// Output whole html data to string
			mGeneratedContent = templateTmp.out();
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
		}
		else {
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
		}
	}

	/**
	 * The keys are the placeholder names in the asset, including the one spelled with the literal
	 * ö character, and each is filled with the localized text.
	 */
	private void assignStaticStrings(Template template) {
		template.assign("Verteilung_Schwierigkeit__gesamt_", activity.getString(R.string.Verteilung_Schwierigkeit__gesamt_));
		template.assign("leicht", activity.getString(R.string.leicht));
		template.assign("mittel", activity.getString(R.string.mittel));
		template.assign("schwer", activity.getString(R.string.schwer));
		template.assign("alle", activity.getString(R.string.alle));
		template.assign("H\u00f6henlage", activity.getString(R.string.Hoehenlage));
		template.assign("Lifte_in_Betrieb__gesamt_", activity.getString(R.string.Lifte_in_Betrieb__gesamt_));
	}

	/**
	 * Without general resort data no slope block is parsed, so none of the slope rows are filled;
	 * a color with zero length is likewise left unparsed.
	 */
	private void assignSlopes(DetailedTourOrPoi currentObjectData, Template template) {
		Skiresort skiresort;
		int totalSlopes;
		skiresort = currentObjectData.getSkiresort();
		if (skiresort != null && skiresort.getGeneral() != null) {
			totalSlopes = skiresort.getGeneral().getLengthTotal();

			int blueSlopes = skiresort.getGeneral().getBlueSlopesTotal();
			if (blueSlopes > 0) {
				// Share of the total length, e.g. 12000 m blue of 40000 m total gives 12000 /
				// 400.0 = 30 %, and a bar width of 30 * 70 / 100 = 21.
				int percentBlue = (int) (blueSlopes / (totalSlopes / 100.0));
				// The open share is relative to this color's own length, not the total: 6000 m
				// open of 12000 m gives 50 %.
				int percentBlueOpen = (int) (skiresort.getGeneral().getBlueSlopesOpen() / (blueSlopes / 100.0));
				int blueWidth = percentBlue * PERCENTAGE_VIEW_WIDTH / 100;
				String blueBase64 = getPercentageViewAsBase64(
						blueWidth,
						PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(80, 149, 200), Color.rgb(65, 136, 187)),
						PercentageView.getGradientDrawable(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236)), 0, percentBlueOpen, "");

				template.assign("blueSlopes", intMetersToString(blueSlopes));
				template.assign("blueSlopesBase64", blueBase64);
				template.assign("blueWidth", Integer.toString(blueWidth));
				template.assign("blueSlopesOpen", Integer.toString(percentBlueOpen).concat(" % ").concat(activity.getString(R.string.offen)));
				// Parsing renders the block with the values assigned just above, so all four
				// assigns must come first.
				template.parse("blueSlopes");
			}

			int redSlopes = skiresort.getGeneral().getRedSlopesTotal();
			if (redSlopes > 0) {
				int percentRed = (int) (redSlopes / (totalSlopes / 100.0));
				int percentRedOpen = (int) (skiresort.getGeneral().getRedSlopesOpen() / (redSlopes / 100.0));
				int redWidth = percentRed * PERCENTAGE_VIEW_WIDTH / 100;
				String redBase64 = getPercentageViewAsBase64(redWidth, PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(252, 21, 21), Color.rgb(202, 27, 26)),
						PercentageView.getGradientDrawable(Color.rgb(240, 197, 202), Color.rgb(223, 200, 204)), 0, percentRedOpen, "");

				template.assign("redSlopes", intMetersToString(redSlopes));
				template.assign("redSlopesBase64", redBase64);
				template.assign("redWidth", Integer.toString(redWidth));
				template.assign("redSlopesOpen", Integer.toString(percentRedOpen).concat(" % ").concat(activity.getString(R.string.offen)));
				template.parse("redSlopes");
			}

			int blackSlopes = skiresort.getGeneral().getBlackSlopesTotal();
			if (blackSlopes > 0) {
				int percentBlack = (int) (blackSlopes / (totalSlopes / 100.0));
				int percentBlackOpen = (int) (skiresort.getGeneral().getBlackSlopesOpen() / (blackSlopes / 100.0));
				int blackWidth = percentBlack * PERCENTAGE_VIEW_WIDTH / 100;
				String blackBase64 = getPercentageViewAsBase64(blackWidth, PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25)),
						PercentageView.getGradientDrawable(Color.rgb(200, 206, 208), Color.rgb(208, 211, 214)), 0, percentBlackOpen, "");

				template.assign("blackSlopes", intMetersToString(blackSlopes));
				template.assign("blackSlopesBase64", blackBase64);
				template.assign("blackWidth", Integer.toString(blackWidth));
				template.assign("blackSlopesOpen", Integer.toString(percentBlackOpen).concat(" % ").concat(activity.getString(R.string.offen)));
				template.parse("blackSlopes");
			}

			if (totalSlopes > 0) {
				// total always uses the full view width
				int totalWidth = PERCENTAGE_VIEW_WIDTH;
				int totalOpen = skiresort.getGeneral().getLengthOpen();
				int totalPercent = (int) (totalOpen / (totalSlopes / 100.0));
				String totalBase64 = getPercentageViewAsBase64(totalWidth, PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25)),
						PercentageView.getGradientDrawable(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236)), 0, totalPercent, "");

				template.assign("totalSlopes", intMetersToString(totalSlopes));
				template.assign("totalSlopesBase64", totalBase64);
				template.assign("totalSlopesOpen", Integer.toString(totalPercent).concat(" % ").concat(activity.getString(R.string.offen)));
				template.parse("totalSlopes");
			}
		}
	}

	/**
	 * An altitude of 0, or a missing resort, counts as unknown and shows the Keine_Angabe text
	 * instead of a meter value.
	 */
	private void assignAltitude(DetailedTourOrPoi currentObjectData, Template template) {
		int altitudeBase = 0;
		int altitudeTop = 0;

		if (currentObjectData.getSkiresort() != null) {
			altitudeBase = currentObjectData.getSkiresort().getAltitudeBase();
			altitudeTop = currentObjectData.getSkiresort().getAltitudeTop();
		}

		if (altitudeBase != 0) {
			template.assign("AltitudeBase", altitudeBase + " m");
		}
		else {
			template.assign("AltitudeBase", activity.getString(R.string.Keine_Angabe));
		}

		if (altitudeTop != 0) {
			template.assign("AltitudeTop", altitudeTop + " m");
		}
		else {
			template.assign("AltitudeTop", activity.getString(R.string.Keine_Angabe));
		}
	}

	private void assignLifts(DetailedTourOrPoi currentObjectData, Template template) {
		Skiresort skiresort = currentObjectData.getSkiresort();
		if (skiresort != null && skiresort.getGeneral() != null) {
			int liftsTotal = skiresort.getGeneral().getLiftsTotal();
			int liftsOpen = skiresort.getGeneral().getLiftsOpen();
			int liftsPercent;
			if (liftsTotal != 0) {
				// Integer division truncates: 7 open of 9 lifts gives 700 / 9 = 77 %; with no
				// lifts the bar shows 0 % rather than dividing by zero.
				liftsPercent = (int) ((liftsOpen * (100)) / liftsTotal);
			}
			else {
				liftsPercent = 0;
			}

			// Exactly one lift uses the singular label; 0 and 2 or more use the plural.
			if (liftsTotal == 1) {
				template.assign("LiftsCount", liftsTotal + " " + activity.getString(R.string.Lift));
			}
			else {
				template.assign("LiftsCount", liftsTotal + " " + activity.getString(R.string.Lifte));
			}

			template.assign("LiftsOpen", liftsPercent + " % " + activity.getString(R.string.offen));
			String liftsBase64 = getPercentageViewAsBase64(PERCENTAGE_VIEW_WIDTH, PERCENTAGE_VIEW_HEIGHT,
					PercentageView.getGradientDrawable(Color.rgb(245, 202, 102), Color.rgb(232, 130, 0)),
					PercentageView.getGradientDrawable(Color.rgb(243, 236, 199), Color.rgb(238, 223, 197)), 0, liftsPercent, "");
			template.assign("LiftsBase64", liftsBase64);
			template.parse("lifts");
		}
	}

	/**
	 * Below 1000 the meters are shown as whole numbers, e.g. "850 m"; from 1000 on they are shown
	 * in kilometers with at most one decimal, e.g. 12345 gives "12.3 km" and 12000 gives "12 km".
	 */
	private static String intMetersToString(int meters) {
		String s;
		if (meters < 1000) {
			s = Integer.toString(meters).concat(" m");
		}
		else {
			// NumberFormat.getInstance() follows the default locale, so the decimal separator may
			// be a comma.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(1);

			double kMeters = (meters / 1000.0);

			s = nf.format(kMeters).concat(" km");
		}
		return s;
	}
}
