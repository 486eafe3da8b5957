/*
 * Read-only data provider that turns identifiers into HTTPS requests and deserializes the JSON
 * responses. resolveIdentifier maps an identifier prefix to a request URL carrying key and lang
 * parameters. The load methods use the identifier they receive as the URL for httpGet and pass the
 * response stream to the shared JSON serializer. Storing always throws IOException, and
 * objectExists always reports false.
 */
package de.mirorix.api;

import android.content.Context;
import android.net.Uri;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is the central http stuff. The provider does neither caching nor other
 * stuff, except that it will add "key" and "lang" query params for every
 * outdooractive request.
 */
public class WebJsonProvider extends AbstractJsonProvider {

	public static final String PROVIDER_TAG = "WebProvider";

	private static final String ACCEPT_HEADER_TYPE = "Accept";
	private static final String ACCEPT_HEADER_VALUE = "application/json";
	public static final String USER_AGENT_HEADER_TYPE = "User-Agent";
	// see WebUtils:
	private final String USER_AGENT_HEADER_VALUE;

	private Context mContext;

	public WebJsonProvider(Context context) {
		mContext = context;
		// Computed in the constructor, so a later locale change does not alter this instance's
		// header.
		USER_AGENT_HEADER_VALUE = WebUtils.getUserAgentValue(mContext);
	}

	@Override
	public boolean supportsReading() {
		return true;
	}

	@Override
	public boolean supportsWriting() {
		return false;
	}

	@Override
	public <T> void storeGenericObject(String objectIdentifier, T object,
			DataProviderOptions options) throws IOException {
		// Always throws; supportsWriting returns false so callers can check first.
		throw new IOException(
				"Currently this WebDataProvider doesnt support storing (uploads). Check supportsWriting()");
	}

	@Override
	public <T> T loadGenericObject(String objectIdentifier, Type targetType,
			DataProviderOptions options) throws IOException {
		// The identifier is used directly as the URL; options.consumesWrapper() is passed through
		// to the serializer.
		return getJsonSerializer().deserializeObjectFromStream(
				httpGet(objectIdentifier), targetType,
				options.consumesWrapper());
	}

	@Override
	public <T> void storeGenericCollection(String collectionIdentifier,
			Collection<T> objects, DataProviderOptions options)
			throws IOException {
		throw new IOException(
				"Currently this WebDataProvider doesnt support storing (uploads). Check supportsWriting()");
	}

	@Override
	public <T> void loadGenericCollectionIndexed(String collectionIdentifier,
			Type typeOfItems, Set<Integer> indexes, Collection<T> collection,
			DataProviderOptions options) throws IOException,
			IllegalArgumentException {

		// Items are deserialized into the caller's collection, and indexes goes to the serializer
		// unchanged.
		getJsonSerializer().deserializeTypedCollectionFromStream(
				httpGet(collectionIdentifier), typeOfItems, indexes,
				options.consumesWrapper(), collection);

	}

	@Override
	public boolean objectExists(String objectIdentifier) {
		// TODO: either implement using a http HEAD request, or ignore (throw an
		// error)
		Log.e(getClass(),
				"Warning: objectExists() not reliable when using web provider");
		// Always false, without sending any request.
		return false;
	}

	@Override
	public String getTag() {
		return PROVIDER_TAG;
	}

	@Override
	public String resolveIdentifier(String typedIdentifier) {
		Uri.Builder builder = null;
		// The prefixes are checked in this order, and none is a prefix of another, so at most one
		// branch matches. The identifier's language suffix is not used in the path; the lang
		// parameter comes from appendLangAndKey instead.
		if (typedIdentifier.startsWith(OAApiV2.TOURTREE_IDENTIFIER)) {
			builder = new Uri.Builder();
			builder.scheme("https");
			builder.authority("www.outdooractive.com");
			builder.path("/api/project/" + mContext.getString(R.string.project_id) + "/category/tree/tour/pruned");
		} else if (typedIdentifier.startsWith(OAApiV2.POITREE_IDENTIFIER)) {
			builder = new Uri.Builder();
			builder.scheme("https");
			builder.authority("www.outdooractive.com");
			builder.path("/api/project/" + mContext.getString(R.string.project_id) + "/category/tree/poi/pruned");
		} else if (typedIdentifier.startsWith(OAApiV2.SKIRESORTTREE_IDENTIFIER)) {
			builder = new Uri.Builder();
			builder.scheme("https");
			builder.authority("www.outdooractive.com");
			builder.path("/api/project/" + mContext.getString(R.string.project_id) + "/category/tree/skiresort/pruned");
		} else if (typedIdentifier.startsWith(OAApiV2.TOPTIPTREE_IDENTIFIER)) {
			builder = new Uri.Builder();
			builder.scheme("https");
			builder.authority("www.outdooractive.com");
			builder.path("/api/project/" + mContext.getString(R.string.project_id) + "/toptipps");
			// Top tips request verbose display, while the category trees use the pruned path.
			builder.appendQueryParameter("display", "verbose");
		} else if (typedIdentifier.startsWith("details-")) {
			builder = new Uri.Builder();
			// Removes every "details-", so "details-12,34" becomes the id list "12,34" in the
			// /oois/ path.
			String idList = typedIdentifier.replace("details-", "");
			builder.scheme("https");
			builder.authority("www.outdooractive.com");
			builder.path("/api/project/" + mContext.getString(R.string.project_id) + "/oois/" + idList);
			builder.appendQueryParameter("display", "verbose");
		}
		String requestString = null;
		// Identifiers with no known prefix resolve to null.
		if (builder != null) {
			WebUtils.appendLangAndKey(mContext, builder);
			requestString = builder.build().toString();
		}
		return requestString;
	}

	private InputStream httpGet(String url) throws IOException {

		// the api key is masked in the log
		Log.e(getClass(), "REQUEST: " + url.replaceAll("key=[^&]*", "key=***"));

		DefaultHttpClient httpClient;
		HttpResponse response;
		HttpGet getData;
		HttpEntity entity;

		// The URL passes through ServerSetting.apply before the request, so the log line above
		// shows it before that step.
		getData = new HttpGet(ServerSetting.apply(url));

		getData.addHeader(ACCEPT_HEADER_TYPE, ACCEPT_HEADER_VALUE);
		getData.addHeader(USER_AGENT_HEADER_TYPE, USER_AGENT_HEADER_VALUE);

		// A new client for each request; the returned stream reads the response body from this
		// client's connection.
		httpClient = new DefaultHttpClient();
		response = httpClient.execute(getData);
		entity = response.getEntity();
		// A status outside 2xx or a missing entity raises an IOException.
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			if (entity != null) {
				// Releases the response body before the error is thrown.
				entity.consumeContent();
			}
			throw new IOException(
					url + " failed. HTTP status " + status);
		}
		if (entity != null) {
			return entity.getContent();
		} else {
			throw new IOException(
					url + " failed. HttpEntity was null");
		}
	}
}
