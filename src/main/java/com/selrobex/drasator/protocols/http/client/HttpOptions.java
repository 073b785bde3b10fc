/*
 * Named options of the HTTP client, each an Option with a key and a default value: 200
 * connections, a 4096-character limit for GET queries, and binary formats for RDF upload and
 * SELECT results. Each is read from the connection's options by its key.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

/**
 * Options of the HTTP client, given with the other options of a connection.
 */
public final class HttpOptions {

	/**
	 * The constructor always throws, so the class serves only to hold its constants, even if
	 * reflection calls it.
	 */
	private HttpOptions() {
		throw new AssertionError();
	}

	/**
	 * The most connections the client keeps open to the server (a tenth of them, at least 10, per route).
	 */
	public static final Option<Integer> HTTP_MAX_CONNECTIONS = Option.create("http.max.connections", 200);

	/**
	 * Queries whose request URL is at least this long are sent in the body of a POST instead of a GET.
	 */
	public static final Option<Integer> HTTP_MAX_HTTP_GET_QUERY_LENGTH = Option.create("http.max.get.query.length", 4096);

	/**
	 * The format in which data added or removed is sent to the server.
	 */
	public static final Option<RDFFormat> DEFAULT_RDF_FORMAT = Option.create("http.rdf.format", RDFFormats.BINARY);

	/**
	 * The format asked of the server for the results of SELECT queries.
	 */
	public static final Option<QueryResultFormat> DEFAULT_QUERY_RESULT_FORMAT = Option.create("http.query.result.format", QueryResultFormats.BINARY);
}
