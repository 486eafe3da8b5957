/*
 * Replacement for the content, routing, community, tile and image servers the app calls, which
 * can't be reached here. This file answers the routing server's three engines (getroute, osrm
 * and mixed): a route between the query's "from" and "to" as one straight leg, its distance from
 * the coordinates, its duration from the speed in "costff" (mixed: a bus, or a train when only
 * trains are included).
 */
package de.mirorix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routing answers in the form the app reads: {"status":"OK","routes":[{"legs":[{"steps":[...]}]}]},
 * each step with travel_mode, geom ("lon,lat lon,lat ..."), distance {value in m, text "123m"},
 * duration {value in s, text} and start_location {lat, lng}; a step of public transport also
 * carries travel_line, mentz_info and departure and arrival times.
 */
final class RouteService {

	/** q=from:LAT,LON+to:LAT,LON ("+" arrives as a space once decoded) */
	private static final Pattern FROM_TO = Pattern.compile(
			"from:([-+0-9.Ee]+),([-+0-9.Ee]+)[ +]to:([-+0-9.Ee]+),([-+0-9.Ee]+)");
	/** costff=(sport-preset NETWORK COSTF SPEED), the speed in km/h */
	private static final Pattern COSTFF = Pattern.compile("\\(sport-preset (\\S+) (\\S+) (\\d+(?:\\.\\d+)?)\\)");

	/** speed of the bus in a public transport answer, km/h */
	private static final double BUS_SPEED = 30;

	/** speed of the train in a public transport answer with only trains included, km/h */
	private static final double TRAIN_SPEED = 60;

	/** points put on the straight line, ends included */
	private static final int LINE_POINTS = 6;

	private static final double EARTH_RADIUS = 6371008.8;

	private RouteService() {
	}

	/**
	 * @param engine
	 *            "getroute", "osrm" or "mixed"
	 * @param query
	 *            the decoded query parameters
	 */
	static JsonObject route(String engine, Map<String, String> query) {
		String q = query.get("q");
		String costff = query.get("costff");
		Matcher fromTo = q == null ? null : FROM_TO.matcher(q);
		Matcher cost = costff == null ? null : COSTFF.matcher(costff);
		if (fromTo == null || !fromTo.find() || cost == null || !cost.find()) {
			return status("INVALID_REQUEST");
		}
		double fromLat;
		double fromLon;
		double toLat;
		double toLon;
		double speed;
		try {
			fromLat = Double.parseDouble(fromTo.group(1));
			fromLon = Double.parseDouble(fromTo.group(2));
			toLat = Double.parseDouble(fromTo.group(3));
			toLon = Double.parseDouble(fromTo.group(4));
			speed = Double.parseDouble(cost.group(3));
		} catch (NumberFormatException e) {
			return status("INVALID_REQUEST");
		}
		if (speed <= 0 || Math.abs(fromLat) > 90 || Math.abs(toLat) > 90 || Math.abs(fromLon) > 180
				|| Math.abs(toLon) > 180) {
			return status("INVALID_REQUEST");
		}
		String network = cost.group(1);
		boolean publicTransport = engine.equals("mixed");
		// includedMeans=1: only the means flagged inclMOT_n=1 (0: trains)
		boolean train = publicTransport && "1".equals(query.get("includedMeans")) && "1".equals(query.get("inclMOT_0"));

		double distance = haversine(fromLat, fromLon, toLat, toLon);
		double seconds = distance / ((train ? TRAIN_SPEED : publicTransport ? BUS_SPEED : speed) / 3.6);

		JsonObject step = new JsonObject();
		step.addProperty("travel_mode", train ? "TRAIN" : publicTransport ? "BUS" : travelMode(network));
		step.addProperty("geom", line(fromLat, fromLon, toLat, toLon));
		step.add("distance", value(Math.round(distance), Math.round(distance) + "m"));
		step.add("duration", value(Math.round(seconds), Math.round(seconds / 60) + " min"));
		step.add("start_location", ServerData.obj("lat", fromLat, "lng", fromLon));
		if (publicTransport) {
			Calendar departure = departure(query.get("itdDate"), query.get("itdTime"));
			Calendar arrival = (Calendar) departure.clone();
			arrival.add(Calendar.SECOND, (int) Math.round(seconds));
			step.addProperty("travel_line", train ? "RB 60" : "Bus 100");
			step.add("travel_start", time(departure));
			step.add("travel_end", time(arrival));
			step.add("mentz_info", ServerData.obj("productName", train ? "Regionalbahn" : "Bus", "from",
					ServerData.obj("name", "Haltestelle Start", "platformName", "1"), "to",
					ServerData.obj("name", "Haltestelle Ziel", "platformName", "")));
		}

		JsonArray steps = new JsonArray();
		steps.add(step);
		JsonArray legs = new JsonArray();
		legs.add(ServerData.obj("steps", steps));
		JsonArray routes = new JsonArray();
		routes.add(ServerData.obj("legs", legs));
		JsonObject answer = status("OK");
		answer.add("routes", routes);
		return answer;
	}

	/**
	 * @return the great-circle distance in meters
	 */
	static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** travel modes by the network names the app sends */
	private static String travelMode(String network) {
		if (network.equals("cycling") || network.equals("longDistanceCyclingTrack")
				|| network.equals("transalpMountainbiking")) {
			return "CYCLING";
		} else if (network.equals("skifreeride")) {
			return "SKIING";
		}
		return "WALKING";
	}

	/** "lon,lat lon,lat ..." along the straight line */
	private static String line(double fromLat, double fromLon, double toLat, double toLon) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < LINE_POINTS; i++) {
			double f = i / (double) (LINE_POINTS - 1);
			if (i > 0) {
				line.append(' ');
			}
			line.append(String.format(Locale.ROOT, "%.6f,%.6f", fromLon + (toLon - fromLon) * f,
					fromLat + (toLat - fromLat) * f));
		}
		return line.toString();
	}

	/** departure from itdDate (yyyyMMdd) and itdTime (HHmm), now if they are missing */
	private static Calendar departure(String date, String time) {
		Calendar calendar = Calendar.getInstance();
		try {
			if (date != null && date.length() == 8) {
				calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
						Integer.parseInt(date.substring(6, 8)));
			}
			if (time != null && time.length() == 4) {
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
				calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
			}
		} catch (NumberFormatException e) {
			// keep now
		}
		return calendar;
	}

	/** hour and minute as unpadded numbers, e.g. "7" and "5" */
	private static JsonObject time(Calendar calendar) {
		return ServerData.obj("hour", Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), "minute",
				Integer.toString(calendar.get(Calendar.MINUTE)));
	}

	private static JsonObject value(long value, String text) {
		return ServerData.obj("value", value, "text", text);
	}

	private static JsonObject status(String status) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		return answer;
	}
}
