package com.selrobex.drasator;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.logging.LogOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.drasator.util.report.LogRetriever;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.UnknownQuery;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Collections2;
import shadow.com.google.common.google.common.collect.ForwardingObject;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class DrasatorKernel implements Kernel {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

    private final SystemInfo mSystemInfo;

    private final KernelEventNotifier mEventNotifier;

    private final SecuredQueryManager mQueryManager;

    private final DrasatorConfiguration mConfiguration;

    private final File mHome;

    private final DrasatorLicense mLicense;

    private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

    /**
     * Returns all of the options for the database.
     *
     * @param theDb       the name of the database of interest
     * @param theAssertSecure whether or not to ensure access security for each option parameter
     * @return the meta data
     * @throws DrasatorException
     */
    private Metadata getAllOptions(String theDb, boolean theAssertSecure) throws DrasatorException {
        assertReady();

        Kernels.assertAuthenticated();

        Metadata aAllOptions;

        // In safe mode the options come from the index.metadata file on disk and the system info
        // for the database, without going through get(theDb). Otherwise they come from the
        // database itself.
        if (isSafeMode()) {
            IndexInfo theInfo = mSystemInfo.getInfo(theDb);

            // A database with no system info entry is reported as unknown before any file is read.
            if (theInfo == null) {
                throw new UnknownDatabaseException(String.format("%s does not exist", theDb));
            }

            Path metafile = mHome.toPath().resolve(theDb).resolve("index.metadata");

            try {
                IndexMetadata data = IndexMetadata.read(metafile);

                // The stored index options are merged with this database's system info options,
                // and the result is immutable.
                aAllOptions = MetaProperties.combine(data.getOptions(), theInfo.getOptions().immutable()).immutable();
            } catch (IOException theE) {
                // A missing or unreadable metadata file is wrapped in DrasatorException rather than
                // thrown as IOException.
                throw new DrasatorException(theE);
            }
        } else {
            aAllOptions = get(theDb).getOptions();
        }

        // Callers that skip the security check get every option, including server-level and
        // unreadable ones.
        if (!theAssertSecure) {
            return aAllOptions;
        }

        return filterMetaProperties(theDb, aAllOptions, (Iterable) aAllOptions);
    }

    /**
     * Keeps only readable, non-server properties whose resolved value is non-null. Options that
     * are not secure need no permission. If the metadata READ check fails, its exception
     * propagates and no options are returned.
     */
    private Metadata filterMetaProperties(String theDb, Metadata aAllOptions, Iterable<MetaProperty<?>> theOptions) throws DrasatorAuthorizationException {
        Metadata aNewOptions = Metadata.create();

        // read permission on the database metadata is checked once, on the first secure option
        boolean isAsserted = false;

        for (MetaProperty<?> aProperty : theOptions) {
            if (aProperty.isReadable() && !aProperty.isServer()) {
                // The permission is checked at most once per call, on the first secure property.
                // Later secure properties reuse that result.
                if (!isAsserted && aProperty.isSecure()) {
                    ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE_METADATA, theDb);

                    isAsserted = true;
                }

                // The value is looked up with the server configuration passed in, and a null
                // result drops the property from the copy.
                Object aValue = aAllOptions.get(aProperty, mConfiguration);

                if (aValue != null) {
                    //noinspection unchecked
                    aNewOptions.set((MetaProperty) aProperty, aValue);
                }
            }
        }

        return aNewOptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TxInfo> getTransactions(String theDb) {
        // Superusers see every transaction on the database. Other users see only transactions
        // whose user equals their own name.
        Collection<TxInfo> aList = get(theDb).getTransactions();

        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        if (!isSuperUser(aAuthenticatedUser)) {
            // Filter out the list to only show the user's transactions
            aList = Collections2.filter(aList, (theInfo) -> aAuthenticatedUser.equals(theInfo.getUser()));
        }

        return aList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorLicense getLicense() {
        return mLicense;
    }

    @Override
    public File generateDiagnosticsReport(DiagnosticsReport theDiagnosticsReport) {
        // only superusers may create a diagnostics report
        ShiroUtils.requireSuperuser();

        try {
            // The returned status map is changed in place by the next put, so it must be mutable.
            Map<String, Object> aMetrics = currentStatus(true);
            // capture JVM thread dump
            aMetrics.put("jvm.threads", Metrics.jvmThreadDump(false));
            theDiagnosticsReport.setMetrics(aMetrics);

            // add database configs
            Map<String, Metadata> aDbConfigs = list().stream().collect(Collectors.toMap(Function.identity(), this::getOptions));
            theDiagnosticsReport.setDbConfigs(aDbConfigs);

            return theDiagnosticsReport.createZip();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Path getLogs(Options theOptions) {
        ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "logs");

        try {
            // Works on a copy so that adding the audit settings does not change the caller's
            // Options.
            Options options = theOptions.copy();

            // Server audit settings, when configured, replace any values the caller passed for the
            // same keys.
            if (mConfiguration.contains(LogOptions.LOG_AUDIT_FILE)) {
                options.set(LogOptions.LOG_AUDIT_FILE, (String) mConfiguration.get(LogOptions.LOG_AUDIT_FILE));
            }

            if (mConfiguration.contains(LogOptions.LOG_AUDIT_TYPE)) {
                options.set(LogOptions.LOG_AUDIT_TYPE, (String) mConfiguration.get(LogOptions.LOG_AUDIT_TYPE));
            }

            LogRetriever retriever = new LogRetriever(mHome.toPath(), options);

            return retriever.createZip();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void setNodeSystemInfoKey(String variableName, String variableValue) {
        mSystemInfo.setSystemInfoKey(variableName, variableValue);
    }

    @Override
    public String getNodeSystemInfoKey(String variableName) {
        return mSystemInfo.getSystemInfoKey(variableName);
    }

    @Override
    public boolean isUserApiCall() {
        // This kernel always reports calls as user API calls.
        return true;
    }

    @Override
    public PasswordPolicyEnforcer getPasswordPolicyEnforcer() {
        return mPasswordPolicyEnforcer;
    }

    /**
     * A connection which checks the caller's permissions before delegating and finishes under a particular Subject
     */
    private final class KernelDbConnection extends DelegatingDatabaseConnection {

        private final Subject mSubject;

        private final Duration mQueryTimeout;

        private final Duration mUpdateQueryTimeout;

        private KernelDbConnection(DatabaseConnection theConnection, Subject theSubject,
                                   Duration theTimeout, Duration theUpdateTimeout) {
            super(theConnection);

            mSubject = theSubject;

            mQueryTimeout = theTimeout;

            mUpdateQueryTimeout = theUpdateTimeout;
        }

        @Override
        public void close() throws DatabaseException, DatabaseConsistencyException {

            try {
                // Finishing runs under the Subject captured when the connection was created, not
                // whoever is calling close.
                finishConnection(getTxId(), super.delegate(), mSubject);
            } catch (UnknownTransactionException e) {
                // Both failure kinds are logged and not rethrown, so close does not raise them.
                LOGGER.error("Transaction was active, but not current", e);
            } catch (DrasatorException e) {
                LOGGER.error("There was an error closing a connection", e);
            }

        }

        @Override
        public void rollback() throws DrasatorException {
            // Transaction control (begin, commit, rollback) needs read or write permission.
            // Changing data needs write permission.
            Kernels.assertReadOrWritePerms(getName());

            super.rollback();
        }

        @Override
        public CommitResult commit() throws DrasatorException {
            Kernels.assertReadOrWritePerms(getName());

            return super.commit();
        }

        @Override
        public void begin() throws DrasatorException {
            Kernels.assertReadOrWritePerms(getName());

            super.begin();
        }

        @Override
        public void begin(UUID theTxId, boolean writeable) throws DrasatorException {
            Kernels.assertReadOrWritePerms(getName());

            super.begin(theTxId, writeable);
        }

        @Override
        public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.remove(theSource);
        }

        @Override
        public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.clearContext(theRes);
        }

        @Override
        public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.clearAll();
        }

        @Override
        public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.add(theSource);
        }

        @Override
        public <T> Query createQuery(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            // The raw query is parsed first. It is then wrapped in a secured query of the matching
            // kind, and any other kind is rejected.
            Query<T> aQuery = super.createQuery(theID, theQuery, theBaseURI);

            Duration aQueryTimeout = mQueryTimeout;

            if (aQuery instanceof UpdateQuery) {
                aQuery = (Query<T>) new SecuredUpdateQuery((UpdateQuery) aQuery, getName());

                // Update queries use the update timeout, and read queries keep the default query
                // timeout.
                aQueryTimeout = mUpdateQueryTimeout;
            } else if (aQuery instanceof ReadQuery) {
                aQuery = new SecuredReadQuery<>((ReadQuery) aQuery, getName());
            } else {
                throw new DrasatorException("Unsupported query type: " + ReadQuery.class.getSimpleName());
            }

            String aUser = ShiroUtils.getAuthenticatedUsername();

            String aReasoningSchema = getConnectionProperties().get(ConnectionContext.REASONING_SCHEMA);

            // The monitored query records the user, database, reasoning schema and timeout in
            // milliseconds, so it can be tracked by the query manager.
            Query<?> aMonitorable = MonitoredQuery.create(
                aQuery,
                delegate(),
                mQueryManager,
                aUser,
                getName(),
                aReasoningSchema,
                aQueryTimeout.getMillis()
            );

            // Only when timeout override is enabled, or the caller is a superuser, can the query's
            // timeout be changed afterwards. Everyone else gets a query whose timeout is fixed.
            if (mConfiguration.get(DrasatorConfiguration.QUERY_TIMEOUT_OVERRIDE) || ShiroUtils.isSuperUser()) {
                return aMonitorable;
            }

            return (aMonitorable instanceof UpdateQuery)
                ? withImmutableTimeout(((UpdateQuery) aMonitorable))
                : withImmutableTimeout(((ReadQuery) aMonitorable));
        }

        @Override
        public UpdateQuery update(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            // Write permission is asserted before parsing. A non-update query then fails with
            // UnknownQuery instead of being returned.
            Kernels.assertWritePerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof UpdateQuery) {
                return (UpdateQuery) aQuery;
            }

            throw new UnknownQuery("Attempting to create an UPDATE query, but one was not provided");
        }

        @Override
        public ReadQuery<BooleanQueryResult> ask(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            // ask, graph, select and paths each assert read permission, then accept only a read
            // query of their own form.
            Kernels.assertReadPerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isAsk()) {
                return (ReadQuery<BooleanQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create an Ask query, but one was not provided");
        }

        @Override
        public ReadQuery<GraphQueryResult> graph(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertReadPerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isGraph()) {
                return (ReadQuery<GraphQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create a graph query, but one was not provided");
        }

        @Override
        public ReadQuery<SelectQueryResult> select(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertReadPerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isSelect()) {
                return (ReadQuery<SelectQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create a select query, but one was not provided");
        }

        @Override
        public ReadQuery<PathQueryResult> paths(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertReadPerms(getName());
            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isPath()) {
                return (ReadQuery<PathQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create a path query, but one was not provided");
        }
    }

    /**
     * A connection wrapper that emits kernel events after each successful operation. Failures go
     * through propagateException.
     */
    private class NotifyingDatabaseConnection extends DelegatingDatabaseConnection {

        NotifyingDatabaseConnection(DatabaseConnection theConnection) {
            super(theConnection);

            // Open and close events are emitted only when connection start/end logging is enabled.
            if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
                mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theConnection.getName());
            }
        }

        @Override
        public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.add(theSource);

                mEventNotifier.notifyListeners(KernelEventType.DataAdd, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataAdd);
            }
        }

        @Override
        public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.remove(theSource);

                mEventNotifier.notifyListeners(KernelEventType.DataRemove, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataRemove);
            }
        }

        @Override
        public void begin() throws DatabaseException, DrasatorSecurityException {
            // A plain begin always starts a writeable transaction with a fresh random id, so the
            // TxBegin event always carries an id.
            begin(UUID.randomUUID(), true);
        }

        @Override
        public void begin(final UUID txId, boolean writeable) throws DatabaseException, DrasatorSecurityException {
            try {
                super.begin(txId, writeable);

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxBegin).db(delegate().getName()).value(txId.toString()).create());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.TxBegin);
            }
        }

        @Override
        public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.clearAll();

                mEventNotifier.notifyListeners(KernelEventType.DataRemoveAll, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataRemoveAll);
            }
        }

        @Override
        public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.clearContext(theRes);

                mEventNotifier.notifyListeners(KernelEventType.DataRemoveContext, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataRemoveContext);
            }
        }

        @Override
        public void close() throws DatabaseException, DatabaseConsistencyException {
            KernelEvent<?> aEvent = null;
            // The close event is built only if the connection is still open. This reads the
            // database name before closing, and closing an already closed connection emits
            // nothing.
            boolean isOpen = isOpen();

            if (isOpen && mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
                aEvent = Kernels.event(KernelEventType.ConnectionClose).db(delegate().getName()).create();
            }

            try {
                super.close();
            } finally {
                if (aEvent != null) {
                    mEventNotifier.notifyListeners(aEvent);
                }
            }
        }

        @Override
        public CommitResult commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            // The id is read before committing, so the event names the transaction that was
            // committed.
            UUID aId = delegate().getTxId();

            try {
                CommitResult aResult = super.commit();

                // The commit event carries the transaction id and the added and removed counts
                // from the result.
                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxCommit)
                                                    .db(delegate().getName())
                                                    .value(new LoggedCommitResult(aId.toString(), aResult.getAdded(), aResult.getRemoved()))
                                                    .create()
                );

                return aResult;
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.TxCommit);
            }
        }

        @Override
        public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            // Captured before rolling back, for the same reason as in commit.
            UUID aId = delegate().getTxId();

            try {
                super.rollback();

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxRollback).db(delegate().getName()).value(aId.toString()).create());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.TxRollback);
            }
        }

        /**
         * Never returns normally. Its return type only lets callers write "throw
         * propagateException(...)". Known exception types are rethrown unchanged, and anything
         * else is wrapped in DatabaseException.
         */
        private DatabaseException propagateException(Throwable e, KernelEventType eventType)
                throws DatabaseException,
                DatabaseConsistencyException,
                DrasatorSecurityException,
                CancellationException {
            // Only security failures produce a Failure event. Other failures are rethrown without
            // any event.
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(eventType, delegate().getName(), delegate().getTxId(), KernelEvent.Flags.Failure);
            }

            // Cancellation is rethrown unwrapped, so callers can still see that the operation was
            // cancelled.
            Throwables.throwIfInstanceOf(e, CancellationException.class);
            Throwables.throwIfInstanceOf(e, DatabaseException.class);
            Throwables.throwIfInstanceOf(e, DatabaseConsistencyException.class);
            Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
            throw new DatabaseException(e);
        }

        @Override
        public UUID getTxId() {
            return delegate().getTxId();
        }
    }

    /**
     * An Event notifying version of the DrasatorSecurityManager
     */
    private static final class NotifyingSecurityManager extends ForwardingObject implements DrasatorSecurityManager, Refreshable {

        private final DrasatorSecurityManager mSSM;

        private final KernelEventNotifier mEventNotifier;

        public NotifyingSecurityManager(DrasatorSecurityManager theSystemSecurityManager, KernelEventNotifier theEventNotifier) {
            mSSM = theSystemSecurityManager;
            mEventNotifier = theEventNotifier;
        }


        @Override
        protected DrasatorSecurityManager delegate() {
            return mSSM;
        }

        @Override
        public void refresh() throws SecurityManagerException {
            // When the delegate is not Refreshable this does nothing.
            if (mSSM instanceof Refreshable) {
                ((Refreshable) mSSM).refresh();
            }
        }


        @Override
        public void changePassword(String theUsername, char[] theCurrentPassword, char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
            try {
                mSSM.changePassword(theUsername, theCurrentPassword, theNewPassword);

                // The database argument is null because user operations are not tied to a
                // database. Only the username is sent, never the passwords.
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public void deleteUser(String theUsername) throws DrasatorSecurityException {
            try {
                mSSM.deleteUser(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername);
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public Collection<String> getAllUsers() throws DrasatorSecurityException {
            try {
                Collection<String> aResult = mSSM.getAllUsers();

                mEventNotifier.notifyListeners(KernelEventType.ListUsers, null);

                return aResult;
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ListUsers, null, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException {
            try {
                Collection<String> aRoles = mSSM.getUserRoles(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername);

                return aRoles;
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }
    }
}
