/*
 * Builds an HTML itinerary for a public-transport route and shows it in a WebView.
 * populateTemplate walks the RoutingContainer's results in order and writes, for each waypoint, a
 * row labeled with a letter from 'A' on. For each step of that result's first route and leg it
 * writes an icon row with product name, destination and distance, plus departure and arrival rows
 * for transit steps. The rows, route length and duration are assigned into the
 * oepnvRoutingItemTemplate.html asset, whose output is cached in mGeneratedContent and reloaded on
 * later calls. Helpers map travel modes to icon files, icon files to product names, and meters to
 * display strings.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

public class OepnvTemplate extends TemplateBase {
	// Initial ASCII code 'A'
	private final char startValue = 65;

	public OepnvTemplate(Activity activity) {
		super(activity);
	}

	@Override
	public void populateTemplate(DetailedTourOrPoi tourOrPoi, WebView webView) {
		// Generation runs only while nothing is cached; afterwards the stored HTML is reloaded
		// unchanged.
		if (mGeneratedContent == null) {
			RoutingContainer routingContainer = tourOrPoi.getRoutingContainer();
			// The iterator is advanced in step with the counter i, which also indexes items for
			// the waypoint addresses.
			Collection<RoutingResult> res = routingContainer.getResultValues();
			Iterator<RoutingResult> iterator = res.iterator();
			int i = 0;
			Template templateTmp;
			Vector<RoutingAddress> items = routingContainer.getItems();
			String travelMode;
			String infoAll;
			String tmp = "";
			Character currentCharacter;
			// Opening TEMPLATE
			try {
				templateTmp = new Template(new InputStreamReader(activity.getAssets().open("oepnvRoutingItemTemplate.html")));
			} catch (IOException e) {
				e.printStackTrace();

				return;
			}
			// Iterating over all legs
			// Round tours skip the first result
			if (routingContainer.isRoundTour()) {
				// For a round tour the first result is consumed and i starts at 1, but labels and
				// addresses use i - 1, so lettering still starts at 'A' with items.get(0); e.g.
				// three results give rows A and B from items 0 and 1.
				i++;
				iterator.next();
			}
			for (; i < res.size(); i++) {
				// Only the first route and first leg of each result are shown.
				ArrayList<RoutingResult.Step> steps = iterator.next().getRoutes().get(0).getLegs().get(0).getSteps();
				if (routingContainer.isRoundTour()) {
					currentCharacter = (char) (i + startValue - 1);
					tmp = tmp.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString(currentCharacter) + "<div class=\"l2\" /></td>");
					tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) +
							"</td></tr>");
				} else {
					// Without a round tour, result i is labeled 'A' + i and uses items.get(i), so
					// result 0 is 'A'.
					currentCharacter = (char) (i + startValue);
					tmp = tmp.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString(currentCharacter) + "<div class=\"l2\" /></td>");
					tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
				}

				// Each step opens its icon cell with the literal placeholder rowspan="%s". Once
				// the step's row count is known, String.replace swaps every placeholder in the
				// whole accumulated string. Only the current step's placeholder is still present
				// then, because every branch below replaces it before the next step starts.
				for (RoutingResult.Step step : steps) {
					RoutingResult.Info info;

					// Getting drawable
					travelMode = getTravelModeDrawable(step.getTravel_mode());
					// Concat image to tmp
					tmp = tmp.concat("<tr><td></td><td rowspan=\"%s\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");
					// Steps with Mentz info get a product-and-destination title and, for transit,
					// times; steps without it get the network's mode text.
					if ((info = step.getMentz_info()) != null) {
						// Concat something like "Bus bis "Zurich HB"" or "Fussweg bis "Zurich HB""
						String productName = info.getProductName();
						// When no product name is given, one is derived from the icon file name,
						// e.g. "symbol_bus.png" gives "Bus".
						infoAll = productName != null ? productName : getProductName(travelMode);
						infoAll = infoAll.concat(" " + MyApplication.getAppContext().getResources().getString(R.string.bis) + " \"" +
								info.getTo().getName() +
								"\"");
						// Concat product name
						tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + TextUtils.htmlEncode(infoAll) + "</td>");
						String distance;
						// The distance text is read as a number followed by one trailing
						// character, e.g. "1530m" becomes 1530 and is shown as "1,5 km".
						if ((distance = step.getDistance().getText()) != null) {
							// Calculating distance string
							int meters = Integer.parseInt(distance.substring(0, distance.length() - 1));
							distance = getRoundedMetersString(meters);
							tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
						}
						// Cycling and walking steps have no departure and arrival times
						if (travelMode.contains("radfahren") ||
								travelMode.contains("fussgaenger")) {
							// Walking and cycling steps span two rows: the title row and the
							// spacer row.
							int count = 2;
							tmp = tmp.replace("rowspan=\"%s\"", "rowspan=\"" + count + "\"");
							tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");

							continue;
						} else {
							// Setting Abfahrtszeit
							int count = 4;
							// Transit steps span four rows: title, departure, arrival and spacer.
							tmp = tmp.replace("rowspan=\"%s\"", "rowspan=\"" + count + "\"");
							String hour = step.getTravel_start().getHour();
							// Single-digit values get a leading zero, e.g. "7" becomes "07", so
							// times read as 07:05.
							if (Integer.parseInt(hour) < 10) {
								hour = Integer.toString(0).concat(hour);
							}
							String minute = step.getTravel_start().getMinute();
							if (Integer.parseInt(minute) < 10) {
								minute = Integer.toString(0).concat(minute);
							}
							String travelStart = hour + ":" + minute;
							// Concat platform if possible
							String platform = info.getFrom().getPlatformName();
							// The platform is appended in parentheses only when it is present and
							// not empty.
							if (platform != null && !platform.equals("")) {
								travelStart = travelStart.concat(" (" + TextUtils.htmlEncode(platform) + ")");
							}
							tmp = tmp.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>" +
									MyApplication.getAppContext().getResources().getString(R.string.Abfahrt) +
									"</td><td class=\"t3\" colspan=\"2\" nowrap>" +
									travelStart + "</td></tr>");
							// Setting Ankunftszeit
							hour = step.getTravel_end().getHour();
							if (Integer.parseInt(hour) < 10) {
								hour = Integer.toString(0).concat(hour);
							}
							minute = step.getTravel_end().getMinute();
							if (Integer.parseInt(minute) < 10) {
								minute = Integer.toString(0).concat(minute);
							}
							// Each transit step overwrites the ankunft value, so the template
							// receives the arrival time of the last transit step.
							String travelEnd = hour + ":" + minute;
							// Concat platform if possible
							platform = info.getTo().getPlatformName();
							if (platform != null && !platform.equals("")) {
								travelEnd = travelEnd.concat(" (" + TextUtils.htmlEncode(platform) + ")");
							}
							tmp = tmp.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>" +
									MyApplication.getAppContext().getResources().getString(R.string.Ankunft) +
									"</td><td class=\"t3\" colspan=\"2\" nowrap>"
									+ travelEnd + "</td></tr><tr><td>&nbsp;</td></tr>");
							// Assigning!
							templateTmp.assign("ankunft", travelEnd);
						}
					} else {
						// Currently no mentz info
						String mode = Routing.getTravelModeFromNetwork();
						// Without Mentz info the title cell shows the network's travel mode text,
						// and the step always spans two rows.
						tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + mode + "</td>");
						String distance;
						if ((distance = step.getDistance().getText()) != null) {
							int meters = Integer.parseInt(distance.substring(0, distance.length() - 1));
							distance = getRoundedMetersString(meters);

							tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
						}
						int count = 2;
						tmp = tmp.replace("rowspan=\"%s\"", "rowspan=\"" + count + "\"");
						tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");
					}
				}
			}
			// After the loop i equals res.size(), so the final waypoint's letter follows the last
			// result's letter.
			if (routingContainer.isRoundTour()) {
				currentCharacter = (char) (i + startValue - 1);
				tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString(currentCharacter) + "<div class=\"l2\" /></td>");
				tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");
				// An empty mode matches no keyword, so the icon comes from the selected routing
				// network; the distance comes from the first step of the result stored under -1.
				travelMode = getTravelModeDrawable("");
				tmp = tmp.concat("<tr><td rowspan=\"2\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");
				String mode = Routing.getTravelModeFromNetwork();
				tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + mode + "</td>");
				String distance;
				distance = routingContainer.getResult(-1).getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDistance().getText();
				if (distance != null) {
					int meters = Integer.parseInt(distance.substring(0, distance.length() - 1));
					distance = getRoundedMetersString(meters);
					tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
					tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");
				}
			} else {
				// The last label is 'A' + res.size() and reads items.get(res.size()), so items
				// must hold one more entry than there are results; e.g. two results give A, B and
				// C.
				currentCharacter = (char) (i + startValue);
				tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString(currentCharacter) + "<div class=\"l2\" /></td>");
				tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
			}
			templateTmp.assign("content", tmp);

			String length = null;
			double lengthDouble = tourOrPoi.getLength();
			// From 1000 m on, the length is rounded to one decimal in km: 12345 gives
			// round(123.45) = 123, then 12.3 and "12.3 km"; 12000 gives "12.0 km".
			if (lengthDouble >= 1000) {
				lengthDouble = Math.round(lengthDouble / 100.0);
				lengthDouble = lengthDouble / 10;
				length = Double.toString(lengthDouble) + " km";
			}
			else if (lengthDouble == 0) {
			}
			else {
				// Lengths that round to 0 m leave length null, just like an exact 0.
				lengthDouble = Math.round(lengthDouble);
				int lengthInt = (int) lengthDouble;
				if (lengthInt == 0) {
				}
				else {
					length = Integer.toString(lengthInt) + " m";
				}
			}

			// The Strecke label and value are assigned only together, so a missing length fills
			// neither placeholder.
			if (length != null) {
				templateTmp.assign("Strecke", activity.getString(R.string.Strecke));
				templateTmp.assign("lengthAll", length);
			}

			String duration = null;
			String minutes;
			String hours;
			int timeInt = tourOrPoi.getTime();
			// The time is split into hours and minutes, e.g. 135 gives 2 hours and 15 minutes,
			// with the plural hour label for 2 and the singular for exactly 1.
			int hours_int = timeInt / 60;
			int minutes_int = timeInt % 60;
			if (hours_int == 0) {
				hours = "";
			}
			else if (hours_int == 1) {
				hours = Integer.toString(hours_int) + activity.getString(R.string._Stunde_);
			}
			else {
				hours = Integer.toString(hours_int) + activity.getString(R.string._Stunden_);
			}

			if (minutes_int == 0) {
				minutes = "";
			}
			else {
				minutes = Integer.toString(minutes_int) + activity.getString(R.string._Minuten);
			}
			// A time of 0 leaves duration null, so neither Dauer nor durationAll is assigned.
			if (hours.equals("") && minutes.equals("")) {
				// Do nothing
			}
			else {
				duration = hours + minutes;
			}

			if (duration != null) {
				templateTmp.assign("Dauer", activity.getString(R.string.Dauer));
				templateTmp.assign("durationAll", duration);
			}
			templateTmp.assign("Aufstieg", activity.getString(R.string.Aufstieg));
			templateTmp.assign("Abstieg", activity.getString(R.string.Abstieg));

			// Generating string
			mGeneratedContent = templateTmp.out();
			// Loading data into webview
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
		}
		else {
			// Already created.. reuse view
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent , "text/html", "utf-8", "");
		}
	}

	/**
	 * Checks run in order with substring matching, so COMMUTERTRAIN must be tested before TRAIN,
	 * which it contains. Modes matching no keyword use the icon of the selected routing network.
	 * The returned file names are what the caller later tests for "radfahren" and "fussgaenger".
	 */
	private String getTravelModeDrawable(String travelMode) {
		String s;
		if (travelMode.contains("WALKING") || travelMode.contains("HIKING")) {
			s = "symbol_fussgaenger.png";
		}
		else if (travelMode.contains("CYCLING") ||
				travelMode.contains("BIKE")) {
			s = "symbol_radfahren.png";
		}
		else if (travelMode.contains("UNDERGROUND")) {
			s = "symbol_ubahn.png";
		}

		else if (travelMode.contains("COMMUTERTRAIN")) {
			s = "symbol_sbahn.png";
		}
		else if (travelMode.contains("BUS")) {
			s = "symbol_bus.png";
		}
		else if (travelMode.contains("TRAM")) {
			s = "symbol_tram.png";
		}
		else if (travelMode.contains("TRAIN")) {
			s = "symbol_regionalbahn.png";
		}

		else if (travelMode.contains("CABLERAILWAY")) {
			s = "symbol_seilbahn.png";
		}
		else if (travelMode.contains("SHIP")) {
			s = "symbol_schiff.png";
		}
		else {
			RoutingNetwork routingNetwork = Routing.getSelectedRoutingNetwork();
			s = routingNetwork.getTravelMode().getSymbolFilename();
		}
		return s;
	}

	/**
	 * The input is an icon file name from getTravelModeDrawable; any name matching none of the
	 * keywords, including network icons, yields the footpath label.
	 */
	private String getProductName(String travelMode) {
		if (travelMode.contains("bus")) {
			return "Bus";
		}
		else if (travelMode.contains("radfahren")) {
			return "Radfahren";
		}
		else if (travelMode.contains("regionalbahn")) {
			return "Regionalbahn";
		}
		else if (travelMode.contains("sbahn")) {
			return "S-Bahn";
		}
		else if (travelMode.contains("schiff")) {
			return "Schiff";
		}
		else if (travelMode.contains("seilbahn")) {
			return "Seilbahn";
		}
		else if (travelMode.contains("tram")) {
			return "Tram";
		}
		else if (travelMode.contains("ubahn")) {
			return "U-Bahn";
		}
		return "Fu\u00dfweg";
	}

	/**
	 * The value is truncated to one decimal, not rounded, with a comma separator: 1580 gives "1,5
	 * km", 250 gives "0,2 km", and only values below 100 stay in meters, e.g. "80 m".
	 */
	private String getRoundedMetersString(int meters) {
		String result;
		if (meters / 100 > 0) {
			result = meters / 1000 + "," + ((meters / 100) % 10) + " km";
		}
		else {
			result = meters + " m";
		}
		return result;
	}
}
