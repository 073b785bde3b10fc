package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AlgebraicCardinalityEstimator;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Replaces independent patterns of a scope with a VALUES node holding their results, computed
 * while optimizing. This happens only when the results fit within the evaluation limit.
 */
@OptionalOptimizer
public class EvaluatingOptimizer extends VisitingPlanNodeOptimizer {

	/**
	 * Default cap on rows a static evaluation may return. The system property overrides it, and an
	 * EVALUATE_LIMIT hint can change it for a subtree.
	 */
	private static final int MAX_RESULTS =
		SystemUtil.getPropertyAsInt("com.drasator.optimizer.evaluate.max_results", 100);

	@Override
	public String name() {
		return "evaluator";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor(theContext);
	}

	private static class Visitor extends OptimizingVisitor {

		private final static Logger LOGGER = LoggerFactory.getLogger(EvaluatingOptimizer.class);

		private final OptimizationContext mContext;

		/**
		 * Null until an enclosing EVALUATE hint sets it; ON makes every nested scope a candidate.
		 */
		private Toggle mEvaluate = null;

		private int mEvalLimit = MAX_RESULTS;

		/** The variable corresponding to the current path's start point. */
		private int mStartVar = -1;

		/**
		 * End variable of the path being visited, or -1 outside a path.
		 */
		private int mEndVar = -1;

		/**
		 * Create a new visitor.
		 * 
		 * @param theContext the optimization context
		 */
		Visitor(final OptimizationContext theContext) {
			mContext = theContext;
		}

		@Override
		protected PlanNode transform(final HintNode hintNode) {
			// Saved so a hint's settings apply only within its own subtree; the finally block
			// restores them even when transforming throws.
			int oldLimit = mEvalLimit;
			Toggle oldEval = mEvaluate;
			try {
				mEvalLimit = Hints.getHintValue(hintNode, CoreHints.EVALUATE_LIMIT, mEvalLimit);
				mEvaluate = Hints.getHintValue(hintNode, CoreHints.EVALUATE, mEvaluate);

				// When evaluation is switched on, wrap the hint's argument in a scope
				// so that it is considered for static evaluation.
				if (mEvaluate == Toggle.ON) {
					return super.transform(hintNode.toBuilder().arg(PlanNodes.scopeOrNodeWrapped(hintNode.getArg())).build());
				}
				else {
					return super.transform(hintNode);
				}
			}
			finally {
				mEvalLimit = oldLimit;
				mEvaluate = oldEval;
			}
		}

		/**
		 * Overridden to track the current path's node bindings.
		 * 
		 * @param pathNode the path to visit
		 */
		@Override
		protected PlanNode pathVisit(final PathPlanNode pathNode, final PathPlanNode.PathPlanNodeBuilder builder) {
			// While inside this path, patterns that use either endpoint are kept out of
			// evaluation.
			mStartVar = pathNode.getPathStart().getVariable();
			mEndVar = pathNode.getPathEnd().getVariable();

			try {
				PlanNode path = TransformingPlanNodeVisitor.transform(pathNode.getPath(), this);

				builder.path(path);

				return path;
			}
			finally {
				mStartVar = -1;
				mEndVar = -1;
			}
		}

		/**
		 * A leaf scope has no unary, binary or n-ary nodes, so there is nothing nested to visit.
		 */
		boolean isLeafScope(final ScopeNode scope) {
			return scope.getAllNodes().stream()
				.noneMatch(n -> n instanceof UnaryPlanNode ||
				                n instanceof BinaryPlanNode ||
				                n instanceof NaryPlanNode);
		}

