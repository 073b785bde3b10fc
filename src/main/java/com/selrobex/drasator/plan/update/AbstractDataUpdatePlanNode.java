/*
 * Base for update nodes that carry a set of statements together with the dataset they act on. The
 * copy constructor shares the same set and dataset references with the source node. Equality and
 * hash code add only the statement set to the superclass result, so two nodes that differ only in
 * dataset compare equal.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Statement;

import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;

/**
 * An abstract base implementation for update plan nodes that provide a graph to be inserted or deleted.
 */

public abstract class AbstractDataUpdatePlanNode extends AbstractUpdatePlanNode implements DataUpdatePlanNode {

	/** placeholder for graph under manipulation */
	private final Set<Statement> mGraph;

    private final UpdateQueryDataset mActiveGraph;

    public AbstractDataUpdatePlanNode(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		mGraph = theGraph;
		mActiveGraph = theDataset;
	}

	public AbstractDataUpdatePlanNode(final AbstractDataUpdatePlanNode theNode) {
		super(theNode);
		// The statement set is shared with the source node, so changing it through one node is
		// visible through the other.
		mGraph = theNode.getGraph();
		mActiveGraph = theNode.getActiveGraph();
	}

    @Override
	public int hashCode() {
		// The active dataset is left out, matching equals, which compares only the statement set
		// beyond the superclass.
		return Objects.hashCode(super.hashCode(), mGraph);
	}

    @Override
	public boolean equals(final Object theObject) {
		if (super.equals(theObject)) {
			AbstractDataUpdatePlanNode aNode = (AbstractDataUpdatePlanNode) theObject;
			return mGraph.equals(aNode.mGraph);
		}

		return false;
	}

    @Override
	public Set<Statement> getGraph() {
		return mGraph;
	}

    @Override
    public UpdateQueryDataset getActiveGraph() {
        return mActiveGraph;
    }
}
