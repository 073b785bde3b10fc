/*
 * Walks the plan with a visitor and, at each slice, first rewrites the slice's child and then
 * pushes offset plus limit down to a path node reached through limitPaths. Nodes are rebuilt only
 * where something changed, so untouched subtrees come back as the same objects. That is what lets
 * the identity checks tell whether a rewrite happened.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;

/**
 * Passes the LIMIT of a query on to the paths it returns: a path node yields one solution per path,
 * so when a slice with a limit is over a path node, with at most non-multiplexed projections and
 * hint nodes in between (none of which changes the number of solutions), no more than
 * {@code offset + limit} paths are needed. The path node gets that limit (unless it has a smaller
 * one), so that an eager path search can stop once it has found enough paths.
 */
public final class PathLimitOptimizer extends VisitingPlanNodeOptimizer {

	/**
	 * The name by which profiles turn this optimizer off; PlanProfile compares it in lower case.
	 */
	public static final String NAME = "path.limit";

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor();
	}

	private static final class Visitor extends OptimizingVisitor {

		@Override
		protected PlanNode transform(final SlicePlanNode theNode) {
			// The child is rewritten first, so slices nested deeper are handled before this one.
			final PlanNode aArg = transformChild(theNode.getArg());

			if (!theNode.hasLimit() || theNode.getLimit() < 0 || theNode.getOffset() < 0) {
				return aArg == theNode.getArg() ? theNode : theNode.toBuilder().arg(aArg).build();
			}

			// Offset 10 and limit 5 need the first 15 paths: 10 to skip and 5 to return.
			final long aPaths = saturatedAdd(theNode.getOffset(), theNode.getLimit());
			final PlanNode aLimited = limitPaths(aArg, aPaths);
			return aLimited == theNode.getArg() ? theNode : theNode.toBuilder().arg(aLimited).build();
		}

		private static long saturatedAdd(final long theFirst, final long theSecond) {
			// Both operands are non-negative here, so a negative sum can only come from overflow,
			// and it is capped: Long.MAX_VALUE plus 1 gives Long.MAX_VALUE rather than a negative
			// limit.
			final long aSum = theFirst + theSecond;
			return aSum < 0 ? Long.MAX_VALUE : aSum;
		}

		/**
		 * Sets the limit on the path node under the given node, if any, going through nodes that do
		 * not change the number of solutions.
		 */
		private static PlanNode limitPaths(final PlanNode theNode, final long theLimit) {
			if (theNode instanceof PathPlanNode) {
				final PathPlanNode aPath = (PathPlanNode) theNode;
				// A smaller limit already on the path is kept. With 15 needed, a path limited to 3
				// stays as it is and one limited to 100 gets 15.
				return aPath.getLimit() <= theLimit ? aPath : aPath.toBuilder().limit(theLimit).build();
			}
			else if (theNode instanceof ProjectionPlanNode && !((ProjectionPlanNode) theNode).getProjection().isMultiplexed()) {
				final ProjectionPlanNode aProjection = (ProjectionPlanNode) theNode;
				final PlanNode aArg = limitPaths(aProjection.getArg(), theLimit);
				return aArg == aProjection.getArg() ? aProjection : aProjection.toBuilder().arg(aArg).build();
			}
			else if (theNode instanceof HintNode) {
				final HintNode aHint = (HintNode) theNode;
				final PlanNode aArg = limitPaths(aHint.getArg(), theLimit);
				return aArg == aHint.getArg() ? aHint : aHint.toBuilder().arg(aArg).build();
			}
			// Any other node, such as a multiplexed projection, ends the search, and no limit is
			// set below it.
			return theNode;
		}
	}
}
