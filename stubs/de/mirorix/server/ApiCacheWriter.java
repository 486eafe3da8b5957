/*
 * Replacement for the content, routing, community, tile and image servers the app calls, which
 * can't be reached here. This file writes, from the same data set, the ApiCache assets the app
 * reads before (or instead of) asking the content server: gzip-compressed JSON named
 * "<identifier>.gz.ogg".
 */
package de.mirorix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes into the given folder (default src/main/assets/ApiCache):
 * <ul>
 * <li>regiontree-de-1: the region tree (read from assets only, no web fallback)</li>
 * <li>tourtree-full-de, poitree-full-de, skiresorttree-full-de, toptiptree-full-de: the category
 * trees as the app keeps them ({"category":[...]}, top tips flat)</li>
 * <li>oids-de-&lt;id&gt;: the list entries of each leaf category and each top tip (the region filter
 * reads them from assets only)</li>
 * <li>lastmodified-de-&lt;id&gt;: the snapshot date of each leaf category's list, so the app's
 * update asks only for objects changed after it</li>
 * </ul>
 * A file whose JSON content is already the same is left untouched.
 */
public final class ApiCacheWriter {

	private static final String EXTENSION = ".gz.ogg";
	private static final String LANGUAGE = "de";

	private final File mFolder;
	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private int mWritten;
	private int mUnchanged;

	private ApiCacheWriter(File folder) {
		mFolder = folder;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "src/main/assets/ApiCache");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("can't create " + folder);
		}
		ApiCacheWriter writer = new ApiCacheWriter(folder);
		writer.writeAll(new ServerData());
		System.out.println(writer.mWritten + " written, " + writer.mUnchanged + " unchanged in " + folder);
	}

	private void writeAll(ServerData data) throws IOException {
		JsonArray regionTree = new JsonArray();
		for (ServerData.Region country : data.mCountries) {
			regionTree.add(ServerData.regionNode(country));
		}
		write("regiontree-" + LANGUAGE + "-1", regionTree);
		write("tourtree-full-" + LANGUAGE, ServerData.catTree(data.mTourTree));
		write("poitree-full-" + LANGUAGE, ServerData.catTree(data.mPoiTree));
		write("skiresorttree-full-" + LANGUAGE, ServerData.catTree(data.mSkiresortTree));
		write("toptiptree-full-" + LANGUAGE, data.topTipTree());

		String snapshot = Long.toString(ServerData.millis(ServerData.SNAPSHOT));
		// the form the app writes: seconds, a dot, milliseconds and "000"
		JsonObject lastModified = ServerData.obj("lastmodified",
				snapshot.substring(0, snapshot.length() - 3) + "." + snapshot.substring(snapshot.length() - 3) + "000");
		for (ServerData.Category category : data.mCategories.values()) {
			if (category.mChildren.isEmpty()) {
				write("oids-" + LANGUAGE + "-" + category.mId,
						listOf(data.itemsOf(category, data.kindOf(category))));
				write("lastmodified-" + LANGUAGE + "-" + category.mId, lastModified);
			}
		}
		for (ServerData.TopTip topTip : data.mTopTips) {
			JsonArray list = new JsonArray();
			for (String id : topTip.mObjectIds) {
				list.add(data.mItems.get(id).listEntry());
			}
			write("oids-" + LANGUAGE + "-" + topTip.mId, list);
		}
	}

	private static JsonArray listOf(List<ServerData.Item> items) {
		JsonArray list = new JsonArray();
		for (ServerData.Item item : items) {
			list.add(item.listEntry());
		}
		return list;
	}

	private void write(String identifier, JsonElement content) throws IOException {
		File file = new File(mFolder, identifier + EXTENSION);
		if (file.exists() && content.equals(read(file))) {
			mUnchanged++;
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(mGson.toJson(content).getBytes(StandardCharsets.UTF_8));
		gzip.close();
		OutputStream out = new FileOutputStream(file);
		try {
			bytes.writeTo(out);
		} finally {
			out.close();
		}
		mWritten++;
	}

	/** the JSON content of an existing file, null if it can't be read */
	private static JsonElement read(File file) {
		try {
			InputStream in = new GZIPInputStream(new FileInputStream(file));
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			try {
				return JsonParser.parseReader(reader);
			} finally {
				reader.close();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
