/*
 * Builds the runtime operators for recursive evaluation: property paths with zero-or-one,
 * zero-or-more and one-or-more repetition, and path queries with start and end terminals.
 * createPropertyPathOperator and createPathOperator pick a strategy from the node's shape. Each
 * property path branch assembles the same pipeline: a StartNodeIterator yields start nodes,
 * optionally paired with a context. An AdjacentNodeIteratorProvider yields the neighbours of one
 * node, and both feed a reachable-node iterator that PropertyPathOpImpl consumes. For a general
 * subpath, the first neighbour request rewrites the subpath with marker constants for the start
 * and context, then optimizes and translates it. Later requests swap only those constants, through
 * PathConstantReplacer or by patching a reused operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.MemoryMetricCollector;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.eval.SingleTrackerExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.util.AutoCloseOperator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.ChoosePathDirection;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.PropertyPathUtils;
import com.selrobex.drasator.query.paths.AdjacentNodeIteratorProvider;
import com.selrobex.drasator.query.paths.PathOneOrMoreIteratorImpl;
import com.selrobex.drasator.query.paths.PathStartIteratorProvider;
import com.selrobex.drasator.query.paths.PathZeroOrMoreIteratorImpl;
import com.selrobex.drasator.query.paths.PathZeroOrOneIteratorImpl;
import com.selrobex.drasator.query.paths.ReachableNodeIterator;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.io.Closeable;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/* package */ final class RecursiveOperators {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecursiveOperators.class);

	private static final boolean ONLY_CONTEXTS_WHERE_NODE_APPEARS = false;
	/**
	 * Named values for the boolean flag that asks for a distinct projection in startNodeIterator
	 * and projectVariable. ALL_VALUES is also passed as the all-contexts flag of constant() in
	 * forPredicatePlus, where a false value pairs the constant start only with the contexts in
	 * which it occurs.
	 */
	private static final boolean DISTINCT_VALUES = true;
	private static final boolean ALL_VALUES = false;

	/**
	 * Controls optimize(): with No the pipeline comes only from the plan profile, while Possibly
	 * also lets the connection add its own steps to the pipeline builder.
	 */
	private enum Rewriting {No, Possibly}

	/**
	 * The dispatch order matters: the both-ends-constant check runs first, so the simple and
	 * general builders are only reached when at least one path end is open. The simple builders
	 * throw an IllegalStateException for a scan with both ends bound.
	 */
	static PropertyPathOperator createPropertyPathOperator(ExecutionContext theExecutionContext,
	                                                       Function<PlanNode, Operator> theTranslator,
	                                                       PropertyPathPlanNode theNode) {
		if (theNode.getPathStart().isConstant() && theNode.getPathEnd().isConstant()) {
			// A path with both ends bound
			return new NoVarsPropertyPathOp(theExecutionContext, theNode);
		}
		else if (PropertyPathUtils.isSimple(theNode)) {
			// A path where the subpath is just a ?s p ?o
			return createSimple(theExecutionContext, theTranslator, theNode);
		}
		else {
			return createGeneral(theExecutionContext, theTranslator, theNode);
		}
	}

	/**
	 * Builds the end predicate before anything else, so a path whose end pattern matches nothing
	 * becomes an EmptyOp without building a start iterator. Then it picks eager or lazy evaluation
	 * and hands the start iterator, the end predicate and the memory settings to the chosen
	 * operator.
	 */
	static Operator createPathOperator(ExecutionContext theExecCxt,
	                                   Function<PlanNode, Operator> theTranslator,
	                                   PathPlanNode theNode,
	                                   PlanVarInfo theVarInfo,
	                                   QueryDataset theQueryDataset,
	                                   SolutionSequenceProvider theSolutionSequenceProvider,
	                                   MemoryOptions theMemoryOptions) {
		CachedActiveGraph aAG = CachedActiveGraph.of(theQueryDataset);
		PathTerminal aPathEnd = theNode.getPathEnd();
		PathPlanNode.Evaluation aEval = theNode.getEvaluation();

		PathEndPredicate aEndPredicate = getPathEndPredicate(aPathEnd, theExecCxt, theTranslator, aAG,
				theSolutionSequenceProvider, theMemoryOptions);

		// As the log message states, this value from asConstant() marks an end pattern that
		// matched nothing. The EmptyOp keeps the node's sort type, so parents that rely on the
		// sort order still see the declared sort.
		if (aEndPredicate.asConstant() == -3L) {
			LOGGER.info("The path end pattern of {} has no match in the data, the query cannot produce results",
					PlanUtil.toString(theNode));
			return new EmptyOp(theExecCxt, theNode.getSortType());
		}

		// A path query that is not a shortest-path query is always evaluated eagerly, whatever
		// evaluation the node asks for. A shortest-path query keeps its requested evaluation and
		// falls back to lazy when none was set.
		if (!theNode.isShortest()) {
			aEval = PathPlanNode.Evaluation.eager;
		}
		else {
			aEval = MoreObjects.firstNonNull(aEval, PathPlanNode.Evaluation.lazy);
		}

		switch (aEval) {
			case lazy:
				return new LazyPathOp(theExecCxt, theNode, theVarInfo,
						getPathStartIterator(theNode, theExecCxt, theTranslator), aEndPredicate, theQueryDataset,
						theSolutionSequenceProvider, theMemoryOptions);
			case eager:
				return new EagerPathOp(theExecCxt, theNode, theVarInfo,
				                       getPathStartIterator(theNode, theExecCxt, theTranslator), aEndPredicate,
				                       theQueryDataset, theSolutionSequenceProvider, theMemoryOptions);
			// Reached only if the evaluation enum gains a value other than lazy or eager.
			default:
				throw new IllegalArgumentException("Unexpected evaluation strategy for a path query: " + aEval);
		}
	}

	/**
	 * Chooses the start nodes by terminal kind. A variable start uses the path plan itself, a
	 * constant start yields just that node, and a pattern start uses the distinct values of the
	 * pattern's variable.
	 */
	private static StartNodeIterator getPathStartIterator(final PathPlanNode thePathNode,
                                                        final ExecutionContext theExecCxt,
                                                        final Function<PlanNode, Operator> theTranslator) {
		return thePathNode.getPathStart().accept(new PathTerminalVisitor<StartNodeIterator>() {
			@Override
			public StartNodeIterator visit(VariablePathTerminal theTerminal) {
				PlanNode aStartNode = thePathNode.getPath();
				// When the path binds more than the start variable, the path plan is cut down to
				// the distinct start values and re-optimized, with connection rewrites allowed.
				// Translating the whole path only to read one column would compute bindings that
				// are then thrown away.
				if (thePathNode.getAllVars().size() > 1) {
					aStartNode = projectVariable(aStartNode, thePathNode.getPathStart().getVariable(), DISTINCT_VALUES);
					aStartNode = optimize(aStartNode,
					                      PlanVarInfo.create(aStartNode, thePathNode.getPathStart().getVariable()),
					                      theExecCxt, Rewriting.Possibly
					).getPlanNode();
				}

				return startNodeIterator(theTranslator, aStartNode, thePathNode.getPathStart().getVariable(),
						DISTINCT_VALUES);
			}

			@Override
			public StartNodeIterator visit(ConstantPathTerminal theTerminal) {
				// A constant start yields a single node. The context handed along is the same
				// value that ConstantStartNodeIterator reports before its first and after its last
				// element.
				return StartNodeIterator.singleton(theTerminal.getConstant().getIndex(), -3L);
			}

			@Override
			public StartNodeIterator visit(PatternPathTerminal theTerminal) {
				return startNodeIterator(theTranslator, theTerminal.getPattern(), theTerminal.getVariable(),
						DISTINCT_VALUES);
			}
		});
	}

	/**
	 * A variable end accepts any node and a constant end accepts only its own index. A pattern end
	 * is evaluated up front, and the result is shaped by how many distinct end values the pattern
	 * yields and whether it was read to the end.
	 */
	private static PathEndPredicate getPathEndPredicate(PathTerminal theTerminal,
	                                                    final ExecutionContext theExecCxt,
	                                                    final Function<PlanNode, Operator> theTranslator,
	                                                    final CachedActiveGraph theCachedActiveGraph,
	                                                    final SolutionSequenceProvider theSolutionSequenceProvider,
	                                                    final MemoryOptions theMemoryOptions) {
		return theTerminal.accept(new PathTerminalVisitor<PathEndPredicate>() {
			@Override
			public PathEndPredicate visit(VariablePathTerminal theTerminal) {
				return PathEndPredicate.alwaysTrue();
			}

			@Override
			public PathEndPredicate visit(ConstantPathTerminal theTerminal) {
				return PathEndPredicate.equalTo(theTerminal.getConstant().getIndex());
			}

			@Override
			public PathEndPredicate visit(PatternPathTerminal theTerminal) {
				PlanNode aPattern = theTerminal.getPattern();
				AutoCloseOperator aOp = AutoCloseOperator.forAuxOperator(theTranslator.apply(aPattern));

				long aThreshold;
				DistinctLongsFilterFactory aFactory;

				// If the pattern's operator is sorted by the end variable, at most 1023 values are
				// read into a heap-backed filter, and larger results stay with the operator.
				// Otherwise every value is materialized through the query's own filter factory.
				if (aOp.getSortType().getSingleSortKey() == theTerminal.getVariable()) {
					aThreshold = 1024;
					aFactory = SolutionSequenceProviders.heap(true)
							.getDistinctLongsFilterFactory(theMemoryOptions, aThreshold);
				}
				else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Materializing path end nodes for the following pattern:\n{}",
								PlanUtil.toString(theTerminal.getPattern()));
					}

					aThreshold = Long.MAX_VALUE;
					aFactory = theSolutionSequenceProvider.getDistinctLongsFilterFactory(theMemoryOptions, -1L);
				}

				DistinctLongsFilter aFilter = aFactory.create();
				try {
					int aSize = 0;
					int aEndVar = theTerminal.getVariable();
					long aEndConstant = 0;
					// aSize is incremented only after hasNext() succeeds, so it counts the
					// solutions read. With a threshold of 1024, reading stops after 1023 values. A
					// 1024th check that finds more data leaves aSize at 1024 without consuming a
					// solution.
					while (aOp.hasNext() && aSize++ < aThreshold - 1) {
						Solution aNext = aOp.next();
						aEndConstant = aNext.get(aEndVar);
						aFilter.add(aEndConstant);
					}

					// No solution means no node can end a path, so the predicate rejects
					// everything and the unused filter is closed.
					if (aSize == 0) {
						aFilter.close();
						return PathEndPredicate.alwaysFalse();
					}
					else if (aSize == 1) {
						aFilter.close();
						return PathEndPredicate.equalTo(aEndConstant);
					}
					else {
						// If the operator is closed after the loop, the filter holds the values
						// read and is used as the predicate. Otherwise the filter is dropped and
						// the operator is reset, so the end nodes are checked against a table
						// backed by the operator's full output.
						if (aOp.isClosed()) {
							return PathEndPredicate.fromFilter(aFilter);
						}
						else {
							aFilter.close();
							aOp.reset();
							return PathEndPredicate.fromTable(new OpBasedSolutionTable(aOp),
							                                  theExecCxt.getSolutionFactory().variables(
									                                  theTerminal.getPattern().getAllVars()),
							                                  theTerminal.getVariable());
						}
					}
				}
				catch (Exception e) {
					aFilter.close();
					aOp.close();
					throw e;
				}
			}
		});
	}

	/**
	 * A minimum length of zero means the start node itself is a result, so a separate builder is
	 * needed from the one-or-more case.
	 */
	private static PropertyPathOperator createGeneral(ExecutionContext theExecutionContext,
	                                                  Function<PlanNode, Operator> theTranslator,
	                                                  PropertyPathPlanNode theNode) {
		if (theNode.getMinLength() == 0) {
			return forGeneralZeroOrMore(theExecutionContext, theTranslator, theNode);
		}
		else {
			return forGeneralPlus(theExecutionContext, theTranslator, theNode);
		}
	}

	/**
	 * Builds a zero-or-one or zero-or-more operator for an arbitrary subpath. Zero-length matches
	 * relate a node to itself, so the start set has to cover every candidate node, not only nodes
	 * the subpath touches.
	 */
	private static PropertyPathOperator forGeneralZeroOrMore(ExecutionContext theExecutionContext,
	                                                         Function<PlanNode, Operator> theTranslator,
	                                                         PropertyPathPlanNode theNode) {
		final QueryTerm aStart = PlanNodes.getPathStart(theNode);
		final QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		final QueryTerm aContext = theNode.getContext();
		CachedActiveGraph aCachedAG = theExecutionContext.getCachedActiveGraph();
		PlanNode aPath = theNode.getPath();
		PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();

		StartNodeIterator aStartIterator;
		// An explicit start pattern from the evaluation info takes precedence over the other
		// sources of start nodes.
		if (aEvalInfo.getPathStartNodes() != null) {
			aStartIterator = startNodeIteratorForZLP(theExecutionContext, theTranslator, aEvalInfo.getPathStartNodes(),
			                                         aStart, aContext, theNode.getScope());
		}
		else if (aStart.isVariable() && aEnd.isVariable()) {
			aStartIterator = allNodes(theExecutionContext, aContext,
			                          PlanUtil.getActiveGraph(theNode.getScope(), aContext, aCachedAG,
			                                                  theExecutionContext.getMappings()),
			                          theNode.getFilteredValues());
		}
		else {
			// One end of the path is a constant
			aStartIterator = aContext == null
			                 ? StartNodeIterator.singleton(aStart.getIndex(), 0L)
			                 : new ConstantStartNodeIterator(theExecutionContext.getReader(), aStart.getIndex(),
			                                                 PlanUtil.getActiveGraph(theNode.getScope(), aContext,
			                                                                         aCachedAG,
			                                                                         theExecutionContext.getMappings()),
			                                                 aEvalInfo.useAllGraphsForZeroLengthPaths(),
			                                                 theExecutionContext.getMonitor()
			                 );
		}

		// The static PARAMETERIZED_SCANS flag picks the provider that keeps and patches one
		// translated operator for all starts. The other provider translates a fresh operator for
		// every start node.
		PathStartIteratorProvider aPathStartIterator =
				new PathStartIteratorProviderImpl(aStartIterator, ExecutionContext.PARAMETERIZED_SCANS
				                                                  ?
				                                                  new OptimizedAdjacentNodeIteratorProvider(
						                                                  theExecutionContext, aPath,
						                                                  aCachedAG.getQueryDataset(), aStart,
						                                                  aEnd.getName(), aContext)
			                                                          :
			                                                          new GeneralAdjacentNodeIteratorProvider(
					                                                          theExecutionContext, aPath,
					                                                          aCachedAG.getQueryDataset(), aStart,
					                                                          aEnd.getName(), aContext));

		ReachableNodeIterator aPathIterator;
		// A maximum of 1 gives zero-or-one, and a negative maximum means unbounded. Any other
		// bound, such as 3, is rejected with an IllegalArgumentException.
		if (theNode.getMaxLength() == 1) {
			aPathIterator = new PathZeroOrOneIteratorImpl<>(aPathStartIterator);
		}
		else {
			if (theNode.getMaxLength() >= 0) {
				throw new IllegalArgumentException(
						"Property paths with max length of " + theNode.getMaxLength() + " aren't supported");
			}
			aPathIterator = new PathZeroOrMoreIteratorImpl<>(aPathStartIterator,
			                                                 theNode.getEvaluationInfo().distinguishedStartNodes());
		}

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, theNode.getSortType(), aStart, aEnd.getName(),
		                              aContext);
	}

	/**
	 * Works out the start nodes of a property path by the same rules as forGeneralPlus and
	 * forGeneralZeroOrMore, but returns only the StartNodeIterator and builds no path operator.
	 */
	public static StartNodeIterator translateStartNodes(ExecutionContext execCxt, Function<PlanNode, Operator> translator, PropertyPathPlanNode pp) {
		final QueryTerm start = PlanNodes.getPathStart(pp);
		final QueryTerm end = PlanNodes.getPathEnd(pp);
		PlanNode path = pp.getPath();
		PropertyPathEvaluationInfo eval = pp.getEvaluationInfo();

		StartNodeIterator starts;
		// For one-or-more paths, a node can only start a path if the subpath binds it as start. So
		// without an explicit start pattern, the distinct start values of the subpath itself are
		// enough.
		if (pp.getMinLength() > 0) {
			if (eval.getPathStartNodes() != null) {
				// A path start pattern was seen for this recursive plus property path.
				starts = startNodeIteratorForPlusPaths(execCxt, translator, eval.getPathStartNodes(),
				                                       start, pp.getContext(), pp.getScope());
			}
			else {
				// iterator of starting nodes where we don't knowingly pull the same starting path node again
				starts = startNodeIterator(translator, path, start, pp.getContext(), DISTINCT_VALUES);
			}
		}
		else if (eval.getPathStartNodes() != null) {
			starts = startNodeIteratorForZLP(execCxt, translator, eval.getPathStartNodes(), start,
			                                 pp.getContext(), pp.getScope());
		}
		else if (start.isVariable() && end.isVariable()) {
			starts = allNodes(execCxt, pp.getContext(),
			                  PlanUtil.getActiveGraph(pp.getScope(), pp.getContext(),
			                                          execCxt.getCachedActiveGraph(), execCxt.getMappings()),
			                  pp.getFilteredValues());
		}
		else {
			// One end of the path is a constant
			starts = pp.getContext() == null
			         ? StartNodeIterator.singleton(start.getIndex(), 0L)
			         : new ConstantStartNodeIterator(execCxt.getReader(), start.getIndex(),
			                                         PlanUtil
					                                         .getActiveGraph(pp.getScope(), pp.getContext(),
					                                                         execCxt.getCachedActiveGraph(),
					                                                         execCxt.getMappings()),
			                                         eval.useAllGraphsForZeroLengthPaths(), execCxt.getMonitor()
			);
		}
		return starts;
	}

	/**
	 * Builds a one-or-more operator for an arbitrary subpath. Start nodes come from an explicit
	 * start pattern, or else from the distinct start bindings of the subpath.
	 */
	private static PropertyPathOperator forGeneralPlus(ExecutionContext theExecutionContext,
	                                                   Function<PlanNode, Operator> theTranslator,
	                                                   PropertyPathPlanNode theNode) {
		final QueryTerm aStart = PlanNodes.getPathStart(theNode);
		final QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		final QueryTerm aContext = theNode.getContext();
		PlanNode aPath = theNode.getPath();
		PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();

		StartNodeIterator aStartIterator;
		if (aEvalInfo.getPathStartNodes() != null) {
			aStartIterator = startNodeIteratorForPlusPaths(theExecutionContext, theTranslator,
			                                               aEvalInfo.getPathStartNodes(),
			                                               aStart, aContext, theNode.getScope());
		}
		else {
			// iterator of starting nodes where we don't knowingly pull the same starting path node again
			aStartIterator = startNodeIterator(theTranslator, aPath, aStart, aContext,
			                                   DISTINCT_VALUES);
		}

		PathStartIteratorProvider aPathStartIterator =
				new PathStartIteratorProviderImpl(aStartIterator, ExecutionContext.PARAMETERIZED_SCANS
				                                                  ?
				                                                  new OptimizedAdjacentNodeIteratorProvider(
						                                                  theExecutionContext, aPath,
						                                                  theExecutionContext.getCachedActiveGraph().getQueryDataset(),
						                                                  aStart, aEnd.getName(), aContext)
			                                                          :
			                                                          new GeneralAdjacentNodeIteratorProvider(
					                                                          theExecutionContext, aPath,
					                                                          theExecutionContext.getCachedActiveGraph().getQueryDataset(),
					                                                          aStart, aEnd.getName(), aContext));

		// One-or-more iteration is used whatever the node's maximum length. The evaluation info
		// decides whether start nodes are treated as distinguished.
		ReachableNodeIterator aPathIterator = new PathOneOrMoreIteratorImpl<>(aPathStartIterator,
		                                                                      theNode.getEvaluationInfo()
				                                                                      .distinguishedStartNodes());

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, theNode.getSortType(), aStart, aEnd.getName(),
		                              aContext);
	}

	/**
	 * Create a {@link StartNodeIterator} over the position var of the start plan node.
	 */
	private static StartNodeIterator startNodeIterator(Function<PlanNode, Operator> theTranslator,
	                                                   PlanNode theStartPattern,
	                                                   final QueryTerm theStartVar,
	                                                   final QueryTerm theContext,
	                                                   final boolean theDistinct) {
		// aBindMap collects fresh variables for constant start and context terms. A Bind node then
		// makes the pattern produce columns that OpBasedStartNodeIterator can read by variable.
		Map<Integer, Expression> aBindMap = Maps.newHashMap();
		Variable aContextVar = null;
		Variable aStartVar;

		if (theStartVar.isConstant()) {
			// A constant start with a constant or absent context needs no pattern evaluation at
			// all. It becomes a singleton, with context 0 when there is no context.
			if (!Expressions.isVariable(theContext)) {
				return StartNodeIterator.singleton(theStartVar.getIndex(), theContext == null ? 0L : theContext.getIndex());
			}
			// A constant start with a variable context still runs the pattern, so that it yields
			// the contexts. The constant is exposed under a fresh variable bound by the Bind node.
			aStartVar = PlanUtil.generateFreshVariable(theStartPattern, null);
			aBindMap.put(aStartVar.getName(), theStartVar);
		}
		else {
			aStartVar = (Variable) theStartVar;
		}

		if (theContext != null) {
			if (theContext.isConstant()) {
				aContextVar = PlanUtil.generateFreshVariable(theStartPattern, aStartVar);
				aBindMap.put(aContextVar.getName(), theContext);
			}
			else {
				aContextVar = (Variable) theContext;
			}
		}

		// The Bind node keeps the pattern's sort type, so start nodes come out in the same order
		// as from the bare pattern.
		PlanNode aOp = !aBindMap.isEmpty()
		               ? PlanNodes.bind().bindAll(aBindMap).arg(theStartPattern).sortType(theStartPattern.getSortType()).build()
		               : theStartPattern;

		// With a context, the unit of iteration is the pair of start and context. The projection
		// keeps both columns, and the distinct step removes repeated pairs, not repeated starts.
		if (aContextVar != null) {
			final int aContextVarName = aContextVar.getName();
			if (aOp.getAllVars().stream().anyMatch(v -> v != aContextVarName && v != aStartVar.getName())) {
				// Discard all but the start and context variables
				aOp = PlanNodes.projection(Projection.project(aStartVar.getName(), aContextVarName), aOp);
			}

			aOp = theDistinct ? PlanNodes.distinct(aOp) : aOp;
		}
		else {
			// Discard all but the start variable
			aOp = projectVariable(aOp, aStartVar.getName(), theDistinct);
		}

		final PlanNode aStartPlanNode = aOp;
		// The plan is logged only at debug level, and the var info is built lazily through the
		// supplier.
		log(aOp, () -> PlanVarInfo.create(aStartPlanNode), "Plan node for path starts");

		return new OpBasedStartNodeIterator(theTranslator.apply(aStartPlanNode), aStartVar.getName(), aContextVar);
	}

	private static StartNodeIterator startNodeIterator(Function<PlanNode, Operator> theTranslator,
	                                                   final PlanNode thePlanNode,
	                                                   final int theVar,
	                                                   final boolean theDistinct) {
		// An Empty plan can yield no start nodes, so translating it is skipped.
		if (thePlanNode.getType() == PlanNodeType.Empty) {
			// Avoid processing an empty plan node
			return StartNodeIterator.empty();
		}

		return new
				OpBasedStartNodeIterator(theTranslator.apply(projectVariable(thePlanNode, theVar, theDistinct)), theVar);
	}

	/**
	 * Precondition: theVar must be assured by theNode. When distinct is requested, an existing
	 * Distinct is removed first so that it is not applied twice. For example,
	 * Distinct(Projection[?s,?o](X)) projected on ?s becomes Distinct(Projection[?s](X)).
	 */
	private static PlanNode projectVariable(PlanNode theNode, int theVar, boolean theDistinct) {
		assert theNode.getAssuredVars().contains(theVar);

		PlanNode aOp = theNode;
		if (theDistinct && (aOp instanceof DistinctPlanNode)) {
			aOp = ((DistinctPlanNode) aOp).getArg();
		}

		// A top projection is removed before projecting to the single variable, so two projections
		// are not stacked. A node that already binds only one variable is left unprojected.
		if (aOp.getAllVars().size() > 1) {
			// Discard all but the start variable
			if (aOp instanceof ProjectionPlanNode) {
				aOp = ((ProjectionPlanNode) aOp).getArg();
			}
			aOp = PlanNodes.projection(Projection.project(theVar), aOp);
		}

		return theDistinct ? PlanNodes.distinct(aOp) : aOp;
	}

	/**
	 * The subpath here is a single scan with a constant predicate, so
	 * PredicatePathStartIteratorProvider can walk the predicate directly, without translating
	 * subplans per node.
	 */
	private static PropertyPathOperator createSimple(ExecutionContext theExecutionContext,
	                                                 Function<PlanNode, Operator> theTranslator,
	                                                 PropertyPathPlanNode theNode) {

		if (theNode.getMinLength() == 0) {
			return forPredicateZeroOrMore(theExecutionContext, theTranslator, theNode);
		}
		else {
			return forPredicatePlus(theExecutionContext, theTranslator, theNode);
		}
	}

	/**
	 * Handles one-or-more over a single predicate in three cases: an explicit start pattern, a
	 * scan with both ends variable, or a scan with one constant end. A scan with both ends bound
	 * is rejected.
	 */
	private static PropertyPathOperator forPredicatePlus(ExecutionContext theExecutionContext,
	                                                     Function<PlanNode, Operator> theTranslator,
	                                                     PropertyPathPlanNode theNode) {
		QueryTerm aStart = PlanNodes.getPathStart(theNode);
		QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		final QueryTerm aContext = theNode.getContext();
		final ScanNode aPath = (ScanNode) theNode.getPath();
		final PlanNode aPathStarts = theNode.getEvaluationInfo().getPathStartNodes();
		QuadContexts aActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(), aContext, theExecutionContext.getCachedActiveGraph(), theExecutionContext.getMappings());

		PathStartIteratorProvider aPathStartIterator;
		if (aPathStarts != null) {
			assert aStart.isVariable();
			assert aPathStarts.getAssuredVars().contains(aStart.getName());
			// The last argument is true when the computed start is the node's own path start term.
			// In the other branches the same argument is true when the start sits in the scan's
			// subject position.
			aPathStartIterator =
					new PredicatePathStartIteratorProvider<>(
							theExecutionContext, aPath.getPredicate().getIndex(),
							startNodeIteratorForPlusPaths(theExecutionContext, theTranslator, aPathStarts,
							                              aStart, aContext, theNode.getScope()),
							aActiveGraph, aStart == theNode.getPathStart());
		}
		// This is a ?s p+ ?o query. We expect the column sorted by one of the vars.
		else if (aPath.getSubject().isVariable() && aPath.getObject().isVariable()) {
			assert aPath.getSortType().isCompatible(aStart
					                                        .getName()) : "Property path should have been reversed during optimization";

			// The scan's sort decides the walk direction. Sorted by subject, the walk goes subject
			// to object; sorted by object, it runs in reverse. aStart and aEnd are reassigned so
			// that the operator below reports results in the walk's orientation.
			if (aPath.getSortType().isCompatible(aPath.getSubject().getName())) {
				aStart = aPath.getSubject();
				aEnd = aPath.getObject();
			}
			else if (aPath.getSortType().isCompatible(aPath.getObject().getName())) {
				aStart = aPath.getObject();
				aEnd = aPath.getSubject();
			}
			else {
				throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
			}

			// Start nodes are the distinct start-variable values of the scan itself, since a
			// one-or-more path must take at least one predicate step.
			StartNodeIterator aStartNodes = startNodeIterator(theTranslator, theNode.getPath(), aStart, aContext, DISTINCT_VALUES);
			aPathStartIterator =
			 new PredicatePathStartIteratorProvider<>(theExecutionContext, aPath.getPredicate().getIndex(), aStartNodes,
			                                            aActiveGraph, aStart.equals(aPath.getSubject()));
		}
		// The path start is a constant
		else if (!aPath.getSubject().isConstant() || !aPath.getObject().isConstant()) {
			// Only one scan end is constant here, and the assertion requires it to be the path
			// start. The direction chooser named in the message is expected to have reversed the
			// path otherwise.
			assert aStart instanceof Constant : ChoosePathDirection.class
			                                            .getSimpleName() + " should have reversed the property " +
			                                    "path:\n" +
			                                    new ExplainRenderer()
					                                    .render(theNode, theExecutionContext.getPlan().getVarInfo());

			// ALL_VALUES acts as the all-contexts flag here, so the constant start is paired only
			// with the graphs in which it occurs.
			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, ALL_VALUES);
		}
		else {
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}

		ReachableNodeIterator aPathIterator = new PathOneOrMoreIteratorImpl<>(aPathStartIterator, theNode.getEvaluationInfo().distinguishedStartNodes());

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, theNode.getSortType(), aStart, aEnd.getName(), aContext);
	}

	/**
	 * Start nodes for zero-length-capable paths come from the start pattern without a distinct
	 * step. A start node is returned even when no edge leaves it, so a node outside the active
	 * graph would produce a wrong result unless it is filtered out.
	 */
	private static StartNodeIterator startNodeIteratorForZLP(ExecutionContext theExecutionContext,
	                                                         Function<PlanNode, Operator> theTranslator,
	                                                         PlanNode theStartPattern,
	                                                         QueryTerm theStartVar,
	                                                         QueryTerm theContext,
	                                                         QueryDataset.Scope theScope) {
		CachedActiveGraph aAG = theExecutionContext.getCachedActiveGraph();
		StartNodeIterator aStartNodes = startNodeIterator(theTranslator, theStartPattern, theStartVar,
		                                                  theContext, ALL_VALUES);

		if (!OptimizerUtil.matchesOnlyValidNodes(theStartPattern, theStartVar.getName(), theContext)) {
			// We might (we cannot be sure) end up matching nodes that don't belong to the graph in which case we have
			// to filter them out.
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Property path with an inlined start pattern "
				             +
				             "which may generate nodes outside of the active graph {}\n{}",
				             theContext == null ? "DEFAULT" : theContext,
				             new ExplainRenderer().render(theStartPattern, theExecutionContext.getPlan().getVarInfo())
				);
			}

			SkippingIterator<UnaryCount> aNodesInContexts =
					IndexUtils.nodesInContexts(theExecutionContext.getReader(),
                                             PlanUtil.getActiveGraph(theScope, theContext, aAG, theExecutionContext.getMappings()),
                                             theExecutionContext.getMonitor()
					);

			// A variable context makes each start node pair with every context in which it occurs.
			// Otherwise start nodes that do not occur in the active graph are only dropped.
			aStartNodes = theContext != null && !theContext.isConstant()
			              ? StartNodeIterator.withContexts(aStartNodes, aNodesInContexts)
			              : StartNodeIterator.filtered(aStartNodes, aNodesInContexts);
		}
		return aStartNodes;
	}

	/**
	 * For one-or-more paths, start nodes are not filtered by graph membership, since every result
	 * needs at least one matching edge. Contexts are only attached when the context is a variable
	 * that the start pattern does not bind.
	 */
	private static StartNodeIterator startNodeIteratorForPlusPaths(ExecutionContext theExecutionContext,
	                                                               Function<PlanNode, Operator> theTranslator,
	                                                               PlanNode theStartPattern,
	                                                               QueryTerm theStartVar,
	                                                               QueryTerm theContext,
	                                                               QueryDataset.Scope theScope) {
		StartNodeIterator aStartNodes = startNodeIterator(theTranslator, theStartPattern, theStartVar,
		                                                  theContext, ALL_VALUES);

		if (Expressions.isVariable(theContext) &&
		    !theStartPattern.getAssuredVars().contains(theContext.getName())) {
			// The start pattern doesn't bind the context, so attach the contexts in which each start node occurs
			SkippingIterator<UnaryCount> aNodesInContexts =
					IndexUtils.nodesInContexts(theExecutionContext.getReader(),
                                             PlanUtil.getActiveGraph(theScope, theContext, theExecutionContext.getCachedActiveGraph(), theExecutionContext.getMappings()),
                                             theExecutionContext.getMonitor()
					);


			aStartNodes = StartNodeIterator.withContexts(aStartNodes, aNodesInContexts);
		}
		return aStartNodes;
	}


	/**
	 * Handles zero-or-one and zero-or-more over a single predicate. Only an unbounded maximum or a
	 * maximum of 1 is accepted, so a maximum of 2 fails the precondition with an
	 * IllegalArgumentException.
	 */
	private static PropertyPathOperator forPredicateZeroOrMore(ExecutionContext theExecutionContext,
	                                                      Function<PlanNode, Operator> theTranslator,
	                                                      PropertyPathPlanNode theNode) {
		Preconditions.checkArgument(theNode.getMaxLength() < 0 || theNode.getMaxLength() == 1,
		              "Property paths with max length of " + theNode.getMaxLength() + " aren't supported");

		// This is a ?s p* ?o query or a ?s p* <s> query. We expect the column sorted by one of the vars.
		QueryTerm aStart = PlanNodes.getPathStart(theNode);
		QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		final QueryTerm aContext = theNode.getContext();
		final ScanNode aPath = (ScanNode) theNode.getPath();
		final PlanNode aPathStarts = theNode.getEvaluationInfo().getPathStartNodes();
		QuadContexts aActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(), aContext, theExecutionContext.getCachedActiveGraph(), theExecutionContext.getMappings());

		PathStartIteratorProvider aPathStartIterator;
		if (aPathStarts != null) {
			assert aStart.isVariable();
			assert aPathStarts.getAssuredVars().contains(aStart.getName());
			aPathStartIterator =
					new PredicatePathStartIteratorProvider<>(
							theExecutionContext, aPath.getPredicate().getIndex(),
							startNodeIteratorForZLP(theExecutionContext, theTranslator, aPathStarts,
                                              aStart, aContext, theNode.getScope()),
							aActiveGraph, aStart == theNode.getPathStart());
		} else if (aPath.getSubject().isVariable() && aPath.getObject().isVariable()) {
			assert aPath.getSortType().isCompatible(aStart
					                                        .getName()) : "Property path should have been reversed during optimization";

			if (aPath.getSortType().isCompatible(aPath.getSubject().getName())) {
				aStart = aPath.getSubject();
				aEnd = aPath.getObject();
			}
			else if (aPath.getSortType().isCompatible(aPath.getObject().getName())) {
				aStart = aPath.getObject();
				aEnd = aPath.getSubject();
			}

			StartNodeIterator aStartNodes = allNodes(theExecutionContext, aContext, aActiveGraph,
                                               theNode.getFilteredValues());
			aPathStartIterator = new PredicatePathStartIteratorProvider<>(theExecutionContext, aPath.getPredicate().getIndex(), aStartNodes,
			                                            aActiveGraph, aStart.equals(aPath.getSubject()));
		}
		// The path start is a constant
		else if (!aPath.getSubject().isConstant() || !aPath.getObject().isConstant()) {
			assert aStart instanceof Constant : ChoosePathDirection.class
					                                    .getSimpleName() + " should have reversed the property " +
			                                    "path";


			// The evaluation info decides whether the constant start is paired with every graph or
			// only with the graphs that contain it.
			aPathStartIterator =
					constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, theNode.getEvaluationInfo().useAllGraphsForZeroLengthPaths());
		}
		else {
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}


		// A maximum of 1 gives zero-or-one, and the precondition above leaves only the unbounded
		// case otherwise.
		ReachableNodeIterator aPathIterator = theNode.getMaxLength() == 1
		                         ? new PathZeroOrOneIteratorImpl<>(aPathStartIterator)
		                         : new PathZeroOrMoreIteratorImpl<>(aPathStartIterator, theNode.getEvaluationInfo().distinguishedStartNodes());

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, theNode.getSortType(), aStart, aEnd.getName(), aContext);
	}

	/**
	 * Without a context the constant start is yielded once with context 0. With a context, it is
	 * yielded once for each selected graph. The direction flag is true when the constant sits in
	 * the scan's subject position.
	 */
	private static PathStartIteratorProvider constant(final ExecutionContext theExecutionContext,
	                                                  final Constant theStart,
	                                                  final QueryTerm theContext,
	                                                  final ScanNode theScan,
	                                                  final QuadContexts theActiveGraph,
	                                                  final boolean theAllContexts) {
		StartNodeIterator aStarts = theContext == null
		                          ? StartNodeIterator
				                           .singleton(theStart.getIndex(), 0L)
		                          : new ConstantStartNodeIterator(theExecutionContext.getReader(), theStart.getIndex(), theActiveGraph, theAllContexts,
		                                                          theExecutionContext.getMonitor());

		return  new PredicatePathStartIteratorProvider<>(theExecutionContext, theScan.getPredicate().getIndex(), aStarts,
		                                                 theActiveGraph, theStart.equals(theScan.getSubject()));
	}

	/**
	 * Lists the distinct nodes of the active graph through the index, optionally limited to the
	 * IRIs in theFilteredStarNodes. The two functions convert between a UnaryCount and its node
	 * value in each direction, and the flag tells the iterator whether contexts are tracked.
	 */
	private static StartNodeIterator allNodes(final ExecutionContext theExecContext, final QueryTerm theContext,
	                                          final QuadContexts theActiveGraph,
	                                          final LongSet theFilteredStarNodes) {
		LongPredicate aFilter = theFilteredStarNodes == null ? null
		                                     : IndexUtils.getIRIFilter(theExecContext.getMappings(),
		                                                               theFilteredStarNodes);

		final SkippingIterator<UnaryCount> aNodesInContexts =
				IndexUtils.nodes(theExecContext.getReader(), theActiveGraph, aFilter,
				                 theContext, theExecContext.getMonitor());

		return StartNodeIterator.fromElements(aNodesInContexts, UnaryCount::getX,
		                                      n -> UnaryCounts.create(n, 0L), theContext != null);
	}

	/**
	 * Wraps the node in a standalone Plan over the cached query dataset. It picks the pipeline
	 * matching the plan's profile and runs it in an execution context copied for that plan.
	 */
	private static OptimizationResult optimize(PlanNode thePathNode,
	                                           PlanVarInfo thePlanVarInfo,
	                                           ExecutionContext theExecContext,
	                                           Rewriting theRewrite) {
		Plan aPlan = Plan.create(thePathNode, theExecContext.getCachedActiveGraph().getQueryDataset(), thePlanVarInfo);

		PlanProfile aProfile = PlanProfileChecker.getPlanProfile(thePathNode, theExecContext.getConnection());
		OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline.forProfile(aProfile);

		if (theRewrite != Rewriting.No) {
			theExecContext.getConnection().optimize(aBuilder);
		}

		return aBuilder.build().execute(aPlan, OptimizationContext.create(theExecContext.copyFor(aPlan)));
	}

	/**
	 * Logs a plan with costs and sort types if debug logging is enabled.
	 * 
	 * @param theNode the node
	 * @param theInfo plan info for node
	 * @param thePrefix log message prefix
	 */
	private static void log(PlanNode theNode, Supplier<PlanVarInfo> theInfo, String thePrefix) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(thePrefix + "\n{}", new ExplainRenderer().render(theNode, theInfo.get()));
		}
	}

	/**
	 * Produces neighbours for a general subpath. The first request builds and optimizes a copy of
	 * the subpath with the start, and if needed the context, replaced by marker constants. Every
	 * later request rewrites that same optimized plan from those first values to the new ones and
	 * translates the result.
	 */
	private static class GeneralAdjacentNodeIteratorProvider implements AdjacentNodeIteratorProvider {
		final ExecutionContext mExecContext;
		private final PlanNode mPath;
		/**
		 * Stays null until the first request and is never rebuilt afterwards. A null value is how
		 * getIteratorOverAdjacentNodes recognizes the first call.
		 */
		PlanNode mNeighborsNode;
		PlanVarInfo mNeighborsVarInfo;
		final QueryTerm mStartVar;
		final int mEndVar;
		final QueryTerm mContext;
		final CachedActiveGraph mActiveGraph;
		/**
		 * The start and context values baked into mNeighborsNode. Later replacements always go
		 * from these values, because the stored plan keeps them.
		 */
		long mFirstStart;
		long mFirstContext;

		GeneralAdjacentNodeIteratorProvider(final ExecutionContext theExecContext, final PlanNode thePath,
		                                    final QueryDataset theDataset,
		                                    final QueryTerm theStartVar, final int theEndVar,
		                                    final QueryTerm theContext) {
			// Auxiliary operators run on a derived context that uses the legacy executor and has
			// no memory context.
			mExecContext = setupExecutionContext(theExecContext);
			mPath = thePath;
			mStartVar = theStartVar;
			mEndVar = theEndVar;
			mContext = theContext;
			mActiveGraph = CachedActiveGraph.of(theDataset);
		}


		@Override
		public CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext) {
			// Cancellation is checked on entry and again before each translation, since the
			// optimization on the first call can be expensive.
			mExecContext.getMonitor().throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);

			Operator aNeighborsOp;
			if (mNeighborsNode == null) {
				// If it is the first time we are asked for neighbors we need to basically copy the path with the start node
				log(mPath, () -> PlanVarInfo.create(mPath), "Original path");

				PlanNodeVarReplacer aReplacer = new StartEndTermReplacer();
				mFirstStart = theStart;
				mFirstContext = theContext;

				// createStartConstant runs before optimize(), which matters for the parameterizing
				// subclass: it records the start marker that its optimize() later looks for in
				// scans.
				aReplacer.term(mStartVar, createStartConstant(theStart));
				// The context is fixed only for a variable context and a concrete context value. A
				// wildcard context leaves the context variable open in the plan.
				if (mContext != null && mContext.isVariable() && !ID.isWildcard(theContext)) {
					aReplacer.term(mContext, createContextConstant(theContext));
				}

				// Logical scopes are collapsed before replacement, so the substituted constants
				// reach the scans inside.
				mNeighborsNode = aReplacer.replace(ScopeCollapse.collapseLogical(mPath));
				mNeighborsVarInfo = PlanVarInfo.create(mNeighborsNode, mEndVar);
				OptimizationResult aOptimizationResult = optimize(mNeighborsNode, mNeighborsVarInfo, mExecContext);
				// The optimized plan replaces the unoptimized copy in mNeighborsNode, so later
				// requests start from the optimized form.
				PlanNode aNextNeighborsNode = mNeighborsNode = aOptimizationResult.getPlanNode();
				mNeighborsVarInfo = aOptimizationResult.getVarInfo();


				assert mNeighborsNode.getType() == PlanNodeType.Empty || mNeighborsNode.getAssuredVars()
						.contains(mEndVar) : "path node must always bind the end variable";
				log(aNextNeighborsNode, () -> mNeighborsVarInfo, "Optimized node for neighbors");

				mExecContext.getMonitor().throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);

				aNeighborsOp = translate(aNextNeighborsNode);
			}
			else {
				mExecContext.getMonitor().throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);

				// Reuse the optimized node, replacing the start and context constants
				aNeighborsOp = replaceAndTranslate(mNeighborsNode, theStart, theContext);
			}


			// The iterator returns the end variable of each solution, and closing it closes the
			// operator.
			return new OpBasedIterator(aNeighborsOp, mEndVar);
		}

		MarkerConstant createContextConstant(long context) {
			// Context markers use the MarkerContextConstant subclass, so the special context
			// indexes resolve through its getValue().
			return new PathConstantReplacer.MarkerContextConstant(context, mExecContext.getMappings());
		}

		MarkerConstant createStartConstant(long start) {
			return new MarkerConstant(mStartVar.getName(), start, mExecContext.getMappings());
		}

		/**
		 * Each translation gets a fresh single-tracker context built from the plan, with the
		 * legacy executor, no memory context and an empty metric collector.
		 */
		Operator translate(PlanNode root) {
			return SingleTrackerExecutionContext.create(
					mExecContext.toBuilder()
								.set(DrasatorConfiguration.QUERY_EXECUTOR, QueryExecutors.LEGACY)
								.plan(Plan.create(root, mActiveGraph.getQueryDataset(), mNeighborsVarInfo))
								// No memory context for these auxiliary operators
								.memoryContext(null)
								.build(),
					MemoryMetricCollector.EMPTY).translate();
		}

		/**
		 * For example, with a first start of 17 and a next start of 42, every marker constant with
		 * index 17 becomes one with index 42. The context is swapped the same way, but only when
		 * the two context values differ.
		 */
		Operator replaceAndTranslate(PlanNode root, long nextStart, long nextContext) {
			PlanNode replaced = TransformingPlanNodeVisitor.transform(root, new PathConstantReplacer(mFirstStart, nextStart, mFirstContext, nextContext, mExecContext.getMappings()));
			log(replaced, () -> mNeighborsVarInfo, "Replaced node for neighbors");
			return translate(replaced);
		}

		OptimizationResult optimize(PlanNode root, PlanVarInfo varInfo, ExecutionContext cxt) {
			// Neighbour plans are optimized without connection rewrites.
			return RecursiveOperators.optimize(root, varInfo, cxt, Rewriting.No);
		}
	}

	/**
	 * An adjacent node provider that keeps a reference to a translated operator and replaces the start constant on next requests.
	 */
	private static final class OptimizedAdjacentNodeIteratorProvider extends GeneralAdjacentNodeIteratorProvider {
		/**
		 * The last translated operator. translate() closes the previous one when a new one
		 * replaces it, and close() releases whatever remains.
		 */
		private Operator mReusableOp;
		/**
		 * The marker constants currently inside mReusableOp. The overrides of createStartConstant
		 * and createContextConstant update them whenever a new marker is made.
		 */
		private MarkerConstant mLastStart = null;
		private MarkerConstant mLastContext = null;

		public OptimizedAdjacentNodeIteratorProvider(ExecutionContext theExecContext, PlanNode thePath, QueryDataset theDataset, QueryTerm theStartVar, int theEndVar, QueryTerm theContext) {
			super(theExecContext, thePath, theDataset, theStartVar, theEndVar, theContext);
		}

		@Override
		MarkerConstant createContextConstant(long context) {
			return (mLastContext = super.createContextConstant(context));
		}

		@Override
		MarkerConstant createStartConstant(long start) {
			return mLastStart = super.createStartConstant(start);
		}

		@Override
		Operator translate(PlanNode root) {
			// The old operator is closed only after the new one is built.
			Operator previousOp = mReusableOp;
			mReusableOp = super.translate(root);
			AutoCloser.close(previousOp);

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Using optimized adjacent node iterator for the following path expression:{}{}", System
						.lineSeparator(), new ExplainRenderer().render(root, mNeighborsVarInfo));
			}

			return mReusableOp;
		}

		@Override
		Operator replaceAndTranslate(PlanNode root, long nextStart, long nextContext) {
			if (mReusableOp == null) {
				return super.replaceAndTranslate(root, nextStart, nextContext);
			} else {
				// Java evaluates the arguments left to right, so mLastStart is read as the marker
				// to replace before createStartConstant(nextStart) moves it to the new marker. The
				// same holds for the context. The context is remapped only when one was tracked
				// and its value changes.
				OperatorConstantReplacer replacer = new ConstantReplacementVisitor(mExecContext.getMappings());
				replacer.map(mLastStart, createStartConstant(nextStart).getIndex());
				if (mLastContext != null && mLastContext.getIndex() != nextContext)
					replacer.map(mLastContext, createContextConstant(nextContext).getIndex());

				Operator previousOp = mReusableOp;
				mReusableOp = replacer.replace(previousOp);
				// A null result means the operator could not be patched in place. The old operator
				// is then closed, and the plan is rewritten and translated in full, which also
				// stores the new operator.
				if (mReusableOp != null) {
					return mReusableOp;
				}
				else {
					previousOp.close();
					return super.replaceAndTranslate(root, nextStart, nextContext);
				}
			}
		}

		@Override
		OptimizationResult optimize(PlanNode root, PlanVarInfo varInfo, ExecutionContext cxt) {
			// After the normal optimization, each scan that holds the current start marker in
			// subject, predicate or object position, checked in that order, becomes a
			// parameterized scan on that field. Other scans are kept as they are.
			OptimizationResult
					optimized = super.optimize(root, varInfo, cxt);

			PlanNode paramRoot = TransformingPlanNodeVisitor.transform(
					optimized.getPlanNode(),
					new TransformingPlanNodeVisitor() {
						@Override
						protected PlanNode transform(ScanNode scan) {
							return OptimizedAdjacentNodeIteratorProvider.this.parameterize(scan);
						}
					});

			return new OptimizationResult(paramRoot,
			                              optimized.getVarInfo(),
			                              optimized.getDataset(),
			                              optimized.getReuseFunction()
			);
		}

		private ScanNode parameterize(ScanNode scan) {
			IndexOrder.Field paramField = null;
			if (scan.getSubject().equals(mLastStart)) {
				paramField = IndexOrder.Field.S;
			}
			else if (scan.getPredicate().equals(mLastStart)) {
				paramField = IndexOrder.Field.P;
			}
			else if (scan.getObject().equals(mLastStart)) {
				paramField = IndexOrder.Field.O;
			}

			return paramField != null ? PlanNodes.parameterized(scan, paramField) : scan;
		}

		@Override
		public CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext) {
			// The adjacent-node iterator is made uncloseable because its operator is the shared
			// mReusableOp. Closing it at the end of one node's neighbours would break the next
			// request, so the provider's close() releases the operator instead.
			return LongIterators.uncloseable(super.getIteratorOverAdjacentNodes(theStart, theContext));
		}

		@Override
		public void close() {
			AutoCloser.close(mReusableOp);
		}
	}

	/**
	 * Yields the same constant start once for each context, either every graph of the active graph
	 * or only those that contain the node. getCurrentContext reports the context of the last value
	 * returned.
	 */
	private static class ConstantStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {
		/**
		 * Holds this value before the first element, after the end and after a reset.
		 */
		private long mCurrentContext = -3L;
		private final long mStart;
		private final com.selrobex.common.collect.SkippingLongIterator mContexts;

		ConstantStartNodeIterator(IndexReader theReader, long theStart, QuadContexts theNamedGraphs,
		                          boolean theAllContexts, CancelCheck theCancelCheck) {
			mStart = theStart;

		 // With theAllContexts every context of the active graph is listed. Otherwise only the
		 // contexts in which the start node occurs are listed.
		 mContexts = theAllContexts ? IndexUtils.getContexts(theReader, theNamedGraphs, theCancelCheck)
		                       : IndexUtils.contextsForNode(theReader, theStart, theNamedGraphs, theCancelCheck);

		}

		/**
		 * No operator backs this iterator.
		 */
		@Override
		public Operator getOperator() {
			return null;
		}

		@Override
		public long getCurrentContext() {
			return mCurrentContext;
		}

		/**
		 * Skipping is not supported by position, so any skip ends the iteration.
		 */
		@Override
		public long computeSkipTo(final long theValue) {
			return endOfData();
		}

		@Override
		protected long computeNext() {
			if (mContexts.hasNext()) {
				mCurrentContext = mContexts.next();
				return mStart;
			}
			else {
				mCurrentContext = -3L;
				return endOfData();
			}
		}

		@Override
		protected void performReset() {
			mCurrentContext = -3L;
			mContexts.reset();
		}

		@Override
		public void close() {
			mContexts.close();
		}
	}

	/**
	 * Turns an operator's solutions into the values of one variable. Reset and close go straight
	 * to the operator.
	 */
	private static class OpBasedIterator extends AbstractLongIterator implements Closeable {

		final Operator mOperator;

		final int mVar;

		OpBasedIterator(Operator theOperator, int theVar) {
			mOperator = theOperator;
			mVar = theVar;
		}

		@Override
		public void close() {
			mOperator.close();
		}

		@Override
		protected long computeNext() {
			if (mOperator.hasNext()) {
				Solution aNext = mOperator.next();
				return aNext.get(mVar);
			}
			else {
				return endOfData();
			}
		}

		@Override
		protected void performReset() {
			mOperator.reset();
		}
	}

	/**
	 * Combines start-node iteration with neighbour lookup in one object for the reachable-node
	 * iterators. Start values, skipping, reset and the current context all come from the start
	 * iterator, and neighbour requests go to the provider.
	 */
	private static class PathStartIteratorProviderImpl extends AbstractSkippingLongIterator
			implements PathStartIteratorProvider {

		private final AdjacentNodeIteratorProvider mNeighborsProvider;

		private final StartNodeIterator mStartNodes;

		PathStartIteratorProviderImpl(StartNodeIterator theStartNodeProvider,
		                              AdjacentNodeIteratorProvider theNeighborsProvider) {
			mNeighborsProvider = theNeighborsProvider;
			mStartNodes = theStartNodeProvider;
		}

		@Override
		public Operator getOperator() {
			return mStartNodes.getOperator();
		}

		@Override
		protected void performReset() {
			mStartNodes.reset();
		}

		@Override
		public long computeSkipTo(final long theTarget) throws OperatorException {
			// If the start iterator can skip to the target, the value it lands on is returned.
			// Otherwise the iteration ends.
			return mStartNodes.skipTo(theTarget) ? mStartNodes.next() : endOfData();
		}

		@Override
		protected long computeNext() {
			return mStartNodes.hasNext() ? mStartNodes.next() : endOfData();
		}

		@Override
		public CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext) {
			return mNeighborsProvider.getIteratorOverAdjacentNodes(theStart, theContext);
		}

		@Override
		public void close() throws OperatorException {
			// Closing releases both the start iterator and the neighbour provider, along with any
			// reused operator it holds.
			AutoCloser.close(mStartNodes, mNeighborsProvider);
		}

		@Override
		public long getCurrentContext() {
			return mStartNodes.getCurrentContext();
		}
	}

	/**
	 * A plan node visitor that replaces the marker constants of the path start and context by new values.
	 *
	 * Constants are replaced in scans, property paths and reasoning nodes, and in the expressions of bind and
	 * filter nodes.
	 */
	static final class PathConstantReplacer extends TransformingPlanNodeVisitor {

		private final long mOldStart;

		private final long mNewStart;

		private final long mOldContext;

		private final long mNewContext;

		private final MappingDictionary mDictionary;

		private final ExpressionReplacer mExprReplacer;

		/**
		 * Creates a new {@link PathConstantReplacer}.
		 *
		 * @param theOldStart start IRI code to replace
		 * @param theNewStart start IRI code replacing <code>theOldStart</code>
		 * @param theDictionary the dictionary
		 */
		PathConstantReplacer(long theOldStart, long theNewStart, MappingDictionary theDictionary) {
			// Both contexts are the same value, so the context-replacement branches, which need
			// old and new to differ, never fire, and only the start is replaced.
			this(theOldStart, theNewStart, -3L, -3L, theDictionary);
		}

		/**
		 * Creates a new {@link PathConstantReplacer}.
		 *
		 * @param theOldStart start IRI code to replace
		 * @param theNewStart start IRI code replacing <code>theOldStart</code>
		 * @param theOldContext context to replace
		 * @param theNewContext context to replace <code>theOldContext</code>
		 * @param theDictionary the dictionary
		 */
		PathConstantReplacer(long theOldStart, long theNewStart, long theOldContext, long theNewContext, MappingDictionary theDictionary) {
			mOldStart = theOldStart;
			mNewStart = theNewStart;
			mOldContext = theOldContext;
			mNewContext = theNewContext;
			mDictionary = theDictionary;
			mExprReplacer = new ExpressionReplacer();
		}

		@Override
		protected PlanNode transform(FilterPlanNode theNode) {
			// The argument subtree is transformed recursively, and marker constants in the filter
			// expression are replaced through mExprReplacer on the constraint's copy.
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .constraint(Expressions.apply(theNode.getConstraint().copy(), mExprReplacer)).build();
		}

		@Override
		protected PlanNode transform(BindPlanNode theNode) {
			ImmutableMap.Builder<Integer, Expression> aNewBindingsBuilder = ImmutableMap.builder();
			// Each binding expression gets the same marker replacement, and the variable keys keep
			// their order in the rebuilt map.
			theNode.getBindings().forEach((k, v) -> aNewBindingsBuilder.put(k, Expressions.apply(v.copy(), mExprReplacer)));

			return theNode.toBuilder().arg(transform(theNode.getArg(), this)).bindAll(aNewBindingsBuilder.build()).build();
		}

		@Override
		protected PlanNode transform(final ScanNode theNode) {
			final SortType sortType = theNode.getSortType();

			// All four scan positions go through replace(). A missing context stays null.
			return theNode.toBuilder()
			              .subject(replace(theNode.getSubject()))
			              .predicate(replace(theNode.getPredicate()))
			              .object(replace(theNode.getObject()))
			              .context(theNode.getContext() == null ? null : replace(theNode.getContext()))
			              .sortType(sortType) // SortTypes do not change when replacing var with nodes so no need
			              // to call PlanUtil.adjustSortType
			              .build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
			PlanNode aStartNode = aEvalInfo.getPathStartNodes();

			// The subpath and the optional start pattern are transformed recursively, so markers
			// nested in either are replaced too. A null context passes through replace()
			// unchanged.
			return theNode.toBuilder()
			              .path(transform(theNode.getPath(), this))
			              .pathStart(replace(theNode.getPathStart()))
			              .pathEnd(replace(theNode.getPathEnd()))
			              .context(replace(theNode.getContext()))
			              .evaluationInfo(aStartNode == null
			                              ? aEvalInfo
			                              : aEvalInfo.toBuilder()
			                                         .startPattern(transform(aStartNode, this))
			                                         .build())
			              .build();
		}

		@Override
		protected PlanNode transform(ReasoningPlanNode theNode) {
			ReasoningNodeBuilder aBuilder = theNode.toBuilder();
			// unaryVisit handles the child node before the reasoning terms are replaced.
			unaryVisit(theNode, aBuilder);

			return aBuilder.terms(Lists.transform(theNode.getTerms(), this::replace))
			               .build();
		}


		/**
		 * The start rule is checked first, so a marker matching both the old start and the old
		 * context becomes a start marker. For example, MarkerConstant(var 5, index 17) with old
		 * start 17 and new start 42 becomes MarkerConstant(var 5, index 42), and the variable name
		 * is kept. Non-marker terms are returned unchanged.
		 */
		private QueryTerm replace(QueryTerm theTerm) {
			if ((theTerm instanceof MarkerConstant) && theTerm.getIndex() == mOldStart) {
				return new MarkerConstant(((MarkerConstant) theTerm).getVarName(), mNewStart, mDictionary);
			}
			else if ((mNewContext != mOldContext) && theTerm instanceof MarkerConstant && theTerm.getIndex() == mOldContext) {
					return new MarkerContextConstant(mNewContext, mDictionary);
			}
			return theTerm;
		}

		/**
		 * Applies the same two rules inside expressions, swapping the matching constant in its
		 * parent through replaceArg.
		 */
		private final class ExpressionReplacer extends ParentAwareExpressionVisitor {
			@Override
			public void visit(Constant theConstant) {
				if (theConstant instanceof MarkerConstant && theConstant.getIndex() == mOldStart) {
					getParent().replaceArg(theConstant,
					                       new MarkerConstant(((MarkerConstant) theConstant).getVarName(), mNewStart,
					                                          mDictionary));
				}
				else if ((mNewContext != mOldContext) && theConstant instanceof MarkerConstant && theConstant.getIndex() == mOldContext) {
					getParent().replaceArg(theConstant, new MarkerContextConstant(mNewContext, mDictionary));
				}
			}
		}

		/**
		 * A marker for the path context, using variable name -1. Index -2 evaluates to
		 * Contexts.ALL and index -1 to Contexts.DEFAULT, while any other index uses the ordinary
		 * constant value.
		 */
		static class MarkerContextConstant extends MarkerConstant {
			final ValueOrError DEFAULT = ValueOrError.General.of(Contexts.DEFAULT);
			final ValueOrError ALL = ValueOrError.General.of(Contexts.ALL);

			MarkerContextConstant(long theIndex, MappingDictionary theDictionary) {
				super(-1, theIndex, theDictionary);
			}

			@Override
			public ValueOrError getValue() {
				switch ((int) getIndex()) {
					case -2:
						return ALL;
					case -1:
						return DEFAULT;
					default:
						return super.getValue();
				}
			}

			@Override
			public Constant copy() {
				// Returns the same instance, so copying an expression keeps the context marker.
				return this;
			}
		}
	}

	/**
	 * A var replacer that replaces the terms of scans without inserting bind nodes.
	 */
	private static final class StartEndTermReplacer extends PlanNodeVarReplacer {
		/**
		 * Replaced variables become constants directly in the scans, with no Bind nodes inserted
		 * above them.
		 */
		StartEndTermReplacer() {
			insertBind(false);
		}

		/**
		 * Only subject, object and context are replaced, and the predicate is left as it is. If no
		 * term changes, the original scan instance is returned, otherwise the sort type is dropped
		 * when shouldResetSortType reports that it no longer holds.
		 */
		@Override
		protected ScanNode transform(final ScanNode scan) {
			final SortType sort = scan.getSortType();
			final QueryTerm subj = replaceTerm(scan.getSubject());
			final QueryTerm obj = replaceTerm(scan.getObject());
			final QueryTerm cxt = replaceTerm(scan.getContext());

			if (subj == scan.getSubject() && obj == scan.getObject() && cxt == scan.getContext()) {
				return scan;
			}

			return scan.toBuilder()
					.subject(subj)
					.object(obj)
					.context(cxt)
					.scope(scan.getScope())
					.sortType(shouldResetSortType(scan) ? null : sort)
					.build();

		}
	}

	/**
	 * Derives the context used by the neighbour providers: the legacy query executor and no memory
	 * context, with everything else copied from the caller's context.
	 */
	static ExecutionContext setupExecutionContext(ExecutionContext execCxt) {
		return execCxt.toBuilder()
		              .set(DrasatorConfiguration.QUERY_EXECUTOR, QueryExecutors.LEGACY)
		              .memoryContext(null)
		              .build();
	}
}