		@Override
		protected PlanNode transform(ScopeNode scope) {
			// if we're inside a path or a hint says to evaluate: descend, then select for static evaluation
			if (mStartVar >= 0 || mEvaluate == Toggle.ON) {
				// Nodes hinted ON are kept unchanged so they stay candidates here; the others are
				// visited first, so inner scopes are evaluated before this one.
				scope = PlanNodes.scopeOf(scope.getAllNodes().stream()
				                              .map(n -> hintValue(n) == Toggle.ON ? n : TransformingPlanNodeVisitor.transform(n, this))
				                              .collect(Collectors.toList()));
			}
			else {
				// no complex nodes and not evaluating: return the scope without copying it
				if (isLeafScope(scope)) {
					return scope;
				}
				else {
					// The scope has some complex nodes, descend the tree to find scopes for
					// evaluation.
					return super.transform(scope);
				}
			}

			// the children have been visited, now try to select nodes for evaluation

			int oldLimit = mEvalLimit;
			// This may raise mEvalLimit from a hinted node; the finally block restores it.
			Set<PlanNode> selected = selectForEvaluation(scope);

			// A lone VALUES node would only be replaced by another VALUES node.
			if (selected.isEmpty() || isValues(selected)) {
				return scope;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Found independent patterns in VIA:\n{}", render(PlanNodes.scopeOf(selected)));
			}

			ScopeNode toEvaluate = PlanNodes.scopeOf(selected);

			try (CloseableIterator<Solution> results = evaluate(toEvaluate)) {
				// Reads at most mEvalLimit rows; hasNext afterwards shows whether more existed.
				Iterator<Solution> limited = Iterators.limit(results, mEvalLimit);
				List<ValuesPlanNode.Bindings> rows = Lists.newArrayList();
				MappingDictionary mappings = mContext.getReader().getMappings();
				limited.forEachRemaining(s -> {
					PlanNodes.BindingsBuilder row = PlanNodes.bindingsBuilder();
					// use the value if present, otherwise look it up by its id
					s.forEach(c -> row.add(c.name, c.value != null ? c.value : mappings.getValue(c.valueID)));
					rows.add(row.build());
				});

				// Too many results: the scope is left unchanged rather than replaced by a partial
				// result.
				if (results.hasNext()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Tried to statically evaluate {} but returned more than {} results",
						             render(toEvaluate), mEvalLimit);
					}
					return scope;
				}

				// The rows depend on data read through this reader, so a cached plan is reused
				// only when the reader has the same identity hash.
				this.mReuseFunction = ReuseDecisionFunctions.combine(mReuseFunction, new ReuseIfSameReader(System.identityHashCode(mContext.getReader())));

				// No solutions means nothing in this scope can match, so it becomes empty.
				if (rows.isEmpty()) {
					return createEmpty();
				}
				else {

					// The columns are all variables of the evaluated nodes; a row may leave some
					// of them unbound.
					ValuesPlanNode values = PlanNodes.values().setBindings(toEvaluate.getAllVars(), rows).build();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Replacing {} by {} after static evaluation", render(toEvaluate), render(values));
					}
					// remove the evaluated nodes from the scope replace with the VALUES
					ImmutableSet.Builder<PlanNode> scopeBuilder = ImmutableSet.builder();
					scopeBuilder.add(values);
					scope.getAllNodes().stream()
					     .filter(n -> !selected.contains(n))
					     .forEach(scopeBuilder::add);

