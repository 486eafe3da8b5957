/*
 * Replacement for the content, routing, community, tile and image servers the app calls, which
 * can't be reached here. This file holds the content server's data set: the region tree, the
 * category trees of tours, POIs and ski resorts, the top tips, the tours, POIs and ski resorts
 * themselves, the dynamic menu and the version record, and gives each object in the JSON forms
 * the app reads (verbose and minimal object data, list entries of the ApiCache).
 */
package de.mirorix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data set, built once in the constructor from the tables below. Ids: regions as in the
 * shipped region tree, tour categories 1000..1202, POI categories 2000..2102, ski resort
 * categories 3000..3002, top tips 4001/4002, sources 5001.., tours 10001.., POIs 20001.., ski
 * resorts 30001.., images 90001.. (elevation profiles 91001.., source favicons 90901..).
 */
final class ServerData {

	/** date of the ApiCache snapshot: objects modified later are fetched by the app's update */
	static final String SNAPSHOT = "2024-06-01T00:00:00Z";

	/** the one dynamic menu, served for whatever bundle id the app puts in the path */
	static final String MENU_ID = "topcontent";

	/** newest version code in the store; the app (versionCode 1) offers the update */
	static final int VERSION_CODE = 2;

	static final String TYPE_TOUR = "tour";
	static final String TYPE_POI = "poi";
	static final String TYPE_HUT = "hut";
	static final String TYPE_SKIRESORT = "skiresort";

	private static final String ICON_URL = "http://res.static.example/icons/vendor/%1$s/%1$s.geocontent.png";
	private static final String MEDIA_URL = "http://www.example.org/audio/%s.wav";
	private static final String VIDEO_URL = "http://www.example.org/video/%s.mp4";

	/** A node of the region tree. */
	static final class Region {
		final String mId;
		final String mName;
		final int mLevel;
		final String mBbox;
		final String mDescription;
		final Region mParent;
		final List<Region> mChildren = new ArrayList<Region>();

		Region(String id, String name, int level, String bbox, String description, Region parent) {
			mId = id;
			mName = name;
			mLevel = level;
			mBbox = bbox;
			mDescription = description;
			mParent = parent;
			if (parent != null) {
				parent.mChildren.add(this);
			}
		}

		/** the region and its parents, country first */
		List<Region> chain() {
			List<Region> chain = new ArrayList<Region>();
			for (Region r = this; r != null; r = r.mParent) {
				chain.add(0, r);
			}
			return chain;
		}
	}

	/** A node of a category tree; top tips are flat nodes with a tag. */
	static final class Category {
		final String mId;
		final String mName;
		final String mTag;
		final String mIcon;
		final Category mParent;
		final List<Category> mChildren = new ArrayList<Category>();

		Category(String id, String name, String tag, String icon, Category parent) {
			mId = id;
			mName = name;
			mTag = tag;
			mIcon = icon;
			mParent = parent;
			if (parent != null) {
				parent.mChildren.add(this);
			}
		}

		boolean isOrIsBelow(Category other) {
			for (Category c = this; c != null; c = c.mParent) {
				if (c == other) {
					return true;
				}
			}
			return false;
		}
	}

	/** A top tip: a named list of objects. */
	static final class TopTip {
		final String mId;
		final String mName;
		final String mTag;
		final List<String> mObjectIds;

		TopTip(String id, String name, String tag, List<String> objectIds) {
			mId = id;
			mName = name;
			mTag = tag;
			mObjectIds = objectIds;
		}
	}

	/** A tour, POI or ski resort. */
	static final class Item {
		final String mId;
		final String mType;
		final Category mCategory;
		final Region mRegion;
		final String mTitle;
		final long mLastModified;
		final JsonObject mVerbose;
		final String mSearchText;

		Item(String id, String type, Category category, Region region, String title, long lastModified,
				JsonObject verbose, String searchText) {
			mId = id;
			mType = type;
			mCategory = category;
			mRegion = region;
			mTitle = title;
			mLastModified = lastModified;
			mVerbose = verbose;
			mSearchText = searchText;
		}

		boolean isTour() {
			return TYPE_TOUR.equals(mType);
		}

		/** the object as answered with display=verbose */
		JsonObject verbose() {
			return mVerbose.deepCopy();
		}

		/** the object as answered with display=minimal: what a list needs, no texts, no track */
		JsonObject minimal() {
			JsonObject minimal = new JsonObject();
			for (String key : new String[] { "id", "frontendtype", "title", "category", "primaryImage", "geometry",
					"startingPoint", "time", "length", "rating", "ranking", "regions", "meta", "labels",
					"skiresort" }) {
				if (mVerbose.has(key) && !(key.equals("geometry") && isTour())) {
					minimal.add(key, mVerbose.get(key).deepCopy());
				}
			}
			return minimal;
		}

		/**
		 * The object as a list entry of the ApiCache ("oids-..." files): the fields and their order
		 * as the app's list model writes them (id first, sourceId before regions).
		 */
		JsonObject listEntry() {
			JsonObject entry = new JsonObject();
			double latitude;
			double longitude;
			if (isTour()) {
				JsonObject start = mVerbose.getAsJsonObject("startingPoint");
				latitude = start.get("lat").getAsDouble();
				longitude = start.get("lon").getAsDouble();
			} else {
				String[] lonLat = mVerbose.get("geometry").getAsString().split(",");
				latitude = Double.parseDouble(lonLat[1]);
				longitude = Double.parseDouble(lonLat[0]);
			}
			JsonObject source = mVerbose.getAsJsonObject("meta").getAsJsonObject("source");
			entry.addProperty("id", mId);
			entry.addProperty("title", mTitle);
			entry.addProperty("type", mType);
			entry.addProperty("latitude", latitude);
			entry.addProperty("longitude", longitude);
			entry.addProperty("length", isTour() ? mVerbose.get("length").getAsDouble() : 0);
			entry.addProperty("time", isTour() ? mVerbose.getAsJsonObject("time").get("min").getAsInt() : 0);
			entry.addProperty("difficulty",
					isTour() ? mVerbose.getAsJsonObject("rating").get("difficulty").getAsInt() : 0);
			entry.addProperty("ranking", isTour() ? mVerbose.get("ranking").getAsDouble() : 0);
			entry.addProperty("categoryid", mCategory.mId);
			entry.addProperty("iconName", mCategory.mIcon);
			entry.addProperty("imageid", mVerbose.getAsJsonObject("primaryImage").get("id").getAsString());
			entry.addProperty("favicon", source.getAsJsonObject("favicon").get("id").getAsString());
			entry.addProperty("sourceId", source.get("id").getAsString());
			entry.addProperty("top", mVerbose.getAsJsonObject("labels").get("top").getAsBoolean());
			JsonArray regions = new JsonArray();
			if (mRegion != null) {
				for (Region r : mRegion.chain()) {
					regions.add(r.mId);
				}
			}
			entry.add("regions", regions);
			if (!isTour() && mVerbose.has("skiresort")) {
				entry.add("skiresort", mVerbose.get("skiresort").deepCopy());
			}
			return entry;
		}

