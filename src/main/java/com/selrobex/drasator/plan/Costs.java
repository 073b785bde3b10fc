/*
 * Estimates result cardinalities and execution costs for query plan trees, so that alternative
 * plans can be compared. CostBuilder packs an index reader, an execution context, plan variable
 * info and a scope-estimation flag into a CostingContext, and build() wraps that context in a
 * Costs instance. costOf and costOfAll walk a tree with the shared CostingVisitor, which sets each
 * node's cardinality and cost bottom-up and revisits a child only when its estimate is missing or
 * must be redone. Static helpers turn child cardinalities and costs into operator costs for joins,
 * sorts, hash tables and scans, while separate visitors compute the irreducible cost,
 * first-solution cost and skipping opacity of a subtree. The context caches distinct subject,
 * predicate, object and context counts on first use.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.CachedTriplePatternStatistics;
import com.selrobex.drasator.index.statistics.CachingSelectivityStatistics;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.CardinalityEstimations;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.eval.operator.impl.HybridTranslatorStrategy;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.optimizer.HandleCardinalityHints;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;

import java.util.Comparator;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.math.DoubleMath;
import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * Provides operations for costing plan nodes
 */
public final class Costs {

	private static final Logger LOGGER = LoggerFactory.getLogger(Costs.class);

	/**
	 * Returned by graceHashJoinCost when the right side's cardinality is unknown;
	 * getMaxLhsCardinalityForBindJoin compares against it before dividing.
	 */
	public static final double UNKNOWN_COST = Double.POSITIVE_INFINITY;

	/**
	 * A size of the table that can be considered _small_
	 */
	public static final int SMALL_TABLE_SIZE = 10 * 1000;
	/**
	 * A size of the table that can be considered _big_
	 */
	public static final int BIG_TABLE_SIZE = 1000 * 1000;
	/**
	 * Divisor for the scaling penalties in sortCost, getPenaltyForInaccuracy, directHashJoinCost
	 * and hashTablePenalty; for example, 3,000,000 input rows give a factor of 3 and anything up
	 * to 1,000,000 gives at most 1.
	 */
	private static final int BIG_INPUT = 1000 * 1000;
	/**
	 * A size of the table that requires merge join instead of sort
	 */
	private static final int BIG_SORT_INPUT = 1000 * 1000;

	/**
	 * Base IO cost.
	 */
	private static final double IO_BASE_COST = 1.0d;

	/**
	 * Overhead for unit access to the dictionary. It's not included in {@link #MEM_BASE_COST}
	 */
	private static final double DICTIONARY_ACCESS_OVERHEAD = 10.0;
	/**
	 * Base memory cost
	 */
	private static final double MEM_BASE_COST = 0.1d;
	/**
	 * Cost of comparing values for hashtable/sort
	 */
	private static final double COMPARISON_COST = MEM_BASE_COST;
	/**
	 * Unit iteration penalty to account for nested levels of joins.
	 */
	private static final double ITERATION_PENALTY = 1.0;

	/**
	 * Hash and retrieve a value
	 */
	private static final double HASH_PENALTY = 10.0d;
	/**
	 * Cost of pushing down variable bindings
	 */
	private static final double BIND_JOIN_TRANSLATION_COST = 500.0d;
	/**
	 * Cost of initializing a scan
	 */
	private static final double SCAN_INIT_COST = 2 * 1000.0d;
	/**
	 * Cost of optimizing and normalizing a query node
	 */
	private static final double OPTIMIZATION_COST = 3 * 1000.0d;
	/**
	 * A cost of resetting a scan
	 */
	private static final double SCAN_RESET_COST = 10d;

	/**
	 * A cardinality that can be considered _small_, i.e. it's costs are practically 0
	 */
	public static final long SMALL_CARDINALITY = 100L;
	/**
	 * A fixed cost to initialize a simple _in-collection_
	 */
	public static final long SOLUTION_SEQUENCE_INIT_COST = 100L;

	// Const values for costing `service` plan nodes
	private static final double REMOTE_SCALE = 100d;
	/**
	 * Fixed per-call charge in serviceCost for a non-remote service whose body is a SPARQL query;
	 * other non-remote services are charged 1.
	 */
	private static final double LOCAL_SERVICE_OVERHEAD = 40 * 1000d;
	/**
	 * Fixed per-call charge for remote services, paired with REMOTE_SCALE per returned row.
	 */
	private static final double REMOTE_SERVICE_OVERHEAD = 200 * 1000d;

	/**
	 * Shrinks the part of a join-key multiplicity above 1 when the merge join would run on the
	 * barq executor; for example, a multiplicity of 11 becomes 1 + 10 * 0.1 = 2.
	 */
	private static final double BARQ_CROSS_PRODUCT_COST_FACTOR = 0.1d;

	/**
	 * Shared by costOf, costOfAll and getVarMultiplicity; its cost-all flag is saved and restored
	 * around each top-level call so that nested calls do not leak their mode.
	 */
	private final CostingVisitor mVisitor;
	/**
	 * Holds the reader, execution context and lazily cached index counts used by every estimate
	 * made through this instance.
	 */
	private final CostingContext mContext;

	/**
	 * Only CostBuilder.build() calls this, so every Costs instance gets a fresh context and
	 * therefore fresh cached counts.
	 */
	private Costs(final CostingContext theContext) {
		mContext = theContext;
		mVisitor = new CostingVisitor();
	}

	/**
	 * Return the exec context
	 */
	public ExecutionContext getExecutionContext() {
		return mContext.getExecutionContext();
	}

	/**
	 * Return the reader for this plan
	 */
	public IndexReader getReader() {
		return mContext.getReader();
	}

	/**
	 * Estimate and cost the plan rooted at the given node
	 */
	public <T extends PlanNode> T costOf(final T theNode) {
		// Forces cost-all off so that any cardinality that is already known is kept and only
		// missing estimates are filled in. The previous flag is restored afterwards because this
		// method is also reached from inside a running visit, for example when costing an EXISTS
		// body.
		boolean aAll = mVisitor.getCostAll();
		mVisitor.setCostAll(false);

		try {
			// The root is always visited; below it the visitor descends only into children that
			// need estimating or have no known cost.
			theNode.accept(mVisitor);
		}
		catch (Exception e) {
			// Failures are logged at debug level and swallowed, so the node may come back partly
			// costed; the same instance is returned, annotated in place.
			LOGGER.debug("Exception during cost estimation", e);
		}

		mVisitor.setCostAll(aAll);

		return theNode;
	}

	/**
	 * Estimate and cost the plan rooted at the given node, even if the cardinality has already been estimated
	 */
	public <T extends PlanNode> T costOfAll(final T theNode) {
		// Like costOf, but with cost-all on: every cardinality that is not verified is estimated
		// again, while verified ones are kept.
		boolean aAll = mVisitor.getCostAll();
		mVisitor.setCostAll(true);

		try {
			theNode.accept(mVisitor);
		}
		catch (Exception e) {
			// Unlike costOf, failures here are logged at warn level.
			LOGGER.warn("Exception during cost estimation", e);
		}

		mVisitor.setCostAll(aAll);

		return theNode;
	}

	/**
	 * Create a new costing context for the given {@code theExecContext}
	 */
	public static CostBuilder newCosts(final ExecutionContext theExecContext) {
		// Uses the reader of the execution context itself; the two-argument overload lets a caller
		// cost against a different reader.
		return new CostBuilder(theExecContext);
	}

	/**
	 * Create a new costing context
	 */
	public static CostBuilder newCosts(final IndexReader theReader, final ExecutionContext theExecContext) {
		return new CostBuilder(theReader, theExecContext);
	}

	/**
	 * Returns the est cost of the first solution only.
	 */
	public static double getFirstSolutionCost(final PlanNode theNode) {
		// A fresh visitor is used for each call, so the accumulated first cost starts at positive
		// infinity every time.
		FirstSolutionCostVisitor aVisitor = new FirstSolutionCostVisitor();
		theNode.accept(aVisitor);

		return aVisitor.mFirstCost;
	}

	/**
	 * Re-cost the given filter plan node under the given filter expression.
	 */
	public <T extends PlanNode> T getSingleFilterExpressionCost(final T theNode, final Expression theExpression) {
		// Re-costs only the filters whose constraint equals theExpression. Every other filter
		// passes through its argument's cost and cardinality, as if it were absent.
		// mVisitedExpression is true while the matching filter's subtree is being visited, so
		// non-matching filters below it turn on full re-costing only if further filters sit
		// underneath them.
		CostingVisitor aVisitor = new CostingVisitor() {
			boolean mVisitedExpression = false;

			@Override
			public void visit(final FilterPlanNode theNode) {
				if (theNode.getConstraint().equals(theExpression)) {
					// don't recursively cost filters, the visitor should do this
					boolean shouldCostAll = !PlanNodes.find(theNode.getArg(), PlanNodes.is(FilterPlanNode.class)).isEmpty();
					setCostAll(shouldCostAll);
					mVisitedExpression = true;
					super.visit(theNode);
					mVisitedExpression = false;
					// Cost-all is reset to false rather than to an earlier value, so later
					// siblings are visited in incremental mode.
					setCostAll(false);
				}
				else {
					boolean costAll = getCostAll();
					if (mVisitedExpression) {
						boolean filterBelow = !PlanNodes.find(theNode.getArg(), PlanNodes.is(FilterPlanNode.class)).isEmpty();
						setCostAll(filterBelow);
					}
					super.visitIfNeeded(theNode.getArg());
					// The argument's cardinality is copied unchanged, so this filter is treated as
					// having selectivity 1 in this costing.
					theNode.setCost(theNode.getArg().getCost());
					theNode.setCardinality(theNode.getArg().getCardinality());
					setCostAll(costAll);
				}
			}
		};

		theNode.accept(aVisitor);
		return theNode;
	}

	/**
	 * Return the simplest possible cost estimate of a scan, i.e. just the max possible cardinality.
	 */
	public static double getNaiveScanCost(final ScanNode theScan) {
		// One IO unit per estimated matching triple; an unknown estimate makes the scan infinitely
		// expensive, so it loses every comparison against a known cost.
		if (theScan.getCardinality().isKnown()) {
			return IO_BASE_COST * theScan.getCardinality().value();
		}
		else {
			return Double.POSITIVE_INFINITY;
		}
	}


	/**
	 * A constant context narrows the estimate to that single graph; otherwise the graphs come from
	 * the active-graph lookup for the scan's scope. The bound-subject and bound-object
	 * selectivities divide by the cardinality just set, so they must be computed after it.
	 */
	private static void setScanCardinality(final ScanNode theScan, final CostingContext theContext) {
		QuadContexts graphs = theScan.getContext() != null && theScan.getContext().isConstant() ?
		                      QuadContexts.of(theScan.getContext().getIndex()) :
		                      theContext.getScopeIds(theScan.getScope(), theScan.getContext());

		theScan.setCardinality(getScanCardinality(theScan, theContext.getReader(), graphs, theContext.getExecutionContext()));
		if (theScan.getObject().isConstant()) {
			theScan.setBoundObjectSelectivity(getBoundObjectSelectivity(theScan, theContext));
		}
		if (theScan.getSubject().isConstant()) {
			theScan.setBoundSubjectSelectivity(getBoundSubjectSelectivity(theScan, theContext));
		}

		// For a restricted graph set, a second estimate over all local graphs is stored as well;
		// when the active-graph statistics option is off, that all-graph figure replaces the
		// graph-specific cardinality and is also written into a caching statistics implementation.
		if (!graphs.isWildcard()) {
			IndexReader aReader = theContext.getReader();
			TriplePatternStatistics aStats = aReader.getStatistics().getTriplePatternStatistics();
			theScan.setAllGraphCardinality(adjustForCountingIndex(aStats.estimate(aReader,
			                                                                       theScan.getSubject(),
			                                                                       theScan.getPredicate(),
			                                                                       theScan.getObject(),
			                                                                       QuadContexts.LOCAL,
			                                                                       theContext.getExecutionContext().getMonitor()),
			                                                       theScan.getOrder(),
			                                                       aReader));
			if (!theContext.getExecutionContext().get(IndexOptions.STATS_ENABLE_ACTIVE_GRAPH.asOption())) {
				if (aStats instanceof CachedTriplePatternStatistics) {
					((CachedTriplePatternStatistics) aStats).update(theScan,
					                                                theScan.getAllGraphCardinality());
				}
				theScan.setCardinality(theScan.getAllGraphCardinality());
			}
		}
	}