					return PlanNodes.scopeOf(scopeBuilder.build());
				}
			}
			catch (final Exception e) {
				// Any failure falls back to the unmodified scope.
				if (LOGGER.isWarnEnabled()) {
					LOGGER.warn("Unexpected error while statically evaluating {}", render(toEvaluate));
				}
				return scope;
			}
			finally {
				mEvalLimit = oldLimit;
			}
		}

		private boolean isValues(Set<PlanNode> patterns) {
			return patterns.size() == 1 && patterns.stream().anyMatch(p -> p instanceof ValuesPlanNode);
		}

		/**
		 * A simple greedy strategy to get some subset of static evaluation
		 * candidates that achieves a good cost/benefit ratio
		 * <ul>
		 * <li>If any are explicitly hinted for evaluation, only those will be
		 * selected</li>
		 * <li>Otherwise, this will pick a selection that represents a good tradeoff
		 * between a connected optimal scope and the cost of finding such a scope</li>
		 * </ul>
		 * 
		 * @param scope the scope to pick patterns from
		 * @return scope of selected evaluation candidates
		 */
		protected Set<PlanNode> selectForEvaluation(ScopeNode scope) {
			// Stays null until the first node hinted ON; after that, unhinted nodes are no longer
			// collected.
			Set<PlanNode> hinted = null;
			ImmutableSet.Builder<PlanNode> indepBuilder = ImmutableSet.builder();

			for (PlanNode node : scope.getAllNodes()) {

				// A node that uses the current path's endpoints cannot be computed in advance.
				if (!(isIndependent(node))) continue;
				Toggle hintVal = hintValue(node);

				if (hintVal == null && hinted == null) {
					// no hinted nodes considered yet
					indepBuilder.add(node);
				}
				else if (hintVal == Toggle.ON) {
					if (hinted == null) {
						// first hinted node considered
						hinted = Sets.newHashSet();
						// update eval limit if this is in a hint
						if (node instanceof HintNode) {
							// Only the first hinted node's limit is applied.
							mEvalLimit = Hints.getHintValue((HintNode) node, CoreHints.EVALUATE_LIMIT, mEvalLimit);
						}
					}
					hinted.add(node);
				}
			}
			// if we've seen any hinted nodes, return those
			if (hinted != null) return hinted;

			// else compute a maximal scope from the unhinted nodes we've seen
			return optimizeSelection(indepBuilder.build(), scope);
		}

		/**
		 * Independent means the node uses neither the current path's start nor its end variable.
		 */
		protected boolean isIndependent(PlanNode node) {
			Set<Integer> allVars = node.getAllVars();
			return !(allVars.contains(mStartVar) || allVars.contains(mEndVar));
		}

		protected Set<PlanNode> optimizeSelection(final Set<PlanNode> selection, ScopeNode scope) {
			if (selection.isEmpty()) {
				return selection;
			}
			else {
				// The result is discarded; this runs so every node in the scope has its cost
				// computed before the estimator uses it.
				scope.getAllNodes().forEach(mContext.getCosts()::costOf);
			}
			ToLongFunction<Set<PlanNode>> estimator = nodes -> (long) estimate(nodes).value();
			// The cardinality threshold is twice the evaluation limit, so the default 100 allows
			// estimates up to 200.
			SubScopeSelector selector = new MinCardinalityMaxSubsetSelector(estimator, 2*mEvalLimit);
			return selector.select(selection, mContext.getExecutionContext().getMonitor());
		}

		private Cardinality estimate(Collection<PlanNode> nodes) {
			return new AlgebraicCardinalityEstimator().algebraicEstimation(nodes, mContext.getCosts());
		}

		/**
		 * A hint node's EVALUATE value overrides the inherited setting; any other node inherits
		 * it.
		 */
		private Toggle hintValue(PlanNode node) {
			return node instanceof HintNode
				? Hints.getHintValue((HintNode) node, CoreHints.EVALUATE, mEvaluate)
				: mEvaluate;
		}

		private String render(final PlanNode pattern) {
			return new ExplainRenderer().render(pattern, mContext.getPlanVarInfo());
		}

		private CloseableIterator<Solution> evaluate(final ScopeNode scope) {
			// Runs with the query's dataset and variable info, in an execution context copied for
			// this plan.
			Plan plan = Plan.create(PlanNodes.scopeOf(scope), mContext.getCachedActiveGraph().getQueryDataset(), mContext.getPlanVarInfo());
			final ExecutionContext execCxt = mContext.getExecutionContext().copyFor(plan);
			final ExecutablePlan execPlan = ExecutablePlanFactory.Instance.createOptimized(execCxt);
			return execPlan.executeChild();
		}
	}

	/**
	 * Reuse rule for plans that contain statically evaluated rows: reuse only under the same
	 * reader.
	 */
	private static final class ReuseIfSameReader implements ReuseDecisionFunction {
		final int mReaderID;

		public ReuseIfSameReader(int theReaderID) {mReaderID = theReaderID;}

		@Override
		public ReuseDecision decide(final PlanCacheContext unoptimized,
		                            final Plan optimized,
		                            final UnaryOperator<Constant> constantMap,
		                            final UnaryOperator<Constant> inverseMap) {
			return mReaderID == System.identityHashCode(unoptimized.getOptimizationContext().getReader())
			       ? ReuseDecision.Reused
			       : ReuseDecision.KeepNotReused;
		}
	}
}