		String primaryImageId() {
			return mVerbose.getAsJsonObject("primaryImage").get("id").getAsString();
		}

		String text() {
			JsonElement text = mVerbose.has("shortText") ? mVerbose.get("shortText") : mVerbose.get("longText");
			return text == null ? "" : text.getAsString();
		}
	}

	final List<Region> mCountries = new ArrayList<Region>();
	final Map<String, Region> mRegions = new LinkedHashMap<String, Region>();
	final List<Category> mTourTree = new ArrayList<Category>();
	final List<Category> mPoiTree = new ArrayList<Category>();
	final List<Category> mSkiresortTree = new ArrayList<Category>();
	final Map<String, Category> mCategories = new LinkedHashMap<String, Category>();
	final List<TopTip> mTopTips = new ArrayList<TopTip>();
	final Map<String, Item> mItems = new LinkedHashMap<String, Item>();
	final Map<String, String[]> mSources = new LinkedHashMap<String, String[]>();

	private int mNextImageId = 90001;

	ServerData() {
		buildRegions();
		buildCategories();
		buildSources();
		buildTours();
		buildPois();
		buildSkiresorts();
		buildTopTips();
	}

	// ------------------------------------------------------------------ regions

	private void buildRegions() {
		Region de = region("1022089", "Deutschland", 1, "5.87,47.27,15.04,55.06", null,
				"Von den Alpen bis an Nord- und Ostsee: Wander-, Rad- und Wintergebiete in ganz Deutschland.");
		Region by = region("1022101", "Bayern", 2, "8.97,47.27,13.84,50.56", de,
				"Bayern reicht vom Allgäu über das Werdenfelser Land bis zum Bayerischen Wald und bietet Bergtouren, Seen und Skigebiete.");
		region("1022201", "Allgäu", 3, "9.75,47.27,10.95,48.07", by,
				"Sanfte Hügel im Vorland, schroffe Gipfel rund um Oberstdorf: das Allgäu ist Wander- und Skiregion zugleich.");
		region("1022202", "Oberbayern", 3, "10.75,47.39,13.1,49.1", by,
				"Zwischen Zugspitze, Walchensee und Chiemgau liegen die bekanntesten Hausberge der Münchner.");
		region("1022203", "Bayerischer Wald", 3, "12.2,48.5,13.84,49.4", by,
				"Deutschlands größtes zusammenhängendes Waldgebiet mit dem Großen Arber als höchstem Gipfel.");
		Region bw = region("1022102", "Baden-Württemberg", 2, "7.51,47.53,10.5,49.79", de,
				"Vom Schwarzwald bis an den Bodensee: Mittelgebirge, Weinberge und Radwege am Wasser.");
		region("1022204", "Schwarzwald", 3, "7.6,47.6,8.8,48.95", bw,
				"Dunkle Tannenwälder, Hochmoore und der Feldberg mit 1493 m als höchster Berg Baden-Württembergs.");
		region("1022205", "Bodensee", 3, "8.9,47.5,9.9,47.85", bw,
				"Der Bodensee verbindet Deutschland, Österreich und die Schweiz und ist rundum mit dem Rad zu erkunden.");
	}

	private Region region(String id, String name, int level, String bbox, Region parent, String description) {
		Region region = new Region(id, name, level, bbox, description, parent);
		mRegions.put(id, region);
		if (parent == null) {
			mCountries.add(region);
		}
		return region;
	}

	// ------------------------------------------------------------------ categories

	private void buildCategories() {
		Category wandern = category(mTourTree, "1000", "Wandern", null, null);
		category(mTourTree, "1001", "Bergtour", "bergtour", wandern);
		category(mTourTree, "1002", "Wanderung", "wanderung", wandern);
		Category rad = category(mTourTree, "1100", "Radfahren", null, null);
		category(mTourTree, "1101", "Mountainbike", "mountainbike", rad);
		category(mTourTree, "1102", "Radtour", "radtour", rad);
		Category winter = category(mTourTree, "1200", "Winter", null, null);
		category(mTourTree, "1201", "Skitour", "skitour", winter);
		category(mTourTree, "1202", "Schneeschuh", "schneeschuh", winter);

		Category gastro = category(mPoiTree, "2000", "Gastronomie", null, null);
		category(mPoiTree, "2001", "Hütte", "huette", gastro);
		category(mPoiTree, "2002", "Restaurant", "restaurant", gastro);
		Category natur = category(mPoiTree, "2100", "Natur", null, null);
		category(mPoiTree, "2101", "Gipfel", "gipfel", natur);
		category(mPoiTree, "2102", "See", "see", natur);

		Category ski = category(mSkiresortTree, "3000", "Skigebiete", null, null);
		category(mSkiresortTree, "3001", "Deutschland", "skigebiet", ski);
		category(mSkiresortTree, "3002", "Österreich", "skigebiet", ski);
	}

	private Category category(List<Category> tree, String id, String name, String icon, Category parent) {
		Category category = new Category(id, name, null, icon, parent);
		mCategories.put(id, category);
		if (parent == null) {
			tree.add(category);
		}
		return category;
	}

	// ------------------------------------------------------------------ sources

	private void buildSources() {
		// id, name, url, favicon image id
		mSources.put("5001", new String[] { "5001", "Redaktion Bergsommer Bayern", "http://www.example.org/bergsommer", "90901" });
		mSources.put("5002", new String[] { "5002", "Gästeinformation Schwarzwald und Bodensee", "http://www.example.org/schwarzwald", "90902" });
		mSources.put("5003", new String[] { "5003", "Tourismusbüro Bayerischer Wald", "http://www.example.org/bayerwald", "90903" });
		mSources.put("5004", new String[] { "5004", "Verbund der Bergbahnen", "http://www.example.org/bergbahnen", "90904" });
	}

	// ------------------------------------------------------------------ tours

