package com.selrobex.drasator;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.db.Backupable;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;

import java.util.Collection;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * Per-database info, system keys and stored queries and functions. init must run before any other
 * use. close narrows the thrown type to DrasatorException.
 */
public interface SystemInfo extends  Backupable, AutoCloseable {

    /**
     * Name of the system database.
     */
    String DB_NAME = "system";
    /**
     * Key names used with getSystemInfoKey and setSystemInfoKey for JWT settings.
     */
    String SYSTEM_INFO_KEY_AUDIENCE = "jwtAudience";
    String SYSTEM_INFO_KEY_JWT_SIGN_SALT = "jwtSignSalt";

    void setReadOnly(boolean theFlag) throws DrasatorException;

    boolean isReadOnly() throws DrasatorException;

    /**
     * Bulk form of setSystemInfoKey, one pair per key.
     */
    void setSystemInfoKeys(Collection<Pair<String, String>> theCols);

    void setSystemInfoKey(String theName, String theValue) throws DrasatorException;

    String getSystemInfoKey(String theName) throws DrasatorException;

    /**
     * Records the version string that last ran against this system info; getLastVersionRun reads
     * it back.
     */
    void setLastVersionRun(String theVersion) throws DrasatorException;

    String getLastVersionRun() throws DrasatorException;

    /**
     * Initialize this system info service.  Must be called before this service is used.
     *
     * @param theFun the function to use to create the system database metadata
     */
    void init(BiFunction<Integer, Metadata, Metadata> theFun);

    /**
     * Return the last {@link UUID} of the transaction where an Admin operation was performed
     */
    UUID getLastAdminTx();

    /**
     * Update the {@code lastAdminTx} in the {@link IndexInfo} of
     * the system DB
     *
     * @param theTransactionId the id of the transaction where an Admin operation was performed
     */
    void updateLastAdminTx(UUID theTransactionId);

    /**
     * Restore the given backup.
     *
     * @param theLive        the liveness token
     * @param theIndexBackup the backup
     * @return the database name
     * @throws DrasatorException
     */
    String restore(Liveness theLive, IndexBackup theIndexBackup) throws DrasatorException;

    /**
     * Close this stored resource.
     *
     * @throws DrasatorException
     */
    @Override
    void close() throws DrasatorException;

    /**
     * Saves and flushes the system database information to disk.
     */
    void save() throws DrasatorException;

    /**
     * Add a info about a db to this info service
     */
    void add(IndexInfo theSysDbInfo) throws DrasatorException;

    /**
     * Delete a db from this info service
     */
    boolean delete(String theDatabase) throws DrasatorException;

    /**
     * Return a view of the names of all dbs.
     */
    Collection<String> list() throws DrasatorException;

    /**
     * Return the number of dbs managed by this info service.
     */
    int size() throws DrasatorException;

    /**
     * Return the info about the requested db, or {@code null} if there is no db for the
     * name.
     */
    IndexInfo getInfo(String theDatabase) throws DrasatorException;

    /**
     * Set an option for a given database, if it is an admin-only option then it will set the
     * transaction flag to indicate that there was a change to the database.  The caller of this method should have
     * confirmed that the user is allowed to make the change.
     *
     * @param theDatabase the database for which to set the option
     * @param theProperty the property to set (whether default or admin)
     * @param newVal      the new value of the property
     * @return true if the option was persisted, false if not.
     * @throws DrasatorException
     */
    <T> boolean set(String theDatabase, MetaProperty<T> theProperty, T newVal) throws DrasatorException;

    /**
     * @return the StoredQueries of this info, for get operations.
     */
    StoredQueries getStoredQueries();

    /**
     * @return the StoredFunctions of this info, for get operations.
     */
    StoredFunctions getStoredFunctions();

    /**
     * Return a transaction for modifying the system db info, including stored queries.
     */
    SystemInfoTransaction beginTransaction();

}
