/*
 * Implements a database connection that sends queries, updates and transaction steps to a remote
 * server through an HttpClient. Query objects created here call back into the protected _select,
 * _ask, _graph, _paths, _read and _update methods. Each of these turns the query into a
 * QueryRequest tagged with the current transaction id. Transactions begin lazily: _begin only
 * makes a local id and sets mNeedsRemoteBegin, so the server first hears of a transaction when
 * changes are applied or pushed, and commit and rollback skip the server when nothing was sent.
 * Graph alias changes are held in a lazily created HttpGraphAliases that both query building and
 * pushOutstanding read.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.ExplainOptions;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.impl.UpdateQueryImpl;
import com.selrobex.drasator.query.GraphAliases;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Statement;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.http.auth.Credentials;

/**
 * Instances come only from the two static create factories, since the constructor is private.
 */
public final class HttpConnection extends AbstractConnection implements Connection {

	/**
	 * Does all server I/O; it is connected and authenticated in create before this object exists,
	 * and closed in _close.
	 */
	private final HttpClient mClient;

	/**
	 * Server root URL as resolved in create; used to open the admin connection and in toString.
	 */
	private final String mServerURL;

	/**
	 * Admin connection opened on demand by admin(), reopened if it has been closed, and closed
	 * together with this connection.
	 */
	private AdminConnection mDBMS;

	/* current tx identifier */

	private UUID mTxId;

	/**
	 * True between a local _begin and the moment the server is told of the transaction; while it
	 * is true, commit and rollback make no server call.
	 */
	private boolean mNeedsRemoteBegin = false;

	/**
	 * Options returned by the server's connect response combined with the caller's options; the
	 * source of credentials, EXACT_SIZE and the initial transaction id.
	 */
	private final Options mOptions;

	/**
	 * Null until graphAliases() is first called; held in an AtomicReference so that concurrent
	 * first calls end with a single stored instance.
	 */
	private final AtomicReference<HttpGraphAliases> mGraphAliases = new AtomicReference<>(null);

	/**
	 * The database name comes from the DATABASE option; a TX option makes requests carry that
	 * transaction id from the start.
	 */
	private HttpConnection(String theServerURL, Views<Connection> theViews, HttpClient theClient, Options theOptions) throws DrasatorException {
		super(theOptions.get(ConnectionConfiguration.DATABASE), theViews, theOptions, StreamStatementSources.oneTime(getDefaultParserConfig(theOptions)));

		mServerURL = theServerURL;
		mClient = theClient;
		mOptions = theOptions;
		mTxId = theOptions.get(ConnectionConfiguration.TX);
	}

	static HttpConnection create(Views<Connection> theViews, URI theURI, String theUsername, String thePassphrase, Options theOptions) throws DrasatorException {
		try {
			URL aServerURL = theURI.toURL();
			HttpClient aClient = new HttpClientImpl(aServerURL, theOptions);
			Options aConnectionOpts = aClient.connect(theUsername, thePassphrase.toCharArray());

			return new HttpConnection(theURI.resolve("/").toString(), theViews, aClient, Options.combine(aConnectionOpts, theOptions));
		}
		catch (Exception e) {
			// A bare "Connection refused" message is rewritten to name the host and port that
			// failed; all other failures go through Client.toDrasatorException.
			if (e.getMessage() != null && e.getMessage().equals("Connection refused")) {
				throw new DrasatorException("Connection refused: " + theURI.getHost() + ":" + theURI.getPort(), e);
			}
			throw Client.toDrasatorException(e);
		}
	}