	private void buildTours() {
		tour("10001", "1001", "1022201", "2024-03-14T09:30:00Z", "Nebelhorn-Gipfeltour von Oberstdorf")
				.source("5001", "Anna Berger").top().ranking(92).time(330).rating(3, 5, 4, 6, 6)
				.line(10.2794, 47.4097, 815, 10.2930, 47.4100, 828, 10.3050, 47.4160, 1100, 10.3160, 47.4190, 1400,
						10.3290, 47.4200, 1932, 10.3386, 47.4217, 2224)
				.text("Vom Ortskern Oberstdorf über die Seealpe und das Edmund-Probst-Haus auf den Nebelhorngipfel mit Blick auf über 400 Alpengipfel.",
						"Die klassische Tour auf Oberstdorfs Hausberg führt zunächst gemütlich zur Talstation und dann auf steilen Bergwegen über die Seealpe zum Edmund-Probst-Haus. Der letzte Anstieg zum Gipfel verlangt Trittsicherheit. Oben belohnt der berühmte Hundertgipfelblick.")
				.tourTexts("Marktplatz Oberstdorf (815 m)", "Nebelhorn (2224 m)",
						"Vom Marktplatz zur Nebelhornbahn, dem Wegweiser Seealpe folgen, über die Alpe zum Edmund-Probst-Haus und auf dem markierten Gipfelweg zum Kreuz.",
						"Über die B19 nach Oberstdorf.", "Parkhaus an der Nebelhornbahn (gebührenpflichtig).",
						"Mit der Bahn bis Oberstdorf, vom Bahnhof 10 Minuten zu Fuß.",
						"Abstieg mit der Nebelhornbahn spart die Knie.", "Feste Bergschuhe, Regenschutz, Sonnenschutz.",
						"Bei Gewitterneigung früh starten; der Gipfelgrat ist ausgesetzt.", "Bahnbetrieb nur von Mai bis Oktober und im Winter.")
				.properties("Gipfel", "Einkehrmöglichkeit", "Aussichtsreich").exposition("SS", "SW").risk("3")
				.pois("20005", true, "20001", false).profile().audio()
				.images("Gipfelkreuz am Nebelhorn", "Blick zum Hochvogel", "Aufstieg über die Seealpe").add();

		tour("10002", "1001", "1022202", "2024-02-20T14:10:00Z", "Herzogstand und Heimgarten Gratüberschreitung")
				.source("5001", "Thomas Huber").ranking(88).time(390).rating(3, 4, 4, 5, 6)
				.line(11.3363, 47.6005, 802, 11.3250, 47.6100, 1150, 11.3133, 47.6199, 1731, 11.2950, 47.6210, 1650,
						11.2756, 47.6206, 1791, 11.2900, 47.6050, 1100, 11.3100, 47.5990, 820)
				.text("Aussichtsreiche Gratwanderung über dem Walchensee vom Herzogstand zum Heimgarten.",
						"Vom Walchensee geht es auf dem Reitweg zum Herzogstandhaus und weiter zum Gipfel. Der anschließende Grat zum Heimgarten ist stellenweise mit Drahtseilen gesichert. Der Abstieg führt über die Ohlstädter Alm zurück zum See.")
				.tourTexts("Talstation Herzogstandbahn, Walchensee (802 m)", "Walchensee",
						"Reitweg zum Herzogstandhaus, Gipfelsteig zum Herzogstand, Gratweg zum Heimgarten, Abstieg zum Walchensee.",
						"Über Kochel am See zum Walchensee.", "Großparkplatz an der Herzogstandbahn.",
						"Bus 9608 ab Kochel bis Walchensee.", "Der Grat ist am schönsten im Morgenlicht.",
						"Bergschuhe, Trinkwasser für den ganzen Tag.", "Gratpassagen erfordern Schwindelfreiheit.", null)
				.properties("Gipfel", "Rundtour", "Einkehrmöglichkeit").exposition("SS", "SE", "SW").risk("3")
				.pois("20002", true, "20008", false).profile().audio()
				.images("Grat zwischen Herzogstand und Heimgarten", "Walchensee von oben").add();

		tour("10003", "1002", "1022201", "2023-10-05T08:00:00Z", "Breitachklamm-Runde")
				.source("5001", "Anna Berger").top().ranking(85).time(150).rating(1, 2, 1, 5, 5)
				.line(10.2486, 47.3980, 900, 10.2420, 47.3950, 880, 10.2316, 47.3908, 930, 10.2250, 47.3850, 1000,
						10.2400, 47.3880, 960, 10.2486, 47.3980, 900)
				.text("Durch die tiefste Felsschlucht Mitteleuropas und über die Walserschanz zurück.",
						"Auf Stegen und Galerien geht es durch die bis zu 150 m tiefe Breitachklamm. Nach der Klamm führt der Weg hinauf zur Walserschanz und über Wiesen zurück zum Ausgangspunkt.")
				.tourTexts("Parkplatz Breitachklamm, Tiefenbach (900 m)", "Parkplatz Breitachklamm",
						"Durch die Klamm zum oberen Ausgang, weiter zur Walserschanz und auf dem Höhenweg zurück.",
						"Von Oberstdorf Richtung Tiefenbach.", "Parkplatz am Klammeingang.",
						"Ortsbus Oberstdorf bis Breitachklamm.", "Im Winter ist die Klamm mit Eiszapfen besonders eindrucksvoll.",
						"Feste Schuhe, Jacke gegen Gischt.", null, "Eintritt in die Klamm wird an der Kasse erhoben.")
				.properties("Rundtour", "Familienfreundlich", "Einkehrmöglichkeit").pois("20003", true).profile()
				.images("Stege in der Breitachklamm", "Wasserfall in der Klamm").add();

		tour("10004", "1002", "1022204", "2024-07-12T16:45:00Z", "Feldberg-Steig")
				.source("5002", "Lena Wehrle").top().ranking(90).time(240).rating(2, 3, 2, 5, 5)
				.line(8.0047, 47.8603, 1270, 8.0040, 47.8741, 1493, 8.0200, 47.8740, 1380, 8.0350, 47.8690, 1113,
						8.0200, 47.8620, 1300, 8.0047, 47.8603, 1270)
				.text("Premiumweg über den höchsten Schwarzwaldgipfel und hinunter zum Feldsee.",
						"Vom Haus der Natur steigt der Weg zum Feldberggipfel mit Alpenblick an. Über den Seebuck geht es hinab zum eiszeitlichen Feldsee und durch den Bannwald zurück.")
				.tourTexts("Haus der Natur, Feldberg (1270 m)", "Haus der Natur, Feldberg",
						"Gipfelweg zum Feldberg, über den Seebuck zum Feldsee, Rückweg über den Karl-Egon-Weg.",
						"B317 bis Feldberg-Passhöhe.", "Großparkplatz Feldberg (gebührenpflichtig).",
						"Bus 7300 ab Bahnhof Bärental.", "Bei Föhn reicht der Blick bis zum Mont Blanc.",
						"Wanderschuhe, winddichte Jacke.", null, null)
				.properties("Gipfel", "Rundtour", "See").exposition("NN", "NE").risk("2")
				.pois("20004", true, "20007", true).profile()
				.images("Gipfelplateau des Feldbergs", "Feldsee im Herbst").add();

		tour("10005", "1002", "1022203", "2024-01-18T11:20:00Z", "Arber-Rundweg")
				.source("5003", "Josef Kern").ranking(79).time(180).rating(2, 3, 2, 4, 5)
				.line(13.1478, 49.1069, 1050, 13.1420, 49.1100, 1250, 13.1363, 49.1125, 1456, 13.1200, 49.1050, 1300,
						13.1250, 49.0980, 935, 13.1478, 49.1069, 1050)
				.text("Rundtour auf den König des Bayerischen Waldes und hinunter zum Großen Arbersee.",
						"Von der Talstation der Arber-Bergbahn führt der Weg durch Bergwald zum Gipfel mit seinen markanten Radarkuppeln. Der Abstieg geht am Arberseewand-Pfad vorbei zum Großen Arbersee.")
				.tourTexts("Talstation Arber-Bergbahn (1050 m)", "Talstation Arber-Bergbahn",
						"Aufstieg zum Gipfel, Abstieg zum Großen Arbersee, Rückweg auf dem Seeweg.",
						"B11 bis Bayerisch Eisenstein, weiter zum Brennes.", "Parkplatz an der Arber-Bergbahn.",
						"Igelbus ab Bayerisch Eisenstein.", "Ein Bad im Arbersee ist im Hochsommer erfrischend.",
						"Wanderschuhe.", null, null)
				.properties("Gipfel", "See", "Rundtour").pois("20006", true).profile()
				.images("Gipfel des Großen Arbers", "Großer Arbersee").add();

		tour("10006", "1102", "1022205", "2024-05-02T07:55:00Z", "Bodensee-Radweg: Lindau – Friedrichshafen")
				.source("5002", "Lena Wehrle").ranking(81).time(120).rating(1, 2, 1, 4, 5)
				.line(9.6848, 47.5460, 400, 9.6317, 47.5706, 400, 9.5800, 47.5850, 401, 9.5423, 47.5996, 400,
						9.4792, 47.6545, 402)
				.text("Flache Uferetappe von der Lindauer Insel bis zum Zeppelin-Museum in Friedrichshafen.",
						"Der Radweg führt fast immer in Seenähe durch Obstgärten und Uferorte wie Wasserburg und Langenargen. Zurück geht es bequem mit dem Schiff.")
				.tourTexts("Hafen Lindau (400 m)", "Hafen Friedrichshafen (400 m)",
						"Dem Bodensee-Radweg in westlicher Richtung folgen.", "A96 bis Lindau.",
						"Parkplätze am Inselbahnhof Lindau.", "Bahnhof Lindau-Insel.",
						"Rückfahrt mit dem Kursschiff, Räder werden mitgenommen.", "Fahrradhelm, Sonnencreme.", null, null)
				.properties("Familienfreundlich", "Einkehrmöglichkeit", "Am Wasser")
				.images("Hafeneinfahrt Lindau", "Uferweg bei Langenargen").add();

		tour("10007", "1101", "1022204", "2024-04-09T18:05:00Z", "MTB-Runde Schauinsland")
				.source("5002", "Jonas Faller").ranking(76).time(180).rating(3, 5, 4, 4, 4)
				.line(7.8580, 47.9660, 350, 7.8700, 47.9450, 600, 7.8850, 47.9250, 950, 7.8988, 47.9110, 1284,
						7.8800, 47.9300, 800, 7.8580, 47.9660, 350)
				.text("Knackige Mountainbike-Runde von Freiburg auf den Schauinsland.",
						"Auf Forstwegen und Singletrails geht es von Günterstal hinauf zum Aussichtsturm am Schauinsland. Die Abfahrt über den Kybfelsen ist technisch anspruchsvoll.")
				.tourTexts("Günterstal, Endhaltestelle Tram (350 m)", "Günterstal",
						"Über den Holzschlägermattenweg zum Gipfel, Abfahrt über den Kybfelsen.", "Über die B31 nach Freiburg.",
						"Wanderparkplatz Günterstal.", "Tram 2 bis Günterstal.", "Am Gipfel lockt der Aussichtsturm.",
						"Helm, Handschuhe, Ersatzschlauch.", "Trails bei Nässe rutschig.", null)
				.properties("Gipfel", "Singletrail").exposition("NW", "WW").risk("2").profile()
				.images("Trail am Schauinsland", "Aussichtsturm auf dem Gipfel").add();

		tour("10008", "1201", "1022202", "2024-12-01T10:00:00Z", "Skitour auf die Rotwand")
				.source("5001", "Thomas Huber").top().ranking(84).time(240).rating(2, 4, 3, 5, 6)
				.line(11.8850, 47.6644, 1085, 11.9000, 47.6600, 1300, 11.9120, 47.6540, 1640, 11.9237, 47.6498, 1884)
				.text("Beliebte Einsteiger-Skitour vom Spitzingsee zum Rotwandhaus und auf den Gipfel.",
						"Vom Spitzingsee steigt man über die Wildfeldalm gemächlich zum Rotwandhaus auf. Der kurze Gipfelhang ist etwas steiler. Abfahrt auf der Aufstiegsroute.")
				.tourTexts("Parkplatz Spitzingsee (1085 m)", "Rotwand (1884 m)",
						"Über die Forststraße zur Wildfeldalm, weiter zum Rotwandhaus und über den Nordwestrücken zum Gipfel.",
						"Über Schliersee zum Spitzingsee.", "Parkplatz am Spitzingsee (gebührenpflichtig).",
						"Bus 9562 ab Bahnhof Schliersee.", "Einkehr im Rotwandhaus.",
						"Skitourenausrüstung, LVS-Gerät, Schaufel, Sonde.", "Lawinenlagebericht beachten.", null)
				.properties("Gipfel", "Einkehrmöglichkeit").exposition("NW", "NN").risk("2").profile()
				.images("Aufstieg zur Rotwand", "Rotwandhaus im Winter").add();

		tour("10009", "1202", "1022201", "2023-12-19T13:40:00Z", "Schneeschuhtour auf den Weiherkopf")
				.source("5001", "Anna Berger").ranking(72).time(210).rating(2, 3, 2, 4, 5)
				.line(10.2295, 47.4665, 890, 10.2200, 47.4600, 1200, 10.2090, 47.4530, 1665, 10.2200, 47.4560, 1300,
						10.2295, 47.4665, 890)
				.text("Ruhige Schneeschuhrunde in der Hörnergruppe mit Blick auf die Allgäuer Hochalpen.",
						"Von Bolsterlang geht es durch verschneite Wälder auf den Weiherkopf. Der Rückweg führt über die Alpe Weiherkopf.")
				.tourTexts("Ortsmitte Bolsterlang (890 m)", "Bolsterlang",
						"Markierte Schneeschuhroute zum Weiherkopf, Rückweg über die Alpe.", "Über Fischen nach Bolsterlang.",
						"Parkplatz an der Hörnerbahn.", "Bus ab Bahnhof Fischen.", "Schneeschuhverleih im Ort.",
						"Schneeschuhe, Stöcke, LVS-Gerät.", "Nicht bei erheblicher Lawinengefahr gehen.", null)
				.properties("Gipfel", "Rundtour").exposition("SE").risk("1").profile()
				.images("Spuren am Weiherkopf").add();
	}

