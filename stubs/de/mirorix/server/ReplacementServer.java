/*
 * Replacement for the content, routing, community, tile and image servers the app calls, which
 * can't be reached here. One local HTTP server answers the paths of all of them, as the app
 * builds its request URLs: the app's server setting puts this server's base in place of the
 * scheme and host of each URL and keeps path and query, so the hosts' answers are told apart by
 * path alone.
 */
package de.mirorix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server, on 127.0.0.1. Paths (query parameters key and lang are not needed):
 * <ul>
 * <li>content: /api/project/&lt;project&gt;/version, /category/tree/{tour|poi|skiresort}/pruned,
 * /toptipps, /category/&lt;id&gt;/{tours|pois|skiresorts}[?lastModifiedAfter=millis],
 * /oois/&lt;ids&gt;?display={minimal|verbose}, /search[/&lt;category&gt;]?q=...;
 * /api/region/tree?territory=&lt;id&gt;, /api/region/&lt;id&gt;; /dynamic/menu/&lt;bundle&gt;/android/&lt;menu&gt;/&lt;lang&gt;;
 * /feed/... (RSS); /&lt;lang&gt;/&lt;id&gt;/ (an object's web page)</li>
 * <li>community: /api/community/{register|login|logout|resetpasswordmail|resendactivationemail|changepassword},
 * /api/user/&lt;id&gt;[/changepassword]?token=...</li>
 * <li>routing: /routingengine/getroute, /r/osrm, /routingengine/mixed</li>
 * <li>tiles, images, icons: .../&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png, /img/&lt;w&gt;/&lt;h&gt;/.../&lt;id&gt;/t, other *.png; audio: /audio/*.wav; video: /video/*.mp4</li>
 * </ul>
 */
public class ReplacementServer {

	private static final String JSON = "application/json; charset=utf-8";
	private static final int DEFAULT_PORT = 8080;
	private static final int TILE_SIZE = 256;
	private static final int ICON_SIZE = 32;
	private static final int MAX_IMAGE_SIZE = 2048;

	private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final Pattern SHARE_PAGE = Pattern.compile("/([a-z]{2})/(\\d+)/?");

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final ServerData mData = new ServerData();
	private final CommunityService mCommunity = new CommunityService();
	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private volatile boolean mLogRequests;
	private volatile int mVersionCode = ServerData.VERSION_CODE;

	private ReplacementServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	/**
	 * Starts a server on 127.0.0.1.
	 *
	 * @param port
	 *            the port, 0 for any free one
	 */
	public static ReplacementServer start(int port) throws IOException {
		ReplacementServer server = new ReplacementServer(port);
		server.mServer.start();
		return server;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * @return e.g. "http://127.0.0.1:8080", the value for the app's server setting
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** sets the version code of the version record (for tests: the same version as the app's) */
	public void setVersionCode(int versionCode) {
		mVersionCode = versionCode;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/**
	 * Starts the server on the port given as the first argument (default 8080), prints its base
	 * URL and logs each request until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		server.mLogRequests = true;
		System.out.println(server.getBaseUrl());
	}

	// ------------------------------------------------------------------ dispatch

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			Answer answer = answer(exchange.getRequestMethod(), path, query, exchange);
			if (mLogRequests) {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
						+ answer.mStatus);
			}
			send(exchange, answer);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, new Answer(500, null, new byte[0]));
		} finally {
			exchange.close();
		}
	}

	private Answer answer(String method, String path, Map<String, String> query, HttpExchange exchange)
			throws IOException {
		if (path.startsWith("/api/community/") || path.startsWith("/api/user/")) {
			return community(method, path, query, readBody(exchange));
		}
		if (!method.equals("GET") && !method.equals("HEAD")) {
			return notFound();
		}
		if (path.startsWith("/api/project/")) {
			return content(path, query);
		}
		if (path.equals("/api/region/tree")) {
			return regionTree(query.get("territory"));
		}
		if (path.startsWith("/api/region/")) {
			ServerData.Region region = mData.mRegions.get(path.substring("/api/region/".length()));
			return region == null ? notFound()
					: json(ServerData.obj("id", region.mId, "title", region.mName, "description", region.mDescription));
		}
		if (path.equals("/routingengine/getroute")) {
			return json(RouteService.route("getroute", query));
		}
		if (path.equals("/r/osrm")) {
			return json(RouteService.route("osrm", query));
		}
		if (path.equals("/routingengine/mixed")) {
			return json(RouteService.route("mixed", query));
		}
		if (path.startsWith("/dynamic/menu/")) {
			return dynamicMenu(path);
		}
		if (path.startsWith("/img/")) {
			return image(path);
		}
		if (path.startsWith("/feed/")) {
			return feed();
		}
		if (path.startsWith("/audio/") && path.endsWith(".wav")) {
			return new Answer(200, "audio/wav", MediaFiles.silentWav());
		}
		if (path.startsWith("/video/") && path.endsWith(".mp4")) {
			return new Answer(200, "video/mp4", MediaFiles.mp4Video());
		}
		if (path.endsWith(".png")) {
			Matcher tile = TILE.matcher(path);
			int size = tile.matches() ? TILE_SIZE : ICON_SIZE;
			return new Answer(200, "image/png", MediaFiles.png(size, size, MediaFiles.colourOf(path)));
		}
		Matcher sharePage = SHARE_PAGE.matcher(path);
		if (sharePage.matches() && mData.mItems.containsKey(sharePage.group(2))) {
			return sharePage(mData.mItems.get(sharePage.group(2)));
		}
		return notFound();
	}

	// ------------------------------------------------------------------ content server

	/** /api/project/&lt;project&gt;/... */
	private Answer content(String path, Map<String, String> query) {
		String[] parts = path.split("/", -1);
		// "", "api", "project", <project>, ...
		if (parts.length < 5) {
			return notFound();
		}
		List<String> rest = new ArrayList<String>();
		for (int i = 4; i < parts.length; i++) {
			rest.add(parts[i]);
		}
		String first = rest.get(0);
		if (first.equals("version") && rest.size() == 1) {
			return json(ServerData.version(mVersionCode));
		}
		if (first.equals("toptipps") && rest.size() == 1) {
			return json(mData.topTipsVerbose());
		}
		if (first.equals("category") && rest.size() == 4 && rest.get(1).equals("tree") && rest.get(3).equals("pruned")) {
			String type = rest.get(2);
			if (type.equals("tour")) {
				return json(ServerData.catTree(mData.mTourTree));
			} else if (type.equals("poi")) {
				return json(ServerData.catTree(mData.mPoiTree));
			} else if (type.equals("skiresort")) {
				return json(ServerData.catTree(mData.mSkiresortTree));
			}
			return notFound();
		}
		if (first.equals("category") && rest.size() == 3) {
			return categoryObjects(rest.get(1), rest.get(2), query.get("lastModifiedAfter"));
		}
		if (first.equals("oois") && rest.size() == 2) {
			return objects(rest.get(1), "minimal".equals(query.get("display")));
		}
		if (first.equals("search") && (rest.size() == 1 || rest.size() == 2)) {
			JsonArray results = new JsonArray();
			for (String id : mData.search(query.get("q"), rest.size() == 2 ? rest.get(1) : null)) {
				results.add(ServerData.obj("id", id));
			}
			return json(ServerData.obj("result", results));
		}
		return notFound();
	}

	/**
	 * /category/&lt;id&gt;/{tours|pois|skiresorts}: {"data":[{id, lastModified}]}, with
	 * lastModifiedAfter (milliseconds since 1970, as the app stores its last update) only the
	 * objects changed later.
	 */
	private Answer categoryObjects(String categoryId, String kind, String lastModifiedAfter) {
		ServerData.Category category = mData.category(categoryId);
		if (category == null || !(kind.equals("tours") || kind.equals("pois") || kind.equals("skiresorts"))) {
			return json(ServerData.obj("data", new JsonArray()));
		}
		long after = Long.MIN_VALUE;
		if (lastModifiedAfter != null) {
			try {
				after = Long.parseLong(lastModifiedAfter.trim());
			} catch (NumberFormatException e) {
				return new Answer(400, JSON, bytes(mGson.toJson(ServerData.obj("error", "lastModifiedAfter"))));
			}
		}
		JsonArray data = new JsonArray();
		for (ServerData.Item item : mData.itemsOf(category, kind)) {
			if (item.mLastModified > after) {
				data.add(ServerData.obj("id", item.mId, "frontendtype", item.mType, "lastModified",
						item.mVerbose.getAsJsonObject("meta").getAsJsonObject("date").get("lastModified")));
			}
		}
		return json(ServerData.obj("data", data));
	}

	/**
	 * /oois/&lt;id,id,...&gt;: {"data":[objects in the order asked, unknown ids left out]}; none known:
	 * 404 with no body, which the app's readers take as a failed request (an empty array would make
	 * its single-object reader fail with an unchecked exception)
	 */
	private Answer objects(String idList, boolean minimal) {
		JsonArray data = new JsonArray();
		for (String id : idList.split(",")) {
			ServerData.Item item = mData.mItems.get(id.trim());
			if (item != null) {
				data.add(minimal ? item.minimal() : item.verbose());
			}
		}
		return data.size() == 0 ? notFound() : json(ServerData.obj("data", data));
	}

	/** /api/region/tree?territory=&lt;country id&gt;: {"region":[the country with its regions]} */
	private Answer regionTree(String territory) {
		JsonArray regions = new JsonArray();
		for (ServerData.Region country : mData.mCountries) {
			if (country.mId.equals(territory)) {
				regions.add(ServerData.regionNode(country));
			}
		}
		return json(ServerData.obj("region", regions));
	}

	/** /dynamic/menu/&lt;bundle&gt;/android/&lt;menu&gt;/&lt;lang&gt;, the same menu for every bundle */
	private Answer dynamicMenu(String path) {
		String[] parts = path.split("/");
		// "", "dynamic", "menu", <bundle>, "android", <menu>, <lang>
		if (parts.length == 7 && !parts[3].isEmpty() && parts[4].equals("android")
				&& parts[5].equals(ServerData.MENU_ID)) {
			return json(ServerData.dynamicMenu());
		}
		return notFound();
	}

	/** the newest objects as an RSS feed, dates as "EEE, dd MMM yyyy HH:mm Z" */
	private Answer feed() {
		SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder rss = new StringBuilder();
		rss.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		rss.append("<title>Aktuelles</title><link>").append(getBaseUrl()).append("/</link>");
		rss.append("<description>Neue und aktualisierte Touren, Hütten und Skigebiete</description>");
		for (ServerData.Item item : mData.newest(5)) {
			String kind = ServerData.TYPE_SKIRESORT.equals(item.mType) ? "Schneebericht" : item.mCategory.mName;
			rss.append("<item><title>").append(xml(kind + ": " + item.mTitle)).append("</title>");
			rss.append("<link>").append(getBaseUrl()).append("/de/").append(item.mId).append("/</link>");
			rss.append("<pubDate>").append(date.format(new Date(item.mLastModified))).append("</pubDate>");
			rss.append("<description>").append(xml(item.text())).append("</description>");
			rss.append("<enclosure url=\"").append(getBaseUrl()).append("/img/300/200//")
					.append(item.primaryImageId()).append("/t\" type=\"image/png\"/></item>");
		}
		rss.append("</channel></rss>\n");
		return new Answer(200, "application/rss+xml; charset=utf-8", bytes(rss.toString()));
	}

	/** the web page of an object, the link the app shares */
	private Answer sharePage(ServerData.Item item) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(item.mTitle)
				+ "</title></head><body><h1>" + xml(item.mTitle) + "</h1><p>" + xml(item.mCategory.mName)
				+ (item.mRegion == null ? "" : ", <a href=\"template-region://" + item.mRegion.mId + "\">"
						+ xml(item.mRegion.mName) + "</a>") + "</p><img src=\"/img/600/400//"
				+ item.primaryImageId() + "/t\" alt=\"\"><p>" + xml(item.text()) + "</p></body></html>";
		return new Answer(200, "text/html; charset=utf-8", bytes(html));
	}

	/** /img/&lt;width&gt;/&lt;height&gt;/&lt;options&gt;/&lt;id&gt;/t */
	private Answer image(String path) {
		String[] parts = path.split("/");
		int width = TILE_SIZE;
		int height = TILE_SIZE;
		if (parts.length >= 4) {
			try {
				width = Math.max(1, Math.min(MAX_IMAGE_SIZE, Integer.parseInt(parts[2])));
				height = Math.max(1, Math.min(MAX_IMAGE_SIZE, Integer.parseInt(parts[3])));
			} catch (NumberFormatException e) {
				return notFound();
			}
		}
		String id = parts.length >= 2 ? parts[parts.length - 2] : path;
		return new Answer(200, "image/png", MediaFiles.png(width, height, MediaFiles.colourOf("/img/" + id)));
	}

	// ------------------------------------------------------------------ community server

	private Answer community(String method, String path, Map<String, String> query, String body) {
		JsonObject request = new JsonObject();
		if (body != null && !body.trim().isEmpty()) {
			try {
				JsonElement parsed = JsonParser.parseString(body);
				if (parsed.isJsonObject()) {
					request = parsed.getAsJsonObject();
				}
			} catch (RuntimeException e) {
				return new Answer(400, JSON, bytes(mGson.toJson(ServerData.obj("status", CommunityService.DATA_MISSING))));
			}
		}
		if (path.startsWith("/api/community/")) {
			if (!method.equals("POST")) {
				return new Answer(405, null, new byte[0]);
			}
			String action = path.substring("/api/community/".length());
			if (action.equals("register")) {
				return json(mCommunity.register(request));
			} else if (action.equals("login")) {
				return json(mCommunity.login(request));
			} else if (action.equals("logout")) {
				return json(mCommunity.logout(request));
			} else if (action.equals("resetpasswordmail")) {
				StringBuilder mail = new StringBuilder();
				JsonObject answer = mCommunity.resetPassword(request, mail);
				if (mLogRequests && mail.length() > 0) {
					System.out.println("password reset mail " + mail);
				}
				return json(answer);
			} else if (action.equals("resendactivationemail")) {
				return json(mCommunity.resendActivation(request));
			} else if (action.equals("changepassword")) {
				return json(mCommunity.changePasswordByHash(query.get("hash"), request));
			}
			return notFound();
		}
		// /api/user/<id> and /api/user/<id>/changepassword
		String[] parts = path.substring("/api/user/".length()).split("/");
		int userId;
		try {
			userId = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			return notFound();
		}
		String token = query.get("token");
		if (parts.length == 1 && method.equals("GET")) {
			return json(mCommunity.profile(userId, token));
		} else if (parts.length == 1 && method.equals("PUT")) {
			return json(mCommunity.updateProfile(userId, token, request));
		} else if (parts.length == 2 && parts[1].equals("changepassword") && method.equals("POST")) {
			return json(mCommunity.changePassword(userId, token, request));
		}
		return new Answer(405, null, new byte[0]);
	}

	// ------------------------------------------------------------------ helpers

	/** an answer: status, content type and body */
	private static final class Answer {
		final int mStatus;
		final String mContentType;
		final byte[] mBody;

		Answer(int status, String contentType, byte[] body) {
			mStatus = status;
			mContentType = contentType;
			mBody = body;
		}
	}

	private Answer json(JsonElement element) {
		return new Answer(200, JSON, bytes(mGson.toJson(element)));
	}

	/** 404 with an empty body: the app's readers then see no object */
	private static Answer notFound() {
		return new Answer(404, null, new byte[0]);
	}

	private static void send(HttpExchange exchange, Answer answer) throws IOException {
		if (answer.mContentType != null) {
			exchange.getResponseHeaders().set("Content-Type", answer.mContentType);
		}
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(answer.mStatus, head || answer.mBody.length == 0 ? -1 : answer.mBody.length);
		if (!head && answer.mBody.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(answer.mBody);
			out.close();
		}
	}

	/** decoded query parameters; a parameter given twice keeps its first value */
	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			if (!query.containsKey(name)) {
				query.put(name, value);
			}
		}
		return query;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return text;
		}
	}

	/**
	 * The request body as text in UTF-8, the encoding of JSON.
	 */
	private static String readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			body.write(buffer, 0, read);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
