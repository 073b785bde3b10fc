/*
 * Concrete DELETE DATA node. Its statements and dataset are held by AbstractDataUpdatePlanNode,
 * and its nested builder creates nodes from the mGraph and mActiveGraph fields it inherits.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * Implementation of {@link DeleteDataPlanNode}.
 */
final class DeleteDataPlanNodeImpl extends AbstractDataUpdatePlanNode implements DeleteDataPlanNode {

	DeleteDataPlanNodeImpl(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		super(theGraph, theDataset);
	}

	private DeleteDataPlanNodeImpl(final DeleteDataPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Accepts only instances of this final class, so an InsertData node holding the same
		// statements does not pass.
		return theObj instanceof DeleteDataPlanNodeImpl;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.DeleteData;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DataUpdatePlanNodeBuilder<DeleteDataPlanNode> toBuilder() {
		// The builder starts with this node's statements and dataset, so changing one of them
		// leaves the other as it is.
		return new DeleteDataPlanNodeBuilderImpl().graph(getGraph()).activeGraph(getActiveGraph());
	}

	@Override
	public DeleteDataPlanNode copy() {
		return new DeleteDataPlanNodeImpl(this);
	}

	@Override
	public String toString() {
		// Shows only the count, e.g. DeleteData(3 statements), not the statements.
		return "DeleteData(" + getGraph().size() + " statements)";
	}

	static final class DeleteDataPlanNodeBuilderImpl extends AbstractDataUpdatePlanNodeBuilder<DeleteDataPlanNode> {

		@Override
		protected DeleteDataPlanNode createNode() {
			return new DeleteDataPlanNodeImpl(mGraph, mActiveGraph);
		}
	}
}