	// ------------------------------------------------------------------ POIs

	private void buildPois() {
		poi("20001", "2001", "1022201", "2024-05-28T06:30:00Z", "Prinz-Luitpold-Haus").at(10.3926, 47.3990)
				.source("5001", "Anna Berger").top()
				.text("Alpenvereinshütte auf 1846 m unter dem Hochvogel, Stützpunkt für den Jubiläumsweg. 150 Schlafplätze, Halbpension.")
				.contact("+49 8324 000 101", null, "prinz-luitpold-haus@example.org", "www.example.org/prinz-luitpold-haus",
						"Mitte Juni bis Anfang Oktober täglich bewirtschaftet", "Übernachtung im Lager ab 20 €")
				.address("Hinterstein", null, "87541", "Bad Hindelang").audio()
				.images("Prinz-Luitpold-Haus mit Hochvogel", "Terrasse der Hütte").add();

		poi("20002", "2001", "1022202", "2023-11-11T12:00:00Z", "Herzogstandhaus").at(11.3173, 47.6162)
				.source("5001", "Thomas Huber")
				.text("Berggasthaus auf 1575 m unterhalb des Herzogstandgipfels mit Blick über Walchensee und Kochelsee.")
				.contact("+49 8851 000 102", null, "herzogstandhaus@example.org", "www.example.org/herzogstandhaus",
						"Ganzjährig geöffnet, Montag Ruhetag", "Übernachtung im Zimmer ab 45 €")
				.address("Herzogstand", "1", "82432", "Walchensee").images("Herzogstandhaus").add();

		poi("20003", "2002", "1022201", "2024-03-03T09:00:00Z", "Gasthof an der Breitachklamm").at(10.2480, 47.3975)
				.source("5001", "Anna Berger")
				.text("Traditioneller Gasthof am Eingang der Breitachklamm mit Allgäuer Käsespätzle und Sonnenterrasse.")
				.contact("+49 8322 000 103", "+49 8322 000 104", "gasthof-klamm@example.org", "www.example.org/gasthof-klamm",
						"Täglich 10 bis 18 Uhr", null)
				.address("Klammstraße", "47", "87561", "Oberstdorf").images("Sonnenterrasse des Gasthofs").add();

		poi("20004", "2002", "1022204", "2024-08-03T15:15:00Z", "Gasthaus am Feldberg").at(8.0060, 47.8610)
				.source("5002", "Lena Wehrle")
				.text("Schwarzwälder Küche mit Blick auf den Feldberg, direkt am Start des Feldberg-Steigs.")
				.contact("+49 7676 000 105", null, "gasthaus-feldberg@example.org", "www.example.org/gasthaus-feldberg",
						"Mittwoch bis Sonntag 11 bis 21 Uhr", null)
				.address("Dr.-Pilet-Spur", "4", "79868", "Feldberg (Schwarzwald)").images("Gaststube", "Schwarzwälder Kirschtorte").add();

		poi("20005", "2101", "1022201", "2022-09-30T10:00:00Z", "Nebelhorn").at(10.3386, 47.4217)
				.source("5001", "Anna Berger").top()
				.text("Gipfel (2224 m) über Oberstdorf mit dem berühmten Hundertgipfelblick; mit der Nebelhornbahn erreichbar.")
				.images("Nebelhorngipfel im Abendlicht").add();

		poi("20006", "2101", "1022203", "2023-06-21T10:00:00Z", "Großer Arber").at(13.1363, 49.1125)
				.source("5003", "Josef Kern")
				.text("Mit 1456 m der höchste Berg des Bayerischen Waldes; Gipfelkreuz auf dem Richard-Wagner-Kopf.")
				.images("Gipfelkreuz am Großen Arber").add();

		poi("20007", "2102", "1022204", "2024-04-27T09:00:00Z", "Feldsee").at(8.0330, 47.8686)
				.source("5002", "Lena Wehrle").top()
				.text("Eiszeitlicher Karsee unterhalb des Feldbergs auf 1113 m, umgeben vom Bannwald. Baden verboten.")
				.images("Feldsee mit Karwand").add();

		poi("20008", "2102", "1022202", "2024-02-02T09:00:00Z", "Walchensee").at(11.3300, 47.5900)
				.source("5001", "Thomas Huber")
				.text("Einer der tiefsten und größten Alpenseen Deutschlands mit karibisch klarem Wasser.")
				.images("Walchensee mit Jochberg", "Badebucht am Ostufer").add();
	}

