/*
 * Routes each per-database request by its second path segment to transaction control, reasoning,
 * GraphQL, entity resolution, docs or a single operation, and runs it on a KernelConnection opened
 * as the current user. Client transactions live in mTransactions under the UUID the client chose,
 * as an OpenTx holding the database, connection and subject. begin registers one, tx checks the
 * database and principal before every use, and takeTx or the failure path of change removes it
 * before it is committed or rolled back. Requests without a transaction go through run, which
 * opens a connection for that one action and closes it afterwards. Query and export results are
 * written here in the negotiated format, and failures that happen after streaming has begun are
 * reported in trailers.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.impl.AbstractExporter;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.api.impl.GraphQLQueryImpl;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.graphql.GraphQLDatabaseSchemaManager;
import com.selrobex.drasator.graphql.GraphQLEngine;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.selrobex.drasator.db.DatabaseConnectionWrapper;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.admin.TxInfoOptions;
import com.selrobex.drasator.icv.ICVOptions;
import com.selrobex.drasator.icv.shacl.ShaclBasedDataModelGenerator;
import com.selrobex.drasator.icv.shacl.validator.ShaclValidatorUtils;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResultsRenderer;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriters;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.impl.SelectQueryResultImpl;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.io.QueryResultWriters;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.vocabs.RDF;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * The endpoints of a database, <code>/{db}/...</code>: queries, updates, explanations, the transactions the client
 * opens with its own ids and the changes sent in them, size, export and the open transactions. Each runs on a
 * connection of the kernel to the database, as the user of the request.
 */
