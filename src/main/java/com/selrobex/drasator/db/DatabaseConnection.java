package com.selrobex.drasator.db;

import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.query.LazyGraphAliases;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.drasator.stark.Namespaces;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A connection to a {@link Database}.
 *
 */
public interface DatabaseConnection extends ConnectableIndexConnection, TransactionalConnectableRWConnection {

    /**
     * Obtain the status information.
     *
     * @return the current status
     */
    Map<String, Object> currentStatus();

    String getName();

    @Override
    boolean isOpen();

    /**
     * Return an estimate of the number of <em>reified</em> triples in the database.
     *
     * @return An estimate of the number of  reified triples in the database
     * @throws com.selrobex.drasator.security.DrasatorSecurityException
     *          If the user does not have READ permission.
     */
    @Override
    long size() throws DatabaseException, DrasatorSecurityException;

    /**
     * Exact count, as opposed to the estimate returned by size.
     */
    long exactSize() throws DatabaseException, DrasatorSecurityException;

    @Override
    Namespaces getNamespaces();

    UUID getTxId();

    @Override
    void close() throws DatabaseException, DatabaseConsistencyException;

    /**
     * Returns the commit lock.
     *
     * @return the commit lock
     */
    ReentrantLock commitLock();

    Metadata getMetadata();

    /**
     * Aliases resolved lazily through this connection.
     */
    LazyGraphAliases graphAliases();

    void replicatedMarkActive();

}
