package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * Interface to an accessor that allows editing of the indexes
 */
public interface IndexWriter extends IndexAccessor, CancelCheck {
    /**
     * Get a new loader for writing to the indexes
     */
    IndexUpdater<Quad> add();

    /**
     * Get a new loader for writing to the indexes with the concept/predicate {@code thePredicate}.
     */
    IndexUpdater<Quad> add(long thePredicate);

    /**
     * Extract all triples from the resource and add to the appropriate indexes
     *
     * @throws com.selrobex.drasator.index.IndexException
     */
    void add(StatementSource theSource) throws IndexException;

    /**
     * Get a new loader for removing data from the indexes
     */
    IndexUpdater<Quad> remove();

    /**
     * Get a new loader for removing data from the indexes for the concept/predicate {@code thePredicate}
     */
    IndexUpdater<Quad> remove(long thePredicate);

    /**
     * Remove all triples of the source from the indexes
     */
    void remove(StatementSource theSource) throws IndexException;

    /**
     * Clear the entire index
     */
    void clear() throws IndexException;

    /**
     * Get access to the underlying index reader.
     */
    IndexReader getReader();

    <T> void set(MetaProperty<T> theProperty, T theValue);

    /**
     * Returns whether this writer is in a transaction
     */
    boolean isInTransaction();

    /**
     * Attempt to synchronize these changes to disk.  This can take a variety of different meanings, depending upon the
     * specific implementation.
     */
    boolean sync() throws IndexException;

    /**
     * Attempt to roll back any changes which may be outstanding.  Again, the exact semantics of this will vary greatly from
     * implementation to implementation.
     *
     * @throws IndexException
     */
    void rollback() throws IndexException;
}
