package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Statement;

import java.util.Collection;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * <p>An interface for collecting statement changes so they can be sent at a later point in time.</p>
 *
 */
public interface ChangeCollector {

    /**
     * Return the result of pushing all outstanding changes to the server
     *
     * @param theNow      whether the commit should happen immediately
     * @return a result with information about the state of the commit
     * @throws DrasatorException when an internal error occurs in Drasator
     */
    CommitResult pushOutstanding(boolean theNow) throws DrasatorException;

    /**
     * Discards the pending changes. The flag tells the implementation whether this follows a
     * cancel.
     */
    void cleanupPendingChanges(boolean theCancelledFlag);

    void pushOutstandingIfNecessary() throws DrasatorException;

    /**
     * Exposed for tests. Returns the changes not yet pushed.
     */
    @VisibleForTesting
    ChangeList<ConnectionChangeType, Object> getPendingChanges();

    /**
     * Records one change of the given type to send later. The overloads below do the same for many
     * statements or a whole change.
     */
    void apply(ConnectionChangeType theChangeType, Statement theStmt) throws DrasatorException;

    void apply(ConnectionChangeType theChangeType, Collection<Statement> theStmts) throws DrasatorException;

    void apply(Change<ConnectionChangeType, Object> theChange) throws DrasatorException;
}
