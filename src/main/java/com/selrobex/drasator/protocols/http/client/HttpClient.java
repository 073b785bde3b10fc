/*
 * Declares what the HTTP client does against one database, plus the headers and formats its
 * requests carry. Every query takes a QueryRequest, and the methods differ only in how they read
 * the answer. Changes are sent one at a time under a transaction id, and TxAction lets a single
 * change request also open and/or commit that transaction instead of separate begin and commit
 * calls. All calls report server failures as DrasatorException, except transactions and isClosed,
 * which declare no checked exception.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The client of one database of a server, over the HTTP protocol: queries, updates, transactions and their changes,
 * size and export. Paths are relative to the database's URL, <code>http://host:port/db</code>.
 */
public interface HttpClient extends Client {

	/**
	 * The version of the protocol the client speaks, sent with each request.
	 */
	String PROTOCOL_VERSION = "1.0";

	/**
	 * Built once from PROTOCOL_VERSION under the header name SD-Protocol and shared by all
	 * requests.
	 */
	Header PROTOCOL_VERSION_HEADER = new BasicHeader("SD-Protocol", PROTOCOL_VERSION);

	/**
	 * The format asked of the server for the tuples of path queries.
	 */
	QueryResultFormat PREFERRED_TUPLE_FORMAT = QueryResultFormats.BINARY;

	/**
	 * The Accept value comes from the default MIME type of PREFERRED_TUPLE_FORMAT, so changing
	 * that constant changes this header with it.
	 */
	Header ACCEPT_TUPLE_FORMAT_HEADER = new BasicHeader("Accept", PREFERRED_TUPLE_FORMAT.defaultMimeType());

	/**
	 * Fixed Accept values for boolean, TriG and JSON answers, shared as constants like the tuple
	 * header.
	 */
	Header ACCEPT_BOOLEAN_HEADER = new BasicHeader("Accept", "text/boolean");

	Header ACCEPT_TRIG_HEADER = new BasicHeader("Accept", "application/trig");

	Header ACCEPT_JSON_HEADER = new BasicHeader("Accept", "application/json");

	/**
	 * What a change request also does with its transaction: open it first, commit it after, both, or neither.
	 */
	enum TxAction {
		/**
		 * Sends only the change; the transaction id must already name an open transaction.
		 */
		NONE,
		BEGIN,
		COMMIT,
		/**
		 * Opens and commits around the change, so one request makes a complete one-change
		 * transaction.
		 */
		BEGIN_AND_COMMIT
	}

	/**
	 * The query methods below take the same request and read the answer differently: a boolean,
	 * tuples, a plan as tuples, nothing for an update, a graph, or paths.
	 */
	boolean ask(QueryRequest theRequest) throws DrasatorException;

	SelectQueryResult select(QueryRequest theRequest) throws DrasatorException;

	SelectQueryResult plan(QueryRequest theRequest) throws DrasatorException;

	void update(QueryRequest theRequest) throws DrasatorException;

	GraphQueryResult graph(QueryRequest theRequest) throws DrasatorException;

	PathQueryResult paths(QueryRequest theRequest) throws DrasatorException;

	/**
	 * Run a read query and return the server's answer, in the format of the request, as a stream.
	 */
	InputStream executeReadQuery(QueryRequest theRequest) throws DrasatorException;

	/**
	 * Returns the explanation as plain text rather than as a result object.
	 */
	String explain(QueryRequest theRequest) throws DrasatorException;

	/**
	 * Send one change (add, remove, clear) of the transaction, with the given begin/commit action.
	 */
	CommitResult applyChange(UUID theTxId, Change<ConnectionChangeType, Object> theChange, TxAction theTxAction) throws DrasatorException;

	/**
	 * Send one change of an open transaction.
	 */
	default CommitResult applyChange(UUID theTxId, Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
		// Delegates with TxAction.NONE, so this overload never opens or commits the transaction.
		return applyChange(theTxId, theChange, TxAction.NONE);
	}

	/**
	 * Open a transaction with the given id on the server, with the reasoning schema (or null).
	 */
	void begin(UUID theTxId, String theSchema) throws DrasatorException;

	CommitResult commit(UUID theTxId) throws DrasatorException;

	void rollback(UUID theTxId) throws DrasatorException;

	/**
	 * @return the estimated number of statements of the database
	 */
	long size() throws DrasatorException;

	/**
	 * @return the exact number of statements of the database, as seen in the given transaction (or outside of any)
	 */
	long exactSize(UUID theTx) throws DrasatorException;

	/**
	 * Writes the chosen contexts in theFormat to the caller's stream with the given namespaces;
	 * theObfConfig is passed along as given.
	 */
	void export(Collection<Resource> theContexts, RDFFormat theFormat, Iterable<Namespace> theNamespaces, OutputStream theOutput,
	            File theObfConfig) throws DrasatorException;

	/**
	 * Export to a file on the server.
	 *
	 * @return the server's message naming the file
	 */
	String serverExport(Collection<Resource> theContexts, RDFFormat theFormat, File theObfConfig) throws DrasatorException;

	/**
	 * Builds a data model in the requested input format, shaped by theOptions.
	 */
	DataModel generateModel(DataModelFormat theInputFormat, Options theOptions) throws DrasatorException;

	/**
	 * The server's status, as a map from names to values.
	 */
	Map<String, Object> status() throws DrasatorException;

	/**
	 * Takes the database name as an argument and declares no checked exception, unlike the other
	 * calls.
	 */
	Collection<TxInfo> transactions(String theDb);

	boolean isClosed();
}