	/**
	 * Get the cardinality estimate for the given {@link ScanNode} using the provided {@link IndexReader} and {@link QuadContexts}.
	 */
	public static Cardinality getScanCardinality(final ScanNode theScan, final IndexReader theReader,
	                                             final QuadContexts activeGraphs, final CancelCheck theCheck) {
		// The execution context is passed as the cancel check, so a long estimate can be
		// interrupted through it.
		TriplePatternStatistics aStats = theReader.getStatistics().getTriplePatternStatistics();
		return adjustForCountingIndex(aStats.estimate(theReader,
		                                               theScan,
		                                               activeGraphs,
		                                               theCheck),
		                               theScan.getOrder(),
		                               theReader);
	}

	/**
	 * Scales estimates for index orders that are not ternary by the ratio of that index's size to
	 * the reader's estimated size, keeping the accuracy unchanged. For example, an estimate of
	 * 1,000 with an index size of 50,000 and a reader size of 1,000,000 becomes 50. A reader size
	 * of 0 leaves the estimate as it is instead of dividing by zero.
	 */
	private static Cardinality adjustForCountingIndex(final Cardinality theEstimation,
	                                                  final IndexOrder theOrder,
	                                                  final IndexReader theReader) {
		if (!theOrder.isTernary()) {
			long aSize = theReader.estimatedSize();
			double aCountIndexSize = theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, theOrder);
			return Cardinality.of(theEstimation.value() * (aSize == 0 ? 1.0 : aCountIndexSize / aSize),
			                      theEstimation.accuracy());
		}
		else {
			return theEstimation;
		}
	}

	/**
	 * Selectivity of the bound object: the scan's cardinality divided by the estimate for the same
	 * subject and predicate with the object replaced by a fresh variable (id Integer.MAX_VALUE).
	 * For example, 20 matches against a base of 400 give 0.05; a base of 0 gives 0. It requires
	 * the scan cardinality to be set first.
	 */
	private static double getBoundObjectSelectivity(final ScanNode theScan, final CostingContext theContext) {
		QuadContexts aNamedGraphs = theContext.getScopeIds(theScan.getScope(), theScan.getContext());
		TriplePatternStatistics aStats = theContext.getReader().getStatistics().getTriplePatternStatistics();
		final Cardinality aBase = aStats.estimate(theContext.getReader(),
		                                           theScan.getSubject(),
		                                           theScan.getPredicate(),
		                                           Expressions.variable(Integer.MAX_VALUE),
		                                           aNamedGraphs,
		                                           theContext.getExecutionContext());
		return Doubles.compare(aBase.value(), 0) == 0 ? 0 : theScan.getCardinality().value() / aBase.value();
	}

	/**
	 * Mirror of getBoundObjectSelectivity, with the subject replaced by a fresh variable while the
	 * predicate and object are kept.
	 */
	private static double getBoundSubjectSelectivity(final ScanNode theScan, final CostingContext theContext) {
		QuadContexts aNamedGraphs = theContext.getScopeIds(theScan.getScope(), theScan.getContext());
		TriplePatternStatistics aStats = theContext.getReader().getStatistics().getTriplePatternStatistics();
		final Cardinality aBase = aStats.estimate(theContext.getReader(),
		                                           Expressions.variable(Integer.MAX_VALUE),
		                                           theScan.getPredicate(),
		                                           theScan.getObject(),
		                                           aNamedGraphs,
		                                           theContext.getExecutionContext());
		return Doubles.compare(aBase.value(), 0) == 0 ? 0 : theScan.getCardinality().value() / aBase.value();
	}

	/**
	 * Package-level access to the cost of a context-first scan under this instance's context.
	 */
	double getContextFirstCost(final ScanNode theScan) {
		return getContextFirstCost(theScan, mContext);
	}

	/**
	 * Package-level access to the cost of a context-last scan under this instance's context.
	 */
	double getContextLastCost(final ScanNode theScan) {
		return getContextLastCost(theScan, mContext);
	}

	/**
	 * Assuming all of the graphs for theScan are computed (i.e. the range index for the PLocal index),
	 * get the cost to loop over per-context index ranges to achieve the total scan.
	 */
	private static double getContextFirstCost(final ScanNode theScan, final CostingContext theCostingContext) {
		// Fills in the scan cardinality on demand, because this can be reached for scans the
		// visitor has not yet estimated.
		if (!theScan.getCardinality().isKnown()) {
			setScanCardinality(theScan, theCostingContext);
		}

		double aNaiveCost = getNaiveScanCost(theScan);
		// assume that we can get the count for all values of the graphs in the given index, if the
		// index is in context-first quad order
		if (theScan.getContext() != null && theScan.getContext().isConstant() ||
		    (theScan.getSubject().isVariable() && theScan.getPredicate().isVariable() && theScan.getObject().isVariable())) {
			return aNaiveCost;
		}

		long aContextCount;

		// With a restricted active graph, only the included graphs have to be stepped through;
		// otherwise every distinct context in the index counts.
		if (PlanUtil.isRestrictedActiveGraph(theCostingContext.getCachedActiveGraph().getQueryDataset(), theScan.getContext())) {
			aContextCount = theCostingContext.getScopeIds(theScan.getScope(), theScan.getContext()).included.length;
		}
		else {
			aContextCount = theCostingContext.getDistinctContexts();
		}

		if (aContextCount == 1) {
			return aNaiveCost;
		}

		double aSkipCost = 2.0d;

		// Two IO units per context are added for jumping between per-graph ranges. For example,
		// 100 contexts and a naive cost of 5,000 give 200 + 5,000 = 5,200.
		return IO_BASE_COST * aContextCount * aSkipCost + aNaiveCost;
	}

	/**
	 * This method assumes context is not a constant or bound.
	 */
	private static double getContextLastCost(final ScanNode theScan, final CostingContext theCostingContext) {
		// Without a graph restriction the naive cost applies. With one, the charge is the
		// pattern's estimated count over all local graphs with the context dropped, and the scan's
		// own cardinality is left untouched.
		if (!PlanUtil.isRestrictedActiveGraph(theCostingContext.getCachedActiveGraph().getQueryDataset(),
		                                      theScan.getContext())) {
			if (!theScan.getCardinality().isKnown()) {
				setScanCardinality(theScan, theCostingContext);
			}
			return getNaiveScanCost(theScan);
		}
		else {
			TriplePatternStatistics aStats = theCostingContext.getReader().getStatistics().getTriplePatternStatistics();
			return IO_BASE_COST * adjustForCountingIndex(aStats.estimate(theCostingContext.getReader(),
			                                                              theScan.toBuilder().context(null).build(),
			                                                              QuadContexts.LOCAL,
			                                                              theCostingContext.getExecutionContext()),
			                                              theScan.getOrder(),
			                                              theCostingContext.getReader()).value();
		}
	}

	/**
	 *
	 * A simple estimate of the base costs of the plan. This will ignore filters and
	 * joins and only consider scans and such.
	 * 
	 */
	public static double getIrreducibleCost(final PlanNode theNode) {
		// Cost that the subtree pays regardless of how many rows are consumed or skipped, such as
		// building hash tables and fully sorting; plain leaves contribute 0.
		IrreducibleCostVisitor aVisitor = new IrreducibleCostVisitor();
		theNode.accept(aVisitor);
		return aVisitor.getIrreducibleCost();
	}

	/**
	 * A method to include sort cost into a node
	 */
	public static double costWithSort(final PlanNode theNode) {
		return iterationCost(theNode) + sortCost(theNode);
	}

	/**
	 * Charges 100 for setup plus n * log2(n) comparisons at 0.1 each, scaled up once the input
	 * exceeds BIG_INPUT. For example, 1,024 rows cost 100 + 0.1 * 1,024 * 10 = 1,124, and
	 * 2,000,000 rows double the comparison term. One row costs just 100 because log2(1) is 0, and
	 * zero rows cost nothing.
	 */
	private static double sortCost(final PlanNode theNode) {
		final double aCard = theNode.getCardinality().value();

		if (Doubles.compare(aCard, 0) == 0) {
			return 0.0;
		}

		final double aPenalty = Math.max(1.0, aCard / (double) BIG_INPUT);
		return SOLUTION_SEQUENCE_INIT_COST + COMPARISON_COST * aPenalty * aCard * DoubleMath.log2(aCard);
	}

	private static double getPenaltyForInaccuracy(final Cardinality theCardinality) {
		// Applies only when the accuracy ranks at or past POSSIBLY_OFF in the Accuracy order and
		// the estimate reaches 1,000,000 rows; for example, 5,000,000 rows give a multiplier of 5,
		// and every other case gives 1.
		if (theCardinality.accuracy().compareTo(Accuracy.POSSIBLY_OFF) >= 0
			                 && theCardinality.value() >= BIG_INPUT) {
			return IO_BASE_COST * theCardinality.value() / BIG_INPUT;
		}
		else {
			return 1.0;
		}
	}

	/**
	 * Get the multiplicity of a variable in the output of the given plan,
	 * i.e. the number of equal values for the given variable in the output of the plan.
	 */
	public double getVarMultiplicity(final PlanNode theNode, final int theVar) {
		// Average number of rows that share one value of the variable, as computed by the costing
		// visitor.
		return mVisitor.getVariableMultiplicity(theNode, theVar);
	}

	/**
	 * The cross term for the hash-based joins uses the join cardinality capped at the product of
	 * the input cardinalities, while the other join types use the uncapped value. A join type with
	 * no case leaves the inner cost at 0.
	 */
	static double joinCost(final JoinType theJoinType,
	                               final OuterType theOuterType,
	                               final Expression theConstraint,
	                               final PlanNode theLeft,
	                               final PlanNode theRight,
	                               double theJoinCardinality,
	                               double theLeftJoinKeyMultiplicity,
	                               double theRightJoinKeyMultiplicity,
	                               final boolean insideBlockBindRHS,
	                               final Costs theCoster) {
		double aInnerJoinCost = 0.0;

		// For example, inputs of 10 and 20 rows with a join estimate of 500 give a capped
		// cardinality of 200.
		double aCardinality = Math.min(theJoinCardinality, theLeft.getCardinality().value() *
		                                                   theRight.getCardinality().value());

		switch (theJoinType) {
			case GraceHash:
				aInnerJoinCost = graceHashJoinCost(theLeft, theRight) + defaultCrossCost(aCardinality);
				break;
			case DirectHash:
				aInnerJoinCost = directHashJoinCost(theCoster,
				                                    theOuterType,
				                                    theConstraint,
				                                    theLeft,
				                                    theRight) + defaultCrossCost(aCardinality);
				break;
			case Hash:
				aInnerJoinCost = materializedHashJoinCost(theOuterType,
				                                          theLeft,
				                                          theRight,
				                                          aCardinality,
				                                          theCoster.mContext) + defaultCrossCost(aCardinality);
				break;
			case Merge:
				aInnerJoinCost = mergeJoinCost(theLeft, theRight, theJoinCardinality, theLeftJoinKeyMultiplicity,
				                               theRightJoinKeyMultiplicity, insideBlockBindRHS, theCoster);
				break;
			case NestedLoop:
				aInnerJoinCost = nestedLoopJoinCost(theLeft, theRight) + defaultCrossCost(theJoinCardinality);
				break;
			case Bind:
				aInnerJoinCost = bindJoinCost(theLeft, theRight, theCoster) + defaultCrossCost(theJoinCardinality);
				break;
			case BlockBind:
				aInnerJoinCost = blockBindJoinCost(theLeft, theRight, theCoster) + defaultCrossCost(theJoinCardinality);
				break;
		}

		// An outer join must still produce every left row, so its cost is never below the cost of
		// the left side.
		return theOuterType != OuterType.None ? Math.max(aInnerJoinCost, theLeft.getCost()) : aInnerJoinCost;
	}

	/**
	 * Maps the accuracy of the left cardinality to a multiplier: 1 for VERIFIED, INJECTED and
	 * ACCURATE, 2 for MOSTLY_ACCURATE, 10 for PROBABLY_ACCURATE and 50 for any other accuracy.
	 */
	private static double bindJoinPenalty(PlanNode theLeft) {
		// the less accurate the left cardinality, the higher the penalty
		Cardinality aCardinality = theLeft.getCardinality();
		switch (aCardinality.accuracy()) {
			case VERIFIED:
			case INJECTED:
			case ACCURATE:
				return 1.0;
			case MOSTLY_ACCURATE:
				return 2.0;
			case PROBABLY_ACCURATE:
				return 10.0;
		}
		return 50.0;
	}

	/**
	 * Per left row, the right plan is translated (500 per right-side node) and run with the left
	 * variables bound. The right plan's optimization is also charged, growing with the square of
	 * its scan count, and the whole is scaled by the penalty.
	 */
	private static double bindJoinCost(final PlanNode theLeft, final PlanNode theRight, final Costs theCoster) {
		double aPenalty = bindJoinPenalty(theLeft);

		final Pair<Integer, Integer> aSizePair = sizeOf(theRight);

		// SMALL_CARDINALITY / 10 is long division and gives 10. When both more than 10 left rows
		// and more than 10 right scans are present, the penalty grows exponentially; for example,
		// 12 scans add e^2, about 7.4.
		if (theLeft.getCardinality().value() > SMALL_CARDINALITY / 10 && aSizePair.second > SMALL_CARDINALITY / 10) {
			aPenalty += Math.exp(aSizePair.second - SMALL_CARDINALITY / 10);
		}

		return iterationCost(theLeft) +
		       aPenalty * (optimizationCost(aSizePair.second) + theLeft.getCardinality().value() *
		                                                             (aSizePair.first * BIND_JOIN_TRANSLATION_COST +
		                                                              getBoundCost(theRight, theLeft.getAllVars(), theCoster)));
	}

	/**
	 * The left side is iterated once with a 10% overhead, and the right side is re-run once per
	 * block of left rows at 10 per block slot. For example, 5,000 left rows and a block of 1,000
	 * give 1.1 * left + 5 * (right + 10,000); fewer rows than one block still count as one run.
	 */
	private static double blockBindJoinCost(final PlanNode left, final PlanNode right, final Costs costs) {
		int blockSize = costs.mContext.getExecutionContext().get(ExecutionContext.BIND_JOIN_BLOCK);
		double blockJoinOverhead = HASH_PENALTY * blockSize;
		return 1.1 * iterationCost(left) +
		       Math.max(1, left.getCardinality().value() / blockSize) * (iterationCost(right) + blockJoinOverhead);
	}

	/**
	 * Estimates the cost of the right plan once the key variables are bound: each scan adds a
	 * fixed initialization of 2,000, and the root cost is scaled by the strongest reduction any
	 * scan shows for any key. For example, a root cost of 10,000 with a scan dropping from 1,000
	 * rows to 5 gives 10,000 * 0.005 + 2,000 = 2,050.
	 */
	private static double getBoundCost(final PlanNode theRoot, final Set<Integer> theKeyVars, final Costs theCoster) {
		final MutableDouble aIndexIteratorInit = new MutableDouble(0.0);
		final MutableDouble aCardinalityReduction = new MutableDouble(1.0);

		theRoot.accept(new BaseParentAwarePlanNodeVisitor() {

			private final Set<Integer> mKeys = theKeyVars;

			@Override
			public void visit(final PropertyPathPlanNode theNode) {
				// Only property paths whose path is a single scan are looked into; other paths add
				// neither initialization nor reduction.
				if (theNode.getPath().getType() != PlanNodeType.Scan) return;
				theNode.getPath().accept(this);
			}

			@Override
			public void visit(final ScanNode theScan) {
				aIndexIteratorInit.setValue(aIndexIteratorInit.doubleValue() + SCAN_INIT_COST);
				for (int aVar : mKeys) {
					final double afterBinding = guessIfBound(theScan, aVar, theCoster);
					aCardinalityReduction.setValue(Math.min(aCardinalityReduction.doubleValue(), afterBinding / theScan.getCardinality().value()));
				}
			}
		});

		return theRoot.getCost() * aCardinalityReduction.doubleValue() + aIndexIteratorInit.doubleValue();
	}

	/**
	 * Guesses the scan's cardinality once var is bound, taking the minimum over each position that
	 * var occupies: average out-degree for the subject, the per-predicate share for the predicate,
	 * average in-degree for the object and the per-context share for a variable context.
	 * Statistics for a constant predicate are used when available, and the result is floored at 1.
	 * The caller divides by the scan cardinality, so that cardinality must be known.
	 */
	private static double guessIfBound(final ScanNode scan, final int var, final Costs costs) {
		assert scan.getCardinality().isKnown();

		final SelectivityStatistics stats = costs.getReader().getStatistics();
		double result = scan.getCardinality().value();
		if (scan.getSubject().getName() == var) {
			if (scan.getPredicate().isConstant()) {
				final SinglePropertyStatistics propStats = stats.getPropertyStatistics().forProperty(scan.getPredicate().getIndex());
				result = Math.min(result, propStats.getAverageOutDegree());
			}
			else {
				result = Math.min(result, stats.getPropertyStatistics().getAvgOutDegree());
			}
		}
		if (scan.getPredicate().getName() == var) {
			final PropertyStatistics propStats = stats.getPropertyStatistics();
			result = Math.min(result, scan.getCardinality().value() / propStats.size());
		}
		if (scan.getObject().getName() == var) {
			if (scan.getPredicate().isConstant()) {
				final SinglePropertyStatistics propStats = stats.getPropertyStatistics().forProperty(scan.getPredicate().getIndex());
				result = Math.min(result, propStats.getAverageInDegree());
			}
			else {
				result = Math.min(result, stats.getPropertyStatistics().getAvgInDegree());
			}
		}
		if (Expressions.isVariable(scan.getContext()) && scan.getContext().getName() == var) {
			result = Math.min(result, scan.getCardinality().value() / costs.mContext.getDistinctContexts());
		}
		return Math.max(result, 1.0d);
	}

	/**
	 * Quadratic in the node size; for example, 4 gives 3,000 * 16 = 48,000.
	 */
	private static double optimizationCost(final int theNodeSize) {
		return OPTIMIZATION_COST * Math.pow(theNodeSize, 2);
	}

	/**
	 * Returns the pair (node count, scan count); scans count toward both, and the path inside a
	 * property path is visited so that its nodes and scans are counted too.
	 */
	private static Pair<Integer, Integer> sizeOf(final PlanNode theNode) {
		final MutableInt aScanCount = new MutableInt(0);
		final MutableInt aNodeCount = new MutableInt(0);
		theNode.accept(new BasePlanNodeVisitor() {
			@Override
			protected void defaultVisit(final PlanNode theNode) {
				aNodeCount.increment();
			}

			@Override
			public void visit(final PropertyPathPlanNode theNode) {
				defaultVisit(theNode);
				theNode.getPath().accept(this);
			}

			@Override
			public void visit(final ScanNode theNode) {
				defaultVisit(theNode);
				aScanCount.increment();
			}
		});

		return Pair.create(aNodeCount.getValue(), aScanCount.getValue());
	}

	/**
	 * Charges 0.1 per produced row for emitting join results.
	 */
	private static double defaultCrossCost(final double theJoinCardinality) {
		return theJoinCardinality * MEM_BASE_COST;
	}

	/**
	 * Cost of an n-ary join; only n-ary merge joins are supported.
	 */
	static double naryJoinCost(final NaryJoinPlanNode theNaryJoinNode,
	                           final BiFunction<PlanNode, Integer, Double> theGetVarMultiplicity, final Costs theCosts) {
		double aResult = 0.0;

		switch (theNaryJoinNode.getJoinType()) {
			case NaryMerge:
				Cardinality aJoinCard = theNaryJoinNode.getCardinality();
				PlanNode aSelective = theNaryJoinNode.getChildNodes().stream()
						.min(Comparator.comparingDouble(n -> n.getCardinality().value()))
						.get();
				for (PlanNode aChild : theNaryJoinNode.getChildNodes()) {
					aResult += (aChild == aSelective ? iterationCost(aChild) :
							    mergeJoinOperandCost(aChild, aSelective, aJoinCard.value())) *
							theGetVarMultiplicity.apply(aChild, theNaryJoinNode.getJoinKey());
				}
				break;
			default:
				throw new UnsupportedOperationException("Only merge n-ary joins supported at the moment");
		}

		return aResult;
	}

	/**
	 * Each scan in the operand costs 10 to reset, so a subtree with 3 scans costs 30 per reset.
	 */
	private static double resetCost(PlanNode theOp) {
		final Pair<Integer, Integer> aSizes = sizeOf(theOp);
		// assume the cost of a single reset is proportional to the number of scans
		return SCAN_RESET_COST * aSizes.second;
	}

	/**
	 * The right side's irreducible part is paid once; for each left row its reducible part is paid
	 * again along with a reset. For example, 100 left rows against a right side with an iteration
	 * cost of 500, of which 200 is irreducible, and 3 scans give left + 200 + 100 * (300 + 30).
	 */
	private static double nestedLoopJoinCost(final PlanNode theLeft, final PlanNode theRight) {
		final double aRightIrreducibleCost = getIrreducibleCost(theRight);
		return iterationCost(theLeft) + aRightIrreducibleCost + theLeft.getCardinality().value() * (iterationCost(theRight) - aRightIrreducibleCost + resetCost(theRight));
	}

	/**
	 * The non-hashed side is iterated, and each of its rows costs a lookup into the sorted hashed
	 * side plus half a reset; the hashed side's irreducible cost is paid once. Iterators.advance
	 * stops after 2 elements, so the join condition counts as complex with an explicit constraint
	 * or at least two shared variables.
	 */
	private static double directHashJoinCost(final Costs theCosts, final OuterType theType,
	                                  final Expression theConstraint, final PlanNode theLeft,
	                                  final PlanNode theRight) {
		// The per-row multiplier grows only once the left side exceeds 1,000,000 rows; for
		// example, 4,000,000 rows give a multiplier of 4.
		final double aPenalty = Math.max(1.0, theLeft.getCardinality().value() / (double) BIG_INPUT);

		final PlanNode aHashed = getHashedOperator(theType, theLeft, theRight);
		final PlanNode aNonHashed = getNonHashedOperator(theType, theLeft, theRight);
		boolean aComplexJoinCondition = theConstraint != null ||
		                                Iterators.advance(OptimizerUtil.getCommonVars(theLeft, theRight).iterator(), 2) > 1;

		return iterationCost(aNonHashed) +
		       aPenalty * aNonHashed.getCardinality().value() * (lookupCost(theCosts, aHashed, aComplexJoinCondition) + resetCost(aHashed) * 0.5) +
		       getIrreducibleCost(aHashed);
	}

	/**
	 * The right side is loaded in partitions of 2,000,000 rows, and the left side is read once per
	 * partition while its irreducible part is counted only once. For example, 5,000,000 right rows
	 * give 3 partitions: 3 * left cost + the right table cost - 2 * the left irreducible cost.
	 */
	private static double graceHashJoinCost(final PlanNode theLeft, final PlanNode theRight) {
		final long aTableMaxSize = 2000000L;

		final Cardinality aRightCard = theRight.getCardinality();
		if (!aRightCard.isKnown()) {
			return UNKNOWN_COST;
		}

		// how many times i'll have to read theLeft
		final int aLeftIterations = (int) Math.ceil(aRightCard.value() / aTableMaxSize);
		final double aLeftIrreducible = getIrreducibleCost(theLeft);

		return aLeftIterations * theLeft.getCost() + getPartialHashTableCost(theRight) - Math.max(0, (aLeftIterations - 1)) * aLeftIrreducible;
	}

	/**
	 * Full partitions times the partition size plus the remainder equal the cardinality truncated
	 * to a whole number, so for a whole-number cardinality this returns the right side's cost.
	 */
	private static double getPartialHashTableCost(final PlanNode theRight) {
		final long aMaxTableSize = 2000000L;
		final long aCardinality = (long) theRight.getCardinality().value();

		final long aFullIterations = aCardinality / aMaxTableSize;
		final long aRemainder = aCardinality % aMaxTableSize;
		return theRight.getCost() / aCardinality * (aFullIterations * aMaxTableSize + aRemainder);
	}

	/**
	 * Builds a hash table on one side and probes it at 1.1 per row of the other side. The whole
	 * cost is multiplied by a penalty when a memory context exists, the join exceeds 1,000,000
	 * rows, exactly one assured variable is shared and the join is more than 100 times the smaller
	 * input. For example, 5,000,000 join rows over inputs of 10,000 and 50,000 give a ratio of 500
	 * and so a penalty of 500.
	 */
	private static double materializedHashJoinCost(final OuterType theType,
	                                               final PlanNode theLeft,
	                                               final PlanNode theRight,
	                                               final double theJoinCardinality, final CostingContext theContext) {
		PlanNode aHashed = getHashedOperator(theType, theLeft, theRight);
		PlanNode aNonHashed = getNonHashedOperator(theType, theLeft, theRight);

		double penalty = 1.0d;
		final long NON_SELECTIVE_THRESHOLD = 1000 * 1000;
		final int HASH_JOIN_TO_OPERAND_CARDINALITY_RATIO = 100;
		final double NON_SELECTIVE_JOIN_PENALTY_COEFFICIENT = 1.0;
		if (theContext.getExecutionContext().getMemoryContext() != null && theJoinCardinality > NON_SELECTIVE_THRESHOLD) {
			if (Sets.intersection(theLeft.getAssuredVars(), theRight.getAssuredVars()).size() == 1) {
				double joinToOperand = theJoinCardinality / Math.min(theLeft.getCardinality().value(), theRight.getCardinality().value());
				if (joinToOperand > HASH_JOIN_TO_OPERAND_CARDINALITY_RATIO) {
					penalty = NON_SELECTIVE_JOIN_PENALTY_COEFFICIENT*joinToOperand;
				}
			}
		}

		return penalty*(hashTableCost(aHashed) + iterationCost(aNonHashed) + 1.1 * aNonHashed.getCardinality().value());
	}

	/**
	 * Break-even count of left rows for a bind join: the cost of materializing the unbound right
	 * side divided by the per-row reuse penalty times the cost of the bound right side. For
	 * example, materialization at 1,000,000 with EXECUTABLE reuse over 2 scans (penalty 20) and a
	 * bound cost of 50 gives ceil(1,000,000 / 1,000) = 1,000. costOf annotates boundRhs in place.
	 */
	public long getMaxLhsCardinalityForBindJoin(final PlanNode unboundRhs, final PlanNode boundRhs, final VariableReplacementSolutionTable.SolutionTablePlanReuse rhsReuse) {
		double materialization = hashTableCost(unboundRhs);
		Pair<Integer, Integer> rhsSize = sizeOf(unboundRhs);
		double reusePenalty = 1.1;
		// NONE charges re-optimization by scan count plus scan initialization per node, LOGICAL
		// only the initialization per node, and EXECUTABLE only scan resets; any other value keeps
		// 1.1.
		switch(rhsReuse) {
			case NONE:
				reusePenalty = optimizationCost(rhsSize.second) + SCAN_INIT_COST*rhsSize.first;
				break;
			case LOGICAL:
				reusePenalty = SCAN_INIT_COST*rhsSize.first;
				break;
			case EXECUTABLE:
				reusePenalty = SCAN_RESET_COST*rhsSize.second;
				break;
		}
		double boundRhsCost = costOf(boundRhs).getCost();
		assert boundRhsCost != UNKNOWN_COST;
		return boundRhsCost != UNKNOWN_COST ? (long)Math.ceil(materialization/(reusePenalty*boundRhsCost)) : Long.MAX_VALUE;
	}

	/**
	 * Finds the right-side cardinality at which a batched service join stops being cheaper than a
	 * materialized hash join, mirroring the terms of serviceCost and serviceJoinCost: 100 per row
	 * for remote calls, a per-call overhead, and a square-root penalty taken on the left
	 * cardinality when the query's cardinality is known.
	 */
	public long getAdaptationThresholdForHashJoin(final ServicePlanNode theServicePlanNode, final double joinCardinality) {
		final ServiceQuery query = theServicePlanNode.getQuery();

		final double lhsCard = theServicePlanNode.getCardinality().value();

		long batchSize = query.get(ServiceQueryOptions.BATCH_SIZE);
		boolean remote = query.get(ServiceQueryOptions.REMOTE_CALL);
		double remote_scale = remote ? REMOTE_SCALE : 1.0;
		double overhead = remote ? REMOTE_SERVICE_OVERHEAD : (query.isBodySparqlQuery() ? LOCAL_SERVICE_OVERHEAD : 1d);
		double remoteExecutionPenalty = query.getCardinality().isKnown() ? Math.sqrt(lhsCard) : 0d;
		// solve for the RHS cardinality at which the batched service join costs more than a materialized hash join
		double maxRHSCard = batchSize * ((-joinCardinality * remote_scale - (joinCardinality) * HASH_PENALTY / 2.0 + (1.1 * lhsCard) + mVisitor.serviceCost(theServicePlanNode.getQuery(), lhsCard))/ (HASH_PENALTY * batchSize + overhead + remoteExecutionPenalty));

		// If the estimate is below a single batch, fall back to a simpler heuristic.
		if (maxRHSCard < batchSize) {
			// Fallback break-even: the hash-join terms minus the service cost at the join
			// cardinality, divided by the per-row hash penalty of 10.
			maxRHSCard = (-mVisitor.serviceCost(query, joinCardinality) + iterationCost(theServicePlanNode) + 1.1 * theServicePlanNode.getCardinality().value()) / HASH_PENALTY;
		}
		// The double is truncated toward zero when converted to long.
		return (long) maxRHSCard;
	}

	/**
	 * Only LeftHashedOuter hashes the left input; every other outer type, None included, hashes
	 * the right.
	 */
	private static PlanNode getHashedOperator(final OuterType theType, final PlanNode theLeft, final PlanNode theRight) {
		return theType == OuterType.LeftHashedOuter ? theLeft : theRight;
	}

	private static PlanNode getNonHashedOperator(final OuterType theType, final PlanNode theLeft, final PlanNode theRight) {
		return theType == OuterType.LeftHashedOuter ? theRight : theLeft;
	}

	/**
	 * Per-lookup cost into a sorted operand, blending its full cost by skipping opacity with a
	 * log2 seek cost for the transparent share. For example, a cost of 1,024 with opacity 0.25
	 * gives 0.25 * 1,024 + 0.75 * 10 = 263.5. With a complex join condition this is multiplied by
	 * the multiplicity of the operand's single sort key.
	 */
	private static double lookupCost(final Costs theCosts, final PlanNode theNode, final boolean theComplexJoinCondition) {
		assert theNode.getSortType().isSimpleSorted();
		// need to take into count that for every join key we cannot do skipping
		// this is not true all the time but roughly ok
		double aHashedKeyMult = (theComplexJoinCondition ?
		                         theCosts.getVarMultiplicity(theNode,
		                                                     theNode.getSortType().getSingleSortKey()) : 1.0);
		final double aSkippingOpacity = SkippingOpacityCoefficient.get(theNode);
		return aHashedKeyMult * (aSkippingOpacity * theNode.getCost() +
		                         (1 - aSkippingOpacity) * Math.max(1.0d, DoubleMath.log2(theNode.getCost())));
	}

	/**
	 * A table counts as cheap (penalty 1) only when it is at least mostly accurate and below
	 * 10,000 rows; otherwise the penalty is 10, or rows / 1,000,000 when that is larger.
	 */
	private static double hashTablePenalty(final Cardinality theTableCardinality) {

		if (theTableCardinality.accuracy().isAtLeastAsAccurateAs(Accuracy.MOSTLY_ACCURATE) &&
		    theTableCardinality.value() < SMALL_TABLE_SIZE) {
			return 1.0;
		}
		else {
			return Math.max(HASH_PENALTY, theTableCardinality.value() / (double) BIG_INPUT);
		}
	}

	/**
	 * Setup of 100, plus the input's iteration cost, plus each row times the table penalty. For
	 * example, 5,000 accurately estimated rows costing 5,000 give 100 + 5,000 + 5,000 = 10,100.
	 */
	public static double hashTableCost(final PlanNode theOp) {
		return SOLUTION_SEQUENCE_INIT_COST + iterationCost(theOp) +
 theOp.getCardinality().value() * hashTablePenalty(theOp.getCardinality());
	}

	/**
	 * Sums one term for each EXISTS the visitor finds in the expression: the body is costed, then
	 * the argument is iterated and, per argument row, the body is charged with the shared
	 * variables bound (the argument's assured variables that also occur in the body). Each EXISTS
	 * adds the argument's iteration cost again.
	 */
	static double existsCost(Expression root, final Costs coster, final PlanNode arg) {

		final MutableDouble total = new MutableDouble(0.0);

		root.accept(new BaseExpressionVisitor() {

			@Override
			public void visit(final Exists exists) {
				coster.costOf(exists.getNode());

				double cost = iterationCost(arg) + arg.getCardinality().value() * getBoundCost(exists.getNode(), Sets.intersection(arg.getAssuredVars(), exists.getNode().getAllVars()), coster);
				total.setValue(total.doubleValue() + cost);
			}
		});

		return total.doubleValue();
	}

	/**
	 * Node cost scaled up for large, poorly estimated inputs through getPenaltyForInaccuracy.
	 */
	static double iterationCost(final PlanNode theOp) {
		return theOp.getCost() * getPenaltyForInaccuracy(theOp.getCardinality());
	}

	private static double mergeJoinCost(final PlanNode theLeft,
	                                    final PlanNode theRight,
	                                    final double theJoinCardinality,
	                                    double theLeftJoinKeyMultiplicity,
	                                    double theRightJoinKeyMultiplicity,
	                                    final boolean insideBlockBindRHS,
	                                    final Costs theCosts) {
		// Barq discounting applies only off the LEGACY executor, outside a block-bind right side,
		// with some multiplicity above 1, and when HybridTranslatorStrategy would choose barq for
		// a merge join built here only for that test.
		final QueryExecutors mode = theCosts.getExecutionContext().getSuggestedExecutor();

		// bring down the crossproduct costs for barq
		if (mode != QueryExecutors.LEGACY && !insideBlockBindRHS &&
		    (theLeftJoinKeyMultiplicity > 1 || theRightJoinKeyMultiplicity > 1) &&
		    HybridTranslatorStrategy.wouldUseBarq(mode, PlanNodes.join()
		                                                         .merge()
		                                                         .left(theLeft)
		                                                         .right(theRight)
		                                                         .cardinality(Cardinality.of(theJoinCardinality))
		                                                         .build())) {
			theLeftJoinKeyMultiplicity = 1.0d + (theLeftJoinKeyMultiplicity - 1.0d) * BARQ_CROSS_PRODUCT_COST_FACTOR;
			theRightJoinKeyMultiplicity = 1.0d + (theRightJoinKeyMultiplicity - 1.0d) * BARQ_CROSS_PRODUCT_COST_FACTOR;
		}

		// cost iterating one side while skipping on the other, in both directions, and take the cheaper one
		final double iterateLeftSkipRightCost = iterationCost(theLeft) * theRightJoinKeyMultiplicity +
		                                        mergeJoinOperandCost(theRight, theLeft, theJoinCardinality) * theLeftJoinKeyMultiplicity;
		final double iterateRightSkipLeftCost = iterationCost(theRight) * theLeftJoinKeyMultiplicity +
		                                        mergeJoinOperandCost(theLeft, theRight, theJoinCardinality) * theRightJoinKeyMultiplicity;
		return Math.min(iterateLeftSkipRightCost, iterateRightSkipLeftCost);
	}

	/**
	 * The irreducible cost is always paid. The share of the reducible cost matching the join ratio
	 * (capped at 1) is paid in full, and the skipped remainder is paid at the operand's opacity.
	 * Each joined row adds ln(rows) / 15 for a seek. For example, 10,000 rows costing 10,000 with
	 * no irreducible part, a join of 1,000, opacity 0.2 and 100 joined rows give 1,000 + 1,800 +
	 * about 61.
	 */
	static double mergeJoinOperandCost(final PlanNode arg,
	                                           final PlanNode joined,
	                                           final double joinCardinality) {

   // compute the ratio of non-skipped to skipped idxes, cap at 1.0
			double nonSkippedRatio = Math.min(1.0d, joinCardinality / arg.getCardinality().value());
			double irreducibleCost = getIrreducibleCost(arg);
			double reducibleCost = arg.getCost() - irreducibleCost;
			// compute the costs as non-skipped costs (normal) + skipping costs (SkippingOpacity * reducible)
			// or in english we pay some of the costs because we don't know which ones we need to skip
			return irreducibleCost +
 nonSkippedRatio *
                                                                reducibleCost +
                                        (1.0d - nonSkippedRatio) *
 reducibleCost *
                                                                      SkippingOpacityCoefficient.get(arg) +
                                                                  joined.getCardinality().value() *
                                                                  Math.log(arg.getCardinality().value()) / 15.0d;
	}

	/**
	 * Estimate the number of subjects and objects for a {@link AllNodesPlanNode}
	 * 
	 */
	public double estimateAllNodesCardinality() {
		// The larger of the two counts plus half the smaller one; for example, 1,000 subjects and
		// 600 objects give 1,300. Both counts come from the context's cache.
		long subjects = mContext.getDistinctSubjects();
		long objects = mContext.getDistinctObjects();
		return Math.max(subjects, objects) + Math.min(subjects, objects) / 2.0;
	}

	/**
	 * Has an effect only when the reader's statistics are a CachingSelectivityStatistics;
	 * otherwise nothing is cleared.
	 */
	public void resetCachedStatistics() {
		if (getReader().getStatistics() instanceof CachingSelectivityStatistics) {
			((CachingSelectivityStatistics)getReader().getStatistics()).clear();
		}
	}

	/**
	 * Computes the share of a subtree's cost that skipping cannot avoid, as used by lookupCost and
	 * mergeJoinOperandCost: 0 means a seek pays only a log-scale cost and 1 means it pays the full
	 * cost. Plain leaves are 0, groups and services 1, filters 1 minus their selectivity, binary
	 * nodes the mean of both sides and n-ary nodes the mean of their children.
	 */
	private static class SkippingOpacityCoefficient extends ReturnValuePlanNodeVisitor<Double> {

		static double get(PlanNode theNode) {
			return new SkippingOpacityCoefficient().computeValue(theNode);
		}

		@Override
		protected void defaultVisit(PlanNode theNode) {
			// Nodes without a specific rule, scans for instance, count as fully skippable.
			mValue = 0.0d;
		}

		@Override
		protected void binaryVisit(final BinaryPlanNode theNode) {
			theNode.getLeft().accept(this);
			final double aCost = mValue;
			theNode.getRight().accept(this);
			// doesnt matter whether the right has more skipping of the left
			// if the opacity is 0 on one side we can skip but as both are of equal interest we dont skip
			mValue = (mValue + aCost) / 2.0d;
		}

		@Override
		protected void naryVisit(final NaryPlanNode theNode) {
			double aCost = 0.0d;
			int aLength = 0;
			for (final PlanNode aChild : theNode.getChildNodes()) {
				aChild.accept(this);
				aCost += mValue;
				aLength++;
			}
			mValue = aCost / aLength;
		}

		/**
		 * Bind, projection and service-join nodes pass through the value of their argument.
		 */
		public void visit(final BindPlanNode theNode) {
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(final ProjectionPlanNode theNode) {
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(final ServiceJoinPlanNode theNode) {
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			// A group must consume its whole input before emitting, so seeking into it pays the
			// full cost.
			mValue = 1.0;
		}

		@Override
		public void visit(final ServicePlanNode theNode) {
			mValue = 1.0;
		}

		@Override
		public void visit(final DirectHashJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final NestedLoopJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final BindJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			// For example, a filter keeping 200 of 1,000 rows gives 0.8.
			mValue = 1.0 - theNode.getCardinality().value() / theNode.getArg().getCardinality().value();
		}

		/**
		 * The left side's value, raised to left / (left + join) when that is larger; for example,
		 * 100 left rows and a join of 900 give at least 0.1.
		 */
		private double forLookupJoin(final JoinPlanNode theNode) {
			theNode.getLeft().accept(this);
			return Math.max(mValue, theNode.getLeft().getCardinality().value() /
			                        (theNode.getLeft().getCardinality().value() + theNode.getCardinality().value()));
		}
	}

	/**
	 * Fills in cardinalities and costs, children first. mCostAll decides whether unverified
	 * estimates are redone, and mInsideBlockBindRHS is set while the right side of a block-bind
	 * join is visited, which turns off barq discounting in merge costs below it.
	 */
	private class CostingVisitor extends BasePlanNodeVisitor {

		private boolean mCostAll = false;
		private boolean mInsideBlockBindRHS = false;

		private final Predicate<PlanNode> mDuplicates;

		public CostingVisitor() {
			// Reports whether a plan's output can contain duplicate solutions, which lets the
			// distinct visit skip its dedup cost.
			mDuplicates = new DuplicatesChecker(mContext.getReader(), mContext.getCachedActiveGraph());
		}

		void setCostAll(final boolean theCostAll) {
			mCostAll = theCostAll;
		}

		boolean getCostAll() {
			return mCostAll;
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			// The EXISTS search runs before the argument is visited, but the argument must be
			// costed before any estimate, because every branch below reads its cardinality.
			FindResult<Exists> aExists = Expressions.find(theNode.getConstraint(), Expressions.is(Exists.class));

			visitIfNeeded(theNode.getArg());

			if (shouldEstimate(theNode.getCardinality())) {
				Cardinality aCardinality;
				// Only an EXISTS that is the whole constraint or sits directly under a NOT is
				// estimated as a semi-join; any other filter falls through to the selectivity
				// estimator.
				if (aExists.isFound() && (aExists.getParent() == null || aExists.getParent() instanceof Not)) {
					// filter is a simple exists - compute as a semi-join
					PlanNode aBody = aExists.get().getNode();
					Iterable<Integer> aKeys = OptimizerUtil.getJoinKeys(theNode.getArg(), aBody);
					// Without shared variables a positive EXISTS keeps every row, while a negated
					// one is estimated at a single row.
					if (!aKeys.iterator().hasNext()) {
						// no joins can be made
						if (aExists.getParent() != null) {
							// the exists is negated
							aCardinality = Cardinality.of(IO_BASE_COST, Accuracy.POSSIBLY_OFF);
						}
						else {
							// the exists is "positive"
							aCardinality = theNode.getArg().getCardinality();
						}
					}
					else {
						// The semi-join estimate costs subplans through this visitor. A negated
						// EXISTS keeps the rows that did not match, floored at 1 (1,000 rows with
						// 300 matches leave 700); a positive one keeps the matches, capped at the
						// argument's cardinality.
						final Cardinality semiJoinCardinality = CardinalityEstimations.estimateSemiJoin(aKeys.iterator().next(),
						                                                                                 theNode.getArg(),
						                                                                                 aBody,
						                                                                                 p -> p.accept(this));
						if (aExists.getParent() != null) {
							aCardinality = Cardinality.of(Math.max(IO_BASE_COST,
							                                       theNode.getArg().getCardinality().value() - semiJoinCardinality.value()),
							                               Accuracy.POSSIBLY_OFF);
						}
						else {
							aCardinality = Cardinality.of(Math.min(semiJoinCardinality.value(),
							                                        theNode.getArg().getCardinality().value()),
							                               Accuracy.POSSIBLY_OFF);
						}
					}
				}
				else {
					// The resulting accuracy is never better than POSSIBLY_OFF, because
					// takeLessAccurate keeps the weaker of the two.
					final double aSelectivity = FilterSelectivityEstimator.estimateSelectivity(mContext.getReader(),
					                                                                           mContext.getPlanVarInfo(),
					                                                                           theNode.getConstraint(),
					                                                                           mContext.getExecutionContext());
					Cardinality aArgCardinality = theNode.getArg().getCardinality();
					aCardinality = Cardinality.of(aSelectivity * aArgCardinality.value(),
					                               Accuracy.takeLessAccurate(aArgCardinality.accuracy(),
					                                                          Accuracy.POSSIBLY_OFF));
				}

				theNode.setCardinality(aCardinality);
			}

			if (aExists.isFound()) {
				// existsCost already includes iterating the argument, so the argument's cost is
				// not added again here.
				theNode.setCost(Costs.existsCost(theNode.getConstraint(), Costs.this, theNode.getArg()));
			}
			else {
				// Each row is charged 10 when evaluating the constraint needs dictionary access
				// and 1.1 otherwise; for example, 1,000 rows from an argument costing 5,000 give
				// 15,000 with dictionary access.
				double aCoeff = PlanUtil.requiresDictionaryAccess(theNode.getConstraint(), mContext.mVarInfo) ?
				                DICTIONARY_ACCESS_OVERHEAD :
				                1.1;
				theNode.setCost(theNode.getArg().getCost() + theNode.getArg().getCardinality().value() * aCoeff);
			}
		}

		@Override
		public void visit(final BindPlanNode node) {
			visitIfNeeded(node.getArg());

			double costPerSoln = IO_BASE_COST;

			for (Expression expr : node.getBindings().values()) {
				if (PlanUtil.requiresDictionaryAccess(expr, mContext.mVarInfo)) {

					FindResult<Exists> exists = Expressions.find(expr, Expressions.is(Exists.class));
					costPerSoln += exists.isFound() ? getBoundCost(Costs.this.costOf(exists.get().getNode()),
					                                               node.getArg().getAllVars(),
					                                               Costs.this) : DICTIONARY_ACCESS_OVERHEAD;
				}
				else {
					costPerSoln += 1.1;
				}
			}
			node.setCardinality(node.getArg().getCardinality());
			node.setCost(node.getArg().getCost() + node.getArg().getCardinality().value() * costPerSoln);
		}

		@Override
		public void visitJoin(final JoinPlanNode theNode) {
			visitIfNeeded(theNode.getLeft());

			// The flag is saved and restored so that it covers only the right subtree of a
			// block-bind join and everything below it.
			boolean prev = mInsideBlockBindRHS;
			mInsideBlockBindRHS = mInsideBlockBindRHS || theNode.getJoinType() == JoinType.BlockBind;
			visitIfNeeded(theNode.getRight());
			mInsideBlockBindRHS = prev;

			if (shouldEstimate(theNode.getCardinality())) {
				theNode.setCardinality(getJoinCardinality(theNode));
			}

			// Cost is recomputed on every visit, even when the cardinality is kept, using the join
			// key's multiplicity on each side.
			theNode.setCost(joinCost(theNode.getJoinType(), theNode.getOuterType(), theNode.getConstraint(),
			                         theNode.getLeft(), theNode.getRight(),
			                         theNode.getCardinality().value(),
			                         getVariableMultiplicity(theNode.getLeft(), theNode.getJoinKey()),
			                         getVariableMultiplicity(theNode.getRight(), theNode.getJoinKey()),
			                         mInsideBlockBindRHS,
			                         Costs.this));
		}

		@VisibleForTesting
		double getVariableMultiplicity(final PlanNode theNode, int theVar) {
			if (!theNode.getAllVars().contains(theVar)) {
				return 1.0;
			}

			final double aDistinctValues = new DistinctValuesEstimator(theVar, theNode) {
				@Override
				long getDistinctPredicates() {
					return mContext.getDistinctPredicates();
				}

				@Override
				long getDistinctContexts() {
					return mContext.getDistinctContexts();
				}

				@Override
				protected boolean assumeIndependence() {
					return false;
				}

				@Override
				protected IndexReader getIndexReader() {
					return mContext.getReader();
				}
			}.estimate();

			double aCardinality = theNode.getCardinality().value();
			// A zero-or-more path with variables at both ends can return its whole closure, so the
			// path's own cardinality replaces the node's.
			if (theNode instanceof PropertyPathPlanNode) {
				PropertyPathPlanNode aPP = (PropertyPathPlanNode) theNode;
				// property path computes sel*inputCard for the cardinality instead of sel*cp-cards, which is incorrect, but fine
				// on the other hand - if we want zero or more and all variables are involved
				if (aPP.getMinLength() == 0 && aPP.getPathStart().isVariable() && aPP.getPathEnd().isVariable()) {
					// we should use the whole path cardinality, which will be equal to the number of solutions, not just input
					aCardinality = aPP.getPath().getCardinality().value();
				}
			}
			return Math.max(1d, aCardinality / Math.max(1, aDistinctValues));
		}

		@Override
		public void visit(final NaryJoinPlanNode theNode) {
			// Children are visited first. Unlike binary joins, the cardinality here is
			// re-estimated on every visit, without a shouldEstimate check.
			naryVisit(theNode);

			theNode.setCardinality(getNaryJoinCardinality(theNode))
					.setCost(naryJoinCost(theNode,
					                       Costs.this::getVarMultiplicity,
					                       Costs.this));
		}

		private Cardinality getNaryJoinCardinality(final NaryJoinPlanNode theJoin) {
			return mContext.getJoinCardinalityEstimator().estimateNaryJoinCardinality(Costs.this, theJoin);
		}

		private Cardinality getJoinCardinality(final JoinPlanNode theJoin) {
			return mContext.getJoinCardinalityEstimator().estimateJoinCardinality(Costs.this, theJoin, mContext.getPlanVarInfo());
		}

		/**
		 * A scope is estimated with the n-ary join estimator, as if its members were joined.
		 */
		private Cardinality getScopeCardinality(final ScopeNode theScope) {
			return mContext.getJoinCardinalityEstimator().estimateNaryJoinCardinality(Costs.this, theScope);
		}

		/**
		 * Adds the member cardinalities with Cardinality.add and keeps the least accurate member
		 * accuracy, so one rough member makes the total rough.
		 */
		private Cardinality getSimpleScopeCardinality(final ScopeNode theScope) {
			double aValue = 0;
			Accuracy aAccuracy = Accuracy.VERIFIED;
			for (PlanNode aNode : theScope.getAllNodes()) {
				Cardinality aCardinality = aNode.getCardinality();
				aValue = Cardinality.add(aValue, aCardinality.value(), aCardinality.accuracy());
				aAccuracy = Accuracy.takeLessAccurate(aAccuracy, aCardinality.accuracy());
			}
			return Cardinality.of(aValue, aAccuracy);
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			// unaryCost visits the argument and may scale the cost for a verified cardinality, but
			// both values are overwritten here: rows pass through, and the cost is iterating the
			// argument plus sorting it.
			unaryCost(theNode);
			theNode.setCardinality(theNode.getArg().getCardinality());
			theNode.setCost(Costs.costWithSort(theNode.getArg()));
		}

		@Override
		public void visit(final ReasoningPlanNode theNode) {
			unaryVisit(theNode);
			// The argument is costed first, and then the reasoning node estimates itself from the
			// costing context.
			theNode.estimate(mContext);
		}

		@Override
		public void visit(final ScanNode theNode) {
			if (shouldEstimate(theNode.getCardinality())) {
				setScanCardinality(theNode, mContext);
			}
			// The cost model follows the scan's index order: context-first orders may pay a
			// per-graph skip charge, and context-last orders depend on the graph restriction.
			theNode.setCost(theNode.getOrder().isContextFirst() ? Costs.getContextFirstCost(theNode, mContext) :
			                Costs.getContextLastCost(theNode, mContext));
		}

		@Override
		public void visit(final ScopeNode theNode) {
			naryVisit(theNode);

			if (shouldEstimate(theNode.getCardinality())) {
				switch (theNode.getSize()) {
					// an empty scope is an empty solution (i.e. the first element in the cross-product)
					// so estimate its cardinality and cost as small as possible
					case 0:
						// An empty scope yields a single empty solution, so it gets the minimum
						// cardinality; its cost below is 0.1 times that value.
						theNode.setCardinality(Cardinality.of(Cardinality.MIN_VALUE));
						break;
					// if the scope contains a single element, there is no need for a scope
					case 1:
						final PlanNode arg = theNode.getAllNodes().iterator().next();
						theNode.setCardinality(arg.getCardinality());
						theNode.setCost(arg.getCost());
						// A single-member scope copies its member's values and returns early,
						// skipping the cost stage below.
						return;
					default:
						theNode.setCardinality(mContext.isEstimateScopes() ? getScopeCardinality(theNode)
						                       : getSimpleScopeCardinality(theNode));
						break;
				}
			}

			// Cost is computed when it is unknown or when cost-all is set. For several members a
			// temporary n-ary join over them, with join key -1, is costed; each child's
			// multiplicity factor is 1 unless it reports -1 among its variables.
			if (!PlanNodes.isKnownCost(theNode.getCost()) || mCostAll) {
				switch (theNode.getSize()) {
					case 0:
						theNode.setCost(MEM_BASE_COST * theNode.getCardinality().value());
						break;
					case 1:
						// if the scope contains a single element, there is no need for a scope
						theNode.setCost(theNode.getAllNodes().iterator().next().getCost());
						break;
					default:
						final NaryJoinPlanNode naryJoin = PlanNodes.naryJoin(theNode.getAllNodes().toArray(new PlanNode[0]), -1);
						naryJoin.setCardinality(theNode.getCardinality());

						theNode.setCost(naryJoinCost(naryJoin, Costs.this::getVarMultiplicity, Costs.this));
						break;
				}
			}

		}

		@Override
		public void visit(final SortPlanNode theNode) {
			// Same model as the order visit: rows pass through, and the cost is iterating the
			// argument plus sorting it.
			unaryCost(theNode);
			theNode.setCardinality(theNode.getArg().getCardinality());
			theNode.setCost(Costs.costWithSort(theNode.getArg()));
		}

		@Override
		public void visit(final UnionPlanNode theNode) {
			double sumCost = 0.0d;
			double sumCard = 0.0d;
			Accuracy accuracy = Accuracy.VERIFIED;
			for (PlanNode child : theNode.getChildNodes()) {
				visitIfNeeded(child);
				sumCost += child.getCost();
				sumCard += child.getCardinality().value();
				accuracy = Accuracy.takeLessAccurate(child.getCardinality().accuracy(), accuracy);
			}

			if (!theNode.getCardinality().isVerified()) {
				theNode.setCost(sumCost).setCardinality(Cardinality.of(sumCard, accuracy));
			}
			else {
				theNode.setCost(sumCost * theNode.getCardinality().value() / sumCard);
			}
		}

		@Override
		public void visit(final PathPlanNode theNode) {
			// The path and any pattern terminals are visited unconditionally, not through
			// visitIfNeeded, because the cardinality below reads their estimates.
			theNode.getPath().accept(this);

			if (theNode.getPathStart() instanceof PatternPathTerminal) {
				((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
			}

			if (theNode.getPathEnd() instanceof PatternPathTerminal) {
				((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
			}

			theNode.setCardinality(Cardinality.of(getPathCardinality(theNode), Accuracy.POSSIBLY_OFF));
			// Each result row is charged 1.1 for memory and IO.
			theNode.setCost(theNode.getCardinality().value() * (MEM_BASE_COST + IO_BASE_COST));
		}

		private double getPathCardinality(final PathPlanNode thePathNode) {
			double aStartCardinality = thePathNode.getPathStart().accept(new PathTerminalVisitor<Double>() {
				@Override
				public Double visit(final VariablePathTerminal theTerminal) {
					// the entire closure
					return thePathNode.getPath().getCardinality().value();
				}

				@Override
				public Double visit(final ConstantPathTerminal theTerminal) {
					return 1.0d;
				}

				@Override
				public Double visit(final PatternPathTerminal theTerminal) {
					return theTerminal.getPattern().getCardinality().value();
				}
			});

			// The start count is multiplied by 100 for shortest paths and by 1,000 otherwise; for
			// example, a shortest path from a constant start gives 100 rows.
			return (thePathNode.isShortest() ? 100.0 : 1000.0) * aStartCardinality;
		}

		@Override
		public void visit(final AllNodesPlanNode theNode) {
			// Estimated from the cached distinct subject and object counts, at one IO unit per
			// node.
			double cardinality = estimateAllNodesCardinality();
			theNode.setCardinality(Cardinality.of(cardinality, Accuracy.POSSIBLY_OFF));
			theNode.setCost(IO_BASE_COST * cardinality);
		}

		@Override
		public void visit(final PropertyPathPlanNode theNode) {
			visitIfNeeded(theNode.getPath());

			if (shouldEstimate(theNode.getCardinality())) {
				// The start nodes must be costed before CardinalityEstimations.forPropertyPath
				// reads them.
				final PlanNode startPattern = theNode.getEvaluationInfo().getPathStartNodes();

				if (startPattern != null) {
					visitIfNeeded(startPattern);
				}

				theNode.setCardinality(CardinalityEstimations.forPropertyPath(theNode, Costs.this));
			}

			// One IO unit per result row, whether or not the cardinality was re-estimated.
			theNode.setCost(IO_BASE_COST * theNode.getCardinality().value());
		}

		@Override
		protected void unaryVisit(final UnaryPlanNode theOldNode) {
			unaryCost(theOldNode);
		}

		@Override
		public void visit(SingletonNode theNode) {
			// One empty solution at no cost.
			theNode.setCost(0.0d);
			theNode.setCardinality(Cardinality.of(1.0d));
		}

		@Override
		public void visit(final SlicePlanNode theNode) {
			unaryVisit(theNode);

			// The argument's cost is copied as is, replacing any scaling unaryVisit applied for a
			// verified cardinality.
			theNode.setCost(theNode.getArg().getCost());

			// Without a limit (-1) the rows after the offset are kept, floored at 0; with a limit
			// the limit itself is the estimate.
			double aCard = theNode.getLimit() == -1 ?
			               Math.max(0.0, theNode.getArg().getCardinality().value() - theNode.getOffset()) :
			               theNode.getLimit();
			// if the input cardinality is at least probably accurate and the slice limit is relatively low,
			// bound the cardinality by the input's cardinality. otherwise, we'll leave the min/max as the limit
			// and allow the input to be smaller
			if (theNode.getLimit() != -1 &&
			    theNode.getArg().getCardinality().accuracy().isAtLeastAsAccurateAs(Accuracy.PROBABLY_ACCURATE) &&
			    theNode.getLimit() <= 1000) {
				// For example, limit 50, offset 10 and a probably accurate input of 30 give
				// min(50, 20) = 20; a less accurate input keeps 50.
				aCard = Math.max(0.0, theNode.getArg().getCardinality().value() - theNode.getOffset());
				aCard = Math.min(theNode.getLimit(), aCard);
			}

			// A verified input keeps the result verified, truncated to a whole number of rows.
			Cardinality sliceCardinality = theNode.getArg().getCardinality().isVerified() ? Cardinality.verified((long) aCard) : Cardinality.of(aCard);
			theNode.setCardinality(sliceCardinality);
		}

		@Override
		public void visit(final EmptyNode theNode) {
			// No rows at no cost.
			theNode.setCost(0.0d);
			theNode.setCardinality(Cardinality.of(0.0));
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			unaryVisit(theNode);
			PlanNode aArg = theNode.getArg();

			// no distinct needed if the input cannot contain duplicates
			if (!mDuplicates.test(aArg)) {
				theNode.setCardinality(aArg.getCardinality());
				theNode.setCost(aArg.getCost());
				return;
			}

			final Cardinality aCardinality = theNode.getCardinality();
			if (shouldEstimate(aCardinality)) {
				double aEstimation = -1.0;

				// Multiplies the distinct counts of all the argument's variables (each at least 1)
				// and caps the product at the argument's rows; for example, 10 and 30 distinct
				// values over 500 rows give 300. With no variables the argument's cardinality is
				// used.
				if (!aArg.getAllVars().isEmpty()) {
					aEstimation = 1.0;
					for (Integer i : aArg.getAllVars()) {
						aEstimation *= Math.max(1, DistinctValuesEstimator.estimate(i, aArg, mContext.getReader()));
					}
				}

				theNode.setCardinality(aEstimation > 0 ?
				                       Cardinality.of(Math.min(aEstimation, aArg.getCardinality().value()), Accuracy.POSSIBLY_OFF) :
				                       aArg.getCardinality());
			}

			// Sorted input can be deduplicated in one pass at 10% extra; otherwise a hash table
			// over the argument is charged.
			if (theNode.getArg().getSortType().isSorted()) {
				theNode.setCost(theNode.getArg().getCost() * (1 + MEM_BASE_COST));
			}
			else {
				theNode.setCost(hashTableCost(theNode.getArg()));
			}
		}

		private boolean shouldEstimate(final Cardinality theCardinality) {
			// A verified cardinality is never re-estimated; an unverified known one is redone only
			// in cost-all mode.
			return !theCardinality.isKnown() || (!theCardinality.isVerified() && mCostAll);
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			unaryVisit(theNode);

			if (shouldEstimate(theNode.getCardinality())) {
				PlanNode aArg = theNode.getArg();

				double aEstimation = -1.0;
				Accuracy aAccuracy = Accuracy.ACCURATE;

				// Without group variables there is one group. One variable uses its distinct count
				// (POSSIBLY_OFF), and fewer variables than the argument has take that fraction of
				// its rows while keeping the node's previous accuracy; for example, 2 of 5
				// variables over 1,000 rows give 400. Any other case keeps the argument's
				// cardinality.
				if (theNode.getGroupVars().isEmpty()) {
					aEstimation = 1.0;
				}
				else if (theNode.getGroupVars().size() == 1) {
					aEstimation = DistinctValuesEstimator.estimate(theNode.getGroupVars().iterator().next(), aArg, mContext.getReader());
					aAccuracy = Accuracy.POSSIBLY_OFF;
				}
				else if (theNode.getGroupVars().size() < aArg.getAllVars().size()) {
					aEstimation = 1.0 * theNode.getGroupVars().size() / aArg.getAllVars().size() * aArg.getCardinality().value();
					aAccuracy = theNode.getCardinality().accuracy();
				}

				theNode.setCardinality(aEstimation > 0 ?
				                       Cardinality.of(Math.min(aEstimation, aArg.getCardinality().value()), aAccuracy) :
				                       aArg.getCardinality());
			}

			// Grouping is always charged as a hash table over the argument.
			theNode.setCost(hashTableCost(theNode.getArg()));
		}

		@Override
		public void visit(final ServicePlanNode theNode) {
			final ServiceQuery q = theNode.getQuery();

			// if the cardinality of service is verified than we want to model it as constant inject hint. This way the optimizer
			// will not try to re-estimate it.
			final Options aOptions = theNode.getCardinality().isVerified() ? mContext.getExecutionContext().getOptions().copy().set(HandleCardinalityHints.CARDINALITY_HINT, theNode.getCardinality()) : mContext.getExecutionContext().getOptions();

			// The service query supplies the cardinality on every visit; with a verified
			// cardinality, the copied options carry it as a hint.
			final Cardinality card = q.estimateCardinality(mContext.getConnection(),
			                                               aOptions);

			theNode.setCardinality(card);

			theNode.setCost(serviceCost(q, theNode.getCardinality().value()));
		}

		/**
		 * A per-call overhead, plus per row either 100 for remote calls or 1 for local ones, plus
		 * 5 per row for hashing, plus the square root of the query's own cardinality when it is
		 * known. For example, a local call whose body is not a SPARQL query returning 1,000 rows
		 * with an unknown query cardinality costs 1 + 1,000 + 5,000 = 6,001.
		 */
		private double serviceCost(ServiceQuery query, double cardinality) {
			boolean remote = query.get(ServiceQueryOptions.REMOTE_CALL);
			double overhead = remote ? REMOTE_SERVICE_OVERHEAD : (query.isBodySparqlQuery() ? LOCAL_SERVICE_OVERHEAD : 1d);
			double remoteExecutionPenalty = query.getCardinality().isKnown() ? Math.sqrt(query.getCardinality().value()) : 0d;

			return overhead +
			       cardinality * (remote ? REMOTE_SCALE : IO_BASE_COST) +
			       cardinality * HASH_PENALTY / 2.0 +
			       remoteExecutionPenalty;
		}

		@Override
		public void visit(final ServiceJoinPlanNode theNode) {
			PlanNode arg = theNode.getArg();
			visitIfNeeded(arg);

			// The argument and then every service node are costed before the join cardinality is
			// estimated from them.
			theNode.getServiceNodes().forEach(this::visitIfNeeded);

			if (shouldEstimate(theNode.getCardinality())) {
				double aCard = 0.0;
				Accuracy aAccuracy = Accuracy.VERIFIED;

				for (ServicePlanNode service : theNode.getServiceNodes()) {
					visitIfNeeded(service);
					final Cardinality joinCardinality;
					// With RANDOM accuracy the service query estimates the join against the
					// argument itself; otherwise the regular join estimator is applied to a join
					// node built here from the service and the unwrapped argument. The per-service
					// results are added together.
					if (service.getCardinality().accuracy() == Accuracy.RANDOM) {
						// we don't trust that the correlation inside service queries is homogeneous
						// so ask the service query what it think about the cardinality.
						// Note by not scaling the calculation to the cardinality of the LHS we are
						// basically assuming there is only one serviceJoin.
						joinCardinality = service.getQuery().estimateJoinCardinality(mContext.getConnection(),
						                                                             mContext.getExecutionContext().getOptions(),
						                                                             PlanNodes.nodeOrScopeUnwrapped(arg));
					}
					else {
						joinCardinality = getJoinCardinality(PlanNodes.join(service, PlanNodes.nodeOrScopeUnwrapped(arg)));
					}

					aCard = Cardinality.add(aCard, joinCardinality.value(), joinCardinality.accuracy());
					aAccuracy = Accuracy.takeLessAccurate(aAccuracy, joinCardinality.accuracy());
				}

				theNode.setCardinality(Cardinality.of(aCard, aAccuracy));
			}

			// Each service is charged for an equal share of the node's cardinality; with no
			// service nodes the sum is 0.
			final double joinCostSum = theNode.getServiceNodes().stream().map(sn -> serviceJoinCost(sn, arg, theNode.getCardinality().value()/theNode.getServiceNodes().size())).mapToDouble(Double::doubleValue).sum();
			// Joining several services, unless left outer, adds a flat 10.
			final double multiWayPenalty = (theNode.getServiceNodes().size() > 1 && !theNode.isLeftOuter()) ? HASH_PENALTY : 0d;
			theNode.setCost(joinCostSum + arg.getCost() + multiWayPenalty);
		}

		/**
		 * With batching, each batch pays its preparation at 10 per entry plus a service call sized
		 * to that batch's share of the join. For example, 2,500 joined rows with a batch size of
		 * 1,000 give 2.5 batches, rounded to 3 for sizing, so a join of 3,000 means 1,000 per
		 * response, and the total is 2.5 * (10,000 + serviceCost(1,000)). Without batching, a
		 * materialized hash join is charged.
		 */
		private double serviceJoinCost(ServicePlanNode theServiceNode, PlanNode theJoined, double theJoinCardinality) {
			double result = 0d;
			long batchSize = theServiceNode.getQuery().get(ServiceQueryOptions.BATCH_SIZE);

			// With a batch size the joined solutions are sent in batches and each batch is charged.
			// Without one the service query has to accept the join argument.
			if (batchSize > 0) {
				final double batches = Math.max(1, theJoined.getCardinality().value() / batchSize);
				// the join cardinality covers all batches, so scale it down to a single batch
				final long batchResponseSize = (long) Math.ceil(theJoinCardinality / Math.ceil(batches));
				final double batchRequestCost = serviceCost(theServiceNode.getQuery(), batchResponseSize);

				// building a batch is charged as a hash lookup per entry
				final double batchPrepCost = HASH_PENALTY*Math.min(batchSize, theJoined.getCardinality().value());

				result += batches*(batchPrepCost + batchRequestCost);
			}
			// otherwise cost it as a materialized hash join
			else {
				assert theServiceNode.getQuery().supportsJoinArgument() : "Detected ServiceJoin for a ServiceQuery" +
				                                                          " which not allows for batching or a join" +
				                                                          " argument.";

				result += materializedHashJoinCost(OuterType.None, theServiceNode, theJoined, theJoinCardinality, mContext);
			}

			return result;
		}

		@Override
		public void visit(final ValuesPlanNode theNode) {
			// A flat cost of 1, with one row per binding row.
			theNode.setCost(1.0d);
			theNode.setCardinality(Cardinality.of(theNode.getBindings().size()));
		}

		@Override
		public void visit(final MaterializedSolutionsPlanNode theNode) {
			// Only materialized solutions with an id get an estimate: the source's rows capped at
			// the bind-join block size, looking beneath a distinct source. Unreliable sources are
			// assumed to fill a whole block. The cost is one unit per row.
			if (shouldEstimate(theNode.getCardinality())) {
				visitIfNeeded(theNode.getSource());

				if (theNode.getId() != null) {
					PlanNode source = theNode.getSource();
					final int blockSize = mContext.getExecutionContext().get(ExecutionContext.BIND_JOIN_BLOCK);
					final Cardinality sourceCard =
							(source instanceof DistinctPlanNode) ? ((DistinctPlanNode) source).getArg().getCardinality() : source.getCardinality();
					if (sourceCard.accuracy().isAtLeastAsAccurateAs(Accuracy.PROBABLY_ACCURATE)) {
						theNode.setCardinality(
								Cardinality.of(Math.min(blockSize, sourceCard.value()), sourceCard.accuracy())
						);
					}
					else {
						// source cardinality is unreliable, assume a full block
						theNode.setCardinality(Cardinality.of(blockSize, Accuracy.POSSIBLY_OFF));
					}
				}
			}
			theNode.setCost(theNode.getCardinality().value());
		}

		@Override
		public void visit(final MinusPlanNode theNode) {
			visitIfNeeded(theNode.getLeft());
			visitIfNeeded(theNode.getRight());

			// The left rows that have no match, floored at 1; without shared variables every left
			// row is kept.
			if (shouldEstimate(theNode.getCardinality())) {
				Iterable<Integer> keys = OptimizerUtil.getJoinKeys(theNode.getLeft(), theNode.getRight());
				if (!keys.iterator().hasNext()) {
					theNode.setCardinality(theNode.getLeft().getCardinality());
				}
				else {
					final Cardinality semiJoinCardinality = CardinalityEstimations.estimateSemiJoin(keys.iterator().next(),
					                                                                                 theNode.getLeft(),
					                                                                                 theNode.getRight(),
					                                                                                 p -> p.accept(this));
					theNode.setCardinality(Cardinality.of(Math.max(IO_BASE_COST,
					                                                theNode.getLeft().getCardinality().value() - semiJoinCardinality.value()),
					                                       Accuracy.POSSIBLY_OFF));
				}
			}

			switch (theNode.getEvaluation()) {
				// HashLookup hashes the right side and probes it at 1.1 per left row.
				case HashLookup:
					theNode.setCost(hashTableCost(theNode.getRight())+
					                iterationCost(theNode.getLeft())+ 1.1 * theNode.getLeft().getCardinality().value());
					break;
				case SortedHashLookup:
					// when we skip in the left to find the right, the cost will not be terrible
					double leftVarMult = Double.POSITIVE_INFINITY;
					double rightVarMult = Double.POSITIVE_INFINITY;
					for (int sharedVar : Sets.intersection(theNode.getLeft().getSortType().getSortKeys(), theNode.getRight().getSortType().getSortKeys())) {
						leftVarMult = Math.min(leftVarMult, getVariableMultiplicity(theNode.getLeft(), sharedVar));
						rightVarMult = Math.min(rightVarMult, getVariableMultiplicity(theNode.getRight(), sharedVar));
					}
					assert Doubles.isFinite(leftVarMult) && Doubles.isFinite(rightVarMult);
					theNode.setCost(mergeJoinCost(theNode.getLeft(),
					                         theNode.getRight(),
					                         theNode.getCardinality().value(),
					                         leftVarMult,
					                         rightVarMult,
					                         mInsideBlockBindRHS,
					                         Costs.this));
					break;
				case SkipLookup:
					theNode.setCost(directHashJoinCost(Costs.this, OuterType.None, null,
					                                   theNode.getLeft(),
					                                   theNode.getRight()));
					break;
				case BindLookup:
					theNode.setCost(bindJoinCost(theNode.getLeft(), theNode.getRight(), Costs.this));
					break;
				case Loop:
					theNode.setCost(nestedLoopJoinCost(theNode.getLeft(), theNode.getRight()));
					break;
			}
		}

		/**
		 * An unverified cardinality and the cost pass straight through from the argument; a
		 * verified one scales the argument's cost proportionally. For example, an argument of
		 * 10,000 rows costing 20,000 under a verified 500 gives 1,000.
		 */
		private void unaryCost(final UnaryPlanNode theNode) {
			visitIfNeeded(theNode.getArg());

			if (!theNode.getCardinality().isVerified()) {
				theNode.setCardinality(theNode.getArg().getCardinality());
				theNode.setCost(theNode.getArg().getCost());
			}
			else {
				theNode.setCost(theNode.getArg().getCost() * theNode.getCardinality().value() /
				                theNode.getArg().getCardinality().value());
			}

		}

		@Override
		protected void naryVisit(final NaryPlanNode theNode) {
			// Only children needing work are visited; the caller computes the node's own values
			// afterwards.
			for (PlanNode aChild : theNode.getChildNodes()) {
				visitIfNeeded(aChild);
			}
		}

		private void visitIfNeeded(final PlanNode theNode) {
			// re-cost nodes whose cardinality should be estimated or whose cost is not known yet
			if (shouldEstimate(theNode.getCardinality()) ||
			    !PlanNodes.isKnownCost(theNode.getCost())) {
				theNode.accept(this);
			}
		}

	}

	/**
	 * Estimates the cost of producing the first solution: for ordinary nodes the per-row cost, and
	 * for filters the share of the argument's cost spent on rows the filter rejects; either way it
	 * is never below the irreducible cost gathered so far. It stays at positive infinity until one
	 * of these visits assigns it.
	 */
	private static class FirstSolutionCostVisitor extends IrreducibleCostVisitor {

		private double mFirstCost = Double.POSITIVE_INFINITY;

		@Override
		protected void defaultVisit(final PlanNode theNode) {
			super.defaultVisit(theNode);
			mFirstCost = Math.max(theNode.getCost() / theNode.getCardinality().value(), mCost);
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			theNode.getArg().accept(this);

			final double aSelectivity = theNode.getCardinality().value() / theNode.getArg().getCardinality().value();

			mFirstCost = Math.max(theNode.getArg().getCost() * (1.0 - aSelectivity), mCost);
		}
	}

	/**
	 * Accumulates the part of a subtree's cost that has to be paid up front: plain leaves add
	 * nothing, binary and n-ary nodes sum their inputs, hash joins add building the right table,
	 * and sort, group, distinct and order nodes count their full cost, because they consume all
	 * input before emitting.
	 */
	private static class IrreducibleCostVisitor extends BasePlanNodeVisitor {

		double mCost = 0.0d;

		@Override
		protected void defaultVisit(final PlanNode theNode) {
			mCost = 0.0d;
		}

		@Override
		protected void binaryVisit(final BinaryPlanNode theNode) {
			theNode.getLeft().accept(this);

			final double aCost = mCost;

			theNode.getRight().accept(this);

			// mCost holds the right side's value after that visit, so adding the saved left value
			// gives the sum of both sides.
			mCost += aCost;
		}

		@Override
		protected void naryVisit(final NaryPlanNode theNode) {
			double aCost = 0.0d;
			for (PlanNode aChild : theNode.getChildNodes()) {
				aChild.accept(this);
				aCost += mCost;
			}
			mCost = aCost;
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			theNode.getLeft().accept(this);
			mCost += hashTableCost(theNode.getRight());
		}

		@Override
		public void visit(final GraceHashJoinPlanNode theNode) {
			theNode.getLeft().accept(this);
			double aCardinality = theNode.getRight().getCardinality().value();
			// The right cost is pro-rated to at most 2,000,000 rows; for example, 5,000,000 rows
			// costing 10,000,000 contribute 4,000,000.
			mCost += theNode.getRight().getCost() * Math.min(2E06, aCardinality) / aCardinality;
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			mCost = theNode.getCost();
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			mCost = theNode.getCost();
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			mCost = theNode.getCost();
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			mCost = theNode.getCost();
		}

		double getIrreducibleCost() {
			return mCost;
		}
	}

	/**
	 * State shared by one Costs instance: the reader, the execution context, the variable info,
	 * the scope-estimation flag and a MainJoinCardinalityEstimator. The distinct counts use -1 to
	 * mean not yet loaded, are read from index size statistics on first request and are then kept
	 * for the life of the context.
	 */
	public static final class CostingContext {

		private final JoinCardinalityEstimator mJoinCardinalityEstimator;
		private final IndexReader mReader;
		private final ExecutionContext mExecContext;
		private final boolean mEstimateScopes;
		private final PlanVarInfo mVarInfo;
		private long mDistinctSubjects = -1, mDistinctPredicates = -1, mDistinctObjects = -1, mDistinctContexts = -1;

		private CostingContext(final IndexReader theReader, final ExecutionContext theExecContext,
		                       final PlanVarInfo theVarInfo, final boolean theEstimateScopes) {
			mJoinCardinalityEstimator = new MainJoinCardinalityEstimator();
			mReader = theReader;
			mExecContext = theExecContext;
			mVarInfo = theVarInfo;
			mEstimateScopes = theEstimateScopes;
		}

		boolean isEstimateScopes() {
			return mEstimateScopes;
		}

		public CachedActiveGraph getCachedActiveGraph() {
			return mExecContext.getCachedActiveGraph();
		}

		/**
		 * The graph lookup uses the mappings of the execution context's reader, not of mReader.
		 */
		QuadContexts getScopeIds(QueryDataset.Scope theScope, QueryTerm theContext) {
			return getCachedActiveGraph().lookup(theScope, theContext, mExecContext.getReader().getMappings());
		}

		public IndexReader getReader() {
			return mReader;

		}

		public ConnectableConnection getConnection() {
			return mExecContext.getConnection();
		}

		public ExecutionContext getExecutionContext() {
			return mExecContext;
		}

		JoinCardinalityEstimator getJoinCardinalityEstimator() {
			return mJoinCardinalityEstimator;

		}

		public PlanVarInfo getPlanVarInfo() {
			return mVarInfo;
		}

		public long getDistinctSubjects() {
			if (mDistinctSubjects < 0) {
				// The size of the subject-only index is taken as the number of distinct subjects;
				// the predicate, object and context counts below follow the same pattern with
				// their own orders.
				mDistinctSubjects = getReader().getStatistics().getIndexSizeStatistics().getIndexSize(getReader(), IndexOrder.S);
			}

			return mDistinctSubjects;
		}

		public long getDistinctPredicates() {
			if (mDistinctPredicates < 0) {
				mDistinctPredicates = getReader().getStatistics().getIndexSizeStatistics().getIndexSize(getReader(), IndexOrder.P);
			}

			return mDistinctPredicates;
		}

		public long getDistinctObjects() {
			if (mDistinctObjects < 0) {
				mDistinctObjects = getReader().getStatistics().getIndexSizeStatistics().getIndexSize(getReader(), IndexOrder.O);
			}

			return mDistinctObjects;
		}

		public long getDistinctContexts() {
			if (mDistinctContexts < 0) {
				mDistinctContexts = getReader().getStatistics().getIndexSizeStatistics().getIndexSize(getReader(), IndexOrder.C);
			}

			return mDistinctContexts;
		}
	}

	/**
	 * Collects the settings for a Costs instance. Variable info defaults to that of the execution
	 * context's plan, and scope estimation is off unless estimateScopes() is called.
	 */
	public static final class CostBuilder {

		private final ExecutionContext mExecContext;
		private final IndexReader mReader;
		private boolean mEstimateScopes = false;
		private PlanVarInfo mPlanVarInfo;

		private CostBuilder(final ExecutionContext theExecContext) {
			// Uses the execution context's own reader.
			this(theExecContext.getReader(), theExecContext);
		}

		private CostBuilder(final IndexReader theReader, final ExecutionContext theExecContext) {
			mReader = theReader;
			mExecContext = theExecContext;

			// The execution context must already hold a plan, because its variable info is read
			// here even when info() later replaces it.
			mPlanVarInfo = theExecContext.getPlan().getVarInfo();
		}

		public CostBuilder info(final PlanVarInfo thePlanVarInfo) {
			mPlanVarInfo = thePlanVarInfo;

			return this;
		}

		public CostBuilder estimateScopes() {
			mEstimateScopes = true;
			return this;
		}

		public Costs build() {
			// Each build creates a new context, so separate Costs instances never share cached
			// counts.
			return new Costs(new CostingContext(mReader, mExecContext, mPlanVarInfo, mEstimateScopes));
		}
	}
}
