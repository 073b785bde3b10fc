/*
 * Concrete INSERT DATA node. It differs from the delete node only in type, visitor callback,
 * equality class and text; storage is in AbstractDataUpdatePlanNode, and its nested builder reads
 * the inherited mGraph and mActiveGraph.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * Implementation of {@link InsertDataPlanNode}.
 */
final class InsertDataPlanNodeImpl extends AbstractDataUpdatePlanNode implements InsertDataPlanNode {

	InsertDataPlanNodeImpl(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		super(theGraph, theDataset);
	}

	private InsertDataPlanNodeImpl(final InsertDataPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Restricted to this final class, so a DeleteData node holding the same statements fails
		// the check.
		return theObj instanceof InsertDataPlanNodeImpl;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.InsertData;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DataUpdatePlanNodeBuilder<InsertDataPlanNode> toBuilder() {
		// Prefilled with the current statements and dataset.
		return new InsertDataPlanNodeBuilderImpl().graph(getGraph()).activeGraph(getActiveGraph());
	}

	@Override
	public InsertDataPlanNode copy() {
		return new InsertDataPlanNodeImpl(this);
	}

	@Override
	public String toString() {
		// Prints the statement count only, e.g. InsertData(2 statements).
		return "InsertData(" + getGraph().size() + " statements)";
	}

	static final class InsertDataPlanNodeBuilderImpl extends AbstractDataUpdatePlanNodeBuilder<InsertDataPlanNode> {

		@Override
		protected InsertDataPlanNode createNode() {
			return new InsertDataPlanNodeImpl(mGraph, mActiveGraph);
		}
	}
}
