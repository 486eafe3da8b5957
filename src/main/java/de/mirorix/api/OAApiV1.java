/*
 * Wraps a remote JSON API and the app's private files in one lazily created singleton that
 * fetches, caches and filters tour and point-of-interest data, region trees, region descriptions,
 * dynamic menus and a saved list. Web calls first pass through setLanguageInRequest. They then go
 * either to recieveJSONObjectFromWeb, which returns a whole JSONObject, or to
 * loadStreamFromWebRequest, whose stream shuts its HTTP client down when it is closed. Cached data
 * is read from internal storage first and, when missing, from gzipped files under the ApiCache
 * asset folder; many file names carry the language from getLanguage, so each language keeps its
 * own cache. Category and region tree updates write a temp file and rename it over the old one,
 * and getRegionTree and updateAndSaveRegionTree wait on a background preloader thread.
 */
package de.mirorix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.adapters.TourOrPoiGsonAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.comparators.RegionAlphabetComparator;
import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.ProjectConfiguration;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.RegionType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.saveoffline.FolderDeleter;
import de.mirorix.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAApiV1 {

	/**
	 * Single shared instance, created by the first call to instance and kept from then on; every
	 * later call returns it whatever context is passed.
	 */
	private static OAApiV1 unique = null;

	public final static String USER_AGENT_HEADER_TYPE = "User-Agent";
	public final static String REFERER_HEADER_TYPE = "Referer";
	public final static String APICACHE_FILE_EXTENSION = ".gz.ogg";

	/**
	 * Application context stored by instance, used for resources, assets, private files and shared
	 * preferences; it lives as long as the process, so holding it does not pin any activity.
	 */
	private Context context;

	private String projectId = null;
	private String apiKey;
	/**
	 * Built once on first use by getUserAgentHeaderValue and reused for every later request and
	 * for the offline variant.
	 */
	private String userAgentHeaderValue;

	/**
	 * Thread of the last asynchronous updateCategoryOids run; while it is alive a new asynchronous
	 * update is refused.
	 */
	private Thread updateCategoryOidsThread;

	/**
	 * Thread started by preLoadRegionTree; getRegionTree and updateAndSaveRegionTree join it with
	 * a timeout before they use regionTree.
	 */
	private Thread regionTreePreLoaderThread;

	/**
	 * Parsed region tree, written by the preloader thread and read on the caller's thread, hence
	 * volatile; null means not loaded yet or loading failed.
	 */
	private volatile ArrayList<Region> regionTree;

	private static final String hostUrl = "http://www.outdooractive.com/api/project/";
	private static final String versionRequest = "/version";

	private static final String treeTourenRequest1 = "/category/tree/tour/pruned?lang=";
	private static final String treeTourenRequest2 = "&key=";

	private static final String treePOIsRequest1 = "/category/tree/poi/pruned?lang=";
	private static final String treePOIsRequest2 = "&key=";

	private static final String treeTopTippsRequest = "/toptipps?display=verbose&key=";

	private static final String treeTourenFilename = "tourtree-full";
	private static final String treePOIsFilename = "poitree-full";
	private static final String treeTopTippsFilename = "toptiptree-full";

	/**
	 * The %s takes a RegionType id and the api key is appended after "key="; this path is sent
	 * without the project id via getFromWebWithoutProjectId.
	 */
	private static final String regionTreeRequestUnformatted = "/region/tree?territory=%s&key=";

	private static final String header = "application/json";
	private static final String headerType = "Accept";

	/**
	 * When true, objects with a missing or empty title are kept; when false,
	 * receiveGsonsFromInternalStorage and both web list parsers drop them.
	 */
	private boolean language_fallback;
	/**
	 * Comma-separated language codes from resources; getLanguage checks the device language
	 * against this text, and the detail loader splits it to try other languages.
	 */
	private String allowed_content_language;

	/**
	 * Reads the project id, api key, fallback flag and allowed languages once; all later requests
	 * and file names build on these values.
	 */
	private OAApiV1(Context c) {
		context = c;
		projectId = c.getResources().getString(R.string.project_id);
		apiKey = c.getResources().getString(R.string.api_key);
		language_fallback = c.getResources().getBoolean(R.bool.use_language_fallback);
		allowed_content_language = c.getResources().getString(R.string.allowed_content_language_codes);
	}

	/**
	 * Wraps the argument in its application context, so the instance never holds the activity that
	 * first asked for it.
	 */
	public static OAApiV1 instance(Context c) {
		if (unique == null) {
			unique = new OAApiV1(c.getApplicationContext());
		}
		return unique;
	}

	/**
	 * The first path segment is the language from getLanguage and the second the object id, so the
	 * link follows the current content language.
	 */
	public String getLinkForTourOrPoi(TourOrPoi top) {
		return String.format("http://www.outdooractive.com/%s/%s/", getLanguage(), top.getId());
	}

	/**
	 * Gibt die Objektdaten aller in dieser Liste enthaltenen Tours bzw. Pois
	 * zurueck. Funktioniert also sowohl fuer Merkliste als auch fuer die
	 * normalen Kategorien
	 * 
	 * @param idListe
	 *            einen String mit den IDs bzw. ooiids der gesuchten Kategorie.
	 *            komma-separiert
	 * @return ein JSONObject mit einem Array von Dictionaries nach dem Schema:
	 * 
	 *         <p>
	 *         ,id: "id der tour bzw. poi", <br>
	 *         ,title: "titel",<br>
	 *         ,category:[] //liste mit kategorien,<br>
	 *         ,tag: []//liste mit tags,<br>
	 *         ,abstract: "kurzbechreibung",<br>
	 *         ,description: "beschreibung",<br>
	 *         ,altitude: "hoehe",<br>
	 *         ,geography: {} // Geografische Ausdehnung der Community,<br>
	 *         ,duration: "u:m",<br>
	 *         ,length: "zahl in meter",<br>
	 *         ,season: //liste mit Saisoonalitaet,<br>
	 *         ,image: [] // liste mit url zu bilder,<br>
	 *         ,linke: [] // liste mit verweise zu url
	 *         </p>
	 * 
	 * @see JSONObject
	 */
	public JSONObject getObjectsDataForListFromWeb(String idListe) {
		// Same verbose request as receiveDetailedTourOrPoisFromWeb, but the whole answer is parsed
		// into one JSONObject in memory.
		String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key=" + apiKey;
		return recieveJSONObjectFromWeb(request);
	}

	/**
	 * Splits the ids of the (changed) objects of a category into
	 * comma-separated request strings of at most 20 ids each.
	 */
	public String[] createObjectsRequestString(String categoryOid, CatTree.TreeType tp, String lastModifiedDate) {

		// Asks getObjectsIDDataListFromWeb for the ids of the category's objects, optionally only
		// those changed after lastModifiedDate; returns null when that request fails.
		JSONObject datalist = getObjectsIDDataListFromWeb(categoryOid, tp, lastModifiedDate);
		if (datalist == null) {
			return null;
		}
		try {
			JSONArray content = datalist.getJSONArray("data");
			// Rounds up to whole batches of 20: for 45 ids the array gets (45+19)/20 = 3 slots,
			// holding ids 0-19, 20-39 and 40-44. An empty data array gives a zero-length array,
			// which updateCategoryOids reads as nothing to update.
			String[] listArray = new String[(content.length() + 19) / 20];
			StringBuilder requestbuilder = new StringBuilder();

			for (int i, j = 0; j < listArray.length; j++) {
				for (i = j * 20; i < content.length() && i < (j + 1) * 20; i++) {
					requestbuilder.append(content.getJSONObject(i).getString("id"));
					// A comma is written only between ids of the same batch, never after the last
					// id of a batch or of the whole list, so each string can be dropped straight
					// into an /oois/ path.
					if (i < content.length() - 1 && i < (j + 1) * 20 - 1) {
						requestbuilder.append(",");
					}
				}
				listArray[j] = requestbuilder.toString();
				// A fresh builder per batch keeps earlier ids out of the next request string.
				requestbuilder = new StringBuilder();
			}
			return listArray;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only when the data array or an entry's id is missing or of the wrong type.
		return null;
	}

	/**
	 * Methode, welche zu einer ID die zugehoerigen IDs und modification dates
	 * herauszufinden versucht
	 * 
	 * @param categoryOid
	 *            bzw. spezielle ID
	 * @param tp
	 *            TreeType aus dem Enum
	 * @param lastModifiedDate
	 *            String mit letztem Modifikationsdatum
	 * @return Ein JSON Object aus der Datenliste, welche Informationen ueber
	 *         die enthaltenen Tours/Pois besitzen
	 */
	private JSONObject getObjectsIDDataListFromWeb(String categoryOid, CatTree.TreeType tp, String lastModifiedDate) {
		// Builds the id-list request for the given tree type; a tree type outside the four handled
		// ones leaves request null, and the method returns null without any network call.
		JSONObject requestedList = null;

		String request = null;
		if (tp == CatTree.TreeType.TOUR) {
			// lastModifiedAfter is only appended when a date is known, so the first update of a
			// category asks for every object.
			request = "/category/" + categoryOid + "/tours?key=" + apiKey + "&fallback=true";
			if (lastModifiedDate != null)
				request = request.concat("&lastModifiedAfter=" + lastModifiedDate);
		} else if (tp == CatTree.TreeType.POI) {
			request = "/category/" + categoryOid + "/pois?key=" + apiKey + "&fallback=true";

			if (lastModifiedDate != null)
				request = request.concat("&lastModifiedAfter=" + lastModifiedDate);
		} else if (tp == CatTree.TreeType.SKIRESORT) {
			request = "/category/" + categoryOid + "/skiresorts?key=" + apiKey + "&fallback=true";

			if (lastModifiedDate != null)
				request = request.concat("&lastModifiedAfter=" + lastModifiedDate);
		} else if (tp == CatTree.TreeType.TOPTIP) {
			// For top tips no id list is requested: the whole top-tip tree is fetched and the tag
			// whose id equals categoryOid is returned itself, so its own "data" array is what
			// createObjectsRequestString reads. lastModifiedDate plays no part here.
			JSONObject toptiptree = recieveJSONObjectFromWeb("/toptipps?display=verbose&key=" + apiKey);
			if (toptiptree != null) {
				try {
					JSONArray tagarray = toptiptree.getJSONArray("tag");
					for (int i = 0; i < tagarray.length(); i++) {
						JSONObject tag = tagarray.getJSONObject(i);
						if (tag.getString("id").equals(categoryOid)) {
							return tag;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Only the tour, POI and ski-resort branches set request; the top-tip branch returns early
		// or falls through with request still null.
		if (request != null)
			requestedList = recieveJSONObjectFromWeb(request);

		return requestedList;
	}

	/**
	 * Generische Methode, die eine http-Anfrage schickt und versucht, ein
	 * JsonObject zu bekommen
	 * 
	 * @param requeststring
	 *            ein String, der als Saltuskey entweder zu den APIURLs oder
	 *            Testurls passt
	 * @return ein JsonObject oder null falls requeststring invalid
	 */
	private JSONObject recieveJSONObjectFromWeb(String requeststring) {
		// Sends a GET to host plus project id plus the request with the language added, and reads
		// the whole body into one string; lines are joined without separators before JSON parsing.
		JSONObject result = null;
		InputStream source = null;
		InputStreamReader r = null;
		BufferedReader breader = null;

		requeststring = setLanguageInRequest(requeststring);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// ServerSetting.apply receives the full URL, so any rewriting of the target server happens
		// on the complete address.
		HttpGet httpget = new HttpGet(ServerSetting.apply(hostUrl + projectId + requeststring)); // API

		Log.d(this.getClass(), "receiveJSONObjectFromWeb: RequestString: " + hostUrl + projectId + requeststring);

		httpget.addHeader(headerType, header);
		// Every API call carries the JSON Accept header and the generated User-Agent.
		httpget.addHeader(USER_AGENT_HEADER_TYPE, getUserAgentHeaderValue());

		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				source = entity.getContent();
				r = new InputStreamReader(source);
				breader = new BufferedReader(r);
				StringBuilder sbuilder = new StringBuilder();
				String cur;
				while ((cur = breader.readLine()) != null) {
					sbuilder.append(cur);
				}
				// The body must be one JSON object; a JSON array or any other text throws
				// JSONException and the method returns null.
				result = new JSONObject(sbuilder.toString());
				Log.e(this.getClass(), result.toString());

				source.close();
				r.close();
				breader.close();
				// After the body is read the request is aborted, the entity consumed, cookies
				// cleared and the connection manager shut down, so no connection stays open once
				// the method returns.
				httpget.abort();
				entity.consumeContent();
				httpclient.getCookieStore().clear();
				httpclient.getConnectionManager().shutdown();

				Log.d(this.getClass(), "recieveJSONObjectFromWeb: Request erfolgreich");
			}
		} catch (UnknownHostException e) {
			Log.d(this.getClass(), "recieveJSONObjectFromWeb: UnknownHostException catched");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(this.getClass(), "recieveJSONObjectFromWeb: Recieved null from server");
			return null;
		} finally {
			// Runs on every path, so the reader and the client's connections are released even
			// after a failed request or parse.
			if (breader != null) {
				try {
					breader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Method, welches eine JsonDatei aus dem Assets Verzeichnis "Api-Cache"
	 * holen versucht
	 * 
	 * @param filename
	 *            der Name des Files, welches im Api-Cache-Verzeichnis liegt
	 * @return das JSONObject oder null, wenn es nicht geklappt hat
	 */
	public JSONObject receiveJSONObjectFromFile(String filename) {
		// Reads a gzipped JSON object bundled under ApiCache in the assets; any read or parse
		// error is printed and null returned.
		JSONObject s = null;
		try {
			BufferedReader breader = new BufferedReader(new InputStreamReader(new GZIPInputStream(context.getAssets()
					.open("ApiCache/" + filename + ".gz.ogg"))));
			StringBuilder builder = new StringBuilder();
			String ch = null;
			while ((ch = breader.readLine()) != null) {
				builder.append(ch);
			}

			s = new JSONObject(builder.toString());
			breader.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Methode, welche aus dem tab private Extra-Verzeichnis der App den Inhalt
	 * als JsonObject zurueckliefert
	 * 
	 * @param filename
	 *            der Name des Files, welches abgespeichert sein sollte
	 * @return JSONObject oder null, wenn es nicht geklappt hat
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws JSONException
	 */
	public JSONObject recieveJSONObjectFromInternalStorage(String filename) throws FileNotFoundException, IOException,
			JSONException {
		FileInputStream inStream;

		// Unlike the asset reader this one throws, so callers can tell a missing file
		// (FileNotFoundException) from bad content (JSONException).
		inStream = context.openFileInput(filename);
		InputStreamReader inputReader = new InputStreamReader(inStream);
		BufferedReader breader = new BufferedReader(inputReader);
		StringBuilder builder = new StringBuilder();
		String ch = null;
		while ((ch = breader.readLine()) != null) {
			builder.append(ch);
		}

		JSONObject tmp = new JSONObject(builder.toString());

		breader.close();
		inputReader.close();
		inStream.close();

		return tmp;

	}

	public void writeJSONToInternalStorage(String filename, int mode, byte[] content) {
		FileOutputStream fos;
		try {
			// Mode is passed straight to openFileOutput, so Context.MODE_PRIVATE replaces the file
			// and MODE_APPEND adds to it; failures are only printed.
			fos = context.openFileOutput(filename, mode);
			fos.write(content);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Methode, welche das letzte Modifikationsdatum fuer eine bestimmte
	 * MetaInformationsDatei liefert
	 * 
	 * @param filename
	 *            der Name der Datei
	 * @return einen String, welcher entweder null ist, falls nicht gefunden
	 *         oder das gefundene Datum
	 */
	public String getLastModified(String filename) {

		JSONObject metaInfo = null;
		String res = null;

		// FileNotFoundException is a subclass of IOException and must be caught first; both fall
		// back to the bundled asset copy. A JSONException is only logged and leads to a null
		// result.
		try {
			metaInfo = recieveJSONObjectFromInternalStorage(filename);
		} catch (FileNotFoundException e) {
			metaInfo = receiveJSONObjectFromFile(filename);
		} catch (IOException e) {
			metaInfo = receiveJSONObjectFromFile(filename);
		} catch (JSONException e) {
			Log.e(this.getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
		}
		if (metaInfo == null) {
			return null;
		} else {
			try {
				// "lastmodified" holds seconds with a fraction; times 1000 and rounded gives
				// milliseconds as text, e.g. 1234567890.123 becomes "1234567890123", which is sent
				// as lastModifiedAfter and lmf_d.
				double lastm = metaInfo.getDouble("lastmodified");

				lastm = lastm * 1000;

				long lastmodifiedDate = Math.round(lastm);
				res = Long.toString(lastmodifiedDate);
				return res;

			} catch (JSONException e) {
				Log.e(this.getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Explizite Deklaration des letzten Modifikationsdatums in Form eines
	 * Unixtimestamps. ACHTUNG: nur mit expliziten Kategorieneintraegen! Darf
	 * nicht fuer Merkliste aufgerufen werden
	 * 
	 * @param categoryOid
	 *            ID der Kategorie, fuer welche der Eintrag geschrieben werden
	 *            soll
	 */

	public void writeLastModifiedToInternalStorage(String categoryOid) {
		// Turns the millisecond clock into seconds with a fraction: 1234567890123 becomes
		// "1234567890" + "." + "123" + "000" = "1234567890.123000". The substrings assume exactly
		// 13 digits.
		long now = System.currentTimeMillis();

		JSONObject metaInfo = new JSONObject();
		String datestring = Long.toString(now).substring(0, 10) + "." + Long.toString(now).substring(10, 13)
				+ "000";

		try {
			metaInfo.put("lastmodified", datestring);
			// The file name matches what updateCategoryOids and buildRequestStringForThemenApp
			// pass to getLastModified, so the next update only asks for newer objects.
			writeJSONToInternalStorage("lastmodified-" + getLanguage() + "-" + categoryOid, Context.MODE_PRIVATE,
					metaInfo.toString().getBytes());
		} catch (JSONException e) {
			Log.e(this.getClass(), "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Adds a TourOrPoi to the offline-list (Merkzettel)
	 * 
	 * @param toAdd
	 *            the object that will be saved
	 */
	public void addToMerkzettel(TourOrPoi toAdd) {

		// GPX tracks are never stored in this list; isInMerkzettel reports them as contained
		// anyway.
		if (!toAdd.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
			ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();

			// Removing an equal entry first lets the new object replace the stored one instead of
			// sitting next to it.
			if (merkzettelElements.contains(toAdd)) {
				merkzettelElements.remove(toAdd);
			}
			merkzettelElements.add(toAdd);

			// The list is kept sorted alphabetically on every write, so readers never need to sort
			// it.
			Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator());
			// The id "merkzettel" makes cacheGsonsToInternalStorage write "oids-merkzettel"
			// without a language, the same file recieveMerkzettelListElements reads.
			cacheGsonsToInternalStorage("merkzettel", merkzettelElements);
		}

	}

	/**
	 * Saves the TourOrPois to the offline-list
	 * 
	 * @param topsToAdd
	 *            the objects that will be saved
	 */
	public void addToMerkzettel(ArrayList<TourOrPoi> topsToAdd) {

		// Unlike the single-object version, objects already in the list are kept as stored rather
		// than replaced, and GPX tracks are skipped.
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		for (TourOrPoi top : topsToAdd) {

			if (!top.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {

				if (!merkzettelElements.contains(top)) {
					merkzettelElements.add(top);
				}
			}
		}
		Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator());
		cacheGsonsToInternalStorage("merkzettel", merkzettelElements);

	}

	/**
	 * Removes the element from the Merkzettel-List!
	 * 
	 * @param toRemove
	 *            the object that is meant to be removed
	 */
	public void removeFromMerkzettel(TourOrPoi toRemove) {
		// Removal relies on TourOrPoi.equals; the object is also dropped from the save-offline
		// set, and for GPX tracks its track files are deleted.
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		merkzettelElements.remove(toRemove);
		removeFromSaveOfflineSet(toRemove);
		Log.e(this.getClass(), "Removing: " + toRemove.getId() + " " + toRemove.getType());
		if (toRemove.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
			removeFromMyTracks(toRemove.generateFilename());
		}
		cacheGsonsToInternalStorage("merkzettel", merkzettelElements);
	}

	/**
	 * Checks if Element is already in Merkzettel. GPX tracks always count as
	 * contained.
	 * 
	 * @param tourOrPoi
	 * @return true if the element is in the Merkzettel
	 */
	public boolean isInMerkzettel(TourOrPoi tourOrPoi) {
		// GPX tracks count as saved without reading the file, since addToMerkzettel never stores
		// them.
		if (tourOrPoi.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
			return true;
		}

		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();

		for (TourOrPoi listed : merkzettelElements) {
			if (listed.equals(tourOrPoi)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @return Returns the User-Agent-Header that will be used offline
	 */
	public String getUserAgentOfflineHeaderValue() {
		// Only inserts "/Offline" before " (", e.g. "App 1.2 (dev-model; ...)" becomes "App
		// 1.2/Offline (dev-model; ...)"; every " (" in the value is changed.
		return getUserAgentHeaderValue().replace(" (", "/Offline (");
	}

	/**
	 * 
	 * @return Returns the User-Agent-Header
	 */
	public String getUserAgentHeaderValue() {
		// Built once and cached in the field; later locale or version changes are not picked up
		// until the process restarts.
		if (userAgentHeaderValue == null) {
			String appname = context.getString(R.string.app_name);
			String appversion;
			try {
				ComponentName comp = new ComponentName(context, OAApiV1.class);
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
				appversion = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				appversion = "unknown version";
				e.printStackTrace();
			}
			String devicemanufacturer = Build.DEVICE;
			if (devicemanufacturer == null) {
				devicemanufacturer = "unknown device";
			}
			String devicemodel = Build.MODEL;
			if (devicemodel == null) {
				devicemodel = "unknown model";
			}
			String deviceos = "";
			// Only API levels 3 to 18 get a name; every other level, newer ones included, is sent
			// as "unknown OS".
			if (Build.VERSION.SDK_INT == 3) {
				deviceos = "Android 1.5 Cupcake";
			} else if (Build.VERSION.SDK_INT == 4) {
				deviceos = "Android 1.6 Donut";
			} else if (Build.VERSION.SDK_INT == 5) {
				deviceos = "Android 2.0 Eclair";
			} else if (Build.VERSION.SDK_INT == 6) {
				deviceos = "Android 2.0.1 Eclair";
			} else if (Build.VERSION.SDK_INT == 7) {
				deviceos = "Android 2.1 Eclair";
			} else if (Build.VERSION.SDK_INT == 8) {
				deviceos = "Android 2.2 Froyo";
			} else if (Build.VERSION.SDK_INT == 9) {
				deviceos = "Android 2.3.x Gingerbread";
			} else if (Build.VERSION.SDK_INT == 10) {
				deviceos = "Android 2.3.x Gingerbread";
			} else if (Build.VERSION.SDK_INT == 11) {
				deviceos = "Android 3.0.x Honeycomb";
			} else if (Build.VERSION.SDK_INT == 12) {
				deviceos = "Android 3.1.x Honeycomb";
			} else if (Build.VERSION.SDK_INT == 13) {
				deviceos = "Android 3.2 Honeycomb";
			} else if (Build.VERSION.SDK_INT == 14) {
				deviceos = "Android 4.0.x Ice Cream Sandwich";
			} else if (Build.VERSION.SDK_INT == 15) {
				deviceos = "Android 4.0.x Ice Cream Sandwich";
			} else if (Build.VERSION.SDK_INT == 16) {
				deviceos = "Android 4.1 Jelly Bean";
			} else if (Build.VERSION.SDK_INT == 17) {
				deviceos = "Android 4.2 Jelly Bean";
			} else if (Build.VERSION.SDK_INT == 18) {
				deviceos = "Android 4.3 Jelly Bean";
			} else {
				deviceos = "unknown OS";
			}

			// Locale text such as "de_DE" comes from the resource configuration, not from
			// getLanguage.
			String systemlanguage = context.getResources().getConfiguration().locale.toString();

			// Resulting shape: "name version (device-model; os; locale)".
			userAgentHeaderValue = appname + " " + appversion + " (" + devicemanufacturer + "-" + devicemodel + "; "
					+ deviceos + "; " + systemlanguage + ")";
			// The lowercase umlauts ä, ü and ö are spelled out as ae, ue and oe so the header
			// holds only those ASCII pairs in their place; other characters are left as they are.
			userAgentHeaderValue = userAgentHeaderValue.replace("\u00e4", "ae").replace("\u00fc", "ue")
					.replace("\u00f6", "oe");
		}
		return userAgentHeaderValue;
	}

	/**
	 * 
	 * @return Returns the Referer-Header
	 */
	public String getRefererHeaderValue(boolean offline) {
		// Built from the api key string plus a fixed "://offline" or "://online" suffix.
		if (offline) {
			return context.getString(R.string.api_key).concat("://offline");
		} else {
			return context.getString(R.string.api_key).concat("://online");
		}
	}

	public void addToSaveOfflineSet(ArrayList<TourOrPoi> elements) {
		// Loads the current set, adds the ids and rewrites the whole file as a JSON array; the set
		// drops duplicates, and the order in the file follows HashSet iteration.
		HashSet<String> offlineSet = getSaveOfflineSet();
		for (TourOrPoi top : elements) {
			offlineSet.add(top.getId());
		}
		try {
			// MODE_PRIVATE truncates the file, so the array written here replaces the previous
			// contents.
			FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String s : offlineSet) {
				gson.toJson(s, String.class, writer);
			}
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same rewrite as the list version, for a single id.
	 */
	public void addToSaveOfflineSet(String id) {
		HashSet<String> offlineSet = getSaveOfflineSet();
		offlineSet.add(id);

		try {
			FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String s : offlineSet) {
				gson.toJson(s, String.class, writer);
			}
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void removeFromSaveOfflineSet(TourOrPoi top) {
		HashSet<String> offlineSet = getSaveOfflineSet();

		// The file is only rewritten when the id was present, so removing an unknown object causes
		// no file write.
		if (offlineSet.contains(top.getId())) {
			offlineSet.remove(top.getId());

			try {
				FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
				Gson gson = new Gson();
				writer.beginArray();
				for (String s : offlineSet) {
					gson.toJson(s, String.class, writer);
				}
				writer.endArray();
				writer.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the JSON array written by addToSaveOfflineSet; a missing file yields an empty set.
	 */
	public HashSet<String> getSaveOfflineSet() {
		HashSet<String> offlineSet = new HashSet<String>();

		try {
			JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput("saveOfflineSet")));
			Gson gson = new Gson();

			reader.beginArray();
			while (reader.hasNext()) {
				String id = gson.fromJson(reader, String.class);
				offlineSet.add(id);
			}
			reader.endArray();
			reader.close();
		} catch (IOException e) {
			Log.d(this.getClass(), "no offline-set found.");
			offlineSet = new HashSet<String>();
		}

		return offlineSet;
	}

	public boolean deleteSaveOfflineSet() {
		// Deletes the file directly; the next getSaveOfflineSet call then returns an empty set.
		File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + "saveOfflineSet");

		return f.delete();
	}

	/**
	 * Need to check if preloadtree was preloaded already..
	 * 
	 * @return
	 */
	public ArrayList<Region> getRegionTree() {

		// If the preloader is still running it is raised to top priority and joined for at most 5
		// seconds, so its result can be used instead of parsing the file twice.
		if (this.regionTreePreLoaderThread != null && regionTreePreLoaderThread.isAlive()) {
			try {
				regionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				regionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e1) {
				regionTree = null;
				e1.printStackTrace();
			}
		}

		// Still null after the wait means the preloader failed or was never started, so the tree
		// is parsed here on the caller's thread.
		if (regionTree == null) {
			try {

				JsonReader reader;

				try {
					Log.e(this.getClass(), "lookin for " + getRegionTreeFilename());
					// A downloaded tree in internal storage wins over the tree bundled in the
					// ApiCache assets.
					reader = new JsonReader(new InputStreamReader(context.openFileInput(getRegionTreeFilename())));
				} catch (FileNotFoundException e) {
					reader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
							"ApiCache/" + getRegionTreeFilename() + ".gz.ogg"))));
				}

				ArrayList<Region> regionTree = new ArrayList<Region>();
				Gson gson = new Gson();
				reader.beginArray();
				while (reader.hasNext()) {
					Region region = gson.fromJson(reader, Region.class);
					regionTree.add(region);
				}
				reader.endArray();
				reader.close();

				// The field is assigned only once the whole array is parsed, so other threads
				// never see a half-filled list.
				this.regionTree = new ArrayList<Region>(regionTree);
			} catch (Exception e) {
				e.printStackTrace();
				this.regionTree = null;
				context.deleteFile(getRegionTreeFilename());
			}
		}

		return regionTree;
	}

	public void cleanUpRegionTree(List<Region> regionTree, List<Region> optionalListForSingleRegions) {
		// Walks three levels (top regions, their children, grandchildren), removing null nodes and
		// nodes without a child list at the first two levels and marking the kept ones unchecked.
		Map<String, Region> oidToRegionMap = new HashMap<String, Region>();

		for (Iterator<Region> iterator = regionTree.iterator(); iterator.hasNext();) {
			Region country = iterator.next();

			if (country == null || country.getRegion() == null) {
				iterator.remove();
				continue;
			}

			country.setCheckedContent(false);

			for (Iterator<Region> it = country.getRegion().iterator(); it.hasNext();) {
				Region province = it.next();

				if (province == null || province.getRegion() == null) {
					it.remove();
					continue;
				}

				province.setCheckedContent(false);
				ArrayList<Region> subRegions = province.getRegion();

				for (int i = 0; i < subRegions.size(); i++) {
					Region r = subRegions.get(i);
					if (r != null) {
						// A grandchild whose id was seen before is replaced by the first instance,
						// so a region listed under several parents is one shared object and
						// checking it shows everywhere.
						if (oidToRegionMap.containsKey(r.getId())) {
							subRegions.set(i, oidToRegionMap.get(r.getId()));
						} else {
							r.setCheckedContent(false);
							oidToRegionMap.put(r.getId(), r);
						}
					}
				}
			}
		}

		// When given, the list is refilled with each distinct grandchild once, sorted
		// alphabetically; its old contents are discarded.
		if (optionalListForSingleRegions != null) {
			optionalListForSingleRegions.clear();
			optionalListForSingleRegions.addAll(oidToRegionMap.values());
			Collections.sort(optionalListForSingleRegions, new RegionAlphabetComparator());
		}
	}

	public boolean updateAndSaveRegionTree() {
		boolean success = false;
		// The mode is an index into RegionType.values(); anything outside 0 to length-1 is logged
		// and nothing is downloaded.
		int regionTreeMode = AppProperties.getRegionTreeMode();

		if (regionTreeMode >= 0 && regionTreeMode < RegionType.values().length) {

			Region currentNode;

			try {
				// Writes into "regiontree-temp" so a failed download leaves the current tree file
				// untouched.
				FileOutputStream fos = context.openFileOutput("regiontree-temp", Context.MODE_PRIVATE);
				OutputStreamWriter fWriter = new OutputStreamWriter(fos);
				JsonWriter jWriter = new JsonWriter(fWriter);
				Gson gson = new Gson();
				jWriter.beginArray();

				// In RegionAll mode one tree is fetched for each RegionType from index 1 on;
				// otherwise only the tree for the configured type is fetched.
				if (RegionType.values()[regionTreeMode] == RegionType.RegionAll) {
					for (int i = 1; i < RegionType.values().length; i++) {
						currentNode = recieveRegionTreeFromWeb(String.format(regionTreeRequestUnformatted,
								RegionType.values()[i].getId()).concat(apiKey));
						// One failed territory aborts the whole update and returns false; the file
						// already stored is not replaced.
						if (currentNode == null) {
							Log.e(this.getClass(), "Error while updating regiontree. Received nulltree from webapi");
							jWriter.endArray();
							jWriter.close();
							return success;
						}
						gson.toJson(currentNode, Region.class, jWriter);

					}
				} else {
					currentNode = recieveRegionTreeFromWeb(String.format(regionTreeRequestUnformatted,
							RegionType.values()[regionTreeMode].getId()).concat(apiKey));
					if (currentNode == null) {
						Log.e(this.getClass(), "Error while updating regiontree. Received nulltree from webapi");
						jWriter.endArray();
						jWriter.close();
						return success;
					}
					gson.toJson(currentNode, Region.class, jWriter);
				}

				jWriter.endArray();
				jWriter.close();

				// Gives a running preloader up to 15 seconds to finish before the file it may be
				// reading is swapped.
				if (regionTreePreLoaderThread != null && regionTreePreLoaderThread.isAlive()) {
					try {
						regionTreePreLoaderThread.join(15000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				File newTree = new File(context.getFilesDir(), "regiontree-temp");
				String alt = getRegionTreeFilename();
				File oldTree = new File(context.getFilesDir(), alt);

				// Kontrolliere, ob Datei OK!
				if (regionTree == null && oldTree.exists()) {
					newTree.delete();
					return false;
				}
				
				// The old file is deleted first and the temp file renamed in its place; success
				// reflects only whether the rename worked.
				oldTree.delete();

				success = newTree.renameTo(oldTree);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(this.getClass(), "Error while updating regionTree...AlpBuilder set wrong regionTreeMode");
		}
		return success;
	}

	/**
	 * Removes the Arguments surrounded by square brackets and returns the rest
	 * of the url!
	 * 
	 * @param topicUrl
	 * @return
	 */
	public String buildRequestStringForThemenApp(String topicUrl) {

		// Example: "a/b/123[x=1][y=2]" gives nakedUrl "123[x=1][y=2]", category "123", and finally
		// "category/123?key=K&x=1&y=2", followed by lmf_d if a date is stored and proj if a
		// project id is set.
		String toTransform = new String(topicUrl);
		String nakedUrl = toTransform.substring(toTransform.lastIndexOf('/') + 1, toTransform.length());
		String toReturn = new String();

		int start = 0;
		// Without any '[' the whole last segment is the category id.
		int end = nakedUrl.indexOf('[');
		if (end == -1) {
			end = nakedUrl.length();
		}

		String cat = nakedUrl.substring(start, end);

		toReturn = toReturn.concat(cat);
		toReturn = toReturn.concat("?key=" + apiKey);

		// Reads the stored time of the last update of this category in the current language; null
		// if no file exists.
		String lastmodifiedString = getLastModified("lastmodified-" + getLanguage() + "-" + cat);

		String temp = new String(nakedUrl);
		// Each [..] pair becomes one query parameter in order; only the text between the brackets
		// is copied.
		while (temp.contains("[") && temp.contains("]")) {
			start = temp.indexOf('[');
			end = temp.indexOf(']');
			toReturn = toReturn.concat("&" + temp.substring(start + 1, end));
			temp = temp.substring(end + 1, temp.length());
		}

		if (lastmodifiedString != null) {
			toReturn = toReturn.concat("&lmf_d=" + lastmodifiedString);
		}
		if (projectId != null) {
			toReturn = toReturn.concat("&proj=" + projectId);
		}

		toReturn = "category/" + toReturn;

		return toReturn;
	}

	public HashSet<String> getRegionIdsOfCategory(String categoryOid, String[] filterSourceIds) {
		HashSet<String> regionsSet = new HashSet<String>();
		// Same file name scheme as cacheGsonsToInternalStorage, so it reads the category list
		// cached for the current language, or its bundled asset copy.
		String fname = "oids-" + getLanguage() + "-" + categoryOid;
		JsonReader jreader;
		Set<Integer> objectIndicators;
		try {
			try {
				jreader = new JsonReader(new InputStreamReader(context.openFileInput(fname)));
			} catch (FileNotFoundException e) {
				Log.e(this.getClass(), "FileNotFound - looking in ApiCache ... ");
				jreader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
						"ApiCache/" + fname + ".gz.ogg"))));
			}
			objectIndicators = null;
			// With source ids, filterOids returns the positions of objects whose sourceId matches,
			// and only those objects are scanned below.
			if (filterSourceIds != null && filterSourceIds.length > 0) {
				objectIndicators = filterOids(fname, null, filterSourceIds, null);
			}

			int i = 0;
			jreader.beginArray();
			while (jreader.hasNext()) {

				// Positions follow the array order of the file, so i must be increased on both the
				// skip path and the read path.
				if (objectIndicators != null && !objectIndicators.contains(i)) {
					jreader.skipValue();
					i++;
					continue;
				}
				boolean hasAttributesSection = true;
				jreader.beginObject();

				// Skips fields until "regions"; if the object ends first, hasAttributesSection
				// turns false and the object adds nothing.
				while (!jreader.nextName().equals("regions")) {
					jreader.skipValue();
					if (jreader.peek() == JsonToken.END_OBJECT) {
						hasAttributesSection = false;
						break;
					}
				}
				// Each string in the regions array is added; the set drops region ids shared by
				// several objects.
				if (hasAttributesSection) {
					jreader.beginArray();
					while (jreader.peek() != JsonToken.END_ARRAY) {
						String regionId = jreader.nextString();
						regionsSet.add(regionId);
					}
					jreader.endArray();

					// Remaining fields after the regions array are skipped so endObject finds the
					// reader at the object's end.
					while (jreader.peek() != JsonToken.END_OBJECT) {
						jreader.nextName();
						jreader.skipValue();
					}
				}
				jreader.endObject();
				i++;
			}
			jreader.endArray();

			jreader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			// A failed read returns null rather than a partial set.
			regionsSet = null;
		}

		return regionsSet;
	}

	@Deprecated
	public Set<Integer> recieveTourPositionsInArrayForRegion(String fname, String[] ids) throws IOException {

		Set<Integer> tourPositions;
		tourPositions = null;
		if (fname != null && ids != null) {
			tourPositions = new HashSet<Integer>();

			JsonReader jreader;
			try {
				jreader = new JsonReader(new InputStreamReader(context.openFileInput(fname)));
			} catch (FileNotFoundException e) {
				jreader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
						"ApiCache/" + fname + ".gz.ogg"))));
			}

			int i = 0;
			jreader.beginArray();
			while (jreader.hasNext()) {

				boolean hasAttributesSection = true;
				jreader.beginObject();

				while (!jreader.nextName().equals("regions")) {
					jreader.skipValue();
					if (jreader.peek() == JsonToken.END_OBJECT) {
						hasAttributesSection = false;
						break;
					}
				}
				if (hasAttributesSection) {
					jreader.beginArray();
					boolean added = false;
					while (jreader.peek() != JsonToken.END_ARRAY) {
						// After the first match the rest of the regions array is skipped, so each
						// object is tested at most until it matches once.
						if (!added) {
							String attributeToTest = jreader.nextString();
							for (int k = 0; k < ids.length; k++) {
								if (attributeToTest.equals(ids[k])) {
									tourPositions.add(i);
									added = true;
									break;
								}
							}
						} else {
							jreader.skipValue();
						}
					}
					jreader.endArray();

					while (jreader.peek() != JsonToken.END_OBJECT) {
						jreader.nextName();
						jreader.skipValue();
					}
				}
				jreader.endObject();
				i++;
			}
			jreader.endArray();

			jreader.close();
		}
		return tourPositions;
	}

	public Set<Integer> filterOids(String fname, String[] regionIds, String[] sourceIds, String[] objectIds)
			throws IOException {
		// Null is the "no filter" answer: with no file name or all three filter arrays null, no
		// positions are computed.
		if (fname == null || (regionIds == null && sourceIds == null && objectIds == null)) {
			return null;
		}

		// A filter counts only when its array is non-empty; with all three empty the set stays
		// empty, because no field is ever selected.
		boolean useRegionIds = regionIds != null && regionIds.length > 0;
		boolean useSourceIds = sourceIds != null && sourceIds.length > 0;
		boolean useObjectIds = objectIds != null && objectIds.length > 0;

		Set<Integer> tourPositions;
		try {
			tourPositions = new HashSet<Integer>();

			JsonReader jreader;
			try {
				jreader = new JsonReader(new InputStreamReader(context.openFileInput(fname)));
			} catch (FileNotFoundException e) {
				jreader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
						"ApiCache/" + fname + ".gz.ogg"))));
			}

			// i is the index of the object in the file's top-level array, the same index
			// getOidsElements and getRegionIdsOfCategory use to skip objects.
			int i = 0;
			jreader.beginArray();
			while (jreader.hasNext()) {
				jreader.beginObject();
				String attribute;
				// Stops at the first field that belongs to an active filter; since the reader
				// cannot go back, every other active filter is then looked for only in later
				// fields.
				while (true) {
					attribute = jreader.nextName();
					if ((attribute.equals("regions") && useRegionIds)
							|| (attribute.equals("sourceId") && useSourceIds) || (attribute.equals("id") && useObjectIds)) {
						break;
					}
					jreader.skipValue();
					if (jreader.peek() == JsonToken.END_OBJECT) {
						attribute = null;
						break;
					}
				}

				// An object is kept only if every active filter matches (logical AND); each branch
				// checks the first found field, then searches forward for the rest.
				if (attribute != null) {
					boolean added = false;

					// Example with sourceIds {"s1"} and regionIds {"r1"}: for
					// {"id":"a","sourceId":"s1","regions":["r1"]} "id" is skipped, "s1" matches,
					// "regions" is found next, "r1" matches and index 0 is stored.
					if (attribute.equals("sourceId")) {
						String sourceIdToMatch = jreader.nextString();
						for (int k = 0; k < sourceIds.length; k++) {
							if (sourceIds[k].equals(sourceIdToMatch)) {
								added = true;
								break;
							}
						}

						// added is reset so it ends true only if the later filters match as well.
						if (added && (useRegionIds || useObjectIds)) {
							added = false;
							while (true) {
								attribute = jreader.nextName();
								if ((attribute.equals("regions") && useRegionIds)
										|| (attribute.equals("id") && useObjectIds)) {
									break;
								}
								jreader.skipValue();
								if (jreader.peek() == JsonToken.END_OBJECT) {
									attribute = null;
									break;
								}
							}

							if (attribute != null) {
								if (attribute.equals("regions")) {
									jreader.beginArray();
									while (jreader.peek() != JsonToken.END_ARRAY) {
										if (!added) {
											String attributeToTest = jreader.nextString();
											for (int k = 0; k < regionIds.length; k++) {
												if (attributeToTest.equals(regionIds[k])) {
													// With object ids still to check, the position is
													// only stored once the id matches too.
													if (!useObjectIds) {
														tourPositions.add(i);
													}
													added = true;
													break;
												}
											}
										} else {
											jreader.skipValue();
										}
									}
									jreader.endArray();

									// Searches forward for "id"; if the object ends first,
									// attribute becomes null and added stays false.
									if (added && useObjectIds) {
										added = false;
										while (!attribute.equals("id")) {
											if (jreader.peek() == JsonToken.END_OBJECT) {
												attribute = null;
												break;
											}
											attribute = jreader.nextName();
											if (!attribute.equals("id")) {
												jreader.skipValue();
											}
										}

										if (attribute != null) {
											String objectIdToMatch = jreader.nextString();
											for (int k = 0; k < objectIds.length; k++) {
												if (objectIds[k].equals(objectIdToMatch)) {
													added = true;
													break;
												}
											}
										}
									}
								} else if (attribute.equals("id")) {
									String objectIdToMatch = jreader.nextString();
									for (int k = 0; k < objectIds.length; k++) {
										if (objectIds[k].equals(objectIdToMatch)) {
											added = true;
											break;
										}
									}

									// In this branch region ids are the last filter to check, so a
									// region match stores the position at once.
									if (added && useRegionIds) {
										added = false;
										while (true) {
											attribute = jreader.nextName();
											if (attribute.equals("regions")) {
												break;
											}
											jreader.skipValue();
											if (jreader.peek() == JsonToken.END_OBJECT) {
												attribute = null;
												break;
											}
										}

										if (attribute != null) {
											jreader.beginArray();
											while (jreader.peek() != JsonToken.END_ARRAY) {
												if (!added) {
													String attributeToTest = jreader.nextString();
													for (int k = 0; k < regionIds.length; k++) {
														if (attributeToTest.equals(regionIds[k])) {
															tourPositions.add(i);
															added = true;
															break;
														}
													}
												} else {
													jreader.skipValue();
												}
											}
											jreader.endArray();
										}
									}
								}
							}
						}
					} else if (attribute.equals("regions")) {
						// Regions came first in the object; with region ids as the only filter a
						// match stores the position at once.
						jreader.beginArray();
						while (jreader.peek() != JsonToken.END_ARRAY) {
							if (!added) {
								String attributeToTest = jreader.nextString();
								for (int k = 0; k < regionIds.length; k++) {
									if (attributeToTest.equals(regionIds[k])) {
										if (!useSourceIds && !useObjectIds) {
											tourPositions.add(i);
										}
										added = true;
										break;
									}
								}
							} else {
								jreader.skipValue();
							}
						}
						jreader.endArray();

						if (added && (useSourceIds || useObjectIds)) {
							added = false;
							// Advances until a sourceId or id field of an active filter, or the
							// object's end.
							while ((!attribute.equals("sourceId") || !useSourceIds)
									&& (!attribute.equals("id") || !useObjectIds)) {
								if (jreader.peek() == JsonToken.END_OBJECT) {
									attribute = null;
									break;
								}
								attribute = jreader.nextName();
								if ((attribute.equals("sourceId") && useSourceIds)
										|| (attribute.equals("id") && useObjectIds)) {
									break;
								}
								jreader.skipValue();
							}

							if (attribute != null) {
								if (attribute.equals("sourceId")) {
									String sourceIdToMatch = jreader.nextString();
									for (int k = 0; k < sourceIds.length; k++) {
										if (sourceIds[k].equals(sourceIdToMatch)) {
											added = true;
											break;
										}
									}

									if (added && useObjectIds) {
										added = false;
										while (!attribute.equals("id")) {
											if (jreader.peek() == JsonToken.END_OBJECT) {
												attribute = null;
												break;
											}
											attribute = jreader.nextName();
											if (!attribute.equals("id")) {
												jreader.skipValue();
											}
										}

										if (attribute != null) {
											String objectIdToMatch = jreader.nextString();
											for (int k = 0; k < objectIds.length; k++) {
												if (objectIds[k].equals(objectIdToMatch)) {
													added = true;
													break;
												}
											}
										}
									}
								} else if (attribute.equals("id")) {
									String objectIdToMatch = jreader.nextString();
									for (int k = 0; k < objectIds.length; k++) {
										if (objectIds[k].equals(objectIdToMatch)) {
											added = true;
											break;
										}
									}

									if (added && useSourceIds) {
										added = false;
										while (true) {
											attribute = jreader.nextName();
											if (attribute.equals("sourceId")) {
												break;
											}
											jreader.skipValue();
											if (jreader.peek() == JsonToken.END_OBJECT) {
												attribute = null;
												break;
											}
										}

										if (attribute != null) {
											String sourceIdToMatch = jreader.nextString();
											for (int k = 0; k < sourceIds.length; k++) {
												if (sourceIds[k].equals(sourceIdToMatch)) {
													added = true;
													break;
												}
											}
										}
									}
								}
							}
						}
					} else if (attribute.equals("id")) {
						// The object id came first in the object; the later checks follow the same
						// pattern for regions and sourceId.
						String objectIdToMatch = jreader.nextString();
						for (int k = 0; k < objectIds.length; k++) {
							if (objectIds[k].equals(objectIdToMatch)) {
								added = true;
								break;
							}
						}

						if (added && (useRegionIds || useSourceIds)) {
							added = false;
							while (true) {
								attribute = jreader.nextName();
								if ((attribute.equals("regions") && useRegionIds)
										|| (attribute.equals("sourceId") && useSourceIds)) {
									break;
								}
								jreader.skipValue();
								if (jreader.peek() == JsonToken.END_OBJECT) {
									attribute = null;
									break;
								}
							}

							if (attribute != null) {
								if (attribute.equals("regions")) {
									jreader.beginArray();
									while (jreader.peek() != JsonToken.END_ARRAY) {
										if (!added) {
											String attributeToTest = jreader.nextString();
											for (int k = 0; k < regionIds.length; k++) {
												if (attributeToTest.equals(regionIds[k])) {
													tourPositions.add(i);
													added = true;
													break;
												}
											}
										} else {
											jreader.skipValue();
										}
									}
									jreader.endArray();

									if (added && useSourceIds) {
										added = false;
										while (true) {
											attribute = jreader.nextName();
											if (attribute.equals("sourceId")) {
												break;
											}
											jreader.skipValue();
											if (jreader.peek() == JsonToken.END_OBJECT) {
												attribute = null;
												break;
											}
										}

										if (attribute != null) {
											String sourceIdToMatch = jreader.nextString();
											for (int k = 0; k < sourceIds.length; k++) {
												if (sourceIds[k].equals(sourceIdToMatch)) {
													added = true;
													break;
												}
											}
										}
									}
								} else if (attribute.equals("sourceId")) {
									String sourceIdToMatch = jreader.nextString();
									for (int k = 0; k < sourceIds.length; k++) {
										if (sourceIds[k].equals(sourceIdToMatch)) {
											added = true;
											break;
										}
									}

									if (added && useRegionIds) {
										added = false;
										while (true) {
											attribute = jreader.nextName();
											if (attribute.equals("regions")) {
												break;
											}
											jreader.skipValue();
											if (jreader.peek() == JsonToken.END_OBJECT) {
												attribute = null;
												break;
											}
										}

										if (attribute != null) {
											jreader.beginArray();
											while (jreader.peek() != JsonToken.END_ARRAY) {
												if (!added) {
													String attributeToTest = jreader.nextString();
													for (int k = 0; k < regionIds.length; k++) {
														if (attributeToTest.equals(regionIds[k])) {
															tourPositions.add(i);
															added = true;
															break;
														}
													}
												} else {
													jreader.skipValue();
												}
											}
											jreader.endArray();
										}
									}
								}
							}
						}
					}

					// Stores the position when the last check left added true; positions already
					// stored above are absorbed by the set.
					if (added) {
						tourPositions.add(i);
					}
				}

				// Branches may stop partway through an object, so the remaining fields are skipped
				// before endObject.
				while (jreader.peek() != JsonToken.END_OBJECT) {
					jreader.nextName();
					jreader.skipValue();
				}

				jreader.endObject();
				i++;
			}
			jreader.endArray();

			jreader.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure yields null instead of a set.
			tourPositions = null;
		}

		return tourPositions;
	}

	/**
	 * Reads a JSON array of TourOrPoi from a private file; any error is thrown to the caller.
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromInternalStorage(String filename) throws Exception {

		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();

		JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		Gson gson = new Gson();

		reader.beginArray();
		while (reader.hasNext()) {
			TourOrPoi tour = gson.fromJson(reader, TourOrPoi.class);

			// Entries without a title are dropped unless language fallback is on.
			if (language_fallback || (tour.getTitle() != null && !tour.getTitle().equals(""))) {
				elements.add(tour);
			}

		}
		reader.endArray();
		reader.close();
		return elements;
	}

	public ArrayList<TourOrPoi> recieveMerkzettelListElements() {

		ArrayList<TourOrPoi> listElements = null;
		try {
			// Any failure, a missing file included, gives an empty list, so callers never get
			// null.
			listElements = receiveGsonsFromInternalStorage("oids-merkzettel");
		} catch (Exception e) {
			listElements = new ArrayList<TourOrPoi>();
		}
		return listElements;
	}

	/**
	 * Tries the current language first, then each other allowed language in the order of the
	 * resource list; the first readable file wins.
	 */
	public DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String objectId) throws Exception {

		String currentLanguage = getLanguage();
		DetailedTourOrPoi tour = receiveDetailedGsonFromInternalStorage(objectId, currentLanguage);

		if (tour == null) {

			String[] languages_array = allowed_content_language.split(",");

			for (int i = 0; i < languages_array.length; i++) {
				String language = languages_array[i];
				if (!language.equals(currentLanguage)) {
					tour = receiveDetailedGsonFromInternalStorage(objectId, language);
					if (tour != null) {
						break;
					}
				}
			}
		}

		// Reached when no language had a readable file; an IOException is thrown instead of
		// returning null.
		if (tour == null) {
			String error = "Gson returned null. DetailData was found in InternalStorage, but its broken.";
			Log.e(this.getClass(), error);
			throw new IOException(error);
		}

		return tour;
	}

	/**
	 * Reads "details-<language>-<id>"; a missing file or I/O error is printed and null returned.
	 */
	private DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String objectId, String language) {
		Log.i(this.getClass(), "Loading detailed data from cache. Language: " + language);
		DetailedTourOrPoi tour = null;
		String filename = "details-" + language + "-" + objectId;
		try {

			FileInputStream fis = context.openFileInput(filename);
			JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));

			Gson gson = new Gson();
			tour = gson.fromJson(reader, DetailedTourOrPoi.class);

			reader.close();
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return tour;
	}

	/**
	 * Throws when the file cannot be read or Gson returns null, e.g. for an empty file.
	 */
	public GPXTrack receiveGPXGsonFromFile(File file) throws Exception {

		FileInputStream fis = new FileInputStream(file);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));

		Gson gson = new Gson();
		GPXTrack tour = gson.fromJson(reader, GPXTrack.class);

		reader.close();
		fis.close();

		if (tour == null) {
			String error = "Gson returned null. GPXTrack was found, but its broken.";
			Log.e(this.getClass(), error);
			throw new IOException(error);
		}

		return tour;
	}

	public void cacheGPXTrackToFile(DetailedTourOrPoi track, File file) throws Exception {

		// Deleting first means the file is written fresh rather than over old content.
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos = new FileOutputStream(file);
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

		GsonBuilder gsonbuilder = new GsonBuilder();
		// Allows NaN and infinite values in track data to be written; plain Gson throws on them.
		gsonbuilder.serializeSpecialFloatingPointValues();
		Gson gson = gsonbuilder.create();

		// The runtime type decides which class Gson serialises, so GPXTrack fields are written for
		// tracks.
		if (track instanceof GPXTrack) {
			gson.toJson(track, GPXTrack.class, writer);
		} else {
			gson.toJson(track, DetailedTourOrPoi.class, writer);
		}

		writer.close();
		fos.close();
	}

	/**
	 * True if any character is a letter.
	 */
	private boolean stringContainsLetters(String string) {
		if (string == null || string.length() == 0) {
			return false;
		}
		for (int i = 0; i < string.length(); i++) {
			if (Character.isLetter(string.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	// id-liste getrennt mit kommas
	public Set<DetailedTourOrPoi> receiveDetailedTourOrPoisFromWeb(String idListe) {

		Set<DetailedTourOrPoi> elements = new HashSet<DetailedTourOrPoi>();

		// Lists holding any letter are not sent; numeric ids separated by commas pass.
		if (!stringContainsLetters(idListe)) {

			String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key=" + apiKey;
			InputStream is = getFromWeb(request);

			if (is != null) {
				JsonReader reader;
				try {
					reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
					Gson gson = new Gson();
					// Expects one top-level object whose first field is the array of objects; each
					// entry is turned into a DetailedTourOrPoi by transform.
					reader.beginObject();
					reader.nextName();
					reader.beginArray();
					while (reader.hasNext()) {
						DetailedWebTourOrPoi tourOrPoi = gson.fromJson(reader, DetailedWebTourOrPoi.class);
						if (language_fallback
								|| (tourOrPoi.getTitle() != null && !tourOrPoi.getTitle().equals(""))) {

							elements.add(tourOrPoi.transform());
						}
					}
					reader.endArray();
					reader.endObject();
					reader.close();
					is.close();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					Log.v(this.getClass(), "receiveDetailedTourORPoisFromWeb: no json format");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(this.getClass(), "catched Exception in receiveDetailedTourOrPoisFromWeb()");
				}
			} else {
				Log.d(this.getClass(), "receiveDetailedTourORPoisFromWeb: request failed");
			}

		}

		return elements;

	}

	// id-liste getrennt mit kommas
	public Set<TourOrPoi> getFullDataGsonsFromWeb(String idListe) {

		// The verbose request fills in all fields; getMinimalDataGsonsFromWeb asks for the short
		// form of the same ids.
		String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key=" + apiKey;
		return recieveTourOrPoisFromWeb(request);
	}

	public Set<TourOrPoi> getMinimalDataGsonsFromWeb(String idListe) {
		String request = "/oois/" + idListe + "?display=minimal&categoryHandling=fallback&key=" + apiKey;
		return recieveTourOrPoisFromWeb(request);
	}

	private Set<TourOrPoi> recieveTourOrPoisFromWeb(String request) {

		// Unlike receiveDetailedTourOrPoisFromWeb, every named array in the top-level object is
		// read, and a failed request gives an empty set, never null.
		InputStream is = getFromWeb(request);

		Set<TourOrPoi> elements = new HashSet<TourOrPoi>();

		if (is != null) {

			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

				Gson gson = new Gson();

				reader.beginObject();

				// Loops while the next token is a field name, so answers grouped into several
				// arrays are merged into one set.
				while (reader.peek() == JsonToken.NAME) {
					reader.nextName();
					reader.beginArray();
					while (reader.hasNext()) {
						WebTourOrPoi tourOrPoi = gson.fromJson(reader, WebTourOrPoi.class);
						if (language_fallback
								|| (tourOrPoi.getTitle() != null && !tourOrPoi.getTitle().equals(""))) {

							elements.add(tourOrPoi.transform());
						}
					}
					reader.endArray();
				}
				reader.endObject();
				// Closing the stream also shuts the HTTP client down through releaseOnClose.
				reader.close();
				is.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.v(this.getClass(), "recieveTourOrPoisFromWeb: no json format");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(this.getClass(), "Error - Exception catched");
			}
		} else {
			Log.d(this.getClass(), "recieveTourOrPoisFromWeb: Request failed");
		}
		return elements;
	}

	public void cacheGsonsToInternalStorage(String categoryId, ArrayList<TourOrPoi> array) {

		try {
			String filename;
			// The saved list is stored without a language; categories get "oids-<language>-<id>".
			if (categoryId.equals("merkzettel")) {
				filename = "oids-" + categoryId;
			} else
				filename = "oids-" + getLanguage() + "-" + categoryId;

			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

			Gson gson = new Gson();

			Type listType = new TypeToken<ArrayList<TourOrPoi>>() {
			}.getType();
			gson.toJson(array, listType, writer);

			writer.close();
			fos.close();

			// Writing a list also stamps "lastmodified-<language>-<id>", so the next update only
			// asks for newer objects.
			writeLastModifiedToInternalStorage(categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores one object as "details-<language>-<id>", the name the detail loader looks for first.
	 */
	public void cacheDetailedGsonToInternalStorage(String objectId, int modus, DetailedTourOrPoi tourOrPoi) {
		try {
			FileOutputStream fos = context.openFileOutput("details-" + getLanguage() + "-" + objectId, modus);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

			Gson gson = new Gson();

			gson.toJson(tourOrPoi, DetailedTourOrPoi.class, writer);

			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeDetailedGsonFromInternalStorage(String objectId) {
		// Only the copy for the current language is deleted; copies stored under other languages
		// remain.
		File f = context.getFileStreamPath("details-" + getLanguage() + "-" + objectId);
		if (f != null) {
			f.delete();
		}
	}

	public void cacheDetailedGsonsToInternalStorage(Set<DetailedTourOrPoi> elements, int modus) {
		for (DetailedTourOrPoi tourOrPoi : elements) {
			cacheDetailedGsonToInternalStorage(tourOrPoi.getId(), Context.MODE_PRIVATE, tourOrPoi);
		}

	}

	/**
	 * Generische Methode, die eine http-Anfrage schickt und versucht, zurueck
	 * zu geben
	 * 
	 * @param request
	 *            ein String, der als Saltuskey entweder zu den APIURLs oder
	 *            Testurls passt
	 * @return ein InputStream
	 */
	private InputStream getFromWeb(String request) {

		// Prefixes host and project id and adds the language; the caller owns and must close the
		// returned stream.
		request = setLanguageInRequest(request);
		String requestString = hostUrl + projectId + request;
		Log.d(this.getClass(), "getFromWeb: RequestString: " + requestString);
		return loadStreamFromWebRequest(requestString);
	}

	private InputStream getFromWebWithoutProjectId(String request) {
		request = setLanguageInRequest(request);
		// Removing "/project/" leaves the plain API root, used for region trees.
		String requestString = hostUrl.replace("/project/", "") + request;
		Log.d(this.getClass(), "getFromWeb: RequestString: " + requestString);
		return loadStreamFromWebRequest(requestString);
	}

	/**
	 * Returns the response body as a stream tied to the client, or null after any failure.
	 */
	private InputStream loadStreamFromWebRequest(String requestString) {
		HttpGet httpget = new HttpGet(ServerSetting.apply(requestString));
		httpget.addHeader(headerType, header);
		httpget.addHeader(USER_AGENT_HEADER_TYPE, getUserAgentHeaderValue());

		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				// The client is not shut down here; closing the returned stream does that.
				return releaseOnClose(entity.getContent(), httpclient);
			}
		} catch (UnknownHostException e) {
			Log.d(this.getClass(), "getStreamFromWebRequest: UnknownHostException catched");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on failure or empty body; the client is shut down at once because no stream will
		// own it.
		httpclient.getConnectionManager().shutdown();
		return null;
	}

	/**
	 * Wraps the stream so that closing it also shuts down the client's connection manager, even if
	 * closing the stream throws.
	 */
	public static InputStream releaseOnClose(InputStream in, final DefaultHttpClient httpclient) {
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		};
	}

	/**
	 * 
	 * @param searchString
	 * @param cattegoryIdentifier
	 *            optinal category id -> can be null
	 */
	public ArrayList<String> searchOnWeb(String searchString, String cattegoryIdentifier) {

		ArrayList<String> ids = new ArrayList<String>();

		try {

			String request = "/search";
			// With a category id the search is limited to that category.
			if (cattegoryIdentifier != null) {
				request = request.concat("/" + cattegoryIdentifier);
			}
			// A null search string is appended as the text "null" instead of being encoded.
			request = request.concat("?q="
					+ (searchString != null ? URLEncoder.encode(searchString, "UTF-8") : searchString));

			InputStream is = getFromWeb(request);

			if (is != null) {
				JsonReader reader;
				reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

				// Each hit object must hold exactly one field, its id; any other shape throws, and
				// the catch returns the ids read so far.
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					reader.nextName();
					String id = reader.nextString();
					ids.add(id);
					reader.endObject();
				}
				reader.endArray();
				reader.endObject();

				reader.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ids;
	}
/**
 * Callback from updateCategoryOids that receives the objects just downloaded.
 */
public interface UpdateListener {
	public void onCategoryUpdateDone(Set<TourOrPoi> updatedElements);
}
	/**
	 * Throws when the file is missing or unreadable, which getRegionDescription uses to decide to
	 * fetch from the web.
	 */
	public RegionDescription getRegionDescriptionFromInternalStorage(String regionId) throws Exception {

		String filename = "regionDesc-" + getLanguage() + "-" + regionId;
		FileInputStream fis = context.openFileInput(filename);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));

		Gson gson = new Gson();

		RegionDescription regionDesc = gson.fromJson(reader, RegionDescription.class);

		reader.close();
		fis.close();

		return regionDesc;

	}
	/**
	 * Region descriptions use their own path without the project id; the language is added like
	 * for any other request.
	 */
	public RegionDescription getRegionDescriptionFromWeb(String regionId) {
		String httpRequest = "http://www.outdooractive.com/api/region/" + regionId
				+ "?fallback=true&key=" + apiKey;
		httpRequest = setLanguageInRequest(httpRequest);
		InputStream strm = loadStreamFromWebRequest(httpRequest);
		return readJsonFromStream(strm, RegionDescription.class);
	}
	private void cacheRegionDescriptionToInternalStorage(String regionId, RegionDescription regionDesc) {
		try {
			FileOutputStream fos = context.openFileOutput(
					"regionDesc-" + getLanguage() + "-" + regionId, Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

			Gson gson = new Gson();

			gson.toJson(regionDesc, RegionDescription.class, writer);

			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Storage first; on any exception the web copy is fetched and, if not null, cached for the
	 * next call.
	 */
	public RegionDescription getRegionDescription(String regionId) {
		RegionDescription regionDesc = null;
		try {
			regionDesc = getRegionDescriptionFromInternalStorage(regionId);

		} catch (Exception e) {
			e.printStackTrace();

			// loading failed -> get it from web,
			// cache it in internal storage and return it
			regionDesc = getRegionDescriptionFromWeb(regionId);
			if (regionDesc != null) {
				cacheRegionDescriptionToInternalStorage(regionId, regionDesc);
			}

		}

		return regionDesc;
	}
	/**
	 * Always fetches from the web and overwrites the stored menu only when the download parsed.
	 */
	public void updateAndSaveDynamicMenu(String menuIdentifier) {
		Log.i(this.getClass(), "Updating dynamic menu " + menuIdentifier + " ...");
		DynamicMenu menu = this.getDynamicMenuFromWeb(menuIdentifier);
		if (menu != null)
			cacheDynamicMenuToInternalStorage(menuIdentifier, menu);
	}
	/**
	 * Storage first, web only when nothing is stored; a web result is then cached.
	 */
	public DynamicMenu loadDynamicMenu(String menuIdentifier) {
		DynamicMenu result = getDynamicMenuFromInternalStorage(menuIdentifier);
		if (result != null) {
			Log.i(this.getClass(), "took dynamic menu from internal storage");
		} else {
			result = getDynamicMenuFromWeb(menuIdentifier);
			if (result != null) {
				Log.i(this.getClass(), "took dynamic menu loaded from web");
				this.cacheDynamicMenuToInternalStorage(menuIdentifier, result);
			}
		}
		return result;
	}
	private DynamicMenu getDynamicMenuFromWeb(String menuIdentifier) {
		// URL parts: bundle id, platform, menu identifier, language.
		String httpRequest = "http://mobileapps.outdooractive.com/" + "dynamic/menu/";
		httpRequest += context.getString(R.string.bundle_id) + "/";
		httpRequest += "android/";
		httpRequest += menuIdentifier + "/";
		httpRequest += getLanguage();
		InputStream strm = loadStreamFromWebRequest(httpRequest);
		return readJsonFromStream(strm, DynamicMenu.class);
	}
	/**
	 * File name "dynamicmenus-<menu>-<language>"; any read failure is logged and null returned.
	 */
	private DynamicMenu getDynamicMenuFromInternalStorage(String menuIdentifier) {
		String filename = "dynamicmenus-";
		filename += menuIdentifier + "-";
		filename += getLanguage();
		DynamicMenu result = null;
		try {
			FileInputStream fis = context.openFileInput(filename);
			JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
			Gson gson = new Gson();
			result = gson.fromJson(reader, DynamicMenu.class);
			reader.close();
			fis.close();
			// An empty or unparsable file counts as a read error, so loadDynamicMenu falls back to
			// the web.
			if (result == null) {
				String error = "error while reading content of " + filename;
				throw new IOException(error);
			}
		} catch (FileNotFoundException e) {
			Log.e(this.getClass(), filename + " not found in internal storage");
		} catch (UnsupportedEncodingException e) {
			String error = "content of " + filename + " could not be encoded";
			Log.e(this.getClass(), error);
		} catch (IOException e) {
			String error = "error while reading content of " + filename;
			Log.e(this.getClass(), error);
		}
		return result;
	}
	private void cacheDynamicMenuToInternalStorage(String menuIdentifier, DynamicMenu menu) {
		Log.d(this.getClass(), "writing dynamic menu to internal storage");
		String filename = "dynamicmenus-";
		filename += menuIdentifier + "-";
		filename += getLanguage();
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(menu, DynamicMenu.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when the request or parsing fails.
	 */
	public ProjectConfiguration.VersionInfo getVersionInfoFromWeb() {
		InputStream strm = getFromWeb(versionRequest);
		ProjectConfiguration config = readJsonFromStream(strm, ProjectConfiguration.class);
		return (config != null) ? config.getVersionInfo() : null;
	}
	/**
	 * A null stream gives null; otherwise the stream is closed in every case, which also shuts its
	 * HTTP client down.
	 */
	private <T> T readJsonFromStream(InputStream strm, Class<T> cls) {
		T result = null;
		if (strm != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(strm, "UTF-8"));
				Gson gson = new Gson();
				result = gson.fromJson(reader, cls);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonIOException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} finally {
				try {
					strm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	/**
	 * Expects an object whose first field is an array of regions.
	 */
	private Region recieveRegionTreeFromWeb(String request) {
		InputStream is = getFromWebWithoutProjectId(request);

		Region currentNode = null;

		if (is != null) {

			try {
				Gson gson = new Gson();
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				// Each element overwrites currentNode, so the last region of the array is
				// returned.
				while (reader.hasNext()) {
					currentNode = gson.fromJson(reader, Region.class);
				}
				reader.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return currentNode;
	}
	/**
	 * Writes the given list of region trees to the internal storage.
	 * 
	 * @param regionTrees
	 * @param modus
	 */
	public void cacheRegionTreeToInternalStorage(ArrayList<Region> regionTrees, int modus) {

		// Writes to the same file name getRegionTree and preLoadRegionTree read.
		try {

			FileOutputStream fos = context.openFileOutput(getRegionTreeFilename(), modus);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

			Gson gson = new Gson();

			Type listType = new TypeToken<ArrayList<Region>>() {
			}.getType();
			gson.toJson(regionTrees, listType, writer);

			writer.close();
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * The name has a fixed "de" and the resource number, so it does not change with the device
	 * language.
	 */
	private String getRegionTreeFilename() {
		return "regiontree-de-" + Integer.toString(context.getResources().getInteger(R.integer.region_tree));
	}
	public boolean fileExistsInternalStorage(String filename) {
		return new File(context.getFilesDir(), filename).exists();
	}
	/**
	 * Example: "/ApiCache/x.gz.ogg/" becomes "ApiCache/x.gz.ogg"; the folder "ApiCache" is listed
	 * and searched for "x.gz.ogg".
	 */
	public boolean fileExistsAssets(String filename) {

		boolean containsFile = true;

		filename = new String(filename);

		if (filename.endsWith("/")) {
			filename = filename.substring(0, filename.length() - 1);
		}

		if (filename.startsWith("/")) {
			filename = filename.substring(1, filename.length());
		}

		// A name without '/' is looked up in the assets root.
		String directoryPath = filename.lastIndexOf("/") >= 0 ? filename.substring(0, filename.lastIndexOf("/")) : "";
		String filterString = filename.substring(filename.lastIndexOf("/") + 1, filename.length());

		try {
			String[] files = context.getAssets().list(directoryPath);

			// Only set false after list succeeded; an IOException also gives false.
			containsFile = false;

			for (int i = 0; i < files.length; i++) {
				if (files[i].equals(filterString)) {
					containsFile = true;
					break;
				}
			}
		} catch (IOException e) {
			containsFile = false;
			e.printStackTrace();
		}

		return containsFile;
	}
	public void preLoadRegionTree() {

		// Same load order as getRegionTree (internal file, then bundled asset) on a low-priority
		// thread, so start-up is not blocked.
		regionTreePreLoaderThread = new Thread(new Runnable() {
			public void run() {
				Log.e(this.getClass(), "Preloading regiontree");

				JsonReader reader;

				try {
					reader = new JsonReader(new InputStreamReader(context.openFileInput(getRegionTreeFilename())));
				} catch (Exception e) {
					try {
						Log.e(this.getClass(), "Didnt find regiontree in internal storage-> lookin in apicache");
						reader = new JsonReader(
								new InputStreamReader(new GZIPInputStream(context.getAssets().open(
										"ApiCache/" + getRegionTreeFilename() + ".gz.ogg"))));
						Log.e(this.getClass(), "found regiontree in apicache");
					} catch (Exception e1) {
						// If neither source opens, the stored file is deleted and the tree stays
						// null for getRegionTree to retry.
						context.deleteFile(getRegionTreeFilename());
						e1.printStackTrace();
						return;
					}
				}

				try {
					ArrayList<Region> regionTree = new ArrayList<Region>();
					Gson gson = new Gson();
					reader.beginArray();
					while (reader.hasNext()) {
						Region region = gson.fromJson(reader, Region.class);
						regionTree.add(region);
					}
					reader.endArray();
					reader.close();

					// The finished copy is published through the volatile field only after parsing
					// completes.
					OAApiV1.this.regionTree = new ArrayList<Region>(regionTree);

				} catch (Exception e) {
					context.deleteFile(getRegionTreeFilename());
					e.printStackTrace();
				}

			}
		});
		// Low priority leaves the UI thread free; getRegionTree raises it when it has to wait.
		regionTreePreLoaderThread.setPriority(Thread.MIN_PRIORITY);
		regionTreePreLoaderThread.start();
	}
	/**
	 * Updates the cached objects of a category and notifies the optional
	 * UpdateListener
	 * 
	 * @param categoryId
	 * @param treeType
	 * @param doAsync
	 * @param updateListener
	 * @return false if an asynchronous update is already running
	 */
	public boolean updateCategoryOids(final String categoryId, final CatTree.TreeType treeType, boolean doAsync,
			final UpdateListener updateListener) {

		// Stays true for synchronous runs; false only when an asynchronous run is refused.
		boolean started = true;

		Runnable updateCategoryOidsRunnable = new Runnable() {

			public void run() {

				// Updates are incremental: the last stored time limits the request to objects
				// changed since then.
				String lastModified = getLastModified("lastmodified-" + getLanguage() + "-" + categoryId);
				String[] requests = createObjectsRequestString(categoryId, treeType, lastModified);

				// No requests means the id list failed or had no changed objects, so nothing is
				// written and the listener is not called.
				if (requests == null || requests.length == 0) {
					Log.e(this.getClass(), "No category update necessary.");
					return;
				}

				Set<TourOrPoi> updateElements = new HashSet<TourOrPoi>();

				// Each batch of at most 20 ids is fetched and merged into one set; equal objects
				// from different batches count once.
				for (int j = 0; j < requests.length; j++) {

					Set<TourOrPoi> webElements = getFullDataGsonsFromWeb(requests[j]);
					if (webElements != null) {
						updateElements.addAll(webElements);
					}
					webElements.clear(); // free some memory

				}

				int debugUpdateSize = updateElements.size();

				if (updateElements != null && updateElements.size() > 0) {
					Log.v(this.getClass(), "updateCategory(): objects update length =  " + updateElements.size());

					try {

						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
						Gson gson = builder.create();

						// The merged list is written to "oids-temp" first, so the old file stays
						// readable until the rename.
						FileOutputStream fos = context.openFileOutput("oids-temp", Context.MODE_PRIVATE);
						OutputStreamWriter fWriter = new OutputStreamWriter(fos);
						JsonWriter jWriter = new JsonWriter(fWriter);

						JsonReader jReader;
						try {
							// The old list comes from internal storage, or the bundled asset if
							// none has been stored yet.
							jReader = new JsonReader(new InputStreamReader(context.openFileInput("oids-"
									+ getLanguage() + "-" + categoryId), "UTF-8"));
						} catch (Exception e) {
							try {

								jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets()
										.open("ApiCache/oids-" + getLanguage() + "-" + categoryId + APICACHE_FILE_EXTENSION)), "UTF-8"));
							} catch (Exception e1) {
								e1.printStackTrace();
								jReader = null;
							}
						}

						jWriter.beginArray();
						int debugCatSize = 0;
						int alreadyContained = 0;
						// Updated objects are written first, so they take the front of the array.
						for (TourOrPoi element : updateElements) {
							gson.toJson(element, TourOrPoi.class, jWriter);
							debugCatSize++;
						}

						if (jReader != null) {
							jReader.beginArray();
							while (jReader.hasNext()) {
								TourOrPoi tour = gson.fromJson(jReader, TourOrPoi.class);
								// Old entries equal to an updated one are left out; the fresh
								// version written above replaces them.
								if (!updateElements.contains(tour)) {
									debugCatSize++;
									gson.toJson(tour, TourOrPoi.class, jWriter);
								} else {
									alreadyContained++;
								}
							}
							jReader.endArray();
							jReader.close();
						}
						jWriter.endArray();
						jWriter.close();

						Log.e(this.getClass(), "NewCatSize = " + debugCatSize + " updateElementsSize = "
								+ debugUpdateSize + " and alreadyContained = " + alreadyContained);

						String filename = "oids-" + getLanguage() + "-" + categoryId;

						// The old file is deleted and the temp file renamed in its place.
						File old = new File(context.getFilesDir(), filename);
						old.delete();
						new File(context.getFilesDir(), "oids-temp").renameTo(old);
						Log.d(this.getClass(), "updateCategory(): all saved : update sucessful");

						// The new time is only stored after the merge, so a failed update is
						// retried from the previous time.
						writeLastModifiedToInternalStorage(categoryId);

						// The listener is only called when the app property allows it and one was
						// given.
						if (AppProperties.callDelegateAfterAsynchronousUpdates() && updateListener != null) {
							updateListener.onCategoryUpdateDone(updateElements);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					Log.d(this.getClass(), "updateCategory(): nothing saved: no update necessary");
				}
			}

		};

		// Only one asynchronous update runs at a time; a second call returns false and its request
		// is dropped.
		if (doAsync) {
			if (updateCategoryOidsThread != null && updateCategoryOidsThread.isAlive()) {
				started = false;
			} else {
				updateCategoryOidsThread = new Thread(updateCategoryOidsRunnable);
				updateCategoryOidsThread.setPriority(Thread.MIN_PRIORITY);
				updateCategoryOidsThread.start();
			}
		} else {
			updateCategoryOidsRunnable.run();
		}
		return started;
	}
	public String getLanguage() {

		// Uses the JVM default locale; when the allowed-language text does not contain it, "de" is
		// used.
		String lang = Locale.getDefault().getLanguage();
		Log.d(this.getClass(), "test language " + lang);

		if (!allowed_content_language.contains(lang)) {
			Log.d(this.getClass(), "getLanguage: takes de");
			lang = "de";
		} else {
			Log.d(this.getClass(), "getLanguage: takes allowed_content_language");
		}

		return lang;
	}
	/**
	 * In Android, the language is determined by the language of the locale. The
	 * locale - by default - is set at OS level andis stored inside the
	 * configuration. To get user friendly and translated information, we have
	 * to add the user preferred language into all api request. This method
	 * appends the current language to the request-string-
	 * 
	 * @param request
	 * @return
	 */
	private String setLanguageInRequest(String request) {

		String language = getLanguage();

		// Examples with language "en": "/version" gives "/version?lang=en"; "/x?key=k" gives
		// "/x?key=k&lang=en".
		if (request.indexOf('?') == -1) {
			// append language as first parameter
			request = request.concat("?lang=" + language);
		} else if (!request.contains("lang=")) {
			// append language as parameter
			request = request.concat("&lang=" + language);
		} else {
			// a language is already set, replace it
			int offset = request.indexOf("lang=");
			StringBuffer stringBuffer = new StringBuffer(request);
			// An existing value is replaced by the two characters after "lang=", e.g. "lang=de"
			// becomes "lang=en".
			stringBuffer.replace(offset + 5, offset + 7, language);
			request = stringBuffer.toString();
		}

		Log.d(this.getClass(), "setLanguageinRequest(): " + request);

		return request;
	}
	/**
	 * Deletes "<name>.gpx" and the folder "<name>.tour" in the tracks folder; errors are only
	 * printed.
	 */
	private void removeFromMyTracks(String filename) {
		try {
			File tracksDir = MyApplication.getTracksDirectory();

			if (tracksDir.exists()) {
				File file = new File(tracksDir, filename.concat(".gpx"));

				Log.e(this.getClass(), "Filename: " + file.getAbsolutePath());

				file.delete();

				File directory = new File(tracksDir, filename.concat(".tour"));

				FolderDeleter.deleteFolder(directory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Drawable getNextRandomSplashscreen() {
		try {
			String filter = "RandomSplash";
			// Candidates are the assets in AdditionalImages whose names start with "RandomSplash".
			final String[] files = context.getAssets().list("AdditionalImages");

			if (files != null && files.length > 0) {
				List<String> possibleFiles = new ArrayList<String>();
				int i;
				for (i = 0; i < files.length; i++) {
					if (files[i].startsWith(filter)) {
						possibleFiles.add(files[i]);
					}
				}
				if (possibleFiles.size() > 0) {
					SharedPreferences prefs = context.getSharedPreferences("ApplicationPreferences", 0);
					// Round robin through the candidates: with 3 files and a stored index of 3 the
					// index wraps to 0, 1 is stored and file 0 is shown.
					int nextIndex = prefs.getInt("NextSplashIndex", 0);
					if (nextIndex > possibleFiles.size() - 1) {
						nextIndex = 0;
					}

					// The next index is stored before the image loads, so a failed load still
					// moves the rotation on.
					prefs.edit().putInt("NextSplashIndex", nextIndex + 1).commit();
					return Drawable.createFromStream(
							context.getAssets().open("AdditionalImages/".concat(possibleFiles.get(nextIndex))), null);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	/**
	 * @param filename
	 * @param filterRegions
	 * @param filterSourceIds
	 * @param filterObjectIds
	 * @return
	 * @throws IOException
	 */
	public List<TourOrPoi> getOidsElements(String filename, String[] filterRegions, String[] filterSourceIds,
			String[] filterObjectIds) throws IOException {

		List<TourOrPoi> elements = new ArrayList<TourOrPoi>();

		JsonReader reader;

		Log.d(this.getClass(), "getCategoryElements(): filename: " + filename);

		try {
			// Internal storage first, then the gzipped asset; the asset open can throw, which
			// leaves the method with an IOException.
			reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			reader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets()
					.open("ApiCache/" + filename + APICACHE_FILE_EXTENSION)), "UTF-8"));
		}

		// filterOids opens the file a second time; null means no filter, an empty set means
		// nothing matched.
		Set<Integer> tourPositions = filterOids(filename, filterRegions, filterSourceIds, filterObjectIds);

		// Returns early and closes the reader when filters were given but matched nothing.
		if (tourPositions != null && tourPositions.size() == 0) {
			reader.close();
			return elements;
		}

		// Objects whose id is in the save-offline set are flagged as saved offline.
		HashSet<String> oidsSaveOffline = getSaveOfflineSet();

		GsonBuilder builder = new GsonBuilder();
		// The same custom adapter that updateCategoryOids uses to write the list reads its entries
		// here.
		builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
		Gson gson = builder.create();

		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {

			// Positions not in the filter set are skipped without parsing; i is still increased to
			// stay in step with filterOids.
			if (tourPositions != null && !tourPositions.contains(i)) {
				reader.skipValue();
				i++;
				continue;
			}

			TourOrPoi tour = gson.fromJson(reader, TourOrPoi.class);

			if (oidsSaveOffline.contains(tour.getId())) {
				tour.setSavedOffline(true);
			}
			elements.add(tour);
			i++;
		}
		reader.endArray();

		reader.close();

		return elements;
	}
}
