package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;

import java.util.Collections;
import java.util.Set;

/**
 * Base class for all update operations
 *
 */
abstract class AbstractUpdateOperator extends AbstractOperator implements UpdateOperator {

    protected final QueryFactory mQueryFactory;

    AbstractUpdateOperator(final ExecutionContext theContext) {
        // the sort type is a no-op
        super(theContext, SortType.UNSORTED);

        // The monitor is passed as a supplier, so it is read from the context each time it is
        // needed.
        mQueryFactory = new DefaultQueryFactory(getConnection(), theContext.getMemoryContext(), theContext::getMonitor);
    }

    /**
     * Return the {@link TransactionalConnectableRWConnection} to be used by the operator.
     */
    @Override
    protected TransactionalConnectableRWConnection getConnection() {
        // The cast throws ClassCastException if the context's connection is of another type.
        return (TransactionalConnectableRWConnection) super.getConnection();
    }

    /**
     * Return the connection to be used to write statements to local index.
     *
     * @throws OperatorException if a writable index is not in the connection
     */
    TransactionalConnectableRWConnection getConnectionToIndex() throws OperatorException {
        // An empty result from as() becomes an OperatorException instead of a null.
        return getConnection().as(TransactionalConnectableRWConnection.class)
                .orElseThrow(() -> new OperatorException("Could not perform update, a writable connection to the index is required, but was not found."));
    }

    @Override
    protected abstract Solution computeNext() throws OperatorException;

    @Override
    protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
        // Updates run once in sequence, so skipping and reset both fail at runtime.
        throw new UnsupportedOperationException("Update operations cannot skip");
    }

    @Override
    protected void performReset() throws OperatorException {
        throw new UnsupportedOperationException("Update operations cannot be reset");
    }

    @Override
    public Set<Integer> getVars() {
        // Updates bind no variables.
        return Collections.emptySet();
    }

    @Override
    public void close() {
        // Guarded so that repeated close calls reach super.close() only once.
        if (!isClosed()) {
            super.close();
        }
    }
}