final class DatabaseEndpoints {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseEndpoints.class);

	/**
	 * Namespace of the service-description terms used by describe; each term is this prefix plus a
	 * local name.
	 */
	private static final String SD = "http://www.w3.org/ns/sparql-service-description#";

	/**
	 * Source of every database connection, transaction listing, option lookup, and the home and
	 * configuration used for server-side export files.
	 */
	private final Kernel mKernel;

	/**
	 * The parts of the SPARQL service description, bound by the modules.
	 */
	private final Set<ServiceDescription> mDescriptions;

	private final EntityResolutionEndpoint mEntityResolution;

	private final DocsEndpoint mDocs;

	/**
	 * The transactions opened by clients, by the id the client gave them.
	 */
	private final Map<UUID, OpenTx> mTransactions = new ConcurrentHashMap<>();

	DatabaseEndpoints(final Kernel theKernel, final Set<ServiceDescription> theDescriptions, final EntityResolutionEndpoint theEntityResolution) {
		mKernel = theKernel;
		mDescriptions = theDescriptions;
		mEntityResolution = theEntityResolution;
		// DocsEndpoint gets this instance, so it can reach back into these endpoints.
		mDocs = new DocsEndpoint(theKernel, this);
	}

	/**
	 * @return whether the given user opened a transaction that is still open
	 */
	boolean holds(final Subject theSubject) {
		// Compares subjects by identity, not by principal as tx does, so only the very same
		// Subject object counts; a null argument matches transactions begun without a subject.
		return mTransactions.values().stream().anyMatch(aTx -> aTx.mSubject == theSubject);
	}

	/**
	 * Roll back every open transaction.
	 */
	void close() {
		// Iterates the live key view of the concurrent map and removes each id before closing it,
		// so a transaction already taken by a concurrent commit returns null here and is not
		// closed twice.
		for (UUID aId : mTransactions.keySet()) {
			final OpenTx aTx = mTransactions.remove(aId);
			if (aTx != null) {
				aTx.close(false);
			}
		}
	}

	void handle(final ServerRequest theRequest) throws Exception {
		// Segment 0 is the database and segment 1 picks the route; the fixed sub-areas below are
		// matched before anything tries segment 1 as a transaction id.
		final String aDb = theRequest.segment(0);

		if (theRequest.size() == 1) {
			throw new ResourceNotFoundException("No resource at /" + aDb);
		}

		final String aSecond = theRequest.segment(1);

		if (aSecond.equals("transaction")) {
			transaction(aDb, theRequest);
			return;
		}
		if (aSecond.equals("reasoning")) {
			reasoning(aDb, theRequest);
			return;
		}
		if (aSecond.equals("graphql")) {
			graphql(aDb, theRequest);
			return;
		}
		if (aSecond.equals("entityresolution")) {
			mEntityResolution.handle(aDb, theRequest);
			return;
		}
		if (aSecond.equals("docs")) {
			mDocs.handle(aDb, theRequest);
			return;
		}

		// For /{db}/{tx}/reasoning/... the transaction id only selects this route: explain opens
		// its own reasoning connection and never looks the transaction up.
		if (theRequest.size() >= 4 && parseTx(aSecond) != null && "reasoning".equals(theRequest.segment(2))) {
			// explanations inside a transaction; the reasoner explains what the database holds
			explain(aDb, theRequest, 3);
			return;
		}

		// /{db}/{tx}/{operation} runs in the client's transaction
		final UUID aTxId = theRequest.size() == 3 ? parseTx(aSecond) : null;
		// With three segments the operation is segment 2, and segment 1 must be a UUID; with two
		// segments the operation is segment 1 and there is no transaction. For example,
		// /db/{uuid}/query runs in that transaction and /db/query runs on a fresh connection.
		final String aOperation = theRequest.size() == 3 ? theRequest.segment(2) : aSecond;

		// This leaves only /{db}/{op} and /{db}/{uuid}/{op}; four or more segments, or three whose
		// second is not a UUID, match nothing.
		if (theRequest.size() > 3 || (theRequest.size() == 3 && aTxId == null)) {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}

		switch (aOperation) {
			case "query":
				query(aDb, aTxId, theRequest, false);
				break;
			case "explain":
				query(aDb, aTxId, theRequest, true);
				break;
			case "update":
				update(aDb, aTxId, theRequest);
				break;
			case "add":
			case "remove":
			case "clear":
				// All three go through change, which refuses a request without a transaction id in
				// the path.
				change(aDb, aTxId, aOperation, theRequest);
				break;
			case "size": {
				// a transaction the client has not opened here yet (it opens them lazily) holds nothing more
				final UUID aSizeTx = aTxId != null ? aTxId : (theRequest.has("transaction") ? parseTx(theRequest.param("transaction")) : null);
				// An id not in mTransactions falls back to the database without a transaction
				// instead of failing in tx; an id that is present still goes through tx's database
				// and user check.
				size(aDb, aSizeTx != null && mTransactions.containsKey(aSizeTx) ? aSizeTx : null, theRequest);
				break;
			}
			// export, status, icv and model ignore a transaction id in the path and always run on
			// a fresh connection.
			case "export":
				export(aDb, theRequest);
				break;
			case "status":
				run(aDb, null, theRequest, aConn -> theRequest.status(aConn.currentStatus()));
				break;
			case "icv":
				constraints(aDb, theRequest);
				break;
			case "model":
				model(aDb, theRequest);
				break;
			case "authenticate":
				// Does no work on the database; once dispatched, the request only answers OK.
				theRequest.ok();
				break;

			default:
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	/**
	 * <code>/{db}/transaction</code> (the open transactions), <code>/{db}/transaction/{begin|commit|rollback}/{tx}</code>.
	 */
	private void transaction(final String theDb, final ServerRequest theRequest) throws Exception {
		if (theRequest.size() == 2) {
			// Two segments list the kernel's transactions of this database.
			theRequest.json(new TxInfoOptions(mKernel.getTransactions(theDb)).toJsonObject());
			return;
		}

		// Only exactly four segments ending in a parsable UUID go on, as in
		// /db/transaction/begin/{uuid}; a missing or malformed id is a not-found.
		final UUID aTxId = theRequest.size() == 4 ? parseTx(theRequest.segment(3)) : null;
		if (aTxId == null) {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}

		switch (theRequest.segment(2)) {
			case "begin":
				// The schema parameter turns on reasoning for the whole transaction; the answer
				// echoes the id back.
				begin(theDb, aTxId, theRequest.param("schema"), theRequest.subject());
				theRequest.text(aTxId.toString());
				break;
			case "commit":
				// takeTx checks and removes the entry before committing, so if the commit throws,
				// the id is already free and close still releases the connection and logs the
				// subject out.
				theRequest.json(JSON.toJson(takeTx(theDb, aTxId).close(true)));
				break;
			case "rollback":
				takeTx(theDb, aTxId).close(false);
				theRequest.ok();
				break;
			default:
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	private OpenTx begin(final String theDb, final UUID theTxId, final String theSchema, final Subject theSubject) {
		// Begins on a new connection and registers it under the client's id. A failing begin
		// closes the connection before rethrowing, and a duplicate id rolls back and closes the
		// new transaction, leaving the one already registered untouched.
		final KernelConnection aConn = open(theDb, theSchema);
		try {
			aConn.begin();
		}
		catch (RuntimeException e) {
			aConn.close();
			throw e;
		}
		final OpenTx aTx = new OpenTx(theDb, aConn, theSubject);
		if (mTransactions.putIfAbsent(theTxId, aTx) != null) {
			aTx.close(false);
			throw new IllegalArgumentException("Transaction " + theTxId + " is already open");
		}
		return aTx;
	}

	private OpenTx tx(final String theDb, final UUID theTxId) {
		// The transaction must exist and belong to this database, and, when it was begun with a
		// subject, that subject must have the same principal as SecurityUtils' current subject.
		// Every mismatch reads as unknown, so the caller cannot tell which check failed.
		final OpenTx aTx = mTransactions.get(theTxId);
		if (aTx == null || !aTx.mDb.equals(theDb)
		    || (aTx.mSubject != null && !Objects.equals(aTx.mSubject.getPrincipal(), SecurityUtils.getSubject().getPrincipal()))) {
			throw new UnknownTransactionException("Unknown transaction: " + theTxId);
		}
		return aTx;
	}

	private OpenTx takeTx(final String theDb, final UUID theTxId) {
		// Validates before removing, so a request that fails the check leaves the transaction
		// registered.
		tx(theDb, theTxId);
		return mTransactions.remove(theTxId);
	}

	/**
	 * A connection of the kernel to the database, as the user of the current thread.
	 */
	KernelConnection open(final String theDb, final String theSchema) {
		// Without a schema the options stay empty and the connection does not reason;
		// schema=default, for example, sets both the schema and REASONING_ENABLED.
		final Options aOptions = Options.create();
		if (theSchema != null) {
			aOptions.set(ConnectionContext.REASONING_SCHEMA, theSchema);
			// the wrapper's queries reason when its connection's properties say so
			aOptions.set(ConnectionConfiguration.REASONING_ENABLED, true);
		}
		return new KernelConnection(mKernel.getConnection(theDb, aOptions), mKernel);
	}

	/**
	 * Run the action on the connection of the transaction, or on a new connection closed after it.
	 */
	private void run(final String theDb, final UUID theTxId, final ServerRequest theRequest, final ConnectionAction theAction) throws Exception {
		// With a transaction id the action uses that transaction's connection and leaves it open
		// for later requests. Otherwise reasoning=true selects the schema parameter (default when
		// absent), and try-with-resources closes the connection after the action, even if the
		// action throws.
		if (theTxId != null) {
			theAction.run(tx(theDb, theTxId).mConnection);
		}
		else {
			try (KernelConnection aConn = open(theDb, theRequest.flag("reasoning") ? theRequest.param("schema", "default") : null)) {
				theAction.run(aConn);
			}
		}
	}

	/**
	 * A read query (SELECT, ASK, CONSTRUCT, DESCRIBE, PATHS, a plan) answered in the format the client accepts, or its
	 * explanation (its profile with <code>profile</code>), from the kernel's connection with the client's query id.
	 */
	private void query(final String theDb, final UUID theTxId, final ServerRequest theRequest, final boolean theExplain) throws Exception {
		final String aQueryString = theRequest.param("query");
		// A GET without a query answers the service description; explain, or any other method,
		// without a query is an error.
		if (aQueryString == null) {
			if (!theExplain && theRequest.isGet()) {
				describe(theRequest);
				return;
			}
			throw new IllegalArgumentException("No query given");
		}
		final String aBase = theRequest.param("baseURI");
		// The type, read from the query text, decides both which kernel query is built and which
		// result formats can be chosen.
		final SPARQLUtil.QueryType aType = SPARQLUtil.getType(aQueryString);

		run(theDb, theTxId, theRequest, aConn -> {
			final DatabaseConnection aDb = aConn.mDatabase;
			// The client's id, or an empty one, goes to every query builder, so a later request
			// can refer to the query by it.
			final String aId = theRequest.param("id", "");
			final ReadQuery<?> aQuery;
			final FileFormat aFormat;
			final String aAccept = theRequest.accept();
			switch (aType) {
				case ASK:
					aQuery = aDb.ask(aId, aQueryString, aBase);
					// ASK defaults to TEXT, also when the Accept type is not a boolean format;
					// TEXT is then answered below as a bare true or false.
					aFormat = aAccept == null ? QueryResultFormats.TEXT : QueryResultFormats.booleanFormats().forMime(aAccept).orElse(QueryResultFormats.TEXT);
					break;
				case GRAPH:
				case DESCRIBE:
					aQuery = aDb.graph(aId, aQueryString, aBase);
					// Graph and describe results default to TriG when Accept is missing or is not
					// an RDF type.
					aFormat = aAccept == null ? RDFFormats.TRIG : RDFFormats.forMime(aAccept).orElse(RDFFormats.TRIG);
					break;
				case PATH:
					aQuery = aDb.paths(aId, aQueryString, aBase);
					aFormat = selectFormat(aAccept);
					break;
				case PLAN:
					aQuery = aDb.plan(aId, aQueryString, aBase);
					aFormat = selectFormat(aAccept);
					break;
				case UPDATE:
					// Updates are refused here; they reach the kernel only through update().
					throw new IllegalArgumentException("An update is sent to the update endpoint, not as a query");
				default:
					// SELECT and any other remaining type become a select query.
					aQuery = aDb.select(aId, aQueryString, aBase);
					aFormat = selectFormat(aAccept);
			}

			configure(aQuery, theRequest);
			// Limit and offset are set only when their parameter is present, so the query keeps
			// its own values otherwise.
			if (theRequest.has("limit")) {
				aQuery.limit(theRequest.number("limit", -1));
			}
			if (theRequest.has("offset")) {
				aQuery.offset(theRequest.number("offset", -1));
			}
			// Besides the SPARQL protocol's graph parameters, dataset also reads exclude-graph-uri
			// and remove-graph-uri.
			final Dataset aDataset = dataset(theRequest, "default-graph-uri", "named-graph-uri");
			if (aDataset != null) {
				aQuery.dataset(aDataset);
			}

			if (theExplain) {
				// profile executes the query in full and renders its timing; otherwise the answer
				// is the query's explain text, with more detail under verbose.
				theRequest.text(theRequest.flag("profile") ? profile(aQuery) : aQuery.explain(theRequest.flag("verbose")));
				return;
			}

			if (aFormat == QueryResultFormats.TEXT) {
				// the answer of an ASK read by the client as a plain "true" or "false"
				try (BooleanQueryResult aResult = (BooleanQueryResult) aQuery.execute()) {
					theRequest.send(200, aFormat.defaultMimeType(), String.valueOf(aResult.booleanValue()));
				}
				return;
			}

			// the results are written here (the connection of the kernel gives them as objects, not serialized)
			final Object aResults = aQuery.execute();
			// The results are closed in finally whether or not writing succeeds, when their type
			// is AutoCloseable.
			try {
				final OutputStream aOut = theRequest.output(aFormat.defaultMimeType());
				try {
					write(aResults, aFormat, aOut);
				}
				catch (Exception e) {
					// once the results are under way the failure goes in the trailers, which the client reads at their end
					theRequest.failInTrailers(e);
				}
				// Closed after a successful write and also after a failure recorded in the
				// trailers.
				aOut.close();
			}
			finally {
				if (aResults instanceof AutoCloseable) {
					((AutoCloseable) aResults).close();
				}
			}
		});
	}

	/**
	 * Write the results of a query in the format: solutions of a select, statements of a graph query, or the
	 * answer of an ask.
	 */
	private static void write(final Object theResults, final FileFormat theFormat, final OutputStream theOut) throws IOException {
		// Dispatches on the runtime type of the results; paths are first reshaped into a select
		// result by tuples, so the tabular writers can handle them.
		if (theResults instanceof SelectQueryResult) {
			QueryResultWriters.write((SelectQueryResult) theResults, theOut, (QueryResultFormat) theFormat);
		}
		else if (theResults instanceof GraphQueryResult) {
			final GraphQueryResult aGraph = (GraphQueryResult) theResults;
			// A format with no RDF writer fails before any statement is written.
			final RDFWriter aWriter = RDFWriters.to(theOut, (RDFFormat) theFormat).orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format: " + theFormat));
			RDFWriters.write(aWriter, aGraph, aGraph.namespaces());
		}
		else if (theResults instanceof PathQueryResult) {
			QueryResultWriters.write(tuples((PathQueryResult) theResults), theOut, (QueryResultFormat) theFormat);
		}
		else if (theResults instanceof BooleanQueryResult) {
			QueryResultWriters.write((BooleanQueryResult) theResults, theOut, (QueryResultFormat) theFormat);
		}
		else {
			throw new UnsupportedOperationException("Results of this kind are not sent over HTTP: " + theResults.getClass().getSimpleName());
		}
	}

	/**
	 * Run the query profiled, reading all its results: its plan with the results and time of each of its nodes.
	 */
	private static String profile(final ReadQuery<?> theQuery) {
		// Draining every result makes the whole plan run; the rendering then reads the profiling
		// results and the plan gathered over that run, and the result is closed even if rendering
		// fails.
		try (ProfiledQueryResult<?, ?> aResult = theQuery.profile()) {
			while (aResult.hasNext()) {
				aResult.next();
			}
			return new ProfilingResultsRenderer().render(aResult.getProfilingResults(), aResult.getPlan());
		}
	}

	/**
	 * The SPARQL service description of the query endpoint (a GET without a query), in Turtle.
	 */
	private void describe(final ServerRequest theRequest) throws IOException {
		// The request URL itself is both the service and its endpoint; a LinkedHashSet keeps the
		// statements in insertion order and drops any duplicate a module adds.
		final IRI aService = Values.iri(theRequest.exchange().getRequestURL());
		final Set<Statement> aDescription = new LinkedHashSet<>();
		aDescription.add(Values.statement(aService, RDF.TYPE, Values.iri(SD, "Service")));
		aDescription.add(Values.statement(aService, Values.iri(SD, "endpoint"), aService));
		aDescription.add(Values.statement(aService, Values.iri(SD, "supportedLanguage"), Values.iri(SD, "SPARQL11Query")));
		aDescription.add(Values.statement(aService, Values.iri(SD, "supportedLanguage"), Values.iri(SD, "SPARQL11Update")));
		// Each bound ServiceDescription adds its own statements through the set's add.
		for (ServiceDescription aPart : mDescriptions) {
			aPart.generateDescription(aService, aDescription::add);
		}
		theRequest.send(200, RDFFormats.TURTLE.defaultMimeType(), RDFWriters.toString(aDescription, RDFFormats.TURTLE));
	}

	private void update(final String theDb, final UUID theTxId, final ServerRequest theRequest) throws Exception {
		// A missing update fails before any connection is opened.
		final String aUpdate = theRequest.param("update");
		if (aUpdate == null) {
			throw new IllegalArgumentException("No update given");
		}
		run(theDb, theTxId, theRequest, aConn -> {
			// The dataset uses the SPARQL update names using-graph-uri and using-named-graph-uri;
			// the body true is sent only after execute returns.
			final UpdateQuery aQuery = aConn.mDatabase.update(theRequest.param("id", ""), aUpdate, theRequest.param("baseURI"));
			configure(aQuery, theRequest);
			final Dataset aDataset = dataset(theRequest, "using-graph-uri", "using-named-graph-uri");
			if (aDataset != null) {
				aQuery.dataset(aDataset);
			}
			aQuery.execute();
			theRequest.send(200, QueryResultFormats.TEXT.defaultMimeType(), "true");
		});
	}

	/**
	 * Adds, removes or clears in the client's transaction; the <code>begin</code> and <code>commit</code>
	 * parameters open the transaction first and commit it after.
	 */
	private void change(final String theDb, final UUID theTxId, final String theOperation, final ServerRequest theRequest) throws Exception {
		if (theTxId == null) {
			throw new IllegalArgumentException("Changes are sent in a transaction");
		}

		// With begin, the transaction is first created under the path id, which fails if that id
		// is already open; without begin, the id must already be open for this user and database.
		final OpenTx aTx = theRequest.has("begin")
		                   ? begin(theDb, theTxId, theRequest.param("schema"), theRequest.subject())
		                   : tx(theDb, theTxId);
		final KernelConnection aConn = aTx.mConnection;
		final CommitResult aCounts;

		try {
			// the request answers what it added and removed: the difference of the transaction's counts over it
			final IndexConnection aIndex = aConn.mDatabase.as(IndexConnection.class).get();
			final CommitResult aBefore = aIndex.changes();
			// graph-uri=default targets the default graph through context().
			final Resource aContext = theRequest.has("graph-uri") ? context(theRequest.param("graph-uri")) : null;

			switch (theOperation) {
				case "clear":
					if (aContext == null) {
						// Without a graph, clear removes everything; with one, only that graph.
						aConn.remove().all();
					}
					else {
						aConn.remove().context(aContext);
					}
					break;
				default: {
					final IO aIO = theOperation.equals("add") ? aConn.add().io() : aConn.remove().io();
					if (aContext != null) {
						aIO.context(aContext);
					}
					final String aType = theRequest.contentType();
					// Only exactly application/json is a file reference; a type with a charset
					// parameter goes to the RDF branch below.
					if (aType != null && aType.equals("application/json")) {
						// a file on this server, sent by reference
						final FileReferenceOptions aRef = JSON.fromJsonString(theRequest.bodyAsString(), FileReferenceOptions.class);
						if (aRef.getFormat() != null) {
							// An unknown format name is ignored and leaves the IO's format unset
							// here.
							RDFFormats.forName(aRef.getFormat()).ifPresent(aFormat -> aIO.format(aFormat));
						}
						// The reference's context applies only when graph-uri did not already set
						// one.
						if (aContext == null && aRef.getContext() != null) {
							aIO.context(context(aRef.getContext()));
						}
						aIO.file(Paths.get(aRef.getFile()));
					}
					else {
						// No Content-Type means Turtle; an unknown type is an error before any
						// data is read.
						RDFFormat aFormat = aType == null ? RDFFormats.TURTLE : RDFFormats.forMime(aType).orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format: " + aType));
						InputStream aIn = theRequest.body();
						if ("gzip".equalsIgnoreCase(theRequest.header("Content-Encoding"))) {
							// For gzip the body is read through GZIPInputStream and the format is
							// reduced to its base format.
							aIn = new GZIPInputStream(aIn);
							aFormat = RDFFormats.baseFormat(aFormat);
						}
						aIO.format(aFormat).stream(aIn);
					}
				}
			}
			// the changes reach the kernel's connection, which the transaction's queries run on
			aConn.pushOutstanding();
			final CommitResult aAfter = aIndex.changes();
			// For example, counts of 10 added and 2 removed before, and 15 added and 2 removed
			// after, answer 5 added and 0 removed for this request.
			aCounts = new CommitResult(aAfter.getAdded() - aBefore.getAdded(), aAfter.getRemoved() - aBefore.getRemoved());
		}
		catch (Exception e) {
			// a failed push of the changes rolled the kernel's transaction back (DatabaseConnectionWrapper.applyChanges)
			if (theRequest.has("begin") || aConn.mDatabase.getTxId() == null) {
				mTransactions.remove(theTxId);
				try {
					aTx.close(false);
				}
				catch (Exception e2) {
					// the request answers its own failure
					LOGGER.debug("Rolling back the transaction of a failed change failed", e2);
				}
			}
			throw e;
		}

		// With commit, the answer is the CommitResult of the commit itself, not the difference
		// computed above.
		final CommitResult aResult = theRequest.has("commit")
		                             ? takeTx(theDb, theTxId).close(true)
		                             : aCounts;
		theRequest.json(JSON.toJson(aResult));
	}

	/**
	 * The size of the database, its exact count of statements with <code>exact</code> (with the changes of the
	 * transaction, which the size of its index leaves out).
	 */
	private void size(final String theDb, final UUID theTxId, final ServerRequest theRequest) throws Exception {
		run(theDb, theTxId, theRequest, aConn -> {
			// Without exact, the answer is the connection's size; with exact, a count over the
			// local graphs runs on the kernel connection, whose only row holds ?c.
			if (!theRequest.flag("exact")) {
				theRequest.text(String.valueOf(aConn.size()));
				return;
			}
			try (SelectQueryResult aCount = aConn.mDatabase.select("", "select (count(*) as ?c) { ?s ?p ?o }", null).dataset(Datasets.of(Contexts.LOCAL)).execute()) {
				theRequest.text(String.valueOf(Literal.longValue(aCount.next().get("c"))));
			}
		});
	}

	/**
	 * Export the graphs (all by default) in the format the client accepts, or to a file on the server with the
	 * <code>server-side</code> parameter; optionally obfuscated (<code>obf=DEFAULT</code>, or the configuration
	 * in the body of a POST).
	 */
	private void export(final String theDb, final ServerRequest theRequest) throws Exception {
		run(theDb, null, theRequest, aConn -> {
			final Exporter aExporter = new ServerExporter(aConn, theDb);

			// Each graph-uri goes through context(), so default names the default graph; with no
			// graph-uri, the exporter keeps its own choice of graphs.
			final List<Resource> aGraphs = theRequest.params("graph-uri").stream().map(DatabaseEndpoints::context).collect(Collectors.toList());
			if (!aGraphs.isEmpty()) {
				aExporter.context(aGraphs);
			}

			File aObfConfig = null;
			// obf=DEFAULT takes precedence; otherwise a POST body is copied to a temporary Turtle
			// file that is handed to the exporter.
			if ("DEFAULT".equals(theRequest.param("obf"))) {
				aExporter.obfuscated(Exporter.DEFAULT_OBFUSCATION);
			}
			else if (theRequest.isPost()) {
				final Path aConfig = Files.createTempFile("obfuscation", ".ttl");
				Files.copy(theRequest.body(), aConfig, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				aObfConfig = aConfig.toFile();
				aExporter.obfuscated(aObfConfig);
			}

			// The temporary file is deleted in finally whether the export succeeds or fails.
			try {
				if (theRequest.has("server-side")) {
					// format is a name defaulting to TriG, and an unknown name also falls back to
					// TriG; compression must be the name of a FileFormat.Compression constant, or
					// valueOf throws.
					RDFFormat aFormat = RDFFormats.forName(theRequest.param("format", RDFFormats.TRIG.name())).orElse(RDFFormats.TRIG);
					if (theRequest.has("compression")) {
						aFormat = RDFFormats.compressedFormat(aFormat, FileFormat.Compression.valueOf(theRequest.param("compression")));
					}
					// toServer writes a file under the export directory, and the answer is the
					// message serverExport returns.
					theRequest.text(aExporter.format(aFormat).toServer());
				}
				else {
					final String aAccept = theRequest.accept();
					// Without a usable Accept type the stream is TriG.
					final RDFFormat aFormat = aAccept == null ? RDFFormats.TRIG : RDFFormats.forMime(aAccept).orElse(RDFFormats.TRIG);
					try (OutputStream aOut = theRequest.output(aFormat.defaultMimeType())) {
						aExporter.format(aFormat).to(aOut);
					}
				}
			}
			finally {
				if (aObfConfig != null) {
					Files.deleteIfExists(aObfConfig.toPath());
				}
			}
		});
	}

	/**
	 * <code>/{db}/model</code>: the data model generated from the <code>input</code> (OWL, SHACL, virtual graphs)
	 * written in the <code>output</code> format.
	 */
	private void model(final String theDb, final ServerRequest theRequest) throws Exception {
		// Input defaults to OWL and output to TEXT; both names are lower-cased and then looked up
		// in DataModelFormat.FORMATS.
		final DataModelFormat aInput = modelFormat(theRequest.param("input", DataModelFormat.OWL.getName()));
		final DataModelFormat aOutput = modelFormat(theRequest.param("output", DataModelFormat.TEXT.getName()));
		final DataModelWriter aWriter = DataModelWriters.getWriter(aOutput)
		                                                .orElseThrow(() -> new IllegalArgumentException("No writer of data models in " + aOutput.getName()));

		final Options aOptions = Options.create().set(DataModelGeneratorOptions.INPUT_FORMAT, aInput);
		// Each generator option is set only when its parameter appears, so its default holds
		// otherwise.
		if (theRequest.has(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL.getName())) {
			aOptions.set(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL, theRequest.flag(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL.getName()));
		}
		if (theRequest.has(DataModelGeneratorOptions.USE_REASONING.getName())) {
			aOptions.set(DataModelGeneratorOptions.USE_REASONING, theRequest.flag(DataModelGeneratorOptions.USE_REASONING.getName()));
		}
		if (theRequest.has(DataModelGeneratorOptions.INPUT_GRAPHS.getName())) {
			aOptions.set(DataModelGeneratorOptions.INPUT_GRAPHS, theRequest.params(DataModelGeneratorOptions.INPUT_GRAPHS.getName()).stream()
			                                                               .map(Values::iri).collect(Collectors.<IRI>toList()));
		}

		// the kernel's connection makes the model (the client connection's generateModel is only the HTTP client's):
		// its connectables from OWL and virtual graphs, the shapes of the database's shape graphs from SHACL
		final Options aConnOptions = Options.create();
		// Here a schema parameter alone already selects reasoning, unlike run, which needs
		// reasoning=true.
		if (theRequest.param("schema") != null || theRequest.flag("reasoning")) {
			aConnOptions.set(ConnectionContext.REASONING_SCHEMA, theRequest.param("schema", "default"));
		}
		try (DatabaseConnection aConn = mKernel.getConnection(theDb, aConnOptions)) {
			final DataModel aModel;
			// SHACL input builds the model from the shapes in the database's configured shape
			// graphs; other inputs ask the connection, which fails when it offers no model.
			if (aInput.equals(DataModelFormat.SHACL)) {
				final Collection<IRI> aShapeGraphs = mKernel.getOptions(theDb, Collections.<MetaProperty<?>>singleton(ICVOptions.SHACL_SHAPE_GRAPHS))
				                                            .get(ICVOptions.SHACL_SHAPE_GRAPHS);
				aModel = new ShaclBasedDataModelGenerator(ShaclValidatorUtils.getShapes(aConn, aShapeGraphs)).generate(aOptions).build();
			}
			else {
				aModel = aConn.generateDataModel(aOptions)
				              .orElseThrow(() -> new IllegalArgumentException("No data model can be generated from " + aInput.getName()))
				              .build();
			}
			// TEXT, GRAPHQL and SQL models are sent as UTF-8 plain text, and every other output as
			// Turtle.
			try (OutputStream aOut = theRequest.output(aOutput == DataModelFormat.TEXT || aOutput == DataModelFormat.GRAPHQL || aOutput == DataModelFormat.SQL
			                                           ? "text/plain; charset=utf-8"
			                                           : RDFFormats.TURTLE.defaultMimeType())) {
				aWriter.write(aOut, aModel, Options.empty());
			}
		}
	}

	private static DataModelFormat modelFormat(final String theName) {
		// An unknown name is an IllegalArgumentException rather than a null format.
		return Optional.ofNullable(DataModelFormat.FORMATS.get(theName.toLowerCase())).orElseThrow(() -> new IllegalArgumentException("Unrecognized format: " + theName));
	}

	/**
	 * <code>/{db}/icv</code>: the SHACL constraints of the database, the statements of its shape graphs, in Turtle.
	 */
	private void constraints(final String theDb, final ServerRequest theRequest) throws Exception {
		// The shape graph ids come from the database options before any connection is opened.
		final Collection<IRI> aShapeGraphs = mKernel.getOptions(theDb, Collections.<MetaProperty<?>>singleton(ICVOptions.SHACL_SHAPE_GRAPHS))
		                                            .get(ICVOptions.SHACL_SHAPE_GRAPHS);
		run(theDb, null, theRequest, aConn -> {
			try (OutputStream aOut = theRequest.output(RDFFormats.TURTLE.defaultMimeType())) {
				// the shapes of all the shape graphs, in one graph
				new ServerExporter(aConn, theDb).export(new LinkedHashSet<Resource>(aShapeGraphs), RDFFormats.TURTLE, aOut, null);
			}
		});
	}

	/**
	 * <code>/{db}/reasoning/consistency</code> (whether the active graphs are consistent with the schema) and
	 * <code>/{db}/reasoning/schema</code> (the schema, in Turtle), from the reasoner of a connection with the
	 * schema of the request.
	 */
	private void reasoning(final String theDb, final ServerRequest theRequest) throws Exception {
		final String aOperation = theRequest.segment(2);
		// The schema defaults to default, so every route here runs with reasoning.
		final Options aOptions = Options.create().set(ConnectionContext.REASONING_SCHEMA, theRequest.param("schema", "default"));

		try (DatabaseConnection aConn = mKernel.getConnection(theDb, aOptions)) {
			final ConnectableReasonerConnection aReasoner = aConn.as(ConnectableReasonerConnection.class)
			                                                     .orElseThrow(() -> new UnsupportedOperationException("Reasoning is not available on " + theDb));
			if ("consistency".equals(aOperation)) {
				// Here graph-uri values become IRIs directly, so default is not mapped to the
				// default graph as it is on the query routes.
				final List<IRI> aGraphs = theRequest.params("graph-uri").stream().map(Values::iri).collect(Collectors.toList());
				// without graphs, the database's own graphs, as the client's isConsistent() asks
				theRequest.send(200, QueryResultFormats.TEXT.defaultMimeType(), String.valueOf(aReasoner.isConsistent(aGraphs.isEmpty() ? ContextSets.LOCAL : aGraphs)));
			}
			else if ("explain".equals(aOperation)) {
				// Passes 3 because in /db/reasoning/explain/inconsistency the word inconsistency
				// is segment 3.
				explain(aReasoner, theRequest, 3);
			}
			else if ("schema".equals(aOperation)) {
				try (OutputStream aOut = theRequest.output(RDFFormats.TURTLE.defaultMimeType())) {
					RDFWriters.write(aOut, RDFFormats.TURTLE, aReasoner.getSchema());
				}
			}
			else {
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
			}
		}
	}

	private void explain(final String theDb, final ServerRequest theRequest, final int theExplainSegment) throws Exception {
		// Opens a reasoning connection for /{db}/{tx}/reasoning/explain/... and checks one segment
		// past the given one, so 3 becomes 4 for /db/{tx}/reasoning/explain/inconsistency.
		final Options aOptions = Options.create().set(ConnectionContext.REASONING_SCHEMA, theRequest.param("schema", "default"));
		try (DatabaseConnection aConn = mKernel.getConnection(theDb, aOptions)) {
			explain(aConn.as(ConnectableReasonerConnection.class)
			             .orElseThrow(() -> new UnsupportedOperationException("Reasoning is not available on " + theDb)),
			        theRequest, theExplainSegment + 1);
		}
	}

	/**
	 * Explain the axiom of the body (Turtle), or the inconsistency of the database when the path ends with
	 * <code>inconsistency</code>: <code>{"proofs": [{"expression", "status", "children", "namedGraphs",
	 * "alternate"}]}</code>, each expression in Turtle.
	 */
	private static void explain(final ConnectableReasonerConnection theReasoner, final ServerRequest theRequest, final int theInconsistencySegment) throws Exception {
		// Any other segment there, or none, reads the body as Turtle statements that form the
		// axiom.
		final Axiom aAxiom = "inconsistency".equals(theRequest.segment(theInconsistencySegment))
		                     ? DrasatorExplainer.INCONSISTENCY
		                     : Axioms.fromStatements(RDFParsers.read(theRequest.body(), RDFFormats.TURTLE));

		final JsonArray aProofs = new JsonArray();
		// Each proof becomes a JSON tree through toJson.
		for (Proof aProof : theReasoner.getExplainer().explain(aAxiom, Options.empty())) {
			aProofs.add(toJson(aProof));
		}
		final JsonObject aResult = new JsonObject();
		aResult.add("proofs", aProofs);
		theRequest.json(aResult);
	}

	private static JsonObject toJson(final Proof theProof) {
		// Recurses into the children and the alternate, so a proof tree of any depth is nested in
		// the JSON; a proof without an expression gets an empty string.
		final JsonObject aObj = new JsonObject();
		aObj.addProperty("expression", theProof.getExpression() == null ? "" : RDFWriters.toString(theProof.getExpression(), RDFFormats.TURTLE));
		aObj.addProperty("status", theProof.getType().name());
		final JsonArray aChildren = new JsonArray();
		theProof.getChildren().forEach(aChild -> aChildren.add(toJson(aChild)));
		aObj.add("children", aChildren);
		final JsonArray aGraphs = new JsonArray();
		theProof.getNamedGraphs().forEach(aGraph -> aGraphs.add(aGraph.toString()));
		aObj.add("namedGraphs", aGraphs);
		if (theProof.hasAlternate()) {
			aObj.add("alternate", toJson(theProof.getAlternate()));
		}
		return aObj;
	}

	/**
	 * <code>/{db}/graphql[/{schema}]</code> runs a GraphQL query (parameters <code>query</code>,
	 * <code>variables</code>, <code>timeout</code>; in the URL, or as a JSON body) and answers
	 * <code>{"data", "errors"}</code>; <code>/{db}/graphql/schemas[/{name}]</code> lists, adds (POST), updates (PUT),
	 * reads and removes the GraphQL schemas of the database.
	 */
	private void graphql(final String theDb, final ServerRequest theRequest) throws Exception {
		// Runs on a fresh connection, never in a client transaction, with a schema manager over
		// that connection.
		run(theDb, null, theRequest, aConn -> {
			final GraphQLSchemaManager aSchemas = new GraphQLDatabaseSchemaManager(aConn);

			if ("schemas".equals(theRequest.segment(2))) {
				// Segment 3 is the schema name: without it, DELETE clears all schemas and anything
				// else lists them; with it, DELETE removes, POST adds, PUT updates and any other
				// method reads the schema.
				final String aName = theRequest.segment(3);
				if (aName == null) {
					if (theRequest.isDelete()) {
						aSchemas.clearSchemas();
						theRequest.ok();
					}
					else {
						final JsonObject aResult = new JsonObject();
						final JsonArray aNames = new JsonArray();
						aSchemas.getSchemas().forEach(aNames::add);
						aResult.add("schemas", aNames);
						theRequest.json(aResult);
					}
				}
				else if (theRequest.isDelete()) {
					aSchemas.removeSchema(aName);
					theRequest.ok();
				}
				else if (theRequest.isPost()) {
					aSchemas.addSchema(aName, GraphQLSchemas.read(theRequest.bodyAsString()));
					theRequest.ok();
				}
				else if (theRequest.isPut()) {
					aSchemas.updateSchema(aName, GraphQLSchemas.read(theRequest.bodyAsString()));
					theRequest.ok();
				}
				else {
					theRequest.text(GraphQLSchemas.write(aSchemas.getSchema(aName)));
				}
				return;
			}

			String aQueryString = theRequest.param("query");
			String aVariables = theRequest.param("variables");
			String aTimeout = theRequest.param("timeout");
			// A JSON body is read only when query is absent from the parameters, and its values
			// then replace all three, including variables and timeout given in the URL.
			if (aQueryString == null && "application/json".equals(theRequest.contentType())) {
				final JsonObject aBody = JsonParser.parseString(theRequest.bodyAsString()).getAsJsonObject();
				aQueryString = aBody.has("query") ? aBody.get("query").getAsString() : null;
				// The variables are kept as JSON text and parsed into a map below.
				aVariables = aBody.has("variables") ? aBody.get("variables").toString() : null;
				aTimeout = aBody.has("timeout") ? aBody.get("timeout").getAsString() : null;
			}
			if (aQueryString == null) {
				throw new IllegalArgumentException("No GraphQL query given");
			}

			final GraphQLEngine aEngine = new GraphQLEngine(aConn, aSchemas);
			final GraphQLQueryImpl aQuery = new GraphQLQueryImpl(aEngine, false, aQueryString);
			// A segment 2 other than schemas names the schema the query runs against.
			if (theRequest.segment(2) != null) {
				aQuery.schema(theRequest.segment(2));
			}
			if (aTimeout != null) {
				// timeout must be a whole number, or Long.parseLong throws.
				aQuery.timeout(Long.parseLong(aTimeout));
			}
			if (aVariables != null) {
				// The variables must form a JSON object; Gson turns its values into maps, lists,
				// strings, doubles and booleans.
				final Map<String, Object> aValues = JSON.getGson().fromJson(aVariables, new TypeToken<Map<String, Object>>() {}.getType());
				aQuery.variables().putAll(aValues);
			}

			theRequest.json(JSON.getGson().toJsonTree(aEngine.execute(aQuery).toSpecification()));
		});
	}

	/**
	 * Timeout, bindings (<code>$name</code>, in Turtle) and hints (<code>pragma.name</code>) of a query or update of
	 * the kernel (its id is given when it is made; it reasons when its connection does).
	 */
	private static void configure(final Query<?> theQuery, final ServerRequest theRequest) {
		// The timeout is set only when given.
		if (theRequest.has("timeout")) {
			theQuery.timeout(theRequest.number("timeout", -1));
		}

		// The Turtle parser is made at the first $ parameter and then reused; only the first value
		// of each parameter counts, so $s=<urn:a> binds s to that IRI.
		TurtleValueParser aValues = null;
		for (Map.Entry<String, List<String>> aParam : theRequest.params().entrySet()) {
			if (aParam.getKey().startsWith("$") && !aParam.getValue().isEmpty()) {
				if (aValues == null) {
					aValues = new TurtleValueParser(Namespaces.EXTENDED);
				}
				theQuery.parameter(aParam.getKey().substring(1), aValues.parse(aParam.getValue().get(0)));
			}
			else if (aParam.getKey().startsWith("pragma.") && !aParam.getValue().isEmpty()) {
				theQuery.hint(aParam.getKey().substring("pragma.".length()), aParam.getValue().get(0));
			}
		}
	}

	private static Dataset dataset(final ServerRequest theRequest, final String theDefault, final String theNamed) {
		final List<Resource> aDefault = theRequest.params(theDefault).stream().map(DatabaseEndpoints::context).collect(Collectors.toList());
		final List<Resource> aNamed = theRequest.params(theNamed).stream().map(DatabaseEndpoints::context).collect(Collectors.toList());
		final List<Resource> aExcluded = theRequest.params("exclude-graph-uri").stream().map(DatabaseEndpoints::context).collect(Collectors.toList());
		final List<Resource> aRemove = theRequest.params("remove-graph-uri").stream().map(DatabaseEndpoints::context).collect(Collectors.toList());
		// null leaves the query's own dataset in place when no graph parameter at all is given.
		if (aDefault.isEmpty() && aNamed.isEmpty() && aExcluded.isEmpty() && aRemove.isEmpty()) {
			return null;
		}
		return Datasets.builder().defaultGraphs(aDefault).namedGraphs(aNamed).excludedGraphs(aExcluded).defaultRemoveGraphs(aRemove).build();
	}

	/**
	 * A graph named in a request; <code>default</code> is the default graph.
	 */
	private static Resource context(final String theGraph) {
		return "default".equals(theGraph) ? Values.DEFAULT_GRAPH : Values.iri(theGraph);
	}

	private static QueryResultFormat selectFormat(final String theAccept) {
		// JSON when Accept is missing or names no known result format.
		return theAccept == null ? QueryResultFormats.JSON : QueryResultFormats.forMime(theAccept).orElse(QueryResultFormats.JSON);
	}

	private static UUID parseTx(final String theId) {
		try {
			// A segment that is not a UUID gives null, which callers use to tell an operation name
			// from a transaction id.
			return UUID.fromString(theId);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The paths as the rows the client reads them from: the start variables but the path's start, the start, the
	 * edge variables (from start to end), the end variables (the end first); for each path a row of its start
	 * bindings, a row for each edge, a row of its end bindings and an empty row.
	 */
	private static SelectQueryResult tuples(final PathQueryResult thePaths) {
		final List<String> aStart = thePaths.getPathStartVariableNames();
		// For example, start variables [s, a, b] give the columns a, b, s, then the edge and end
		// variables; an empty start list throws at get(0).
		final List<String> aVars = new ArrayList<>(aStart.subList(1, aStart.size()));
		aVars.add(aStart.get(0));
		aVars.addAll(thePaths.getEdgeVariableNames());
		aVars.addAll(thePaths.getPathEndVariableNames());

		final List<BindingSet> aRows = new ArrayList<>();
		thePaths.forEachRemaining(aPath -> {
			// Empty start or end bindings add no row, but the trailing empty row always closes
			// each path.
			if (aPath.getPathStartBindings().size() > 0) {
				aRows.add(aPath.getPathStartBindings());
			}
			aPath.getEdges().forEach(aEdge -> aRows.add(aEdge.getBindings()));
			if (aPath.getPathEndBindings().size() > 0) {
				aRows.add(aPath.getPathEndBindings());
			}
			aRows.add(BindingSets.empty());
		});
		return new SelectQueryResultImpl(aVars, aRows);
	}

	/**
	 * Exports the graphs of a database read through its connection (the kernel's connection has no exporter of its
	 * own): to the answer, or to a file in the export directory of the server. The default obfuscation replaces the
	 * IRIs and strings by their keyed hashes (a key of this export).
	 */
	private final class ServerExporter extends AbstractExporter {

		private final Connection mConnection;

		private final String mDb;

		private ServerExporter(final Connection theConnection, final String theDb) {
			mConnection = theConnection;
			mDb = theDb;
		}

		@Override
		protected boolean hasContexts() {
			// True when the database has at least one named graph, since an empty pattern inside
			// GRAPH ?g matches once for each named graph.
			return mConnection.ask("ask { graph ?g { } }").execute();
		}

		@Override
		protected void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, final File theObfuscation) {
			// The rewriter is made for each export call, so each export gets its own random key.
			final RDFObfuscator aObfuscator = obfuscator(theObfuscation);
			final RDFWriter aWriter = RDFWriters.to(theOutput, theFormat).orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format: " + theFormat));
			aWriter.start();
			// With a rewriter, its namespaces replace the connection's own.
			for (Namespace aNamespace : aObfuscator == null ? mConnection.namespaces() : aObfuscator.namespaces()) {
				aWriter.namespace(aNamespace.prefix(), aNamespace.iri());
			}
			// all the graphs (a getter without a graph reads them all, the default graph with the named ones)
			final Set<Resource> aContexts = theContexts.stream().anyMatch(Contexts::isAllOrLocal) ? Collections.singleton(null) : theContexts;
			for (Resource aContext : aContexts) {
				// Each graph's statement stream is closed after it is written; end runs only once
				// every graph has been written.
				try (Stream<Statement> aStatements = mConnection.get().context(aContext).statements()) {
					aStatements.map(aStatement -> aObfuscator == null ? aStatement : aObfuscator.apply(aStatement))
					           .forEach(aWriter::handle);
				}
			}
			aWriter.end();
		}

		@Override
		protected String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, final File theObfuscation) {
			final File aDir = DrasatorConfiguration.getDirectory(mKernel.getHome(), mKernel.getConfiguration().get(DrasatorConfiguration.EXPORT_DIR));
			try {
				Files.createDirectories(aDir.toPath());
				// The file is named {db}-{millis}.{extension}, taking the extension from the full
				// format.
				final Path aFile = aDir.toPath().resolve(mDb + "-" + System.currentTimeMillis() + "." + theFormat.defaultExtension());
				// The stream is compressed by the format's compression, and the content is written
				// in its base format.
				try (OutputStream aOut = RDFFormats.compressionOf(theFormat).compress(Files.newOutputStream(aFile))) {
					export(theContexts, RDFFormats.baseFormat(theFormat), aOut, theObfuscation);
				}
				return "Exported " + mDb + " to " + aFile;
			}
			catch (IOException e) {
				// Wrapped because the overridden method declares no checked exceptions.
				throw new UncheckedIOException(e);
			}
		}

		private RDFObfuscator obfuscator(final File theObfuscation) {
			if (theObfuscation == null) {
				return null;
			}
			// Only Exporter's default constant is accepted, compared with equals; any other file
			// fails.
			if (!theObfuscation.equals(Exporter.DEFAULT_OBFUSCATION)) {
				throw new UnsupportedOperationException("Only the default obfuscation is available on this server");
			}
			// A fresh random UUID string keys each rewriter.
			return new RDFObfuscator(UUID.randomUUID().toString());
		}
	}

	/**
	 * Something done with a connection.
	 */
	@FunctionalInterface
	private interface ConnectionAction {
		/**
		 * May throw anything; run lets it propagate after closing any connection run opened
		 * itself.
		 */
		void run(KernelConnection theConnection) throws Exception;
	}

	/**
	 * A connection of the client API over a connection of the kernel (for changes, transactions, exports), with the
	 * kernel's connection itself, which queries and updates run on as they do embedded.
	 */
	static final class KernelConnection extends DatabaseConnectionWrapper {

		private final DatabaseConnection mDatabase;

		private KernelConnection(final DatabaseConnection theConnection, final Kernel theKernel) {
			// it gets one it cannot close: closing the request's connection logs the user out, so it is closed with this one
			super(new DelegatingDatabaseConnection(theConnection) {
				@Override
				public void close() {
				}
			}, theKernel);
			// The unwrapped connection: queries, updates and the IndexConnection view go to it
			// directly, and _close closes it.
			mDatabase = theConnection;
		}

		@Override
		protected void _close() {
			// the wrapper leaves its connection open; here it is the request's own
			mDatabase.close();
		}
	}

	/**
	 * A transaction opened by a client: its database, connection and the user who opened it.
	 */
	private static final class OpenTx {
		private final String mDb;
		private final KernelConnection mConnection;
		/**
		 * May be null; tx then skips the principal check and close skips the logout.
		 */
		private final Subject mSubject;

		private OpenTx(final String theDb, final KernelConnection theConnection, final Subject theSubject) {
			mDb = theDb;
			mConnection = theConnection;
			mSubject = theSubject;
		}

		/**
		 * Commit (or roll back) and close the connection.
		 *
		 * @return the result of the commit, or null
		 */
		CommitResult close(final boolean theCommit) {
			// A commit or rollback that throws still reaches finally, which closes the connection
			// (logging a failed close at debug) and logs the subject out, so the transaction is
			// released either way.
			try {
				if (theCommit) {
					return mConnection.commit();
				}
				mConnection.rollback();
				return null;
			}
			finally {
				try {
					mConnection.close();
				}
				catch (Exception e) {
					LOGGER.debug("Closing the connection of a transaction failed", e);
				}
				if (mSubject != null) {
					mSubject.logout();
				}
			}
		}
	}
}
