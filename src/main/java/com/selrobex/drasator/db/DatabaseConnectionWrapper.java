/*
 * Adapts a DatabaseConnection to the AbstractConnection API. Transaction hooks, queries, updates
 * and buffered changes are forwarded to the wrapped connection, and operations with no counterpart
 * throw UnsupportedOperationException. The public query methods build API query objects bound to
 * this wrapper, with reasoning preset from the connection options. The protected underscore
 * methods turn such API queries into the connection's own ReadQuery or UpdateQuery, copying limit,
 * offset, dataset, timeout and parameters, and execute them. The connection and options are fixed
 * at construction, and admin access exists only when a Kernel was supplied.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.impl.UpdateQueryImpl;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.apache.shiro.util.ThreadContext;

public class DatabaseConnectionWrapper extends AbstractConnection {

    /**
     * The wrapped connection; transaction, query, size and status calls are delegated to it, and
     * nothing in this class closes it.
     */
    private final DatabaseConnection mConnection;
    /**
     * Same object as the connection's properties; isStrictParsing and isReasoningEnabled read it
     * on each call.
     */
    private final Options mOptions;
    /**
     * May be null; then admin() and namespaces() throw UnsupportedOperationException.
     */
    private final Kernel mKernel;

    /**
     * Create a new transaction connection which will sync with the provided database connection.
     *
     * @param theConnection        the database connection
     */
    public DatabaseConnectionWrapper(final DatabaseConnection theConnection) {
        // Passes a null kernel, so a wrapper built this way has neither admin() nor namespaces().
        this(theConnection, null);
    }

    /**
     * Create a new transaction connection which will sync with the provided database connection.
     *
     * @param theConnection        the database connection
     * @param theKernel            the kernel
     */
    public DatabaseConnectionWrapper(final DatabaseConnection theConnection, final Kernel theKernel) {
        // The superclass gets the connection's name, an empty view and its properties. It also
        // gets a reusable statement source in the binary RDF format, with parser settings taken
        // from those same properties.
        super(theConnection.getName(),
              Views.empty(),
              theConnection.getConnectionProperties(),
              StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theConnection.getConnectionProperties())));

        mConnection = theConnection;
        mOptions = theConnection.getConnectionProperties();
        mKernel = theKernel;
    }

    @Override
    public GraphAliases graphAliases() {
        return mConnection.graphAliases();
    }

    @Override
    public boolean isStrictParsing() {
        return mOptions.is(ParserConfigs.STRICT_PARSING);
    }

    @Override
    protected UUID _begin() throws DrasatorException {
        // Begins on the wrapped connection first, so getTxId returns the id of the transaction
        // just started.
        mConnection.begin();
        return mConnection.getTxId();
    }

    @Override
    protected CommitResult _commit() throws DrasatorException {
        return mConnection.commit();
    }

    @Override
    protected void _rollback() throws DrasatorException {
        mConnection.rollback();
    }

    /**
     * Closing the wrapper leaves the wrapped connection open and usable.
     */
    @Override
    protected void _close() throws DrasatorException {
        // Do nothing
    }

    /**
     * Replays the buffered changes in list order on the wrapped connection. Add and Remove take a
     * StatementSource, RemoveContext takes a Resource, RemoveAll clears everything, and
     * RemoveWithPattern turns the Statement pattern into a SPARQL remove update. If any change
     * fails, the connection is rolled back and the original exception is rethrown. Returns the
     * commit result when andCommit is true.
     */
    @Override
    protected CommitResult applyChanges(final ChangeList<ConnectionChangeType, Object> theChanges, final boolean andCommit)
        throws DrasatorException {
        final DatabaseConnection aConn = mConnection;
        try {
            theChanges.forEach(theChange -> {
                switch (theChange.getChangeType()) {
                    case Add:
                        aConn.add((StatementSource) theChange.getChange());
                        break;
                    case Remove:
                        aConn.remove((StatementSource) theChange.getChange());
                        break;
                    case RemoveContext:
                        aConn.clearContext((Resource) theChange.getChange());
                        break;
                    case RemoveAll:
                        aConn.clearAll();
                        break;
                    case RemoveWithPattern:
                        // Goes to the wrapped connection directly rather than through _update, so
                        // no assertOpen check is made and no hints apply.
                        aConn.update(SPARQLUtil.buildRemoveQuery((Statement) theChange.getChange()), "tag:drasator:api:").execute();
                        break;
                }
            });
        } catch (Exception e) {

            // We already have one exception. There isn't much we can do with rollback error.
            try {
                // Rolls back so changes applied before the failing one are not left half-applied,
                // such as the first two of five when the third fails.
                aConn.rollback();
            } catch (UnknownTransactionException e1) {
                // This is ok, if transaction is unknown then rollback isn't needed
            } catch (Exception e2) {
                LOGGER.error("There was an unexpected error while rolling back the connection", e2);
            }
            // Rethrows the first failure rather than any rollback error, so the caller sees why
            // applying changes failed.
            throw e;
        }

        // With andCommit false, the changes stay pending in the open transaction and null is
        // returned.
        return andCommit ? _commit() : null;
    }

    @Override
    protected SelectQueryResult _select(final SelectQuery theQuery) {
        assertOpen();
        // mConnection::select acts as the (query string, base URI) factory; toQuery copies the
        // remaining settings and parameters.
        return toQuery(mConnection::select, theQuery).execute();
    }

    @Override
    protected SelectQueryResult _selectPlan(final SelectPlanQuery theQuery) {
        assertOpen();
        return toQuery(mConnection::plan, theQuery).execute();
    }

    @Override
    protected GraphQueryResult _graph(final GraphQuery theQuery) {
        assertOpen();
        return toQuery(mConnection::graph, theQuery).execute();
    }

    @Override
    protected BooleanQueryResult _ask(final BooleanQuery theQuery) {
        assertOpen();
        // Builds the ask query inline, with the same steps toQuery uses: limit, offset, dataset
        // and timeout, then each bound parameter.
        final ReadQuery<BooleanQueryResult> aIndexQuery = mConnection.ask(theQuery.queryString(), theQuery.baseURI())
            .limit(theQuery.limit())
            .offset(theQuery.offset())
            .dataset(theQuery.dataset())
            .timeout(theQuery.timeout());
        theQuery.parameters().forEach(aIndexQuery::parameter);
        return aIndexQuery.execute();
    }

    @Override
    protected PathQueryResult _paths(final PathQuery theQuery) {
        assertOpen();
        return toQuery(mConnection::paths, theQuery).execute();
    }

    @Override
    protected InputStream _read(final com.selrobex.drasator.api.ReadQuery<?> theQuery, final FileFormat theFormat) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void _update(final UpdateQuery theQuery) {
        assertOpen();
        // Executes at once on the wrapped connection; nothing is returned to the caller.
        toUpdateQuery(mConnection, theQuery).execute();
    }

    /**
     * Converts an API update into the connection's update query. The API query's ID, text and base
     * URI create it; dataset and timeout are copied, then parameters, then hints. Unlike the read
     * path, hints are carried over and no limit or offset applies. The query is returned
     * unexecuted.
     */
    public static com.selrobex.drasator.query.UpdateQuery toUpdateQuery(final DatabaseConnection theConnection,
                                                                          final UpdateQuery theQuery) {
        com.selrobex.drasator.query.UpdateQuery aIndexQuery = theConnection.update(theQuery.getID(),
                                                                                     theQuery.queryString(),
                                                                                     theQuery.baseURI())
                                                                             .dataset(theQuery.dataset())
                                                                             .timeout(theQuery.timeout());

        theQuery.parameters().forEach(aIndexQuery::parameter);
        theQuery.hints().forEach(aIndexQuery::hint);

        return aIndexQuery;
    }

    @Override
    protected String explain(final Query<?> theQuery, final Options theOptions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        // The new query starts with reasoning taken from REASONING_ENABLED in the connection
        // options.
        return new SelectQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new SelectPlanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new GraphQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public PathQuery paths(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new PathQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new BooleanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new UpdateQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public Collection<TxInfo> transactions() throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AdminConnection admin() throws DrasatorException {
        // A wrapper without a kernel has no admin access; for example, the one-argument
        // constructor passes null, so this throws.
        if (mKernel == null) {
            throw new UnsupportedOperationException();
        }

        // Uses the Shiro subject bound to the current thread, so the admin connection acts for
        // whoever called this method.
        return new KernelAdminConnection(mKernel, ThreadContext.getSubject(), mOptions, Views.empty());
    }

    @Override
    public long size() throws DrasatorException {
        return mConnection.size();
    }

    @Override
    public Exporter export() throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataModel generateModel(final DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReasoningEnabled() throws DrasatorException {
        return mOptions.is(ConnectionConfiguration.REASONING_ENABLED);
    }

    @Override
    public Map<String, Object> currentStatus() throws DrasatorException {
        return mConnection.currentStatus();
    }

    @Override
    public NamespacesInfo namespaces()
        throws DrasatorException {
        assertOpen();
        // Namespaces are reached through admin(), so this also throws
        // UnsupportedOperationException when the wrapper has no kernel.
        return new DatabaseNamespaces(admin(), mConnection.getName());
    }

    @Override
    public <T> T getOption(final MetaProperty<T> theOption) throws DrasatorException {
        // Options are read from the connection's database metadata, not from the connection
        // properties held in mOptions.
        return mConnection.getMetadata().get(theOption);
    }

    /**
     * Shared by the select, plan, graph and paths paths. The factory creates the connection query
     * from the query string and base URI. Limit, offset, dataset, timeout and then parameters are
     * copied onto it, but hints are not. The query is returned unexecuted.
     */
    private static <T extends QueryResult<?>> ReadQuery<T> toQuery(final BiFunction<String, String, ReadQuery<T>> theQueryFactory,
                                                                   final com.selrobex.drasator.api.ReadQuery theQuery) {
        final ReadQuery<T> aIndexQuery = theQueryFactory.apply(theQuery.queryString(), theQuery.baseURI())
            .limit(theQuery.limit())
            .offset(theQuery.offset())
            .dataset(theQuery.dataset())
            .timeout(theQuery.timeout());
        ((Map<String, Value>) theQuery.parameters()).forEach(aIndexQuery::parameter);
        return aIndexQuery;
    }

}
