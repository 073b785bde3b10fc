package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;

/**
 * Adds whole-source writes and graph clearing on top of the transaction lifecycle. Each call is
 * documented as running within a single read/write transaction.
 */
public interface TransactionalConnectableRWConnection extends TransactionalConnectableConnection {

    /**
     * Add the provided RDF statements to the connection within the scope of a single read/write transaction.
     *
     * @param theStatements a collection of RDF statements to be added to the index
     */
    void add(StatementSource theStatements) throws DrasatorException;

    /**
     * Remove the provided RDF statements from the connection within the scope of a single read/write transaction.
     * Note that no error is thrown if a statement is not in the index.
     *
     * @param theStatements a collection of RDF statements to be removed from the index
     */
    void remove(StatementSource theStatements) throws DrasatorException;

    /**
     * Clear all RDF statements from this connection within the scope of a single read/write transaction
     */
    void clearAll() throws DrasatorException;

    /**
     * Clear all RDF statements from the provided graph from the connection within the scope of a single read/write
     * transaction
     *
     * @param theGraph a graph which should be cleared of all associated statements
     */
    void clearContext(final Resource theGraph) throws DrasatorException;

    /**
     * Return true if the transaction is writeable, false otherwise.
     *
     * @return true if the transaction is writeable, false otherwise.
     */
    boolean isTransactionWriteable();
}
