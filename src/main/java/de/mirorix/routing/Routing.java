/*
 * Builds route requests against a remote routing service, parses the JSON reply into a
 * RoutingResult, and turns stored results into distances, durations, geometry strings and map
 * styling. getRoutingGeometry assembles the URL from the chosen RoutingNetwork, the cost mode and
 * speed held in the shared RoutingContainer, and per-position options; getFromWeb then fetches it
 * and Gson parses the reply. A failed standard request is retried once on the OSRM engine. The
 * tour helpers all walk the container's results in iteration order and read only the first route's
 * first leg of each result. The selected network is static state shared by every caller.
 */
package de.mirorix.routing;

import android.graphics.Color;
import android.location.Address;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.objects.RoutingResult.Step;
import de.mirorix.utils.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Routing {

	/**
	 * Cost mode codes, compared with RoutingContainer.getCostf() in getCostf below.
	 */
	public static final int NETWORK = 0;
	public static final int SHORTWAY = 1;
	public static final int FASTWAY = 2;
	public static final int FLATWAY = 3;


	/**
	 * Stays null until setSelectedRoutingNetwork runs; the getter substitutes Outdoor, so callers
	 * never see null.
	 */
	private static RoutingNetwork selectedRoutingNetwork = null;
	public static RoutingNetwork getSelectedRoutingNetwork() {
		if(selectedRoutingNetwork == null)
			return RoutingNetwork.Outdoor;

		return selectedRoutingNetwork;
	}

	/**
	 * Looks up the network by its config name and also pushes that network's default speed into
	 * the container. Any speed set there earlier is overwritten, and that container speed is what
	 * the request URL uses.
	 */
	public static void setSelectedRoutingNetwork(String routingNetwork) {
		selectedRoutingNetwork = RoutingNetwork.getNetworkByName(routingNetwork);
		if (selectedRoutingNetwork != null)
			RoutingContainer.instance().setSpeed(selectedRoutingNetwork.getSpeed());
	}

	public static String getTravelModeFromNetwork(){

		return getSelectedRoutingNetwork().getTravelMode().getName();
	}

	/**
	 * Turns the container's cost code into the token sent in the costff parameter; an unknown code
	 * falls back to "network", the same as NETWORK.
	 */
	public static String getCostf() {
		switch (RoutingContainer.instance().getCostf()) {
			case NETWORK:
				return "network";
			case SHORTWAY:
				return "shortest";
			case FASTWAY:
				return "fastest";
			case FLATWAY:
				return "flat";
			default:
				return "network";
		}
	}

	public static RoutingResult getRoutingGeometry(Address start, Address dest, RoutingNetwork network, boolean isOEPNV, int position){
		return getRoutingGeometry(start, dest, network, isOEPNV ? RoutingEngine.OEPNV : RoutingEngine.STANDARD, position);
	}

	/**
	 * Returns null at once if either endpoint is missing. Otherwise it yields a valid parsed
	 * result or null. A STANDARD failure recurses once with OSRM, and a failure there or with
	 * OEPNV ends with null, so the recursion is never more than one level deep.
	 */
	private static RoutingResult getRoutingGeometry(Address start, Address dest, RoutingNetwork network, RoutingEngine engine, int position) {
		if (start == null || dest == null)
			return null;
		RoutingResult mRoutingResult = null;
		// The from/to part is concatenated onto the built URL rather than added through the
		// builder, so its ':', ',' and '+' stay unescaped. Example: start 47.5/11.2 and dest
		// 47.6/11.3 give "&q=from:47.5,11.2+to:47.6,11.3".
		String locations = "&q=from:";
		locations = locations.concat(AddressToLatLonString(start));
		locations = locations.concat("+to:").concat(AddressToLatLonString(dest));

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority("routing.outdooractive.com");
		builder.path(engine.getPath());
		// A non-zero speed in the container wins; zero means none is set, so the network's preset
		// speed is used instead.
		String speed = RoutingContainer.instance().getSpeed() != 0 ? Integer.toString(RoutingContainer.instance().getSpeed()) : Integer.toString(network.getSpeed());
		String costf = getCostf();
		// The network's server name, not its config name, goes into the cost and both snap
		// parameters.
		builder.appendQueryParameter("costff", String.format("(sport-preset %s %s %s)", network.getName(), costf, speed));
		builder.appendQueryParameter("fromsnap", String.format("(preset 100 %s)", network.getName()));
		builder.appendQueryParameter("tosnap", String.format("(preset 100 %s)", network.getName()));
		builder.appendQueryParameter("format", "js");
		builder.appendQueryParameter("jsgeom", "(string 0 1)");
		String appKey = MyApplication.getAppContext().getString(R.string.api_key);
		builder.appendQueryParameter("app", appKey);
		if (engine == RoutingEngine.OEPNV) {
			// Date and time are both taken from a single Calendar instant, so the date and the
			// time always describe the same moment, and the trip is requested as departing now.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			builder.appendQueryParameter("itdDate", simpleDateFormat.format(calendar.getTime()));
			simpleDateFormat = new SimpleDateFormat("HHmm");
			builder.appendQueryParameter("itdTime", simpleDateFormat.format(calendar.getTime()));
			builder.appendQueryParameter("itdTripDateTimeDepArr", "dep");

			// shift the position by the number of public transport items before it
			ArrayList<Integer> oepnvItems = RoutingContainer.instance().getPositionsOfOepnvItems();
			// Counts the OEPNV item positions that are less than or equal to position. The loop
			// stops at the first larger entry, so it relies on the list being ascending. Example:
			// items [1, 3] and position 2 give a count of 1, so the option at index 3 is read.
			int j = 0;
			int i = 0;
			while (i < oepnvItems.size() && position >= oepnvItems.get(i)) {
				i++;
				j++;
			}
			// Option entry 0 controls bikeTakeAlong. Entry 1 sets includedMeans, inclMOT_0 and
			// inclMOT_1 together. When there is no option list, all four parameters are sent as
			// "0".
			if (RoutingContainer.instance().getOption(position + j) != null) {
				if(RoutingContainer.instance().getOption(position + j).get(0))
					builder.appendQueryParameter("bikeTakeAlong", "1");
				else
					builder.appendQueryParameter("bikeTakeAlong", "0");
				if (RoutingContainer.instance().getOption(position + j).get(1)) {
					builder.appendQueryParameter("includedMeans", "1");
					builder.appendQueryParameter("inclMOT_0", "1");
					builder.appendQueryParameter("inclMOT_1", "1");
				}
				else {
					builder.appendQueryParameter("includedMeans", "0");
					builder.appendQueryParameter("inclMOT_0", "0");
					builder.appendQueryParameter("inclMOT_1", "0");
				}
			}
			else {
				builder.appendQueryParameter("bikeTakeAlong", "0");
				builder.appendQueryParameter("includedMeans", "0");
				builder.appendQueryParameter("inclMOT_0", "0");
				builder.appendQueryParameter("inclMOT_1", "0");
			}
		}
		// The request URL is the built part followed by the raw locations string.
		InputStream inputStream = getFromWeb(builder.build().toString().concat(locations));
		if (inputStream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				Gson gson = new Gson();
				mRoutingResult = gson.fromJson(reader, RoutingResult.class);
				Log.i(Routing.class, "ROUTING_RESULT_STATUS: " + mRoutingResult.getStatus());
				// Both an invalid status and a parse exception fall through to the
				// engine-dependent fallback below. The finally block closes the stream on both
				// paths.
				if (mRoutingResult.isValid()) {
					// we got a valid routing result!
					return mRoutingResult;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					inputStream.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if(engine == RoutingEngine.STANDARD) {
			// we got no or an invalid routing result! Try OSRM as a fallback.
			Log.i(Routing.class, "No valid routing result found. Trying again using OSRM.");
			mRoutingResult = getRoutingGeometry(start, dest, network, RoutingEngine.OSRM, position);
		}
		else {
			mRoutingResult = null;
		}
		return mRoutingResult;
	}

	/**
	 * Formats the address as "lat,lon" using Double.toString, so values appear as in 47.5,11.2.
	 */
	public static String AddressToLatLonString(Address adr){
		String locationString;
		locationString = Double.toString(adr.getLatitude());
		locationString = locationString.concat(",").concat(Double.toString(adr.getLongitude()));
		return locationString;
	}



	/**
	 * Sent as the Accept header so the service replies with JSON.
	 */
	private static final String header = "application/json";
	private static final String headerType = "Accept";
	public static final String ROUTING_READY_GEOMETRY = "ROUTING_GEOMETRY";
	public static final String ROUTING_ITEMS_KEY = "ROUTING_ITEMS";
	public static final String ROUTING_LISTPOSITION_KEY = "ROUTING_LISTPOSITION";
	public static final String ROUTING_MAPMODE_KEY = "ROUTING_MODE";
	public static final String ROUTING_READY_DISTANCE = "ROUTING_DISTANCE";
	public static final String ROUTING_READY_DURATION = "ROUTING_DURATION";

	/**
	 * Returns the response body stream, or null when there is no entity or the request throws. The
	 * URL first passes through ServerSetting.apply. On success, the client goes to
	 * OAApiV1.releaseOnClose together with the content and is not shut down here. Only the failure
	 * paths reach the shutdown call below.
	 */
	private static InputStream getFromWeb(String input) {
		// the app key is masked in the log output
		Log.e(Routing.class, "ROUTING_REQUEST: " + input.replaceAll("([?&]app=)[^&]*", "$1***"));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(ServerSetting.apply(input));

		httpGet.addHeader("User-Agent",	OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
		httpGet.addHeader(headerType, header);

		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();

			if (httpEntity != null)
				return OAApiV1.releaseOnClose(httpEntity.getContent(), httpClient);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		httpClient.getConnectionManager().shutdown();
		return null;
	}

	/**
	 * Sums step distances over every stored result. It assumes each result has at least one route,
	 * and that route at least one leg.
	 */
	public static double getTourDistance(RoutingContainer routingResults) {
		Collection<RoutingResult> values = routingResults.getResultValues();
		double distance = 0.0;
		for(RoutingResult routingResult : values){
			ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for(Step step : steps)
			{
				distance += step.getDistance().getValue();
			}
		}
		return distance;
	}

	public static String getTourDistanceAsString(RoutingContainer routingResults) {
		Collection<RoutingResult> values = routingResults.getResultValues();
		double distance = 0.0;
		for(RoutingResult routingResult : values){
			ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for(Step step : steps)
			{
				distance += step.getDistance().getValue();
			}
		}
		String distanceString;
		// From 1000 up, the value is shown in km with one decimal: 1234 → 12.34 → rounded to 12 →
		// 1.2 km. Below 1000, it is shown in whole metres.
		if (distance >= 1000) {
			distance = Math.round(distance / 100.0) / 10.0;
			distanceString = Double.toString(distance) + " km";
		}
		else {
			int distanceInt = (int)(double)Math.round(distance);
			distanceString = Integer.toString(distanceInt) + " m";
		}
		return distanceString;
	}

	/**
	 * Step durations are summed and divided by 60, so the result is in minutes when steps carry
	 * seconds, as the string variant below treats them.
	 */
	public static double getTourDuration(RoutingContainer routingResults) {
		Collection<RoutingResult> values = routingResults.getResultValues();
		double duration = 0.0;
		for(RoutingResult routingResult : values){
			ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for(Step step : steps)
			{
				duration += step.getDuration().getValue();
			}
		}
		return duration/60.0;
	}

	public static String getTourDurationAsString(RoutingContainer routingResults) {
		Collection<RoutingResult> values = routingResults.getResultValues();
		double duration = 0.0;
		for(RoutingResult routingResult : values){
			ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for(Step step : steps)
			{
				duration += step.getDuration().getValue();
			}
		}
		String durationString;
		// Example: 5430 gives 1 hour and (5430 % 3600) / 60 = 30 minutes, built as hours text
		// followed by minutes text. Singular resource strings are used only for exactly 1. Below
		// 3600 only minutes are shown, truncated, so 59 seconds shows as 0.
		if(duration >= 3600) {
			int minutesInt = (int)(duration % 3600) / 60;
			int hoursInt = (int)duration / 3600;
			String minutesString;
			if(minutesInt == 1)
				minutesString = Integer.toString(minutesInt).concat(MyApplication.getAppContext().getString(R.string._Minute));
			else
				minutesString = Integer.toString(minutesInt).concat(MyApplication.getAppContext().getString(R.string._Minuten));
			String hoursString;
			if(hoursInt == 1)
				hoursString = Integer.toString(hoursInt).concat(MyApplication.getAppContext().getString(R.string._Stunde_));
			else
				hoursString = Integer.toString(hoursInt).concat(MyApplication.getAppContext().getString(R.string._Stunden_));
			durationString = hoursString + minutesString;
		}
		else {
			int minutesInt = (int)duration / 60;
			if(minutesInt == 1)
				durationString = Integer.toString(minutesInt).concat(MyApplication.getAppContext().getString(R.string._Minute));
			else
				durationString = Integer.toString(minutesInt).concat(MyApplication.getAppContext().getString(R.string._Minuten));
		}
		return durationString;
	}

	/**
	 * Collects the running total of space-separated geometry tokens after each step. Example:
	 * steps with 3 and 2 tokens give [3, 5]. Because getTourGeometryString joins the same geoms
	 * with single spaces, each entry marks where a step's tokens end in that joined string.
	 */
	public static ArrayList<Integer> getRoutingStepSizes(RoutingContainer routingResults) {
		ArrayList<Integer> sizes = new ArrayList<Integer>();
		int geometryCount = 0;
		String geometryString = new String();
		Collection<RoutingResult> values = routingResults.getResultValues();
		for(RoutingResult routingResult : values){
			ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for(Step step : steps)
			{
				String split[] = step.getGeom().split(" ");
				geometryCount += split.length;
				sizes.add(geometryCount);
			}
		}
		return sizes;
	}

	public static String getTourGeometryString(RoutingContainer routingResults) {
		String tourGeometryString = new String();
		Collection<RoutingResult> values = routingResults.getResultValues();
		for(RoutingResult routingResult : values){
			ArrayList<Step> steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for(Step step : steps)
			{
				if (tourGeometryString.length() > 0)
					tourGeometryString = tourGeometryString.concat(" ");
				tourGeometryString = tourGeometryString.concat(step.getGeom());
			}
		}
		return tourGeometryString;
	}

	/**
	 * Matches by substring, so order matters: COMMUTERTRAIN is tested before TRAIN, which it
	 * contains. Modes other than walking and cycling resolve to transit markers, and no match
	 * gives -1.
	 */
	public static int getTravelModeDrawable(String travelMode) {
		if (travelMode.contains("WALKING") || travelMode.contains("HIKING"))
			return R.drawable.marker_fussgaenger;

		if (travelMode.contains("CYCLING") || travelMode.contains("BIKE"))
			return R.drawable.marker_radfahren;

		if (travelMode.contains("UNDERGROUND"))
			return R.drawable.marker_ubahn;
		if (travelMode.contains("COMMUTERTRAIN"))
			return R.drawable.marker_sbahn;
		if (travelMode.contains("BUS"))
			return R.drawable.marker_bus;
		if (travelMode.contains("TRAM"))
			return R.drawable.marker_tram;
		if (travelMode.contains("TRAIN"))
			return R.drawable.marker_regionalbahn;
		if (travelMode.contains("CABLERAILWAY"))
			return R.drawable.marker_seilbahn;
		if (travelMode.contains("SHIP"))
			return R.drawable.marker_schiff;

		// nothing found
		return -1;
	}

	public static int getSelectedTravelModeDrawable() {
		// get travel mode drawable for selected network
		RoutingNetwork network = getSelectedRoutingNetwork();
		return getDefaultTravelModeDrawable(network.getName());
	}

	/**
	 * Keys on the network's server name, so "cycling" covers both Cycling and Racingbike. Names
	 * not listed here, such as "skifreeride", get the walking marker.
	 */
	public static int getDefaultTravelModeDrawable(String name) {
		if (name.equals("hikingTourTrail")) {
			return R.drawable.marker_fussgaenger;
		}
		else if (name.equals("cycling") || name.equals("longDistanceCyclingTrack") || name.equals("transalpMountainbiking")) {
			return R.drawable.marker_radfahren;
		}
		else {
			return R.drawable.marker_fussgaenger;
		}
	}

	/**
	 * Expects a drawable id from the methods above. All colours share alpha 200. Walking, cycling
	 * and unmatched ids, including -1, get the same colour.
	 */
	public static int getPolyLineColor(int travelMode) {
		if (travelMode == R.drawable.marker_bus)
			return Color.argb(200, 154, 27, 92);
		if (travelMode == R.drawable.marker_fussgaenger)
			return Color.argb(200, 255, 50, 50);
		if (travelMode == R.drawable.marker_radfahren)
			return Color.argb(200, 255, 50, 50);
		if (travelMode == R.drawable.marker_regionalbahn)
			return Color.argb(200, 155, 155, 155);
		if (travelMode == R.drawable.marker_sbahn)
			return Color.argb(200, 93, 167, 44);
		if (travelMode == R.drawable.marker_schiff)
			return Color.argb(200, 60, 148, 166);
		if (travelMode == R.drawable.marker_seilbahn)
			return Color.argb(200, 51, 51, 51);
		if (travelMode == R.drawable.marker_tram)
			return Color.argb(200, 193, 0, 0);
		if (travelMode == R.drawable.marker_ubahn)
			return Color.argb(200, 0, 157, 226);

		// if nothing found use the standard color
		return Color.argb(200, 255, 50, 50);
	}

	/**
	 * Each engine supplies the URL path appended to the fixed host; OEPNV additionally triggers
	 * the date, time and option parameters.
	 */
	private enum RoutingEngine {

		STANDARD("routingengine/getroute"),
		OSRM("r/osrm"),
		OEPNV("routingengine/mixed");

		private String path;
		private RoutingEngine(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}

}
