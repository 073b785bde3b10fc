/*
 * Wraps another AdminConnection and forwards each admin operation shown here to it, so a subclass
 * can override only the calls it needs to change. The wrapped connection is held in one final
 * field and is also returned by delegate() for the ForwardingObject base. The two deprecated entry
 * points, builder and disk, do not call the wrapped connection directly: they go through this
 * class's own newDatabase, so a subclass override of newDatabase also applies to them. Results and
 * exceptions from the wrapped connection are passed back unchanged, and the wrapper keeps no state
 * of its own.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.collect.ForwardingObject;

/**
 * <p>An overly simple decorator for an {@link AdminConnection} that simply
 * forwards calls to the underlying {@link AdminConnection}.</p>
 */
public class DelegatingAdminConnection
    extends ForwardingObject
    implements AdminConnection {

    /**
     * The target of every forwarded call, assigned once in the constructor; no null check is made,
     * so a null argument only fails when the first call is forwarded.
     */
    private final AdminConnection mConnection;

    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected DelegatingAdminConnection(final AdminConnection theConnection) {
        mConnection = theConnection;
    }

    @Override
    @Deprecated
    public DatabaseBuilder builder(final Metadata theOptions) throws DrasatorException {
        // Reads the database name from the metadata under DatabaseOptions.NAME, starts a builder
        // through newDatabase, then copies all of the metadata onto it; for example, metadata
        // whose NAME is "people" gives newDatabase("people").setAll(metadata).
        return newDatabase(theOptions.get(DatabaseOptions.NAME)).setAll(theOptions);
    }

    @Override
    @Deprecated
    public DatabaseBuilder disk(String theName) throws DrasatorException {
        // Goes through this class's newDatabase rather than through mConnection, so a subclass
        // override of newDatabase is honoured here too.
        return newDatabase(theName);
    }

    @Override
    protected AdminConnection delegate() {
        // ForwardingObject uses this for its toString, so the wrapper prints as the wrapped
        // connection.
        return mConnection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends AdminConnection> T as(final Class<T> theView) throws DrasatorException {
        // The view is resolved by the wrapped connection and this wrapper is not passed along, so
        // calls made through the returned view skip any overrides in a subclass.
        return mConnection.as(theView);
    }

    @Override
    public void close() throws DrasatorException {
        // The wrapper has no open flag of its own, so after this call isOpen reports whatever the
        // wrapped connection reports.
        mConnection.close();
    }

    @Override
    public boolean isOpen() throws DrasatorException {
        return mConnection.isOpen();
    }

    @Override
    public DatabaseBuilder newDatabase(final String theName) throws DrasatorException {
        // The deprecated builder and disk methods also end up here, so this is the single place to
        // change how databases are created.
        return mConnection.newDatabase(theName);
    }

    @Override
    public void renameDatabase(final String theOldName, final String theNewName) throws DrasatorException {
        mConnection.renameDatabase(theOldName, theNewName);
    }

    @Override
    public Metadata get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
        return mConnection.get(theName, theOptions);
    }

    @Override
    public <T> T get(final String theName, final MetaProperty<T> theOption) throws DrasatorException {
        return mConnection.get(theName, theOption);
    }

    @Override
    public <T> String set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
        return mConnection.set(theName, theOption, theValue);
    }

    @Override
    public Metadata getProperty(final Collection<String> thePropertyNames) throws DrasatorException {
        return mConnection.getProperty(thePropertyNames);
    }

    @Override
    public String setProperty(final String thePropertyName, final String theNewValue) throws DrasatorException {
        return mConnection.setProperty(thePropertyName, theNewValue);
    }

    @Override
    public String offline(final String theName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
        // The duration and unit are passed through without conversion.
        return mConnection.offline(theName, theTime, theTimeUnit);
    }

    @Override
    public String offline(final String theName) throws DrasatorException {
        return mConnection.offline(theName);
    }

    @Override
    public String online(final String theName) throws DrasatorException {
        return mConnection.online(theName);
    }

    @Override
    public String optimize(final String theName, final Metadata theOptions) throws DrasatorException {
        return mConnection.optimize(theName, theOptions);
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        return mConnection.list();
    }

    @Override
    public String repair(final String theName) throws DrasatorException {
        return mConnection.repair(theName);
    }

    @Override
    public String verify(final String theName) throws DrasatorException {
        return mConnection.verify(theName);
    }

    @Override
    public String whoami() {
        // Unlike most methods here, declares no checked exception, and neither do
        // generateDiagnosticReport and getLogs.
        return mConnection.whoami();
    }

    @Override
    public File generateDiagnosticReport(final DiagnosticsReport theDiagnosticsReport) {
        return mConnection.generateDiagnosticReport(theDiagnosticsReport);
    }

    @Override
    public Path getLogs(final Options options) {
        return mConnection.getLogs(options);
    }

    @Override
    public void shutdown() throws DrasatorSecurityException {
        // Only DrasatorSecurityException is declared here, unlike most admin calls.
        mConnection.shutdown();
    }

    @Override
    public String drop(final String theName) throws DrasatorException {
        return mConnection.drop(theName);
    }

    @Override
    public String backupAll(final Options theOptions) throws DrasatorException {
        return mConnection.backupAll(theOptions);
    }

    @Override
    public String backup(final String theDatabase, final Optional<String> theBackupUrl, final Options theOptions) throws DrasatorException {
        // The empty-or-present backup URL is forwarded as the same Optional, so the wrapped
        // connection decides what an empty value means.
        return mConnection.backup(theDatabase, theBackupUrl, theOptions);
    }

    @Override
    public String restore(final File theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {
        return mConnection.restore(theBackup, theOverwrite, theName);
    }

    @Override
    public String restore(final String theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {
        return mConnection.restore(theBackup, theOverwrite, theName);
    }

    @Override
    public Collection<String> checkpoint(final String theDatabase, final Options theOptions) throws DrasatorException {
        return mConnection.checkpoint(theDatabase, theOptions);
    }

    @Override
    public UserManager getUserManager() {
        // Each manager getter returns the wrapped connection's manager, so changes made through it
        // act on that connection directly.
        return mConnection.getUserManager();
    }

    @Override
    public RoleManager getRoleManager() {
        return mConnection.getRoleManager();
    }

    @Override
    public PermissionManager getPermissionManager() {
        return mConnection.getPermissionManager();
    }

    @Override
    public QueryManager getQueryManager() {
        return mConnection.getQueryManager();
    }

    @Override
    public ProcessManager getProcessManager() {
        return mConnection.getProcessManager();
    }

    @Override
    public TokenManager getTokenManager() {
        return mConnection.getTokenManager();
    }

    @Override
    public Map<String, Object> currentStatus(Options theOptions) throws DrasatorException {
        return mConnection.currentStatus(theOptions);
    }

    @Override
    public StoredQueries getStoredQueries() {
        return mConnection.getStoredQueries();
    }

    @Override
    public StoredFunctions getStoredFunctions() {
        return mConnection.getStoredFunctions();
    }
}
