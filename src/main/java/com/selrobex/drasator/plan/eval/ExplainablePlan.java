package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Wrap a plan in an explainable plan.
 *
 */
final class ExplainablePlan {

	/**
	 * The original plan
	 */
	private final Plan mOriginal;

	/**
	 * The optimizable plans
	 */
	private final List<PlanNode> mRoots;

	/**
	 * The where datasets, parallel to <tt>roots</tt>.
	 */
	private final List<QueryDataset> mWhereDatasets;

	/**
	 * Ctor
	 *
	 * @param theOriginal
	 * @param theRoots
	 * @param theWhereDatasets
	 */
	private ExplainablePlan(final Plan theOriginal, final List<PlanNode> theRoots, final List<QueryDataset> theWhereDatasets) {
		mRoots = theRoots;
		mOriginal = theOriginal;
		mWhereDatasets = theWhereDatasets;
	}

	/**
	 * @return the optimizable query plans
	 */
	List<Plan> getPlans() {
		// Only an update sequence with no updates leaves the roots empty. One empty plan is still
		// returned so there is something to explain; it carries the original dataset but no var
		// info.
		if (mRoots.isEmpty()) {
			return Collections.singletonList(Plan.create(PlanNodes.empty(), mOriginal.getQueryDataset()));
		}

		final ImmutableList.Builder<Plan> plans = ImmutableList.builder();
		// Roots and where datasets are parallel lists, so index i of each must describe the same
		// update.
		for (int i = 0; i < mRoots.size(); i++) {
			plans.add(Plan.create(mRoots.get(i), mWhereDatasets.get(i), mOriginal.getVarInfo()));
		}

		return plans.build();
	}

	/**
	 * Create the explanable plan for the given. If the plan contains update references, they will be replaced by plans
	 * to explain.
	 *
	 * @param theOriginalPlan the original plan
	 * @return the plan
	 */
	static ExplainablePlan create(final Plan theOriginalPlan) {
		PlanNode root = theOriginalPlan.getNode();

		if (root instanceof UpdateSequencePlanNode) {
			ImmutableList.Builder<PlanNode> roots = ImmutableList.builder();
			ImmutableList.Builder<QueryDataset> whereDatasets = ImmutableList.builder();
			((UpdateSequencePlanNode) root).getUpdates().forEach(update -> {
				// A modify is explained as a query: a projection over its WHERE, evaluated against
				// the modify's own dataset. Other updates go through unchanged with the original
				// plan's dataset.
				if (update instanceof ModifyPlanNode) {
					roots.add(convertUpdate((ModifyPlanNode) update));
					whereDatasets.add(((ModifyPlanNode) update).getDataset());
				}
				else {
					roots.add(update);
					whereDatasets.add(theOriginalPlan.getQueryDataset());
				}
			});

			return new ExplainablePlan(theOriginalPlan, roots.build(), whereDatasets.build());
		}

		// for non-sequenced updates just pass them along
		return new ExplainablePlan(theOriginalPlan, Collections.singletonList(root),
		                           Collections.singletonList(theOriginalPlan.getQueryDataset()));
	}

	/**
	 * "Finish" the explanation by rewriting the original plan with the possibly optimized plan nodes.
	 *
	 * @param theOptimizedPlans the possibly optimized plans
	 * @return a new plan with the optimized updates included
	 */
	Plan finish(final List<Plan> theOptimizedPlans) {
		PlanNode root = mOriginal.getNode();

		if (root instanceof UpdateSequencePlanNode) {
			List<UpdatePlanNode> updates = ((UpdateSequencePlanNode) root).getUpdates();

			ImmutableList.Builder<UpdatePlanNode> restoredUpdates = ImmutableList.builderWithExpectedSize(updates.size());

			// With no updates, getPlans hands out one empty plan, so an empty sequence must accept
			// a list whose size does not match.
			Preconditions.checkArgument(updates.isEmpty() || (updates.size() == theOptimizedPlans.size()),
			              "Invalid argument: expected a list of " + updates.size() + " plans but got " + theOptimizedPlans.size());

			// The optimized plans must come back in update order; plan i restores update i.
			for (int i = 0; i < updates.size(); i++) {
				restoredUpdates.add(restoreUpdate(updates.get(i), theOptimizedPlans.get(i).getNode()));
			}

			return Plan.create(UpdatePlanNodes.updateSequence(((UpdateSequencePlanNode) root).getNamespaces(),
			                                                  restoredUpdates.build()), mOriginal.getQueryDataset(), mOriginal.getVarInfo());
		}

		// A plan that is not a sequence was explained as a single root, so its optimized plan
		// replaces the original outright.
		Preconditions.checkArgument(theOptimizedPlans.size() == 1, "Expected a single plan but got " + theOptimizedPlans.size());

		return theOptimizedPlans.get(0);
	}

	/**
	 * Convert the update into a query.
	 *
	 * @param modify the update to convert
	 * @return the plan including the explainable query and projection
	 */
	private static PlanNode convertUpdate(final ModifyPlanNode modify) {
		// Delete template vars come first, then insert vars; duplicates are kept. A null delete or
		// insert template adds nothing.
		final ImmutableList.Builder<ProjectionExpression> construct = ImmutableList.builder();

		// keep the vars from the delete/insert templates
		if (modify.getDelete() != null) {
			modify.getDelete().getProjection().forEach(construct::add);
		}
		if (modify.getInsert() != null) {
			modify.getInsert().getProjection().forEach(construct::add);
		}

		return PlanNodes.projection(Projection.project(construct.build()), modify.getWhere());
	}

	/**
	 * Try to restore the original update from the optimized plan node.
	 *
	 * @param originalUpdate the original update
	 * @param optimized      the optimized plan
	 * @return the restored update or the original if an appropriate one cannot be found
	 */
	private UpdatePlanNode restoreUpdate(final UpdatePlanNode originalUpdate, final PlanNode optimized) {
		// If the optimizer returned an update node, it is taken as the restored update directly.
		if (optimized instanceof UpdatePlanNode) {
			return (UpdatePlanNode) optimized;
		}

		// Only modifies were turned into queries, so any other original is expected to come back
		// as an update node and is kept as it was.
		if (!(originalUpdate instanceof ModifyPlanNode)) {
			assert false;
			return originalUpdate;
		}

		// Strip the projection that convertUpdate added and keep its optimized argument as the new
		// WHERE.
		if (optimized instanceof ProjectionPlanNode) {
			return ((ModifyPlanNode) originalUpdate).toBuilder()
			                                        .where(((ProjectionPlanNode) optimized).getArg())
			                                        .build();
		}

		// If the projection did not survive optimization, the whole optimized node becomes the
		// WHERE.
		return ((ModifyPlanNode) originalUpdate).toBuilder().where(optimized).build();
	}
}
