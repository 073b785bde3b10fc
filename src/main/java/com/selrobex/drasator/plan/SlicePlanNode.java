/*
 * Plan node form of Slice. The node and its builder both implement Slice, so code that reads
 * offset, limit and hasLimit works on either one.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * LIMIT and OFFSET over the solutions of its child.
 */
public interface SlicePlanNode extends SolutionModifierPlanNode, Slice {

	@Override
	long getOffset();

	@Override
	long getLimit();

	@Override
	boolean hasLimit();

	@Override
	SlicePlanNodeBuilder toBuilder();

	@Override
	SlicePlanNode copy();

	/**
	 * Implements Slice as well, so the offset and limit can be read back while the node is still
	 * being built.
	 */
	interface SlicePlanNodeBuilder extends UnaryPlanNodeBuilder<SlicePlanNode>, Slice {

		@Override
		SlicePlanNodeBuilder arg(PlanNode theNode);

		@Override
		SlicePlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		SlicePlanNodeBuilder cost(double theCost);

		SlicePlanNodeBuilder offset(long theOffset);

		SlicePlanNodeBuilder limit(long theLimit);
	}
}