	// ------------------------------------------------------------------ ski resorts

	private void buildSkiresorts() {
		skiresort("30001", "3001", "1022201", "2024-11-20T07:00:00Z", "Skigebiet Nebelhorn").at(10.2930, 47.4100)
				.source("5004", "Verbund der Bergbahnen").top()
				.text("Höchstgelegenes Skigebiet des Allgäus mit der längsten Talabfahrt Deutschlands (7,5 km).")
				.contact("+49 8322 000 201", null, "nebelhorn@example.org", "www.example.org/nebelhorn",
						"Dezember bis April, 8.30 bis 16.30 Uhr", "Tageskarte Erwachsene 54 €")
				.address("Nebelhornstraße", "67", "87561", "Oberstdorf")
				.ski(true, 75, 828, 2224, new int[] { 4000, 3000, 6000, 4500, 3000, 2000 }, 8, 6, 2,
						new int[] { 15, 5, 120, 35 }, "Pulverschnee", "griffig", "2024-11-18",
						"Anspruchsvolle Abfahrten mit bis zu 1400 Höhenmetern.", "Loipe im Tal bei Oberstdorf.",
						new int[] { 4, 3, 2, 3, 1, 4 }, "childLearningArea", "childsSkiSchool")
				.video().images("Talabfahrt am Nebelhorn", "Gipfelstation im Winter").add();

		skiresort("30002", "3001", "1022202", "2024-03-30T07:00:00Z", "Skigebiet Garmisch-Classic").at(11.0580, 47.4700)
				.source("5004", "Verbund der Bergbahnen")
				.text("Weltcup-Skigebiet mit Kandahar-Abfahrt zwischen Alpspitze und Kreuzeck.")
				.contact("+49 8821 000 202", null, "garmisch-classic@example.org", "www.example.org/garmisch-classic",
						"Mitte Dezember bis Ostern, 8.30 bis 16.30 Uhr", "Tageskarte Erwachsene 57 €")
				.address("Olympiastraße", "27", "82467", "Garmisch-Partenkirchen")
				.ski(true, 90, 720, 2050, new int[] { 10000, 9000, 24000, 22000, 6000, 5000 }, 18, 16, 5,
						new int[] { 10, 0, 140, 60 }, "Pulverschnee", "Kunstschnee", "2024-03-27",
						"Legendäre Kandahar und lange Genussabfahrten.", null,
						new int[] { 5, 3, 4, 2, 3, 3 }, "childLearningArea", "childLearningLift", "childRestaurant",
						"childsSkiSchool", "kindergarden")
				.images("Kandahar-Abfahrt", "Blick zur Alpspitze").add();

		skiresort("30003", "3002", null, "2024-04-14T07:00:00Z", "Skigebiet Ifen").at(10.1050, 47.3540)
				.source("5004", "Verbund der Bergbahnen")
				.text("Familienfreundliches Skigebiet im Kleinwalsertal unter der markanten Ifenmauer.")
				.contact("+43 5517 000 203", null, "ifen@example.org", "www.example.org/ifen",
						"Dezember bis April, 8.45 bis 16.15 Uhr", "Tageskarte Erwachsene 52 €")
				.address("Ifenstraße", "11", "6992", "Hirschegg")
				.ski(false, 0, 1180, 2030, new int[] { 8000, 0, 12000, 0, 4000, 0 }, 9, 0, 3,
						new int[] { -1, -1, -1, -1 }, null, null, null,
						"Breite Pisten unter der Ifenmauer.", "Loipen im Kleinwalsertal.",
						new int[] { 3, 5, 2, 4, 2, 3 }, "childLearningArea", "skiKindergarden")
				.images("Ifenmauer mit Pisten").add();
	}

