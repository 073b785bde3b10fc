/*
 * Runs a sequence of update operators for their effects and produces no solutions. On its first
 * `computeNext` it drives each update in iteration order through `CloseableIterator.size`,
 * discards the result, and then signals end of data. The updates are closed together with this
 * operator and cannot be reset.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;

import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.base.Throwables;

final class UpdateSequenceOperatorImpl extends AbstractOperator implements UpdateSequenceOperator {
    private final Iterable<UpdateOperator> mUpdates;

    public UpdateSequenceOperatorImpl(final ExecutionContext theConn, final Iterable<UpdateOperator> theUpdates) {
        super(theConn, SortType.UNSORTED);
        mUpdates = theUpdates;
    }

    @Override
    protected TransactionalConnectableRWConnection getConnection() {
        // The cast assumes the context supplies a transactional read-write connection. Any other
        // connection type fails here with a `ClassCastException`.
        return (TransactionalConnectableRWConnection) super.getConnection();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void close() {
        super.close();

        // The parent is closed first, and then every update operator in the sequence is closed.
        AutoCloser.close(mUpdates);
    }

    @Override
    public Set<Integer> getVars() {
        return Collections.emptySet();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            // If an update throws, the updates after it in the sequence are not run.
            for (UpdateOperator aOp : mUpdates) {
                CloseableIterator.size(aOp);
            }
        }
        catch (Exception e) {
            // An `OperatorException` is rethrown unchanged. Any other exception is wrapped in a
            // new `OperatorException`.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }

        return endOfData();
    }

    @Override
    public Iterable<UpdateOperator> getUpdates() {
        return mUpdates;
    }

    @Override
    protected void performReset() {
        throw new UnsupportedOperationException("Update operators cannot be reset");
    }
}
