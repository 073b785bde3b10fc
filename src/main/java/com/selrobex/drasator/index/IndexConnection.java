package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

/**
 * The {@link IndexConnection} interface provides a point of contact for interacting with the underlying index of data.
 * It allows performing operations supported by the
 * {@link IndexReader} and {@link IndexWriter} interfaces. Following is an example of how we may use a connection
 * to an index to insert a quad:
 *
 * <pre>
 * <tt>
 * public void insert(Quad theQuad) {
 *   try {
 *      for(;;) {
 *        myIndex.begin();
 *        try {
 *          IndexWriter aWriter = myIndex.getWriter();
 *          if (aWriter.add(theQuad)) {
 *          	  myIndex.commit();
 *          	  return;
 *          }
 *
 *          myIndex.rollback();
 *        }
 *        catch (MVCCException e) {
 *          continue;
 *        }
 *      }
 *   }
 *   catch (IndexException e) {
 *     throw new RuntimeException("Failed to insert: " + e.getMessage(), e);
 *   }
 * }
 * </tt>
 * </pre>
 *
 * @see com.selrobex.drasator.index.IndexReader
 * @see com.selrobex.drasator.index.IndexWriter
 */
public interface IndexConnection extends AutoCloseable {

    /**
     * @return <code>true</code> if this {@link IndexConnection} is open.
     */
    boolean isOpen();

    /**
     * Acquire an {@link IndexReader} which will read the current state of the index.
     *
     * @return an {@link IndexReader}
     */
    IndexReader getReader();

    /**
     * Creates a new IndexReader for this Connection which is not associated with the singular transaction of this IndexConnection.
     *
     * @return  the new index reader
     */
    IndexReader newReader();

    /**
     * Acquire an {@link IndexWriter} which will allow changing the index.
     *
     * @return the {@link IndexWriter}
     */
    IndexWriter getWriter() throws IndexException;

    /**
     * Return the query plan cache used by this index connection.
     *
     * @return  the plan cache
     */
    PlanCache getPlanCache();

    /**
     * Notify this {@link IndexConnection} that it is being closed and should clean up any resources.
     * <p>
     * A {@link IndexConnection} must always be closed, even if it has thrown an {@link IndexException}.
     * </p>
     *
     * @throws IndexException
     *             if there was a problem closing the connection
     */
    @Override
    void close() throws IndexException;

    /**
     * @return the {@code Metadata} for the connection
     */
    Metadata getOptions(); // NOSONAR Ambiguous name

    /**
     * @return the underlying index from which this connection was obtained.
     */
    Index getIndex();

    /**
     * Start, or join, a transaction with the connection
     *
     * @param checker
     *            a cancel checker that determines if the transaction should be cancelled
     */
    void begin(final CancelCheck checker) throws IndexException;
    
    /**
     * Start, or join, a transaction with the connection
     */
    @Deprecated
    default void begin() throws IndexException {
    	// Passes CancelCheck.DUMMY as the checker, so the caller has no way to supply a
    	// cancellation check through this method. Code that needs to cancel a transaction should
    	// call begin(CancelCheck) with its own checker.
    	begin(CancelCheck.DUMMY);
    }

    /**
     * Roll back the transaction held by the connection.
     */
    void rollback() throws IndexException;

    /**
     * Prepare for committing the transaction held by the connection
     */
    void prepare() throws IndexException;

    /**
     * Indicate this connection is currently performing a transaction.
     *
     * @return <code>true</code> if this is currently performing a transaction
     */
    boolean isInTransaction();

    /**
     * Commit any changes that have been written.
     */
    CommitResult commit() throws IndexException;

    /**
     * What the writes of the current transaction added and removed so far, counted as its commit counts them.
     */
    default CommitResult changes() throws IndexException {
        return CommitResult.EMPTY;
    }

    /**
     * Return the current transaction started by the connection
     * 
     * @return the current transaction
     */
    Txn getTransaction();

    /**
     * Return the mapping dictionary for this index
     * @return the mapping dictionary
     */
    default MappingDictionary getMappings() {
        // Looks the dictionary up through getIndex() on every call instead of holding it on the
        // connection. An implementation that does not override this returns exactly what its Index
        // returns.
        return getIndex().getMappings();
    }

    /**
     * Return the statistics for this index
     * @return the statistics
     */
    default SelectivityStatistics getStatistics() {
        // Uses the same delegation as getMappings: the statistics come from getIndex() on each
        // call, and the connection keeps no copy of its own.
        return getIndex().getStatistics();
    }
}
