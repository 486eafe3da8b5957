package de.mirorix.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one setting that points the app's web requests at another server: the system property
 * {@value #PROPERTY} holds a base (scheme, host and port, e.g. "http://127.0.0.1:8080"). While it
 * is set, every http(s) request goes to that base and keeps its path and query; unset, the hosts
 * named in the code stay. Read where the requests are made.
 */
public final class ServerSetting {

	public static final String PROPERTY = "de.mirorix.server";

	/** scheme and authority of an absolute http(s) url */
	private static final Pattern SCHEME_AND_HOST = Pattern.compile("^https?://[^/?#]*", Pattern.CASE_INSENSITIVE);

	private ServerSetting() {
	}

	/**
	 * @return the url with the configured base in place of its scheme and host, or the url itself
	 *         when no base is set or it is no http(s) url
	 */
	public static String apply(String url) {
		String base = System.getProperty(PROPERTY);
		if (base == null || base.length() == 0 || url == null) {
			return url;
		}
		Matcher matcher = SCHEME_AND_HOST.matcher(url);
		return matcher.find() ? base + url.substring(matcher.end()) : url;
	}

	public static URL apply(URL url) throws MalformedURLException {
		return url == null ? null : new URL(apply(url.toString()));
	}
}
