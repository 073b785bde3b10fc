/*
 * Wraps an Undertow exchange for the endpoints. The constructor merges the query parameters and,
 * for urlencoded or multipart bodies, the form fields into one ordered multimap, so endpoints read
 * them alike through param, flag and number. Because the constructor consumes those two kinds of
 * body, body and bodyAsString serve other content types such as JSON. The server sets the subject
 * after authentication. The answer methods set the status and content type, write a UTF-8 body and
 * close the stream, and failInTrailers reports errors once writing has begun.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.drasator.ErrorCodes;
import com.selrobex.drasator.protocols.http.JSON;
import com.drasator.ErrorCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.undertow.io.UndertowOutputStream;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.server.protocol.http.HttpAttachments;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;
import org.apache.shiro.subject.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * One request to the server, handled on a worker thread in blocking mode: its path segments, its parameters (of
 * the query string and of a form body), its authenticated user, and the ways to answer it.
 */
final class ServerRequest {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerRequest.class);

	private static final String URL_ENCODED = "application/x-www-form-urlencoded";

	private static final String MULTIPART = "multipart/form-data";

	/**
	 * One factory is shared by every request, and multipart text fields with no charset are
	 * decoded as UTF-8.
	 */
	private static final FormParserFactory FORMS = FormParserFactory.builder().withDefaultCharset(StandardCharsets.UTF_8.name()).build();

	private final HttpServerExchange mExchange;

	/**
	 * The non-empty, decoded path segments as the server split them; index 0 is admin or the
	 * database name.
	 */
	private final List<String> mSegments;

	/**
	 * Keeps insertion order and every value of a name. Query values are added before body fields,
	 * so param gives the query value when both carry the same name.
	 */
	private final Map<String, List<String>> mParams = new LinkedHashMap<>();

	/**
	 * Set only for a multipart body that a parser accepted; null otherwise.
	 */
	private FormData mForm;

	/**
	 * Null until the server sets it after authentication.
	 */
	private Subject mSubject;

	ServerRequest(final HttpServerExchange theExchange, final List<String> theSegments) throws IOException {
		mExchange = theExchange;
		mSegments = theSegments;

		// Undertow has already decoded the query values, and every repeated value is kept.
		for (Map.Entry<String, Deque<String>> aEntry : theExchange.getQueryParameters().entrySet()) {
			mParams.computeIfAbsent(aEntry.getKey(), k -> new ArrayList<>()).addAll(aEntry.getValue());
		}

		// a form body (queries and updates sent as POST, database creation) adds its fields to the parameters
		final String aContentType = contentType();
		// The media type is compared without its parameters, so
		// "application/x-www-form-urlencoded; charset=ISO-8859-1" still matches here.
		if (URL_ENCODED.equals(aContentType)) {
			// the client percent-encodes the UTF-8 bytes of the values, whatever charset its header names
			for (String aPair : bodyAsString().split("&")) {
				// Empty pairs, as from a&&b or a trailing &, are skipped.
				if (!aPair.isEmpty()) {
					// A pair with no = is a name with an empty value. Only the first = splits, so
					// a=b=c gives a -> "b=c".
					final int aEquals = aPair.indexOf('=');
					final String aName = URLDecoder.decode(aEquals < 0 ? aPair : aPair.substring(0, aEquals), StandardCharsets.UTF_8);
					final String aValue = aEquals < 0 ? "" : URLDecoder.decode(aPair.substring(aEquals + 1), StandardCharsets.UTF_8);
					mParams.computeIfAbsent(aName, k -> new ArrayList<>()).add(aValue);
				}
			}
		}
		else if (MULTIPART.equals(aContentType)) {
			// createParser returns null when no parser fits the exchange; the body is then left
			// unread and no form is kept.
			final FormDataParser aParser = FORMS.createParser(theExchange);
			if (aParser != null) {
				mForm = aParser.parseBlocking();
				for (String aName : mForm) {
					for (FormData.FormValue aValue : mForm.get(aName)) {
						// File parts stay out of the parameters and are reached through form().
						if (!aValue.isFileItem()) {
							mParams.computeIfAbsent(aName, k -> new ArrayList<>()).add(aValue.getValue());
						}
					}
				}
			}
		}
	}

	HttpServerExchange exchange() {
		return mExchange;
	}

	HttpString method() {
		return mExchange.getRequestMethod();
	}

	boolean isGet() {
		return Methods.GET.equals(method());
	}

	boolean isPost() {
		return Methods.POST.equals(method());
	}

	boolean isPut() {
		return Methods.PUT.equals(method());
	}

	boolean isDelete() {
		return Methods.DELETE.equals(method());
	}

	/**
	 * @return the number of path segments
	 */
	int size() {
		return mSegments.size();
	}

	/**
	 * @return the path segment at the given position, or null past the end
	 */
	String segment(final int theIndex) {
		return theIndex < mSegments.size() ? mSegments.get(theIndex) : null;
	}

	Subject subject() {
		return mSubject;
	}

	void subject(final Subject theSubject) {
		mSubject = theSubject;
	}

	String user() {
		return mSubject == null || mSubject.getPrincipal() == null ? null : mSubject.getPrincipal().toString();
	}

	boolean has(final String theName) {
		return mParams.containsKey(theName);
	}

	String param(final String theName) {
		final List<String> aValues = mParams.get(theName);
		return aValues == null || aValues.isEmpty() ? null : aValues.get(0);
	}

	String param(final String theName, final String theDefault) {
		final String aValue = param(theName);
		return aValue == null ? theDefault : aValue;
	}

	List<String> params(final String theName) {
		// Returns the stored list itself rather than a copy, or an immutable empty list for a
		// missing name.
		return mParams.getOrDefault(theName, Collections.emptyList());
	}

	Map<String, List<String>> params() {
		return mParams;
	}

	boolean flag(final String theName) {
		// Only a case-insensitive "true" gives true; an absent value, an empty one or any other
		// text gives false.
		return Boolean.parseBoolean(param(theName, "false"));
	}

	long number(final String theName, final long theDefault) {
		final String aValue = param(theName);
		// An absent or empty value falls back to the default. Other non-numeric text throws
		// NumberFormatException, an IllegalArgumentException, which the server answers with a 400.
		return aValue == null || aValue.isEmpty() ? theDefault : Long.parseLong(aValue);
	}

	/**
	 * @return the form of a multipart body, or null
	 */
	FormData form() {
		return mForm;
	}

	String header(final String theName) {
		return mExchange.getRequestHeaders().getFirst(theName);
	}

	/**
	 * @return the media type of the body, without its parameters, or null
	 */
	String contentType() {
		final String aType = mExchange.getRequestHeaders().getFirst(Headers.CONTENT_TYPE);
		// E.g. "multipart/form-data; boundary=x" gives multipart/form-data. Callers compare the
		// result case-sensitively.
		return aType == null ? null : aType.split(";")[0].trim();
	}

	/**
	 * @return the first media type the client accepts, without its parameters, or null
	 */
	String accept() {
		final String aAccept = mExchange.getRequestHeaders().getFirst(Headers.ACCEPT);
		if (aAccept == null || aAccept.isEmpty()) {
			return null;
		}
		// Only the first entry is taken and q weights are ignored; e.g. "text/turtle;q=0.5,
		// application/json" gives text/turtle.
		return aAccept.split(",")[0].split(";")[0].trim();
	}

	InputStream body() {
		return mExchange.getInputStream();
	}

	String bodyAsString() throws IOException {
		// Reads the stream to its end, so a second call gets only what is left, which is nothing.
		return new String(ByteStreams.toByteArray(body()), StandardCharsets.UTF_8);
	}

	OutputStream output(final String theContentType) {
		// The header must be set before any byte is written, because headers go out with the first
		// flush.
		mExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, theContentType);
		return mExchange.getOutputStream();
	}

	void send(final int theStatus, final String theContentType, final String theBody) throws IOException {
		// The status is set before output starts, since it cannot change afterwards.
		mExchange.setStatusCode(theStatus);
		// Closing the stream ends the answer, so send works only once per request.
		try (OutputStream aOut = output(theContentType)) {
			aOut.write(theBody.getBytes(StandardCharsets.UTF_8));
		}
	}

	void text(final String theBody) throws IOException {
		send(200, "text/plain; charset=utf-8", theBody);
	}

	void json(final JsonElement theJson) throws IOException {
		send(200, "application/json", theJson.toString());
	}

	/**
	 * Gson trees match json(JsonElement) when resolved, so only other objects pass through the
	 * configured Gson serializer.
	 */
	void json(final Object theObject) throws IOException {
		send(200, "application/json", JSON.getGson().toJson(theObject));
	}

	/**
	 * Answer with a status map (nested maps, collections, numbers, booleans, text); numbers that are not finite are
	 * written as text (<code>"NaN"</code>), which the client reads back as numbers.
	 */
	void status(final Map<String, Object> theStatus) throws IOException {
		json(toJsonTree(theStatus));
	}

	/**
	 * Converts recursively: map keys take their string form, and objects of any other kind their
	 * toString.
	 */
	private static JsonElement toJsonTree(final Object theValue) {
		if (theValue == null) {
			return JsonNull.INSTANCE;
		}
		else if (theValue instanceof Map) {
			final JsonObject aObj = new JsonObject();
			((Map<?, ?>) theValue).forEach((aKey, aValue) -> aObj.add(String.valueOf(aKey), toJsonTree(aValue)));
			return aObj;
		}
		else if (theValue instanceof Iterable) {
			final JsonArray aArray = new JsonArray();
			((Iterable<?>) theValue).forEach(aValue -> aArray.add(toJsonTree(aValue)));
			return aArray;
		}
		else if (theValue instanceof Number) {
			// Every number is tested through its double value. NaN is written as the string "NaN"
			// and positive infinity as "Infinity", while finite numbers keep their own type.
			final double aDouble = ((Number) theValue).doubleValue();
			return Double.isNaN(aDouble) || Double.isInfinite(aDouble) ? new JsonPrimitive(String.valueOf(aDouble)) : new JsonPrimitive((Number) theValue);
		}
		else if (theValue instanceof Boolean) {
			return new JsonPrimitive((Boolean) theValue);
		}
		return new JsonPrimitive(theValue.toString());
	}

	/**
	 * Answer with <code>{"message": theMessage}</code>, which the client reads as the result of administration
	 * operations.
	 */
	void message(final String theMessage) throws IOException {
		final JsonObject aObj = new JsonObject();
		aObj.addProperty("message", theMessage);
		json(aObj);
	}

	/**
	 * Report a failure that happens once the answer is under way in its trailers (<code>SD-Error-Code</code>,
	 * <code>Drasator-Error-Message</code>), written when the answer ends. Before anything was sent, what was written
	 * is dropped and the failure is thrown, to be the answer.
	 */
	void failInTrailers(final Exception theError) throws Exception {
		if (!mExchange.isResponseStarted()) {
			((UndertowOutputStream) mExchange.getOutputStream()).resetBuffer();
			throw theError;
		}
		LOGGER.error("Request {} {} failed while its answer was sent", mExchange.getRequestMethod(), mExchange.getRequestPath(), theError);
		// Trailers are attached to the exchange and reused if they already exist, so a later
		// failure overwrites the same two names.
		HeaderMap aTrailers = mExchange.getAttachment(HttpAttachments.RESPONSE_TRAILERS);
		if (aTrailers == null) {
			aTrailers = new HeaderMap();
			mExchange.putAttachment(HttpAttachments.RESPONSE_TRAILERS, aTrailers);
		}
		final ErrorCode aCode = ErrorCodes.parseCode(theError);
		aTrailers.put(HttpString.tryFromString("SD-Error-Code"), aCode.getFormattedString());
		final String aMessage = theError.getMessage() != null ? theError.getMessage() : theError.getClass().getSimpleName();
		// Line breaks become one space because a header value is a single line; e.g. "a\r\nb"
		// becomes "a b".
		aTrailers.put(HttpString.tryFromString("Drasator-Error-Message"), aMessage.replaceAll("[\\r\\n]+", " "));
	}

	/**
	 * Ends the exchange with no body, so nothing can be written after ok.
	 */
	void ok() {
		mExchange.setStatusCode(200);
		mExchange.endExchange();
	}
}
