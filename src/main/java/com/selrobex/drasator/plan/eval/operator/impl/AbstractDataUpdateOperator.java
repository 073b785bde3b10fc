package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.update.DataUpdateOperator;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Statement;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An {@link com.selrobex.drasator.plan.eval.operator.update.DataUpdateOperator} base implementation which stores a {@link Set} of {@link Statement
 * statements} as the change data and a {@link UpdateQueryDataset} as the change dataset.
 */
abstract class AbstractDataUpdateOperator extends AbstractUpdateOperator implements DataUpdateOperator {
    /**
     * The data involved in the update.
     */
    private final Set<Statement> mGraph;

    /**
     * The active graph dataset
     */
    private final UpdateQueryDataset mActiveGraph;

    /**
     * Neither argument may be null; a null one throws NullPointerException with the given message.
     * An empty set is accepted, and the set is stored as given, without copying.
     */
    public AbstractDataUpdateOperator(final ExecutionContext theConn, final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
        super(theConn);
        mGraph = Preconditions.checkNotNull(theGraph, "Data for update cannot be null");
        mActiveGraph = Preconditions.checkNotNull(theDataset, "Dataset for update cannot be null");
    }

    @Override
    public Set<Statement> getGraph() {
        // Returns the stored set itself, not a copy.
        return mGraph;
    }

    @Override
    public UpdateQueryDataset getActiveGraph() {
        return mActiveGraph;
    }
}