	// ------------------------------------------------------------------ top tips

	private void buildTopTips() {
		topTip("4001", "Sommer-Highlights", "toptipp_sommer", "10001", "10003", "10004", "20001", "20007");
		topTip("4002", "Winter-Highlights", "toptipp_winter", "10008", "10009", "30001");
	}

	private void topTip(String id, String name, String tag, String... objectIds) {
		List<String> ids = new ArrayList<String>();
		Collections.addAll(ids, objectIds);
		mTopTips.add(new TopTip(id, name, tag, ids));
	}

	// ------------------------------------------------------------------ answers

	/** a category tree as {"category":[...]} */
	static JsonObject catTree(List<Category> roots) {
		JsonArray categories = new JsonArray();
		for (Category root : roots) {
			categories.add(categoryNode(root));
		}
		JsonObject tree = new JsonObject();
		tree.add("category", categories);
		return tree;
	}

	private static JsonObject categoryNode(Category category) {
		JsonObject node = new JsonObject();
		node.addProperty("id", category.mId);
		node.addProperty("name", category.mName);
		if (category.mTag != null) {
			node.addProperty("tag", category.mTag);
		}
		JsonArray children = new JsonArray();
		for (Category child : category.mChildren) {
			children.add(categoryNode(child));
		}
		node.add("category", children);
		return node;
	}

	/** the top tips as the verbose web answer: {"tag":[{id, name, tag, data:[{id,...}]}]} */
	JsonObject topTipsVerbose() {
		JsonArray tags = new JsonArray();
		for (TopTip topTip : mTopTips) {
			JsonObject tag = new JsonObject();
			tag.addProperty("id", topTip.mId);
			tag.addProperty("name", topTip.mName);
			tag.addProperty("tag", topTip.mTag);
			JsonArray data = new JsonArray();
			for (String id : topTip.mObjectIds) {
				Item item = mItems.get(id);
				JsonObject entry = new JsonObject();
				entry.addProperty("id", id);
				entry.addProperty("frontendtype", item.mType);
				entry.addProperty("title", item.mTitle);
				data.add(entry);
			}
			tag.add("data", data);
			tags.add(tag);
		}
		JsonObject answer = new JsonObject();
		answer.add("tag", tags);
		return answer;
	}

	/** the top tips as the app keeps their tree: one flat category per top tip */
	JsonObject topTipTree() {
		JsonArray categories = new JsonArray();
		for (TopTip topTip : mTopTips) {
			JsonObject node = new JsonObject();
			node.addProperty("id", topTip.mId);
			node.addProperty("name", topTip.mName);
			node.addProperty("tag", topTip.mTag);
			node.add("category", new JsonArray());
			categories.add(node);
		}
		JsonObject tree = new JsonObject();
		tree.add("category", categories);
		return tree;
	}

	/** a region with its sub regions, fields in the order of the shipped region tree */
	static JsonObject regionNode(Region region) {
		JsonObject node = new JsonObject();
		node.addProperty("name", region.mName);
		node.addProperty("id", region.mId);
		node.addProperty("level", region.mLevel);
		node.addProperty("bbox", region.mBbox);
		JsonArray children = new JsonArray();
		for (Region child : region.mChildren) {
			children.add(regionNode(child));
		}
		node.add("region", children);
		return node;
	}

	/** the dynamic menu: {"children":[{name, url}]} with navigation URIs the app handles */
	static JsonObject dynamicMenu() {
		String[][] entries = {
				{ "Aktuelles", "feed://news.static.example/feed/aktuelles.xml" },
				{ "Top-Tipps", "menu://toptips" },
				{ "Bergtouren", "shortcut://tour/1001/Bergtour" },
				{ "Hütten", "shortcut://poi/2001/Hütte" },
				{ "Nebelhorn-Gipfeltour", "menu://tour/10001" },
				{ "Skigebiete", "menu://skiresorts" },
				{ "Karte", "menu://map" } };
		JsonArray children = new JsonArray();
		for (String[] entry : entries) {
			JsonObject child = new JsonObject();
			child.addProperty("name", entry[0]);
			child.addProperty("url", entry[1]);
			children.add(child);
		}
		JsonObject menu = new JsonObject();
		menu.add("children", children);
		return menu;
	}

	/** the version record: {"versionInfo":{versionCode, changeLog}} */
	static JsonObject version(int versionCode) {
		JsonObject info = new JsonObject();
		info.addProperty("versionCode", versionCode);
		info.addProperty("changeLog", "<ul><li>Neue Skitouren und Schneeschuhtouren</li>"
				+ "<li>Schneebericht für alle Skigebiete</li><li>Fehlerbehebungen</li></ul>");
		JsonObject version = new JsonObject();
		version.add("versionInfo", info);
		return version;
	}

	/** the category the id names, or null */
	Category category(String id) {
		return mCategories.get(id);
	}

	/** the items of a category (itself or any sub category) of the given kind, in data set order */
	List<Item> itemsOf(Category category, String kind) {
		List<Item> items = new ArrayList<Item>();
		for (Item item : mItems.values()) {
			if (item.mCategory.isOrIsBelow(category) && kindMatches(item, kind)) {
				items.add(item);
			}
		}
		return items;
	}

	/** kind as in the request path: "tours", "pois", "skiresorts" */
	private static boolean kindMatches(Item item, String kind) {
		if (kind.equals("tours")) {
			return item.isTour();
		} else if (kind.equals("pois")) {
			return TYPE_POI.equals(item.mType) || TYPE_HUT.equals(item.mType);
		} else if (kind.equals("skiresorts")) {
			return TYPE_SKIRESORT.equals(item.mType);
		}
		return false;
	}

	/** the kind of list a category's objects go to, from the tree holding it */
	String kindOf(Category category) {
		Category root = category;
		while (root.mParent != null) {
			root = root.mParent;
		}
		if (mTourTree.contains(root)) {
			return "tours";
		} else if (mPoiTree.contains(root)) {
			return "pois";
		}
		return "skiresorts";
	}

	/**
	 * @return ids of the objects whose texts hold every word of the query, optionally only those
	 *         of a category (or a top tip)
	 */
	List<String> search(String query, String categoryId) {
		List<String> ids = new ArrayList<String>();
		String[] words = query == null ? new String[0] : query.toLowerCase(Locale.GERMAN).trim().split("\\s+");
		if (words.length == 0 || words[0].isEmpty()) {
			return ids;
		}
		Category category = categoryId == null ? null : mCategories.get(categoryId);
		TopTip topTip = null;
		if (categoryId != null && category == null) {
			for (TopTip t : mTopTips) {
				if (t.mId.equals(categoryId)) {
					topTip = t;
				}
			}
			if (topTip == null) {
				return ids;
			}
		}
		for (Item item : mItems.values()) {
			if (category != null && !item.mCategory.isOrIsBelow(category)) {
				continue;
			}
			if (topTip != null && !topTip.mObjectIds.contains(item.mId)) {
				continue;
			}
			boolean all = true;
			for (String word : words) {
				all &= item.mSearchText.contains(word);
			}
			if (all) {
				ids.add(item.mId);
			}
		}
		return ids;
	}

