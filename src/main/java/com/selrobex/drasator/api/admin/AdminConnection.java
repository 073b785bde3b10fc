package com.selrobex.drasator.api.admin;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricOptions;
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

public interface AdminConnection extends AutoCloseable {

    /**
     * This is Long.MAX_VALUE, unlike Query.NO_TIMEOUT, which is -1.
     */
    public static final long NO_TIMEOUT = Long.MAX_VALUE;

    <T extends AdminConnection> T as(Class<T> theView) throws DrasatorException;

    /** {@inheritDoc} */
    @Override
    void close() throws DrasatorException;

    boolean isOpen() throws DrasatorException;

    /**
     * In AbstractAdminConnection this builds from the NAME in the metadata and then applies every
     * option.
     */
    @Deprecated
    DatabaseBuilder builder(Metadata theOptions) throws DrasatorException;

    /**
     * In AbstractAdminConnection this just delegates to newDatabase.
     */
    @Deprecated
	DatabaseBuilder disk(String theName) throws DrasatorException;

    DatabaseBuilder newDatabase(String theName) throws DrasatorException;

    void renameDatabase(String theOldName, String theNewName) throws DrasatorException;

    Metadata get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException;

    <T> T get(String theName, MetaProperty<T> theOption) throws DrasatorException;

    <T> String set(String theName, MetaProperty<T> theOption, T theValue) throws DrasatorException;

    Metadata getProperty(Collection<String> theNames) throws DrasatorException;

    String setProperty(String theName, String theValue) throws DrasatorException;

    String offline(String theName, long theTimeout, TimeUnit theUnit) throws DrasatorException;

    String offline(String theName) throws DrasatorException;

    String online(String theName) throws DrasatorException;

    default String optimize(final String theName) throws DrasatorException{
        // Optimizes with no extra options.
        return optimize(theName,Metadata.empty());
    }

    String optimize(final String theName,final Metadata theOptions) throws DrasatorException;

    Collection<String> list() throws DrasatorException;

    public String repair(final String theName) throws DrasatorException;

    void shutdown() throws DrasatorSecurityException;

    String drop(String theName) throws DrasatorException;

    @Deprecated
    default String backup(final String theDatabase) throws DrasatorException {
       // No location and no options. Where the backup goes is left to the backup overload.
       return backup(
               theDatabase,
               Optional.<String>empty(),
               Options.empty());
    }

    @Deprecated
    default String backup(final String theDatabase, final File theLocation) throws DrasatorException {
        // The file is passed as its URI string. A null file throws NullPointerException.
        return backup(
                theDatabase,
                Optional.of(theLocation.toURI().toString()),
                Options.empty());
    }

    @Deprecated
    default String backup(final String theDatabase, final String theBackupUrl) throws DrasatorException {
        // Optional.of throws NullPointerException on a null URL.
        return backup(
                theDatabase,
                Optional.of(theBackupUrl),
                Options.empty());
    }

    String backup(final String theDatabase, final Optional<String> theBackupUrl, final Options theOptions) throws DrasatorException;

    String backupAll(final Options theOptions) throws DrasatorException;

    /**
     * The File and String forms take the same force flag and target name.
     */
    String restore(File theLocation, boolean theForce, String theDBName) throws DrasatorException;

    public String restore(String theLocation, boolean theForce, String theDBName) throws DrasatorException;

    public Collection<String> checkpoint(String theID,Options theOptions) throws DrasatorException;

    UserManager getUserManager();

    RoleManager getRoleManager();

    PermissionManager getPermissionManager();

    QueryManager getQueryManager();

    ProcessManager getProcessManager();

    TokenManager getTokenManager();

    @Deprecated
    default Map<String, Object> currentStatus(boolean theIncludeDbStatus) throws DrasatorException {
        // The boolean becomes the MetricOptions.DATABASES option.
        return currentStatus(Options.of(MetricOptions.DATABASES, theIncludeDbStatus));
    };

    Map<String, Object> currentStatus(Options theOptions) throws DrasatorException;

    /**
     * Return the {@link StoredQueries} object needed to operate on stored queries.
     *
     * @return the stored queries
     */
    StoredQueries getStoredQueries();

    /**
     * Return the {@link StoredFunctions} object needed to operate on stored functions.
     *
     * @return the stored functions
     */
    StoredFunctions getStoredFunctions();

    /**
     * Returns a stored: URI that locates the given system query or function. User queries are handled by the {@link StoredQueries}
     * interface.
     *
     * @param theID the identifier of the stored object, for functions use {@code $`[ns]:funcId/[arity]`$} format
     * @return a stored: URI
     */
    String verify(String theID);

    /**
     * Retrieves the username of the current user.
     *
     * @return the username of the current user
     */
    String whoami();

    /**
     * Executes a call against drasator internal diagnostics service and extracts everything possible from drasator internals.
     */
    File generateDiagnosticReport(DiagnosticsReport theReport);

    /**
     * Simply streams logs collected to its destination
     * @param theOptions Options
     */
    Path getLogs(Options theOptions);
}