	/**
	 * Same as the username form, but authenticates with prebuilt HTTP credentials.
	 */
	static HttpConnection create(Views<Connection> theViews, URI theURI, Credentials theCredentials, Options theOptions) throws DrasatorException {
		try {
			URL aServerURL = theURI.toURL();
			HttpClient aClient = new HttpClientImpl(aServerURL, theOptions);
			Options aConnectionOpts = aClient.connect(theCredentials);

			return new HttpConnection(theURI.resolve("/").toString(), theViews, aClient, Options.combine(aConnectionOpts, theOptions));
		}
		catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().equals("Connection refused")) {
				throw new DrasatorException("Connection refused: " + theURI.getHost() + ":" + theURI.getPort(), e);
			}
			throw Client.toDrasatorException(e);
		}
	}

	public HttpClient getClient() {
		return mClient;
	}
	
	/**
	 * Wraps the options with Options.unmodifiable before handing them out, so callers cannot
	 * change the settings this connection reads.
	 */
	public Options getConnectionOptions() {
		return Options.unmodifiable(mOptions);
	}

	public UUID getTxId() {
		return mTxId;
	}
	
	/**
	 * Default request, with verbose and profile explain output both turned off.
	 */
	protected QueryRequest newQueryRequest(final Query<?> theQuery) {
		return newQueryRequest(theQuery, Options.of(ExplainOptions.VERBOSE, false, ExplainOptions.PROFILE, false));
	}
	
	protected QueryRequest newQueryRequest(final Query<?> theQuery, final Options theOptions) {
		return newQueryRequest(theQuery, theOptions, null);
	}

	/**
	 * Used by _read to ask the server for results serialized in theFormat.
	 */
	protected QueryRequest newQueryRequest(final Query<?> theQuery, final FileFormat theFormat) {
		return newQueryRequest(theQuery, Options.of(ExplainOptions.VERBOSE, false), theFormat);
	}

	/**
	 * Builds the request for every query path. Limit and offset stay -1 unless the query is a
	 * ReadQuery, and the request carries mTxId, which is null outside a transaction.
	 */
	protected QueryRequest newQueryRequest(final Query<?> theQuery, final Options theOptions, final FileFormat theFormat) {
		long aLimit = -1;
		long aOffset = -1;

		if (theQuery instanceof ReadQuery) {
			final ReadQuery<?> aReadQuery = (ReadQuery<?>) theQuery;

			aLimit = aReadQuery.limit();
			aOffset = aReadQuery.offset();
		}

		// This check must run before markGraphAliasesUnchanged resets the alias change state, so
		// the refresh flag reflects alias changes made since the previous request.
		final boolean aRefreshGA = !getOutstandingGraphAliases().isEmpty();
		markGraphAliasesUnchanged();
		
		return QueryRequest.newRequest(theQuery.queryString(), theQuery.baseURI())
		                   .id(theQuery.getID())
		                   .schema(theQuery.getSchema())
		                   .limit(aLimit)
		                   .offset(aOffset)
		                   .dataset(theQuery.dataset())
		                   .tx(mTxId)
		                   .timeout(theQuery.timeout())
		                   .parameters(theQuery.parameters())
		                   .hints(theQuery.hints())
		                   .verbose(theOptions.is(ExplainOptions.VERBOSE))
		                   .profile(theOptions.is(ExplainOptions.PROFILE))
		                   .format(theFormat)
		                   .refreshGraphAliases(aRefreshGA)
		                   .build();
	}

	@Override
	protected BooleanQueryResult _ask(final BooleanQuery theQuery) {
		// The client returns the raw answer, which is wrapped into a BooleanQueryResult here.
		return new BooleanQueryResultImpl(mClient.ask(newQueryRequest(theQuery)));
	}

	@Override
	protected GraphQueryResult _graph(final GraphQuery theQuery) {
		return mClient.graph(newQueryRequest(theQuery));
	}

	@Override
	protected PathQueryResult _paths(final PathQuery theQuery) {
		return mClient.paths(newQueryRequest(theQuery));
	}
	
	@Override
	protected InputStream _read(final ReadQuery<?> theQuery, final FileFormat theFormat) {
		return mClient.executeReadQuery(newQueryRequest(theQuery, theFormat));
	}
	@Override
	protected void _update(final UpdateQuery theQuery) {
		mClient.update(newQueryRequest(theQuery));
	}

	@Override
	protected void cleanupPendingChanges(boolean theClose) {
		// HTTP does not support rollback of specific changed (other than total rollback of the tx changes) on abort,
		// so they are not pending either. So the only thing to remove client-side is the graph aliases changes,
		// which are removed in cleanupTx
		super.cleanupPendingChanges(true);
	}

	/**
	 * Unlike the query paths, explain uses the caller's options, so VERBOSE and PROFILE come from
	 * theOptions and not from the defaults.
	 */
	@Override
	protected String explain(Query<?> theQuery, Options theOptions) {
		return mClient.explain(newQueryRequest(theQuery, theOptions));
	}

	@Override
	protected SelectQueryResult _select(final SelectQuery theQuery) {
		return mClient.select(newQueryRequest(theQuery));
	}

	@Override
	protected SelectQueryResult _selectPlan(final SelectPlanQuery theQuery) {
		return mClient.plan(newQueryRequest(theQuery));
	}

	@Override
	public String toString() {
		return String.format("Connection{%s/%s}", mServerURL, name());
	}

	@Override
	public boolean isStrictParsing() {
		return false;
	}

	@Override
	public Exporter export() throws DrasatorException {
		return new HttpExporter(this);
	}

	@Override
	public DataModel generateModel(final DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
		return mClient.generateModel(theInputFormat, theOptions);
	}

	@Override
	public AdminConnection admin() throws DrasatorException {
		// Reuses the cached admin connection while it is open. Otherwise it opens a new one to the
		// same server, using the credential supplier when one is set, or else copying username,
		// password and token flag from this connection's options.
		if (mDBMS == null || !mDBMS.isOpen()) {
			AdminConnectionConfiguration aCC;
			Supplier<ConnectionCredentials> aCredSupplier = mOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER);
			if (aCredSupplier == null) {
				aCC = setCredentials(AdminConnectionConfiguration.toServer(mServerURL));
			}
			else {
				aCC = AdminConnectionConfiguration.toServer(mServerURL).credentialSupplier(aCredSupplier);
			}
			mDBMS = aCC.connect();
		}
		return mDBMS;
	}

	/**
	 * Copies the three login options from this connection onto config and returns config for
	 * chaining.
	 */
	private <C extends LoginConnectionConfiguration<?>> C setCredentials(C config) {
		setOption(config, ConnectionConfiguration.USERNAME);
		setOption(config, ConnectionConfiguration.PASSWORD);
		setOption(config, ConnectionConfiguration.IS_TOKEN);
		return config;
	}

	private <T> void setOption(LoginConnectionConfiguration<?> config, Option<T> option) {
		config.set(option, mOptions.get(option));
	}

	@Override
	public NamespacesInfo namespaces() throws DrasatorException {
		// Namespaces are read through the admin connection, so this call may open one.
		return new DatabaseNamespaces(admin(), name());
	}

	@Override
	public Collection<TxInfo> transactions() throws DrasatorException {
		// Lists this database's transactions as reported by the server.
		return mClient.transactions(name());
	}

	@Override
	public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
		// Query objects can only be created on an open connection; they run later through the
		// protected _select-style methods.
		assertOpen();

		return new SelectQueryImpl(this, theQuery, theBase);
	}

	@Override
	public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();

		return new SelectPlanQueryImpl(this, theQuery, theBase);
	}

	@Override
	public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();

		return new GraphQueryImpl(this, theQuery, theBase);
	}

	@Override
	public PathQuery paths(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();

		return new PathQueryImpl(this, theQuery, theBase);
	}
	
	@Override
	public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();

		return new BooleanQueryImpl(this, theQuery, theBase);
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();

		return new UpdateQueryImpl(this, theQuery, theBase);
	}

	@Override
	protected UUID _begin() throws DrasatorException {
		try {
			// Drasator server does not need to know about this transaction unless update or commit are called
			// A client-initiated tx should appear (via status(txid)) to exist only when it has actually made some changes
			// to the database and needs to be committed/rollbacked.
			UUID aTxId = UUID.randomUUID();
			// Only local state changes here; beginRemote later sends the begin to the server with
			// this id.
			mTxId = aTxId;
			mNeedsRemoteBegin = true;
		}
		catch (DrasatorException e) {
			throw Client.toDrasatorException(e);
		}

		return mTxId;
	}

	/**
	 * Tells the server about the pending transaction at most once. The flag is cleared only after
	 * the begin call returns, so a begin that throws leaves it set and a later call tries again.
	 */
	private void beginRemote() {
		if (mNeedsRemoteBegin) {
			mClient.begin(mTxId, getSchema());
			mNeedsRemoteBegin = false;
		}
	}

	@Override
	protected void _rollback() throws DrasatorException {
		try {
			// If the server never saw the transaction there is nothing to roll back remotely;
			// graph alias state is reset in either case.
			if (!mNeedsRemoteBegin) {
				mClient.rollback(mTxId);
			}
			ifGraphAliasesEnabled(ga -> ga.reset());
		}
		catch (DrasatorException e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
	public void cleanupTx(boolean theClose) {
		// The id and lazy-begin flag are cleared after the base cleanup, so the next transaction
		// starts with no id and no pending begin.
		super.cleanupTx(theClose);

		mTxId = null;
		mNeedsRemoteBegin = false;
	}

	@Override
	protected CommitResult _commit() throws DrasatorException {
		// No remote begin => no updates of any type done, no commit needed
		if (mNeedsRemoteBegin) {
			return new CommitResult(0,0);
		}
		try {
			return mClient.commit(mTxId);
		}
		catch (DrasatorException e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
	public final boolean isOpen() throws IllegalStateException {
		// Open only while the base state is open and the HTTP client has not been closed.
		return super.isOpen() && !mClient.isClosed();
	}

	@Override
	protected void _close() throws DrasatorException {
		// Closes the client first, then any admin connection opened through admin().
		mClient.close();
		if (mDBMS != null) {
			mDBMS.close();
		}
	}

	@Override
	protected CommitResult applyChanges(ChangeList<ConnectionChangeType, Object> theChanges, boolean doCommit) throws DrasatorException {

		try {
			// Fast path for one change with reasoning off that is not a pattern removal. That
			// change goes in a single request that can also carry the begin and the commit, as
			// computeTxAction decides; for example, the first change in a fresh transaction with
			// doCommit true gives BEGIN_AND_COMMIT.
			if (theChanges.size() == 1 && !isReasoningEnabled()) {
				final Change<ConnectionChangeType, Object> aChange = theChanges.iterator().next();
				if (aChange.getChangeType() != ConnectionChangeType.RemoveWithPattern) {
					final HttpClient.TxAction aAction = computeTxAction(mNeedsRemoteBegin, doCommit);
					// Cleared before the call because the request itself carries the begin.
					mNeedsRemoteBegin = false;
					return mClient.applyChange(mTxId, aChange, aAction);
				}
			}

			// General path: begin remotely if needed, send each change on its own, then commit
			// through _commit if asked; returns null when not committing.
			beginRemote();
			for (Change<ConnectionChangeType, Object> aChange : theChanges) {
				switch(aChange.getChangeType()) {
					case RemoveWithPattern: {
						// A pattern removal is sent as a SPARQL update built from the statement
						// pattern, not as a change.
						removeWithPattern((Statement)aChange.getChange());
						break;
					}
					default: {
						mClient.applyChange(mTxId, aChange);
					}
				}
			}

			return doCommit ? _commit() : null;
		}
		catch (DrasatorException e) {
			throw Client.toDrasatorException(e);
		}
	}

	/**
	 * Maps the two flags to a TxAction: both gives BEGIN_AND_COMMIT, begin alone BEGIN, commit
	 * alone COMMIT, and neither NONE.
	 */
	private HttpClient.TxAction computeTxAction(boolean doBegin, boolean doCommit) {
		return doBegin ? (doCommit ? HttpClient.TxAction.BEGIN_AND_COMMIT : HttpClient.TxAction.BEGIN)
		               : (doCommit ? HttpClient.TxAction.COMMIT : HttpClient.TxAction.NONE);
	}

	/**
	 * Builds a delete update from the statement and runs it in the current transaction under a
	 * fixed base URI.
	 */
	private void removeWithPattern(final Statement theStmt) throws DrasatorException {
		final String aQuery = SPARQLUtil.buildRemoveQuery(theStmt);
		mClient.update(QueryRequest.newRequest(aQuery, "tag:drasator:api:").tx(mTxId).build());
	}

	@Override
	public long size() throws DrasatorException {
		try {
			if (mOptions.get(ConnectionConfiguration.EXACT_SIZE)) {
				// if the user wants an exact size, push outstanding changes to
				// the server, then request the size, using this transaction, allowing
				// the server to count any outstanding changes that may exist
				pushOutstanding();
				return mClient.exactSize(mTxId);
			}
			else {
				// Without EXACT_SIZE the server's size is returned without pushing local changes
				// and without naming the transaction.
				return mClient.size();
			}
		}
		catch (DrasatorException e) {
			throw Client.toDrasatorException(e);
		}
	}

	/**
	 * Applies func to the alias store if it exists and otherwise returns dflt, so alias handling
	 * does nothing until graphAliases() has been called.
	 */
	private <T> T ifGraphAliasesEnabled(Function<HttpGraphAliases, T> func, T dflt) {
		HttpGraphAliases ga = mGraphAliases.get();
		return ga == null ? dflt : func.apply(ga);
	}
	
	private void ifGraphAliasesEnabled(Consumer<HttpGraphAliases> action) {
		HttpGraphAliases ga = mGraphAliases.get();
		if (ga != null) {
			action.accept(ga);
		}
	}
	
	private List<Change<ConnectionChangeType, Object>> getOutstandingGraphAliases() {
		// Returns an empty list when aliases were never used.
		return ifGraphAliasesEnabled(HttpGraphAliases::getChanges, Collections.emptyList());
	}
	
	private void markGraphAliasesUnchanged() {
		ifGraphAliasesEnabled(HttpGraphAliases::markUnchanged);
	}

	@Override
	public void pushOutstanding() throws DrasatorException {
		// Alias changes are fed into the change collector before the base push, so they are sent
		// along with the other changes. Outside a transaction, with no alias changes, this method
		// does nothing.
		final List<Change<ConnectionChangeType, Object>> gaChanges = getOutstandingGraphAliases();
		if (!gaChanges.isEmpty()) {
			assertInTransaction(); // changing graph aliases now works only in tx
			gaChanges.forEach(mCollector::apply);
		}
		
		if (mTxId != null) {
			beginRemote();
			super.pushOutstanding();
		}
	}

	@Override
	public Map<String, Object> currentStatus() throws DrasatorException {
		return getClient().status();
	}

	@Override
	public GraphAliases graphAliases() {
		// Creates the alias store on first use; later calls return the stored instance.
		return mGraphAliases.updateAndGet(ga -> ga != null ? ga : new HttpGraphAliases(this));
	}

}