	/** items sorted by modification date, newest first */
	List<Item> newest(int count) {
		List<Item> items = new ArrayList<Item>(mItems.values());
		items.sort((a, b) -> Long.compare(b.mLastModified, a.mLastModified));
		return items.subList(0, Math.min(count, items.size()));
	}

	static long millis(String isoDate) {
		return Instant.parse(isoDate).toEpochMilli();
	}

	// ------------------------------------------------------------------ builder

	private ItemBuilder tour(String id, String categoryId, String regionId, String modified, String title) {
		return new ItemBuilder(id, TYPE_TOUR, categoryId, regionId, modified, title);
	}

	private ItemBuilder poi(String id, String categoryId, String regionId, String modified, String title) {
		return new ItemBuilder(id, categoryId.equals("2001") ? TYPE_HUT : TYPE_POI, categoryId, regionId, modified, title);
	}

	private ItemBuilder skiresort(String id, String categoryId, String regionId, String modified, String title) {
		return new ItemBuilder(id, TYPE_SKIRESORT, categoryId, regionId, modified, title);
	}

	/**
	 * Collects one object's data, row by row of the tables above, and adds it as an Item in the
	 * JSON form of the verbose web answer (field names as the app's web object classes read them).
	 */
	private final class ItemBuilder {
		private final String mId;
		private final String mType;
		private final Category mCategory;
		private final Region mRegion;
		private final String mModified;
		private final String mTitle;
		private final Map<String, JsonElement> mFields = new LinkedHashMap<String, JsonElement>();
		private final StringBuilder mSearchText = new StringBuilder();
		private String mSourceId;
		private String mAuthor;
		private boolean mTop;

		ItemBuilder(String id, String type, String categoryId, String regionId, String modified, String title) {
			mId = id;
			mType = type;
			mCategory = mCategories.get(categoryId);
			mRegion = regionId == null ? null : mRegions.get(regionId);
			mModified = modified;
			mTitle = title;
			search(title, mCategory.mName);
			if (mCategory.mParent != null) {
				search(mCategory.mParent.mName);
			}
			if (mRegion != null) {
				for (Region r : mRegion.chain()) {
					search(r.mName);
				}
			}
		}

		private void search(String... texts) {
			for (String text : texts) {
				if (text != null) {
					mSearchText.append(' ').append(text.toLowerCase(Locale.GERMAN));
				}
			}
		}

		private void put(String key, Object value) {
			if (value == null) {
				return;
			}
			if (value instanceof JsonElement) {
				mFields.put(key, (JsonElement) value);
			} else if (value instanceof Number) {
				mFields.put(key, new JsonPrimitive((Number) value));
			} else if (value instanceof Boolean) {
				mFields.put(key, new JsonPrimitive((Boolean) value));
			} else {
				mFields.put(key, new JsonPrimitive(value.toString()));
			}
		}

		ItemBuilder source(String sourceId, String author) {
			mSourceId = sourceId;
			mAuthor = author;
			return this;
		}

		ItemBuilder top() {
			mTop = true;
			return this;
		}

		ItemBuilder ranking(double ranking) {
			put("ranking", ranking);
			return this;
		}

		ItemBuilder time(int minutes) {
			put("time", obj("min", minutes));
			return this;
		}

		ItemBuilder rating(int difficulty, int condition, int technique, int qualityOfExperience, int landscape) {
			put("rating", obj("difficulty", difficulty, "condition", condition, "technique", technique,
					"qualityOfExperience", qualityOfExperience, "landscape", landscape));
			return this;
		}

		/**
		 * The track from waypoints (lon, lat, ele triples): three points are put between two
		 * waypoints, and length, ascent, descent and start follow from the points.
		 */
		ItemBuilder line(double... waypoints) {
			List<double[]> points = new ArrayList<double[]>();
			for (int i = 0; i + 3 <= waypoints.length; i += 3) {
				if (i > 0) {
					for (int step = 1; step < 4; step++) {
						double f = step / 4.0;
						points.add(new double[] { waypoints[i - 3] + (waypoints[i] - waypoints[i - 3]) * f,
								waypoints[i - 2] + (waypoints[i + 1] - waypoints[i - 2]) * f,
								waypoints[i - 1] + (waypoints[i + 2] - waypoints[i - 1]) * f });
					}
				}
				points.add(new double[] { waypoints[i], waypoints[i + 1], waypoints[i + 2] });
			}
			StringBuilder geometry = new StringBuilder();
			double length = 0;
			long ascent = 0;
			long descent = 0;
			for (int i = 0; i < points.size(); i++) {
				double[] p = points.get(i);
				if (i > 0) {
					double[] q = points.get(i - 1);
					geometry.append(' ');
					length += RouteService.haversine(q[1], q[0], p[1], p[0]);
					long climb = Math.round(p[2]) - Math.round(q[2]);
					ascent += Math.max(0, climb);
					descent += Math.max(0, -climb);
				}
				geometry.append(String.format(Locale.ROOT, "%.5f,%.5f,%d", p[0], p[1], Math.round(p[2])));
			}
			put("geometry", geometry.toString());
			put("startingPoint", obj("lat", points.get(0)[1], "lon", points.get(0)[0]));
			put("length", (double) Math.round(length));
			put("elevation", obj("ascent", ascent, "descent", descent));
			put("lineOptions", obj("strokeColor", strokeColor()));
			return this;
		}

		private String strokeColor() {
			String root = mCategory.mParent == null ? mCategory.mId : mCategory.mParent.mId;
			return root.equals("1100") ? "#2d6ed2" : root.equals("1200") ? "#1e9bb4" : "#d22d2d";
		}

		ItemBuilder at(double lon, double lat) {
			put("geometry", String.format(Locale.ROOT, "%.5f,%.5f", lon, lat));
			return this;
		}

		ItemBuilder text(String shortText, String longText) {
			put("shortText", shortText);
			put("longText", longText);
			search(shortText, longText);
			return this;
		}

		ItemBuilder text(String longText) {
			put("longText", longText);
			search(longText);
			return this;
		}

		ItemBuilder tourTexts(String startingPointDescr, String destination, String directions, String gettingThere,
				String parking, String publicTransit, String tip, String equipment, String safetyGuidelines,
				String additionalInformation) {
			put("startingPointDescr", startingPointDescr);
			put("destination", destination);
			put("directions", directions);
			put("gettingThere", gettingThere);
			put("parking", parking);
			put("publicTransit", publicTransit);
			put("tip", tip);
			put("equipment", equipment);
			put("safetyGuidelines", safetyGuidelines);
			put("additionalInformation", additionalInformation);
			search(startingPointDescr, destination);
			return this;
		}

