/*
 * Base builder for statement-carrying update nodes: graph and activeGraph store references and
 * return this for chaining, and validate runs the superclass checks first, then requires both
 * values to be set. A missing value makes Preconditions.checkState throw IllegalStateException.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Statement;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Abstract implementation of a {@link DataUpdatePlanNodeBuilder} which enforces that the graph and the dataset
 * must be supplied.
 *
 * @param <T>
 */
public abstract class AbstractDataUpdatePlanNodeBuilder<T extends DataUpdatePlanNode> extends AbstractUpdatePlanNodeBuilder<T> implements DataUpdatePlanNodeBuilder<T> {
	protected Set<Statement> mGraph;
    protected UpdateQueryDataset mActiveGraph;
    /**
     * {@inheritDoc}
     */
	@Override
	protected void validate() {
		super.validate();

		// The statement set is only checked for null, so an empty set passes.
		Preconditions.checkState(mGraph != null, "You must specify data for the update");
        Preconditions.checkState(mActiveGraph != null, "You must specify dataset for the update");
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public DataUpdatePlanNodeBuilder<T> graph(final Set<Statement> theGraph) {
		// Stores the caller's set as is; later changes to it show up in the node that is built.
		mGraph = theGraph;
		return this;
	}

    @Override
    public DataUpdatePlanNodeBuilder<T> activeGraph(final UpdateQueryDataset theDataset) {
        mActiveGraph = theDataset;
        return this;
    }
}
