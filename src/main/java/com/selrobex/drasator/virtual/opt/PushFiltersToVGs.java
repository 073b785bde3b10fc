package com.selrobex.drasator.virtual.opt;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.optimizer.ConstantOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.PushFilters;
import com.selrobex.drasator.plan.optimizer.PushSingleFilterAggressively;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.virtual.vega.LocalFallbackTranslator;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;

/**
 * Pushes filters into virtual services
 */
final class PushFiltersToVGs extends PushFilters {

	private final LocalFallbackTranslator mTranslator;

	public PushFiltersToVGs(final LocalFallbackTranslator theTranslator) {
		// Runs in the push-to-services stage under the name "filters.push.vgs", starting with the
		// DEFAULT strategy.
		super(CoreHints.PushFilters.Strategy.DEFAULT, "filters.push.vgs", Stage.PUSH_TO_SERVICES);
		mTranslator = theTranslator;
	}

	/**
	 * Creates an {@link OptimizingVisitor} to be used during optimization.
	 *
	 * @param theContext context to be propagated
	 */
	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new PushingVisitor(theContext, CoreHints.PushFilters.Strategy.DEFAULT) {

			/**
			 * Possibly skip {@code theNode} based on hints.
			 *
			 * @param theNode Hint Node from optimization tree
			 * @return Transformed node
			 */
			@Override
			protected PlanNode transform(final HintNode theNode) {
				// With IGNORE_FILTER_HINTS set, the hint node is dropped from the result and only
				// its argument is transformed, so the hint cannot change the strategy.
				if (theContext.get(CoalesceVirtualServiceQueries.IGNORE_FILTER_HINTS)) {
					return TransformingPlanNodeVisitor.transform(theNode.getArg(), this);
				} else {
					return super.transform(theNode);
				}
			}

			/**
			 * Attempt to eliminate {@link FilterPlanNode FilterPlanNodes} within the plan tree whose constraints can be
			 * evaluated by a virtual service.
			 *
			 * @param theFilter Filter node from optimization tree
			 * @return Transformed node
			 */
			@Override
			protected PlanNode transform(final FilterPlanNode theFilter) {
				// Any strategy other than AGGRESSIVE or DEFAULT leaves the filter where it is.
				switch (mCurrentStrategy) {
					case AGGRESSIVE:
						return PushFiltersToVGs.this.pushFilterAggressively(theFilter, theContext);
					case DEFAULT:
						return PushFiltersToVGs.this.pushSingleFilter(theFilter, theContext);
					default:
						return theFilter;
				}
			}
		};
	}

	/**
	 * @see PushFilters#pushSingleFilter(FilterPlanNode, OptimizationContext)
	 */
	@Override
	protected PlanNode pushSingleFilter(final FilterPlanNode theFilter, final OptimizationContext theOptimizationContext) {
		// A filter whose constraint contains EXISTS anywhere is never pushed and is returned
		// unchanged.
		if (Expressions.find(theFilter.getConstraint(), e -> e instanceof Exists).isFound()) {
			return theFilter;
		}

		final PushSingleFilterToVG pushVisitor = new PushSingleFilterToVG(theFilter, theOptimizationContext);
		// The rewrite is tentative: it only takes effect if the visitor reached a virtual service.
		final PlanNode pushedFilterPlan = TransformingPlanNodeVisitor.transform(theFilter.getArg(), pushVisitor);
		// if the filter was not pushed down to a virtual service, the original filter is kept
		if (pushVisitor.isPushedToVG()) {
			// The translator sees the rewritten plan only when a virtual service was reached, and
			// its result replaces the whole filter subtree.
			pushedFilterPlan.accept(mTranslator);
			return mTranslator.getResult().toPlanNode();
		}
		else {
			return theFilter;
		}
	}
	
	/**
	 * @see PushFilters#pushFilterAggressively(FilterPlanNode, OptimizationContext)
	 */
	@Override
	protected PlanNode pushFilterAggressively(final FilterPlanNode theFilterPlanNode, final OptimizationContext theOptimizationContext) {
		// Aggressive pushing is identical to single-filter pushing here.
		return pushSingleFilter(theFilterPlanNode, theOptimizationContext);
	}

	/**
	 * Looks to see whether it is possible ad push the current filter into the plan below.
	 */
	private static final class PushSingleFilterToVG extends PushSingleFilterAggressively {

		private boolean mPushedToVG = false;

		// Are we processing a UnionPlanNode, pushing filters to ServicePlanNode's?
		private final boolean mInsideUnion;
		
		/**
		 * Top-level visitor: a non-virtual service is returned without the filter.
		 */
		PushSingleFilterToVG(final FilterPlanNode theFilter, final OptimizationContext theCxt) {
			super(theFilter, theCxt);
			this.mInsideUnion = false;
		}
		
		PushSingleFilterToVG(final FilterPlanNode theFilter, final OptimizationContext theCxt, final boolean theInsideUnion) {
			super(theFilter, theCxt);
			this.mInsideUnion = theInsideUnion;
		}
		
		/**
		 * Possibly skip {@code theNode} based on hints.
		 *
		 * @param theNode Hint Node from optimization tree
		 * @return Transformed node
		 */
		@Override
		protected PlanNode transform(final HintNode theNode) {
			if (mOptimizationContext.get(CoalesceVirtualServiceQueries.IGNORE_FILTER_HINTS)) {
				return TransformingPlanNodeVisitor.transform(theNode.getArg(), this);
			} else {
				return super.transform(theNode);
			}
		}

		@Override
		protected PlanNode transform(final ServicePlanNode theNode) {
			if (theNode.getQuery() instanceof VirtualServiceQuery) {
				// Reaching one virtual service is enough to keep the rewritten plan.
				mPushedToVG = true;

				return super.transform(theNode);
			} else {
				// not a virtual service: the filter is only re-applied to it inside a union
				if (mInsideUnion) {
					return PlanNodes.filter(mFilter.getConstraint(), theNode);
				} else {
					return theNode;
				}
			}
		}

		@Override
		protected PlanNode transform(final UnionPlanNode theNode) {
			// apply the filter to each union branch and constant-optimize it there
			final ConstantOptimize filterOptimizer = new ConstantOptimize();

			// Each branch gets its own copy of the filter. Constant optimization may simplify that
			// copy so the branch is no longer a FilterPlanNode.
			final PlanNode[] children = theNode.getChildNodes()
			                                   .stream()
			                                   .map(n -> filterOptimizer.optimizeNode(mFilter.toBuilder()
			                                                                                 .arg(n)
			                                                                                 .build(), mOptimizationContext))
			                                   .toArray(PlanNode[]::new);

			for (int i = 0; i < children.length; i++) {
				final PlanNode n = children[i];
				// Branches whose filter was optimized away are kept as they are and not pushed
				// further.
				if (n instanceof FilterPlanNode) {
					final FilterPlanNode child = (FilterPlanNode) n;
					// Marked as inside a union, so a non-virtual service in this branch keeps the
					// filter instead of losing it.
					final PushSingleFilterToVG aOptimizer = new PushSingleFilterToVG(child, mOptimizationContext, true);
					child.getArg().accept(aOptimizer);
					// One branch reaching a virtual service marks the whole union as pushed.
					mPushedToVG |= aOptimizer.isPushedToVG();
					children[i] = aOptimizer.getNode();
				}
			}
			// The filter now lives inside the branches, so this union replaces the original filter
			// over the union.
			return mOptimizationContext.getCosts().costOf(PlanNodes.union(children));
		}

		boolean isPushedToVG() {
			return mPushedToVG;
		}
	}
}
