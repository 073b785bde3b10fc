/*
 * Sends a remote database's operations over HTTP with Apache HttpClient and turns each response
 * into a result object. The operations covered are queries, updates, transaction steps, exports,
 * size, status and model generation. The constructor normalises the base URL to end in "/" and
 * fixes the endpoint URIs. Transaction calls put the caller's UUID into the request path. The
 * query methods (ask, select, plan, graph, paths, explain and executeReadQuery) all build their
 * request through getQueryMethod. That method turns a QueryRequest into parameters, chooses GET or
 * POST by URI length, and then adds bindings and hints to the query string. Streamed select, plan,
 * graph and paths results are parsed asynchronously on a daemon executor, and the HTTP response is
 * released by onResponseEnd or onParseError when parsing finishes or fails.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.RDFStreamSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.TuplesAsPathQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.shacl.ShaclBasedDataModelGenerator;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.admin.TxInfoOptions;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelTextParser;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.ParserContext;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.io.AsyncGraphQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.io.ByteStreams;
import shadow.com.google.common.google.common.io.Closer;

/**
 * <p>An implementation of the {@link HttpClient} interface, to support remote database repositories by way of the HTTP protocol.
 * </p>
 *
 *
 */
public final class HttpClientImpl extends BaseHttpClient implements HttpClient {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientImpl.class);

	/**
	 * Batch size handed to every asynchronous result parser here; it comes from a system property
	 * and is 1024 when that property is absent.
	 */
	private static final int QUERY_RESULT_BATCH_SIZE = SystemUtil.getPropertyAsInt("com.drasator.client.result.batch", 1024);

	/**
	 * Base URL that always ends in "/", so an endpoint name or a transaction UUID can be appended
	 * directly; a base of ".../db" becomes ".../db/".
	 */
	private final String baseWithSlash;

	/**
	 * Fixed size endpoint; a transaction is passed to it as a query parameter, not as a path
	 * segment.
	 */
	private final URI sizeURI;

	/*
	 * absolute path to an update SPARQL command endpoint
	 */
	private final URI updateURI;

	/*
	 * absolute path to a transaction begin endpoint
	 */
	private final URI startTxURI;

	/**
	 * String to build an absolute path to a transaction commit endpoint (needs to append the transaction id)
	 */
	private final String commitTxURIBase;

	/*
	 * String to build an absolute path to a transaction rollback endpoint (needs to append the transaction id)
	 */
	private final String rollbackTxURIBase;

	/**
	 * RDF format used to serialise every statement body sent to the server; applyChange also
	 * requires it to be binary when blank-node IDs are preserved.
	 */
	private final RDFFormat mDefaultFormat;
	/**
	 * Used by select and plan both as the Accept type and as the parser format, whatever
	 * Content-Type the server returns.
	 */
	private final QueryResultFormat mDefaultQueryResultFormat;

	/**
	 * Map which contains <code>Option</code> for all valid Database MetaProperty names (strings).
	 */
	private static final Map<String, Option> OPTS = Maps.newHashMap();

	/**
	 * Populate OPTS map.
	 */
	static {
		// Add MetaProperty options
		Stream.concat(
			Stream.of(new MetaProperty[] {
				DatabaseOptions.NAMESPACES,
				DatabaseOptions.ARCHETYPES,
				DatabaseOptions.CONNECTION_TIMEOUT,
				DatabaseOptions.ONLINE,
				DatabaseOptions.QUERY_ALL_GRAPHS,
				DatabaseOptions.QUERY_PLAN_REUSE,
				DatabaseOptions.QUERY_TIMEOUT,
				DatabaseOptions.NAME,
				DatabaseOptions.CREATION_TIME,
				DatabaseOptions.STRICT_PARSING,
				DatabaseOptions.PRESERVE_BNODE_IDS,
				DatabaseOptions.MODIFICATION_TIME,
				DatabaseOptions.TRANSACTION_LOGGING}),
			Streams.stream(DatabaseOptions.defaults("").iterator())
		)
		.map(mp -> Option.create(mp.getName(), mp.getDefaultValue()))
		.forEach(aOpt -> OPTS.put(aOpt.toString(), aOpt));
	}


	/**
	 * Create a new {@link HttpClientImpl} which communicates using the specified <code>theURL</code>
	 * and is configured by <code>theOptions</code>.
	 *
	 * @param theURL
	 * @param theOptions
	 */
	public HttpClientImpl(final URL theURL, final Options theOptions) {
		super(theURL, theOptions);

		// Both formats are read once here and kept in final fields for the life of the client.
		mDefaultFormat = theOptions.get(HttpOptions.DEFAULT_RDF_FORMAT);
		mDefaultQueryResultFormat = theOptions.get(HttpOptions.DEFAULT_QUERY_RESULT_FORMAT);

		final String aURLStr = theURL.toString();
		// Appending "/" only when it is missing keeps a trailing-slash base from gaining a double
		// slash.
		baseWithSlash = aURLStr.endsWith("/") ? aURLStr : aURLStr + "/";

		sizeURI = URI.create(baseWithSlash + "size");
		updateURI = URI.create(baseWithSlash + "update");
		// Unlike the commit and rollback bases below, this URI has no trailing slash, so begin
		// inserts the "/" before the UUID itself.
		startTxURI = URI.create(baseWithSlash + "transaction/begin");
		// The rollback and commit bases end in "/" so the transaction UUID is appended as-is, e.g.
		// ".../db/transaction/commit/" plus the UUID.
		rollbackTxURIBase = baseWithSlash + "transaction/rollback/";
		commitTxURIBase = baseWithSlash + "transaction/commit/";
	}

	@Override
	public Options connect(final String theUser, final char[] thePW) throws DrasatorException {
		// The char array is turned into a String because Apache's username/password credentials
		// take a String; the work is then done by connect(Credentials).
		final UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));
		return connect(aCreds);
	}

	@Override
	public Options connect(final Credentials theCredentials) throws DrasatorException {
		// The base client's context is reset with the new credentials; only Kerberos credentials
		// cause a request here, and its response is consumed just to release the connection.
		resetContext(theCredentials);
		if (theCredentials instanceof KerberosCredentials) {
			// authenticate up front with a request to the authenticate endpoint
			consumeResponse(executeHttpGet("authenticate"));
		}
		// An empty Options is returned; no settings are read from the server while connecting.
		return Options.create();
	}

	@Override
	public boolean ask(final QueryRequest theRequest) throws DrasatorException {
		// getQueryMethod returns either a GET or a POST, depending on how long the full query URI
		// would be.
		final HttpRequestBase get = getQueryMethod(theRequest);

		// The boolean Accept header asks for a true/false body, which toBoolean reads and
		// converts.
		get.addHeader(ACCEPT_BOOLEAN_HEADER);

		try {
			// IOExceptions that are already DrasatorExceptions are rethrown as they are; all others
			// are wrapped.
			return ApacheHttp.HttpResponses.toBoolean(execute(get));
		} catch (IOException e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public SelectQueryResult select(final QueryRequest theRequest) throws DrasatorException {
		final HttpRequestBase get = getQueryMethod(theRequest);

		// The Accept header and the parser format below both come from mDefaultQueryResultFormat,
		// so they always agree.
		get.addHeader(new BasicHeader("Accept", mDefaultQueryResultFormat.defaultMimeType()));

		// If execute fails, nothing has been opened here to release; on success the response
		// belongs to the returned result, which releases it through onResponseEnd.
		final CloseableHttpResponse response = execute(get);
		final HttpEntity entity = response.getEntity();

		try {
			return getTupleResultsFromHttpContext(entity, mDefaultQueryResultFormat, response);
		} catch (Exception e) {
			// The connection is released before rethrowing, because no result object exists that
			// would release it later.
			ApacheHttp.HttpResponses.consumeQuietly(response);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public SelectQueryResult plan(final QueryRequest theRequest) throws DrasatorException {
		// These steps match select exactly: the request goes to the same "query" endpoint with the
		// same Accept type and parser format.
		final HttpRequestBase get = getQueryMethod(theRequest);

		get.addHeader(new BasicHeader("Accept", mDefaultQueryResultFormat.defaultMimeType()));

		CloseableHttpResponse response = execute(get);
		final HttpEntity entity = response.getEntity();

		try {
			return getTupleResultsFromHttpContext(entity, mDefaultQueryResultFormat, response);
		} catch (Exception e) {
			ApacheHttp.HttpResponses.consumeQuietly(response);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void update(final QueryRequest theRequest) throws DrasatorException {
		// Update parameters travel as a form body in a POST, not in the URI.
		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		aBuilder.parameter("update", theRequest.query());

		if (theRequest.baseURI() != null) {
			aBuilder.parameter("baseURI", theRequest.baseURI());
		}

		if (!Strings.isNullOrEmpty(theRequest.id())) {
			aBuilder.parameter("id", theRequest.id());
		}

		final Dataset aDataset = theRequest.dataset();
		// Datasets.NO_DATASET is treated like null, so no graph parameters are sent for it.
		if (aDataset != null && aDataset != Datasets.NO_DATASET) {
			// Add the graphs to use for an update
			for (Resource aURI : aDataset.defaultGraphs()) {
				aBuilder.parameter("using-graph-uri", aURI.toString());
			}

			for (Resource aURI : aDataset.namedGraphs()) {
				aBuilder.parameter("using-named-graph-uri", aURI.toString());
			}

			for (Resource aURI : aDataset.defaultRemoveGraphs()) {
				aBuilder.parameter("remove-graph-uri", aURI.toString());
			}

			// At most one insert graph is sent, because the dataset's default insert graph is
			// optional.
			if (aDataset.defaultInsertGraph().isPresent()) {
				aBuilder.parameter("insert-graph-uri", aDataset.defaultInsertGraph().get().toString());
			}
		}

		// Any non-null schema, including an empty one, turns reasoning on and is sent as given.
		if (!Objects.equals(theRequest.schema(), null)) {
			aBuilder.parameter("reasoning", Boolean.TRUE.toString());
			aBuilder.parameter("schema", theRequest.schema());
		}

		final long aTimeout = theRequest.timeout();
		// -1 means "send no timeout"; every other value, including 0, is sent to the server.
		if (aTimeout != -1) {
			aBuilder.parameter("timeout", String.valueOf(aTimeout));
		}

		UUID aTx = theRequest.tx().orElse(null);
		// Inside a transaction the path becomes base + UUID + "/update"; outside one the fixed
		// updateURI is used.
		final HttpPost aPostRequest = new HttpPost(aTx == null ? updateURI : URI.create(baseWithSlash + aTx + "/update"));
		aPostRequest.setEntity(aBuilder.postBody());
		aPostRequest.addHeader(ACCEPT_BOOLEAN_HEADER);

		// Bindings and hints are added to the URI query string, not to the form body set above.
		maybeAssertBindings(aPostRequest, theRequest.bindings(), theRequest.hints());

		// The response body is discarded; consumeQuietly only releases the connection.
		ApacheHttp.HttpResponses.consumeQuietly(execute(aPostRequest));
	}

	@Override
	public GraphQueryResult graph(final QueryRequest theRequest) throws DrasatorException {
		// TriG is requested, but the parser is picked from the response Content-Type; a missing or
		// unknown type falls back to TriG.
		final HttpRequestBase get = getQueryMethod(theRequest);

		get.addHeader(ACCEPT_TRIG_HEADER);

		final CloseableHttpResponse aResponse = execute(get);
		final HttpEntity entity = aResponse.getEntity();
		final Header contentType = entity.getContentType();
		final RDFFormat fmt = contentType == null ? RDFFormats.TRIG
		                                          : RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.TRIG);

		try {
			final InputStream content = entity.getContent();
			final RDFParser parser = RDFParsers.forFormat(fmt)
				.orElseThrow(() -> new DrasatorException("Unrecognized RDF format: " + fmt));
			// Parsing runs on the daemon executor in lax mode; the response is released when
			// parsing completes, and parse errors are mapped through onParseError.
			return new AsyncGraphQueryResult(content, parser, ParserConfigs.lax(), DaemonExecutor.get(), QUERY_RESULT_BATCH_SIZE, CancelCheck.DUMMY,
			                                 complete -> onResponseEnd(aResponse, complete),
			                                 err -> onParseError(err, aResponse));
		} catch (IOException e) {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}


	@Override
	public PathQueryResult paths(final QueryRequest theRequest) throws DrasatorException {
		// A tuple format is requested, and the parser follows the response Content-Type, falling
		// back to PREFERRED_TUPLE_FORMAT when it is missing or unknown.
		final HttpRequestBase get = getQueryMethod(theRequest);

		get.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);

		final CloseableHttpResponse response = execute(get);
		final HttpEntity entity = response.getEntity();
		final Header contentType = entity.getContentType();
		final QueryResultFormat fmt = contentType == null
		                              ? PREFERRED_TUPLE_FORMAT
		                              : QueryResultFormats.forMime(contentType.getValue()).orElse(PREFERRED_TUPLE_FORMAT);

		try {
			final SelectQueryResult aTuples = getTupleResultsFromHttpContext(entity, fmt, response);
			// Paths are read from the server as ordinary tuples and only wrapped here.
			return new TuplesAsPathQueryResult(aTuples);
		} catch (Exception e) {
			ApacheHttp.HttpResponses.consumeQuietly(response);
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Starts asynchronous parsing of a tuple result and hands the response's release to the
	 * parser's completion and error callbacks.
	 */
	private SelectQueryResult getTupleResultsFromHttpContext(final HttpEntity theEntity, QueryResultFormat theFormat, CloseableHttpResponse theResponse)
		throws IOException {

		final InputStream content = theEntity.getContent();
		try {
			SelectQueryResult result = QueryResultParsers.readSelectAsync(content, DaemonExecutor.get(), theFormat, QUERY_RESULT_BATCH_SIZE, CancelCheck.DUMMY,
			                                                              complete -> onResponseEnd(theResponse, complete),
			                                                              err -> onParseError(err, theResponse));
			// need to force some iteration to identify errors
			result.hasNext();
			return result;
		} catch (Exception e) {
			// If setup or the first hasNext fails, the response is ended here with complete=true
			// before rethrowing; callers also consume it quietly.
			onResponseEnd(theResponse, true);
			throw e;
		}
	}

	/**
	 * Releases the response first, then prefers an error reported by the server in the HTTP
	 * trailers; only when there is none is the local parse error wrapped as a
	 * QueryExecutionFailure. It returns the exception and does not throw it.
	 */
	private RuntimeException onParseError(Exception err, HttpResponse response) {
		ApacheHttp.HttpResponses.consumeQuietly(response);
		final RuntimeException errFromServer = httpTrailersToException(ApacheHttp.HttpResponses.getHttpTrailers(response));
		return MoreObjects.firstNonNull(errFromServer, new QueryExecutionFailure(err));
	}

	@Override
	public InputStream executeReadQuery(final QueryRequest theRequest) throws DrasatorException {
		final HttpRequestBase get = getQueryMethod(theRequest);

		// The Accept type comes from the request's own format, not from the client defaults.
		get.addHeader(new BasicHeader("Accept", theRequest.format().defaultMimeType()));
		final HttpResponse response = execute(get);
		final HttpEntity entity = response.getEntity();

		try {
			// On success nothing here releases the response; the returned stream is the only
			// handle to it.
			return entity.getContent();
		} catch (Exception e) {
			ApacheHttp.HttpResponses.consumeQuietly(response);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public CommitResult applyChange(final UUID theTxId, final Change<ConnectionChangeType, Object> theChange, final HttpClient.TxAction theTxAction)
		throws DrasatorException {
		final List<NameValuePair> aParams = Lists.newArrayListWithCapacity(3);

		// BEGIN_AND_COMMIT adds both flags; each flag is a parameter with a null value, so only
		// its name is sent.
		if (theTxAction == HttpClient.TxAction.BEGIN || theTxAction == HttpClient.TxAction.BEGIN_AND_COMMIT) {
			aParams.add(new BasicNameValuePair("begin", null));
		}

		if (theTxAction == HttpClient.TxAction.COMMIT || theTxAction == HttpClient.TxAction.BEGIN_AND_COMMIT) {
			aParams.add(new BasicNameValuePair("commit", null));
		}

		StatementSource source = null;
		// Change endpoints sit under the transaction, e.g. base + UUID + "/add".
		String aURL = baseWithSlash + theTxId.toString() + "/";

		final ConnectionChangeType aChangeType = theChange.getChangeType();
		switch (aChangeType) {
			case Add: {
				aURL += "add";
				// Add and Remove carry a StatementSource, RemoveContext carries a Resource, and
				// RemoveAll carries nothing.
				source = (StatementSource) theChange.getChange();
				break;
			}
			case Remove: {
				aURL += "remove";
				source = (StatementSource) theChange.getChange();
				break;
			}
			case RemoveContext: {
				aURL += "clear";
				final Resource aContextToRemove = (Resource) theChange.getChange();
				// A null context clears the default graph and is sent as the literal "default";
				// any other context is sent in its lexical form.
				final String aContextParam = aContextToRemove == null ? "default" : Value.lex(aContextToRemove);
				aParams.add(new BasicNameValuePair("graph-uri", aContextParam));
				break;
			}
			case RemoveAll: {
				aURL += "clear";
				break;
			}
			default: {
				// Any other change type is rejected before a request is built.
				throw new IllegalArgumentException(theChange.getChangeType() + " is not supported");
			}
		}

		// A stream supplier's own blank-node prefix is forwarded when set; any other source,
		// including the null source of the clear operations, takes the else branch.
		if (source instanceof RDFStreamSupplier) {
			String bnodeIdPrefix = ((RDFStreamSupplier) source).getParserConfig().get(ParserContext.BNODE_ID_PREFIX);
			if (bnodeIdPrefix != null) {
				aParams.add(new BasicNameValuePair(ParserContext.BNODE_ID_PREFIX.getName(), bnodeIdPrefix));
			}
		} else {
			final boolean preserveBnodeIds = getOptions().contains(ParserOptions.PRESERVE_BNODE_IDS);
			if (preserveBnodeIds) {
				// Throws IllegalArgumentException before any request is sent when blank-node
				// preservation is on but the default format is not binary.
				Preconditions.checkArgument(mDefaultFormat.equals(RDFFormats.BINARY),
				                            "HTTP client cannot be configured to preserve bnode IDs when the RDF format " +
				                            "is %s", mDefaultFormat);
				aParams.add(new BasicNameValuePair(ParserOptions.PRESERVE_BNODE_IDS.getName(),
				                                   String.valueOf(getOptions().is(ParserOptions.PRESERVE_BNODE_IDS))));
			}
		}

		// Flags and extra parameters go into the URI query, leaving the body for the statement
		// payload.
		final HttpPost post = new HttpPost(ApacheHttp.URIs.uri(aURL, aParams));

		try {
			if (source != null) {
				// Only add and remove carry a body; appendSourceToRequest also adds graph-uri when
				// the source has a context.
				appendSourceToRequest(post, source);
			}

			final HttpResponse aResponse = execute(post);

			// The response is read as a CommitResult.
			return ApacheHttp.HttpResponses.toObject(aResponse, CommitResult.class);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		} finally {
			// Runs on success and on failure, so a body entity built from the source is always
			// released.
			EntityUtils.consumeQuietly(post.getEntity());
		}
	}


	@Override
	public void begin(UUID theTxId, String theSchema) throws DrasatorException {
		try {
			ArrayList<NameValuePair> params = null;
			if (theSchema != null) {
				params = new ArrayList<NameValuePair>(1);
				params.add(new BasicNameValuePair("schema", theSchema));
			}
			HttpResponse response = execute(new HttpPost(ApacheHttp.URIs.uri(startTxURI + "/" + theTxId.toString(), params)));
			// consume, not consumeQuietly, so a failure to read the response body surfaces through
			// the catch below.
			ApacheHttp.HttpResponses.consume(response);
		} catch (Exception e) {
			// Unchecked exceptions pass through unwrapped; only checked ones are wrapped in
			// DrasatorException.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			Throwables.throwIfUnchecked(e);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Lets commit and rollback fail with a DrasatorException rather than a NullPointerException at
	 * theTxId.toString().
	 */
	private static void assertInTx(UUID theTxId) throws DrasatorException {
		if (theTxId == null) {
			throw new DrasatorException("Cannot initiate transaction operation, transaction credentials are missing.");
		}
	}

	@Override
	public CommitResult commit(UUID theTxId) throws DrasatorException {
		assertInTx(theTxId);
		final HttpPost post = new HttpPost(URI.create(commitTxURIBase + theTxId.toString()));
		// JSON is requested because the body is read into a CommitResult.
		post.addHeader(new BasicHeader("Accept", "application/json"));
		try {
			final HttpResponse aResponse = execute(post);
			return ApacheHttp.HttpResponses.toObject(aResponse, CommitResult.class);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}


	@Override
	public String explain(final QueryRequest theRequest) throws DrasatorException {
		try {
			// Uses the same query parameters as a normal query, sent to the "explain" endpoint,
			// and returns the whole response body as text.
			return ApacheHttp.HttpResponses.toString(execute(getQueryMethod("explain", theRequest)));
		} catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void rollback(UUID theTxId) throws DrasatorException {
		assertInTx(theTxId);
		// The response body is consumed only to release the connection; rollback returns nothing.
		final HttpPost post = new HttpPost(URI.create(rollbackTxURIBase + theTxId.toString()));
		try {
			ApacheHttp.HttpResponses.consume(execute(post));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Sends the exact flag, plus the transaction when one is given, as query parameters to the
	 * fixed size endpoint, and reads the body as a long.
	 */
	private long size(final boolean theExact, final UUID theTx) {
		try {
			ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
			aBuilder.parameter("exact", theExact);
			if (theTx != null) {
				aBuilder.parameter("transaction", theTx.toString());
			}
			return ApacheHttp.HttpResponses.toLong(execute(new HttpGet(aBuilder.uri(sizeURI))));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public long size() throws DrasatorException {
		// Without a transaction the server is asked for a non-exact size; exactSize asks for an
		// exact count, optionally within a transaction.
		return size(false, null);
	}

	@Override
	public long exactSize(UUID theTx) throws DrasatorException {
		return size(true, theTx);
	}

	/**
	 * The format is taken from the file name and defaults to Turtle; the resulting source has no
	 * context, so no graph-uri parameter follows from it.
	 */
	private StatementSource createStatementSource(final File theFile) {
		try {
			return StreamStatementSources.oneTime().create(RDFFormats.forFile(theFile, RDFFormats.TURTLE), theFile, null);
		} catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	private HttpRequest createExportRequest(Collection<Resource> theContexts, File theObfConfig, RDFFormat theServerSideFormat)
		throws DrasatorException {
		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		for (Resource aURI : theContexts) {
			aBuilder.parameter("graph-uri", aURI.toString());
		}

		if (theServerSideFormat != null) {
			// A server-side format is split into a base format name and, when present, a separate
			// compression name.
			aBuilder.parameter("server-side", null).parameter("format", RDFFormats.baseFormat(theServerSideFormat).name());
			final FileFormat.Compression aCompression = RDFFormats.compressionOf(theServerSideFormat);
			if (aCompression != null) {
				aBuilder.parameter("compression", aCompression.name());
			}
		}

		if (theObfConfig != null) {
			if (theObfConfig != Exporter.DEFAULT_OBFUSCATION) {
				if (!theObfConfig.exists()) {
					throw new DrasatorException("Configuration file not found: " + theObfConfig);
				}
				final HttpPost post = new HttpPost(aBuilder.uri(baseWithSlash + "export"));
				appendSourceToRequest(post, createStatementSource(theObfConfig));
				return post;
			} else {
				aBuilder.parameter("obf", "DEFAULT");
			}
		}

		return new HttpGet(aBuilder.uri(baseWithSlash + "export"));
	}

	@Override
	public void export(final Collection<Resource> theContexts,
	                   final RDFFormat theFormat,
	                   final Iterable<Namespace> theNamespaces,
	                   final OutputStream theOutput,
	                   File theObfConfig) throws DrasatorException {
		// Passing null as the server-side format makes the server stream the data back instead of
		// writing it on its own side.
		final HttpRequest request = createExportRequest(theContexts, theObfConfig, null);

		ApacheHttp.HttpRequests.accept(request, theFormat.defaultMimeType());

		final Closer aCloser = Closer.create();
		final CloseableHttpResponse aResponse = execute(request);

		try {
			final InputStream aStream = aResponse.getEntity().getContent();
			// Registering theOutput means the caller's stream is closed here too, whether or not
			// the copy succeeds.
			aCloser.register(theOutput);
			aCloser.register(aStream);

			ByteStreams.copy(aStream, theOutput);
		} catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		} finally {
			closeQuietly(aCloser);
			// The response is always ended as complete, even after a failed copy.
			onResponseEnd(aResponse, true);
		}
	}

	@Override
	public String serverExport(final Collection<Resource> theContexts, final RDFFormat theFormat, File theObfConfig)
		throws DrasatorException {
		// With a server-side format the server writes the export itself; the response text is
		// returned as-is.
		final HttpRequest request = createExportRequest(theContexts, theObfConfig, theFormat);

		try {
			return ApacheHttp.HttpResponses.toString(execute(request));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public DataModel generateModel(DataModelFormat theInputFormat, Options theOptions) throws DrasatorException {
		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		// With provenance included the server is asked for SHACL, which is parsed as Turtle;
		// otherwise it is asked for text, which is parsed directly.
		final boolean aIncludeProvenance = theOptions.get(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL);
		final DataModelFormat aOutputFormat = aIncludeProvenance
		                                      ? DataModelFormat.SHACL
		                                      : DataModelFormat.TEXT;
		aBuilder.parameter("input", theInputFormat.getName());
		aBuilder.parameter("output", aOutputFormat.getName());
		aBuilder.parameter("prettify", "true");

		// The reasoning schema comes from the connection's options, not from theOptions.
		final String aSchema = getOptions().get(ConnectionConfiguration.REASONING_SCHEMA);
		if (aSchema != null) {
			aBuilder.parameter("schema", aSchema);
		}

		final HttpGet aHttpGet = new HttpGet(aBuilder.uri(baseWithSlash + "model"));

		addConnectionStringParams(aHttpGet, theOptions);

		// try-with-resources closes the response only after the model has been built from its
		// stream.
		try (CloseableHttpResponse aResponse = execute(aHttpGet)) {
			InputStream content = aResponse.getEntity().getContent();
			final DataModelGenerator dataModelGenerator;
			if (aOutputFormat == DataModelFormat.SHACL) {
				dataModelGenerator = new ShaclBasedDataModelGenerator(RDFParsers.read(content, RDFFormats.TURTLE));
			} else {
				dataModelGenerator = new DataModelTextParser(content);
			}
			return dataModelGenerator.generate(theOptions).build();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}


	/**
	 * Query requests go to the "query" endpoint by default.
	 */
	public HttpRequestBase getQueryMethod(final QueryRequest theRequest) {
		return getQueryMethod("query", theRequest);
	}

	public HttpRequestBase getQueryMethod(final String thePath, final QueryRequest theRequest) {
		// With a transaction the URI is base + UUID + "/" + path; without one it is base + path.
		return getQueryMethod(uri(thePath, theRequest.tx()), theRequest);
	}

	public HttpRequestBase getQueryMethod(final URI theHttpURI, final QueryRequest theRequest) {
		final String theQuery = theRequest.query();
		final String theBaseURI = theRequest.baseURI();
		final String theID = theRequest.id();
		// -1 means "omit" for limit, offset and timeout; any other value is sent as a string.
		final long theLimit = theRequest.limit();
		final long theOffset = theRequest.offset();
		final long theTimeout = theRequest.timeout();
		final Map<String, Value> theBindings = theRequest.bindings();
		final Dataset theDataset = theRequest.dataset();
		final String theSchema = theRequest.schema();
		FileFormat theFormat = theRequest.format();
		final boolean theVerbose = theRequest.isVerbose();
		final boolean theRefreshGA = theRequest.refreshGraphAliases();

		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		aBuilder.parameter("query", theQuery);

		if (theBaseURI != null) {
			aBuilder.parameter("baseURI", theBaseURI);
		}

		if (!Strings.isNullOrEmpty(theID)) {
			aBuilder.parameter("id", theID);
		}

		if (theLimit != -1) {
			aBuilder.parameter("limit", String.valueOf(theLimit));
		}

		if (theOffset != -1) {
			aBuilder.parameter("offset", String.valueOf(theOffset));
		}

		if (theTimeout != -1) {
			aBuilder.parameter("timeout", String.valueOf(theTimeout));
		}

		if (theDataset != null && theDataset != Datasets.NO_DATASET) {
			// Add the graphs to use for a query
			for (final Resource aURI : theDataset.defaultGraphs()) {
				aBuilder.parameter("default-graph-uri", aURI.toString());
			}

			for (final Resource aURI : theDataset.namedGraphs()) {
				aBuilder.parameter("named-graph-uri", aURI.toString());
			}

			// Graph exclusions are sent whenever a real dataset is present.
			theDataset.excludedGraphs().forEach(g -> aBuilder.parameter("exclude-graph-uri", g.toString()));
		}

		if (!Objects.equals(theSchema, null)) {
			aBuilder.parameter("reasoning", Boolean.TRUE.toString());
			aBuilder.parameter("schema", theSchema);
		}

		if (theVerbose) {
			aBuilder.parameter("verbose", true);
		}

		if (theRequest.profiling()) {
			aBuilder.parameter("profile", true);
		}

		// Any non-null request format turns on namespaces in the server's output; pretty Turtle
		// also asks for prettified output.
		if (theFormat != null) {
			aBuilder.parameter("useNamespaces", "true");
			if (theFormat.equals(RDFFormats.PRETTY_TURTLE)) {
				aBuilder.parameter("prettify", "true");
			}
		}

		if (theRefreshGA) {
			aBuilder.parameter("refresh_ga", true);
		}

		final URI aReqURI = aBuilder.uri(theHttpURI);

		// long requests are sent as a POST body instead of a GET query string
		final HttpRequestBase aRequest;
		// The full GET URI is built first and compared with the configured maximum; for example, a
		// maximum of 2000 and a URI of 2500 characters gives a POST to the bare URI with the
		// parameters in the body. A URI of exactly the maximum length also gives a POST.
		if (aReqURI.toString().length() < getOptions().get(HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH).intValue()) {
			aRequest = new HttpGet(aReqURI);
		} else {
			final HttpPost post = new HttpPost(theHttpURI);
			post.setEntity(aBuilder.postBody());
			aRequest = post;
		}

		// Bindings and hints are added after the choice, so they are not counted in the length
		// check and go in the query string even for a POST.
		maybeAssertBindings(aRequest, theBindings, theRequest.hints());

		return aRequest;
	}

	private URI uri(final String endpoint, final Optional<UUID> txId) {
		// The transaction UUID, when present, becomes its own path segment before the endpoint
		// name.
		return URI.create(baseWithSlash + txId.map(id -> id + "/").orElse("") + endpoint);
	}

	/**
	 * Without a transaction this gives base + "size"; with one, base + UUID + "/size".
	 */
	private URI sizeURI(final UUID txId) {
		return URI.create(txId == null ? baseWithSlash + "size" : baseWithSlash + txId.toString() + "/size");
	}

	/**
	 * Close failures are logged rather than thrown, so they cannot hide an earlier exception in
	 * export.
	 */
	private void closeQuietly(final Closer theCloser) {
		try {
			theCloser.close();
		} catch (IOException e) {
			LOGGER.error("There was an error closing the streams", e);
		}
	}

	private static void maybeAssertBindings(final HttpRequestBase theRequest,
	                                        final Map<String, Value> theBindings,
	                                        final Map<String, String> theHints) {
		URIBuilder aBuilder = null;
		if (theBindings != null && !theBindings.isEmpty()) {
			final TurtleValueWriter tvw = new TurtleValueWriter(Namespaces.EXTENDED);
			final URIBuilder finalBuilder = new URIBuilder(theRequest.getURI());

			theBindings.entrySet()
				.stream()
				.filter(aEntry -> aEntry.getValue() != null)
				.forEach(aEntry -> finalBuilder.addParameter("$" + aEntry.getKey(), tvw.write(aEntry.getValue())));
			aBuilder = finalBuilder;
		}

		if (!theHints.isEmpty()) {
			// Reuses the builder that already holds the bindings, so bindings and hints end up in
			// one URI.
			final URIBuilder finalBuilder = aBuilder != null ? aBuilder : new URIBuilder(theRequest.getURI());
			theHints.forEach((hint, value) -> finalBuilder.addParameter("pragma." + hint, value));
			aBuilder = finalBuilder;
		}

		if (aBuilder != null) {
			try {
				theRequest.setURI(aBuilder.build());
			} catch (URISyntaxException e) {
				LOGGER.error("Error parsing URI", e);
			}
		}
	}

	private void appendSourceToRequest(final HttpEntityEnclosingRequestBase theBase, final StatementSource theSource) throws DrasatorException {
		// The statements are serialised in mDefaultFormat; a source context is added to the URI as
		// graph-uri.
		final HttpEntity aEntity = ApacheHttp.Entities.create(theSource, mDefaultFormat);

		if (theSource.getContext() != null) {
			ApacheHttp.HttpRequests.appendURIParameter(theBase, "graph-uri", theSource.getContext().toString());
		}

		theBase.setEntity(aEntity);
	}

	@Override
	public Map<String, Object> status() throws DrasatorException {
		HttpGet get = new HttpGet(url("status"));
		get.addHeader(ACCEPT_JSON_HEADER);
		// The JSON body is converted to a map; try-with-resources closes the response, and an
		// IOException is wrapped with a status-specific message.
		try (CloseableHttpResponse response = execute(get)) {
			return HttpAdminClientImpl.toMap(parseResponseAsJsonObject(response));
		} catch (IOException e) {
			throw new DrasatorException("Error while getting db status", e);
		}
	}

	/**
	 * Wraps any failure to open the source's statement iterator in a DrasatorException, rethrowing
	 * DrasatorExceptions unchanged.
	 */
	private StatementIterator statements(StatementSource theSource) throws DrasatorException {
		try {
			return theSource.statements();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public Collection<TxInfo> transactions(String theDb) {
		HttpGet get = new HttpGet(url("transaction"));
		get.addHeader(ACCEPT_JSON_HEADER);
		// The JSON body is read into TxInfoOptions, and its transaction list is returned.
		try (CloseableHttpResponse response = execute(get)) {
			final JsonSerializableOptions<TxInfoOptions> aResult = parseResponseAsJson(response, TxInfoOptions.class);
			return aResult.getObject().getTransactions();
		} catch (IOException e) {
			throw new DrasatorException("Error while getting transactions", e);
		}
	}
}
