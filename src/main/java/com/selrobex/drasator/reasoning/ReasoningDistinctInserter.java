/*
 * Plan optimizer that adds deduplication to reasoning queries at points where it is allowed. A
 * hint that turns reasoning or reasoning-distinct off returns the plan untouched. Otherwise the
 * base optimizer walks the plan with the visitor built below. That visitor deduplicates the inputs
 * of group and path nodes, and the input of a bind when one of its bindings uses a
 * non-deterministic function. The whole result is then deduplicated at the top, through the same
 * deduplicate method.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.reasoning.blackout.BaseReasoningOptimizingVisitor;
import com.selrobex.drasator.reasoning.hints.ReasoningHints;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * For reasoning queries, we can't use Distinct on the graph pattern evaluation because we may need to transition from the
 * explicit to implicit graph (or vice versa) during evaluation.  However, we can still do deduplication before things like order by
 */
public class ReasoningDistinctInserter extends VisitingPlanNodeOptimizer {

	/**
	 * Node types where we already push distinction
	 */
	private static final EnumSet<PlanNodeType> NODES_WITH_DISTINCT = EnumSet.of(PlanNodeType.Group, PlanNodeType.Path);

	@Override
	public String name() {
		return "reasoning.dedup";
	}

	@Override
	public OptimizationResult optimize(PlanNode theNode,
									   OptimizationContext theContext) throws DrasatorException {
		if (theNode instanceof HintNode) {
			HintNode hintNode = (HintNode) theNode;
			if (Toggle.OFF == Hints.getHintValue(hintNode, CoreHints.REASONING, Toggle.ON) ||
				Toggle.OFF == Hints.getHintValue(hintNode, ReasoningHints.REASONING_DISTINCT, Toggle.ON)) {
				// Leaves the plan unchanged, using the context's current variable info and cached
				// active graph, and marks the result as always reusable.
				return new OptimizationResult(theNode, theContext.getPlanVarInfo(), theContext.getCachedActiveGraph(), ReuseDecisionFunctions.ALWAYS_REUSE);
			}
		}

		OptimizationResult result = super.optimize(theNode, theContext);
		PlanVarInfo varInfo = result.getVarInfo();
		// The top of the optimized plan is deduplicated here. The dataset and the variable info of
		// the new plan come from the optimizer's result.
		return new OptimizationResult(Plan.create(deduplicate(result.getPlanNode(), theContext.getPlanVarInfo()), result.getPlan().getQueryDataset(), varInfo), result.getReuseFunction());
	}


	/**
	 * Puts a single DISTINCT above the node. It peels off any slice, reduced or distinct node
	 * first, then puts the slice back on top. For example, Slice(Reduced(Join)), where the join
	 * has an anonymous variable, becomes Slice(Distinct(Projection(Join))).
	 */
	private PlanNode deduplicate(PlanNode node,
								 PlanVarInfo varInfo) {
		// skip projection for describe, as terminal nodes cannot project
		if (node instanceof DescribePlanNode || node instanceof ValidatePlanNode) {
			return node;
		}

		// deduplicate below the hint
		if (node instanceof HintNode) {
			HintNode hint = (HintNode) node;
			return hint.toBuilder().arg(deduplicate(hint.getArg(), varInfo)).build();
		}

		// if we have a top-level slice, we need to remove it to apply distinction
		SlicePlanNode sliceNode = null;
		if (node instanceof SlicePlanNode) {
			sliceNode = (SlicePlanNode) node;
			// The slice is removed so that limit and offset count deduplicated rows, not raw rows.
			node = ((SlicePlanNode) node).getArg();
		}

		// remove a reduced and a distinct if existing
		if (node instanceof ReducedPlanNode) {
			// An existing reduced or distinct node is dropped, so only the distinct added below
			// remains.
			node = ((ReducedPlanNode) node).getArg();
		}

		if (node instanceof DistinctPlanNode) {
			node = ((DistinctPlanNode) node).getArg();
		}

		if (!(node instanceof ProjectionPlanNode)) {
			// The projection removes anonymous variables first; otherwise they would keep rows
			// distinct that look the same to the query.
			node = addProjection(node, varInfo);
		}

		// certain top-level nodes already push distinction
		if (!(node instanceof ProjectionPlanNode) ||
			!NODES_WITH_DISTINCT.contains(((ProjectionPlanNode) node).getArg().getType())) {
			// A projection over a group or path node is not wrapped again. Any other node,
			// including one that addProjection left without a projection, always gets a distinct.
			node = PlanNodes.distinct(node);
		}

		// add back the slice node if needed
		if (sliceNode != null) {
			node = sliceNode.toBuilder().arg(node).build();
		}

		return node;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new BaseReasoningOptimizingVisitor() {

			@Override
			protected PlanNode transform(final GroupPlanNode theNode) {
				// The aggregate input is deduplicated before grouping.
				return theNode.toBuilder().arg(optimizeChild(theNode.getArg(), true)).build();
			}

			@Override
			protected PlanNode transform(final PathPlanNode theNode) {
				// The path itself, and any pattern used as its start or end, is optimized and
				// deduplicated independently.
				PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder().path(optimizeChild(theNode.getPath(), true));

				if (theNode.getPathStart() instanceof PatternPathTerminal) {
					PlanNode aStartPattern = optimizeChild(((PatternPathTerminal) theNode.getPathStart()).getPattern(), true);

					aBuilder = aBuilder.pathStart(new PatternPathTerminal(theNode.getPathStart().getVariable(), aStartPattern));
				}

				if (theNode.getPathEnd() instanceof PatternPathTerminal) {
					PlanNode aEndPattern = optimizeChild(((PatternPathTerminal) theNode.getPathEnd()).getPattern(), true);

					aBuilder = aBuilder.pathEnd(new PatternPathTerminal(theNode.getPathEnd().getVariable(), aEndPattern));
				}

				return aBuilder.build();
			}

			@Override
			protected PlanNode transform(final BindPlanNode theNode) {
				// The input is deduplicated only when one of the bindings calls a
				// non-deterministic function; otherwise it is only transformed.
				return theNode.toBuilder().arg(optimizeChild(theNode.getArg(), theNode.getBindings().values().stream().anyMatch(PlanUtil::containsNonDeterministicFunction))).build();
			}

			private PlanNode optimizeChild(final PlanNode child, final boolean distinct) {
				// The child is transformed recursively with this same visitor first, so nested
				// groups, paths and binds get the same handling before deduplication.
				PlanNode optimized = TransformingPlanNodeVisitor.transform(child, this);

				return distinct ? ReasoningDistinctInserter.this.deduplicate(optimized, theContext.getPlanVarInfo()) : optimized;
			}
		};	}

	private PlanNode addProjection(final PlanNode aNode, final PlanVarInfo theInfo) {
		// if we have anything anonymous or other internal variables, project them away
		Set<Integer> aVars = aNode.getAllVars();

		// For example, with variables {1, 2, 3} where 3 is anonymous, the plan is projected onto
		// {1, 2}; if no variable is anonymous, the node comes back unchanged.
		Set<Integer> aQueryVars = aVars.stream().filter(theVar -> !theInfo.isAnonymous(theVar)).collect(Collectors.toSet());

		if (!aQueryVars.containsAll(aVars)) {
			return PlanNodes.projection(Projection.project(aQueryVars), aNode);
		}
		else {
			return aNode;
		}
	}
}
