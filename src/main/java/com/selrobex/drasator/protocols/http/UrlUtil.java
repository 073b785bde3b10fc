/*
 * Static helpers that percent-encode and decode names in UTF-8 for request URLs.
 */
package com.selrobex.drasator.protocols.http;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encoding of names (users, roles, backup locations) that become a segment or a parameter of a request URL.
 */
public final class UrlUtil {

	private UrlUtil() {
		throw new AssertionError();
	}

	/**
	 * Encodes the value in UTF-8 for a URL; a space becomes <code>%20</code> (not <code>+</code>), so the result
	 * is a valid path segment as well as a valid parameter value.
	 */
	public static String encodeUrl(final String theValue) {
		// URLEncoder writes form encoding, where a space becomes '+' and a literal '+' is already
		// %2B. Replacing '+' afterwards therefore only touches spaces: "a b+c" becomes a%20b%2Bc.
		return URLEncoder.encode(theValue, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The inverse of {@link #encodeUrl(String)}.
	 */
	public static String decodeUrl(final String theValue) {
		// A raw '+' is protected as %2B first, so the form decoder keeps it as a plus instead of
		// turning it into a space; %20 decodes to a space either way.
		return URLDecoder.decode(theValue.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
