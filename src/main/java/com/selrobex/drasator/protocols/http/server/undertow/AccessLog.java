/*
 * Turns on request logging for the Undertow server when the options ask for it. open returns null
 * when it is off, so callers check for null before wrapping. wrap places Undertow's
 * AccessLogHandler in front of a handler, with write as the receiver of each formatted line. Lines
 * are either Undertow's combined pattern or one JSON object per request, built from JSON_FIELDS.
 * close closes the log file when the server stops.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.logging.LogFile;
import com.selrobex.drasator.logging.LogOptions;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.attribute.ExchangeAttribute;
import io.undertow.attribute.ExchangeAttributeParser;
import io.undertow.attribute.ExchangeAttributes;
import io.undertow.attribute.ReadOnlyAttributeException;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.accesslog.AccessLogHandler;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * The access log of the HTTP server (<code>logging.access.*</code>): each request the server answers, written by
 * Undertow's access log handler to the access file of the home (or the console), as text in the combined log format or as a json
 * object a line.
 */
final class AccessLog implements AutoCloseable {

	/**
	 * A named pattern that Undertow's AccessLogHandler expands into the combined log layout.
	 */
	private static final String TEXT_FORMAT = "combined";

	/**
	 * The fields of a json entry, as Undertow's exchange attributes
	 */
	private static final Map<String, String> JSON_FIELDS = ImmutableMap.<String, String>builder()
	                                                                   .put("time", "%{time,yyyy-MM-dd'T'HH:mm:ss.SSSZ}")
	                                                                   .put("ip", "%a")
	                                                                   .put("request", "%r")
	                                                                   .put("status", "%s")
	                                                                   .put("bytes", "%B")
	                                                                   .put("referer", "%{i,Referer}")
	                                                                   .put("agent", "%{i,User-Agent}")
	                                                                   .build();

	/**
	 * Shared by every request thread; write and close are its only users here.
	 */
	private final LogFile mFile;

	/**
	 * Chosen once from the log type option; it decides which handler wrap builds.
	 */
	private final boolean mJson;

	/**
	 * The requests whose lines are being written
	 */
	private final AtomicInteger mWriting = new AtomicInteger();

	private AccessLog(final LogFile theFile, final boolean theJson) {
		mFile = theFile;
		mJson = theJson;
	}

	/**
	 * The access log the server options turn on, its file in the home; null when it is off.
	 */
	static AccessLog open(final Options theOptions, final File theHome) {
		// Opens the file only when LOG_ACCESS is true. The file name is taken relative to the
		// home, and the flush option is handed to LogFile.
		return theOptions.get(LogOptions.LOG_ACCESS)
		       ? new AccessLog(LogFile.open(theHome.toPath(), theOptions.get(LogOptions.LOG_ACCESS_FILE), theOptions.get(LogOptions.LOG_ACCESS_FLUSH)),
		                       LogFile.isJson(theOptions.get(LogOptions.LOG_ACCESS_TYPE)))
		       : null;
	}

	/**
	 * The handler which logs the requests the given one answers.
	 */
	HttpHandler wrap(final HttpHandler theHandler) {
		// Undertow uses this class loader to find its exchange attribute builders, both when
		// parsing the JSON fields and for the named text pattern.
		final ClassLoader aLoader = AccessLog.class.getClassLoader();
		// The JSON handler gets one compound attribute that renders a whole entry; "json" is only
		// the name passed alongside it.
		return mJson
		       ? new AccessLogHandler(theHandler, this::write, "json", json(ExchangeAttributes.parser(aLoader)))
		       : new AccessLogHandler(theHandler, this::write, TEXT_FORMAT, aLoader);
	}

	/**
	 * Writes the line of a request; the last of the lines written at once flushes them (a batch, as the audit log's),
	 * so the requests stand in the file while the server runs. With <code>logging.access.flush</code> each line is
	 * flushed as it is written.
	 */
	private void write(final String theLine) {
		// Counts lines in progress so that only the last concurrent writer flushes. Example:
		// threads A and B enter together and the count goes 1, 2. A writes and drops it to 1, so
		// no flush. B writes and drops it to 0 and flushes both lines. Under load, several lines
		// go out with one flush.
		mWriting.incrementAndGet();
		mFile.write(theLine);
		if (mWriting.decrementAndGet() == 0) {
			mFile.flush();
		}
	}

	private static ExchangeAttribute json(final ExchangeAttributeParser theParser) {
		// Each pattern is parsed once here. The copy into an ImmutableMap fixes the results, since
		// Guava's transformValues is a lazy view that would parse again on every read. The copy
		// keeps JSON_FIELDS' order: time, ip, request, status, bytes, referer, agent.
		final Map<String, ExchangeAttribute> aFields = ImmutableMap.copyOf(Maps.transformValues(JSON_FIELDS, theParser::parse));
		final ObjectMapper aMapper = new ObjectMapper();
		return new ExchangeAttribute() {
			@Override
			public String readAttribute(final HttpServerExchange theExchange) {
				// A new node per request, so concurrent requests never share an entry.
				final ObjectNode aEntry = aMapper.createObjectNode();
				// Every value goes in as a string, so status and bytes appear as JSON strings, for
				// example "status":"200".
				aFields.forEach((aName, aField) -> aEntry.put(aName, aField.readAttribute(theExchange)));
				return aEntry.toString();
			}

			@Override
			public void writeAttribute(final HttpServerExchange theExchange, final String theValue) throws ReadOnlyAttributeException {
				// Entries are only read for logging, so any write is refused.
				throw new ReadOnlyAttributeException("json access log entry", theValue);
			}
		};
	}

	@Override
	public void close() {
		// Closes the file only; the handlers from wrap still call write, so close runs after the
		// server stops serving.
		mFile.close();
	}
}