		ItemBuilder contact(String phone, String fax, String email, String homepage, String businessHours, String fee) {
			put("phone", phone);
			put("fax", fax);
			put("email", email);
			put("homepage", homepage);
			put("businessHours", businessHours);
			put("fee", fee);
			return this;
		}

		ItemBuilder address(String street, String housenumber, String zipcode, String town) {
			put("address", obj("street", street, "housenumber", housenumber, "zipcode", zipcode, "town", town));
			search(town);
			return this;
		}

		ItemBuilder properties(String... texts) {
			JsonArray properties = new JsonArray();
			for (String text : texts) {
				properties.add(obj("tag", text.toLowerCase(Locale.GERMAN).replaceAll("[^a-zäöü]", ""), "text", text));
			}
			put("properties", obj("property", properties));
			return this;
		}

		/** directions the tour faces, as the exposition flags "NN", "SW" ... */
		ItemBuilder exposition(String... directions) {
			JsonObject exposition = new JsonObject();
			for (String direction : directions) {
				exposition.addProperty(direction, true);
			}
			put("exposition", exposition);
			return this;
		}

		ItemBuilder risk(String key) {
			put("riskPotential", obj("key", key));
			return this;
		}

		/** linked POIs as (id, linkSuggested) pairs */
		ItemBuilder pois(Object... idAndSuggested) {
			JsonArray pois = new JsonArray();
			for (int i = 0; i + 1 < idAndSuggested.length; i += 2) {
				pois.add(obj("id", idAndSuggested[i], "linkSuggested", idAndSuggested[i + 1]));
			}
			put("pois", obj("poi", pois));
			return this;
		}

		ItemBuilder profile() {
			put("elevationProfile", obj("id", "91" + mId.substring(2)));
			return this;
		}

		ItemBuilder audio() {
			JsonArray audio = new JsonArray();
			audio.add(obj("url", String.format(MEDIA_URL, mId)));
			put("media", obj("audio", audio));
			return this;
		}

		ItemBuilder video() {
			JsonArray video = new JsonArray();
			video.add(obj("url", String.format(VIDEO_URL, mId)));
			put("media", obj("video", video));
			return this;
		}

		/**
		 * Ski resort data: opened, opened percentage, base and top altitude; slopes as blue, red,
		 * black pairs of total and open meters; lifts total, open and drag lifts; snow as fresh
		 * top, fresh base, total top, total base (cm, -1 unknown), qualities and last snowfall;
		 * texts; infogram ratings for ski, family, apresski, hiking, snowpark, nordic; the family
		 * offers that exist.
		 */
		ItemBuilder ski(boolean opened, int openedPercentage, int altitudeBase, int altitudeTop, int[] slopes,
				int liftsTotal, int liftsOpen, int liftsDrag, int[] snow, String qualityTop, String qualityBase,
				String lastSnowfall, String skiText, String nordicText, int[] infogram, String... family) {
			JsonObject general = obj("blueSlopesTotal", slopes[0], "blueSlopesOpen", slopes[1], "redSlopesTotal",
					slopes[2], "redSlopesOpen", slopes[3], "blackSlopesTotal", slopes[4], "blackSlopesOpen", slopes[5],
					"lengthTotal", slopes[0] + slopes[2] + slopes[4], "lengthOpen", slopes[1] + slopes[3] + slopes[5],
					"liftsTotal", liftsTotal, "liftsOpen", liftsOpen, "countLiftsDrag", liftsDrag);
			JsonObject snowObject = obj("snowfallTop", snow[0], "snowfallBase", snow[1], "snowfallTotalTop", snow[2],
					"snowfallTotalBase", snow[3], "snowQualityTop", qualityTop, "snowQualityBase", qualityBase,
					"lastSnowfall", lastSnowfall);
			String[] tags = { "ski", "family", "apresski", "hiking", "snowpark", "nordic" };
			JsonArray infogramm = new JsonArray();
			for (int i = 0; i < tags.length; i++) {
				infogramm.add(obj("tag", tags[i], "text", Integer.toString(infogram[i])));
			}
			JsonArray familyClassification = new JsonArray();
			for (String offer : new String[] { "childLearningArea", "childLearningLift", "childRestaurant",
					"childsSkiSchool", "kindergarden", "skiKindergarden" }) {
				boolean exists = false;
				for (String f : family) {
					exists |= f.equals(offer);
				}
				familyClassification.add(obj("tag", offer, "text", Boolean.toString(exists)));
			}
			JsonObject misc = obj("skiText", skiText, "nordicText", nordicText, "infogramm",
					obj("property", infogramm), "familyClassification", obj("property", familyClassification));
			put("skiresort", obj("general", general, "misc", misc, "opened", opened, "altitudeBase", altitudeBase,
					"altitudeTop", altitudeTop, "openedPercentage", openedPercentage, "snow", snowObject));
			search(skiText, nordicText);
			return this;
		}

		ItemBuilder images(String... titles) {
			JsonArray images = new JsonArray();
			for (String title : titles) {
				String imageId = Integer.toString(mNextImageId++);
				images.add(obj("id", imageId, "title", title, "meta", obj("author", mAuthor)));
				if (!mFields.containsKey("primaryImage")) {
					put("primaryImage", obj("id", imageId));
				}
			}
			put("images", obj("image", images));
			return this;
		}

		void add() {
			String[] source = mSources.get(mSourceId);
			JsonArray regions = new JsonArray();
			if (mRegion != null) {
				for (Region r : mRegion.chain()) {
					regions.add(obj("id", r.mId, "name", r.mName, "level", r.mLevel));
				}
			}
			JsonObject json = new JsonObject();
			json.addProperty("id", mId);
			json.addProperty("frontendtype", mType);
			json.addProperty("title", mTitle);
			json.add("category", obj("id", mCategory.mId, "name", mCategory.mName, "iconMapUrl",
					String.format(ICON_URL, mCategory.mIcon)));
			json.add("regions", obj("region", regions));
			json.add("meta", obj("source", obj("id", source[0], "name", source[1], "url", source[2], "favicon",
					obj("id", source[3])), "author", mAuthor, "date", obj("lastModified", mModified)));
			json.add("labels", obj("top", mTop));
			for (Map.Entry<String, JsonElement> field : mFields.entrySet()) {
				json.add(field.getKey(), field.getValue());
			}
			mItems.put(mId, new Item(mId, mType, mCategory, mRegion, mTitle, millis(mModified), json,
					mSearchText.toString()));
		}
	}

	/** a JsonObject of key, value pairs; null values are left out */
	static JsonObject obj(Object... keysAndValues) {
		JsonObject object = new JsonObject();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			String key = (String) keysAndValues[i];
			if (value == null) {
				continue;
			} else if (value instanceof JsonElement) {
				object.add(key, (JsonElement) value);
			} else if (value instanceof Number) {
				object.addProperty(key, (Number) value);
			} else if (value instanceof Boolean) {
				object.addProperty(key, (Boolean) value);
			} else {
				object.addProperty(key, value.toString());
			}
		}
		return object;
	}
}
