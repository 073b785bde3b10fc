package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.PathSerializationContext;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.MemoryMetricCollector;
import com.selrobex.drasator.plan.eval.SingleTrackerExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.PathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ValuesRewriter;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.paths.StartNodeIterator;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Base for {@link PathOperator} implementations.
 */
abstract class AbstractPathOp<S extends AbstractPathSearch> extends AbstractOperator implements PathOperator {

    /**
     * The logger is keyed to the PathOperator interface, so every path operator subclass logs
     * under one category.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(PathOperator.class);

    /**
     * The name is taken from a ValuesRewriter instance, so it matches the names that the pipeline
     * filter compares against theOptimizer.name().
     */
    private static final String VALUES_REWRITER_NAME = new ValuesRewriter().name();

    /** ID of the constant optimizer */
    private static final String CONSTANT_OPTIMIZER_NAME = "constants";

    /** Factory for mapping path variables to start nodes */
    final PathInfoMap.PathInfoMapFactory mPathInfoMapFactory;

    /** Factory for creating queues for storing longs in path searching operators */
    final Supplier<LongFIFOQueue> mQueueFactory;

    /** Iterator over start nodes */
    final StartNodeIterator mPathStarts;

    /** Id of the current start node */
    long mCurrentPathStart = -3L;

    /** ID of path variable */
    int mPathVar;

    /** ID of start variable */
    int mStartVar;

    /** ID of end variable */
    int mEndVar;

    /** Predicate used to check whether the given node is a valid end for a path from the given start */
    final PathEndPredicate mEndPredicate;

    /** Whether to return shortest path or all paths */
    final boolean mOnlyShortest;

    /** Whether we merge in cycles */
    final boolean mCyclic;

    /** Whether the operator will return the path in reversed form */
    final boolean mReversed;

    /** Active graph cache. */
    CachedActiveGraph mCachedActiveGraph;

    /** Original path expression */
    PlanNode mPath;

    /** Optimized path expression */
    PlanNode mOptimizedPath;

    /** Var info for the optimized plan */
    PlanVarInfo mVarInfo;

    /** The translation of the point-to expression to an operator. */
    DelegatingOperator mNeighborsOperator = null;

    /** The last start constant of {@link #mNeighborsOperator}. */
    long mStartConstant = -3L;

    /** Iterator of found paths on current outgoing edge */
    CloseableIterator<Solution[]> mFoundPaths = CloseableIterator.empty();

    /** Max length of paths */
    final int mMaxLength;

    /** Search functionality to use */
    S mSearch;

    /** Solution to return */
    LazySolution mSolution;

    /** Path serialization context key. */
    final int mPathSerializationCxtKey;

    /**
     * Create a new operator for paths
     *
     * @param theExecCxt
     * @param thePathNode
     * @param theVarInfo
     * @param thePathStartNodes
     * @param thePathEndPredicate
     * @param theSequenceProvider
     */
    AbstractPathOp(final ExecutionContext theExecCxt,
                   final PathPlanNode thePathNode,
                   final PlanVarInfo theVarInfo,
                   final StartNodeIterator thePathStartNodes,
                   final PathEndPredicate thePathEndPredicate,
                   final QueryDataset theQueryDataset,
                   final SolutionSequenceProvider theSequenceProvider,
                   final MemoryOptions theMemoryOptions) {
        // The parent receives the context returned by RecursiveOperators.setupExecutionContext.
        // The rest of the constructor still reads the context that was passed in.
        super(RecursiveOperators.setupExecutionContext(theExecCxt), thePathNode.getSortType());

        mPath = thePathNode.getPath();
        mVarInfo = theVarInfo;
        mPathVar = thePathNode.getPathVariable().getName();
        mStartVar = thePathNode.getPathStart().getVariable();
        mEndVar = thePathNode.getPathEnd().getVariable();
        mOnlyShortest = thePathNode.isShortest();
        mReversed = thePathNode.isReversed();

        mPathStarts = thePathStartNodes;
        mEndPredicate = thePathEndPredicate;
        // A negative maximum length means unbounded. For example, -1 becomes Integer.MAX_VALUE, so
        // length checks never need a special case.
        mMaxLength = thePathNode.getMaxLength() < 0 ? Integer.MAX_VALUE : thePathNode.getMaxLength();
        mCyclic = thePathNode.isCyclic();

        mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);

        final SolutionFactory<?> factory = theExecCxt.getSolutionFactory(mayGenerateLazyValues());
        // The path value is stored as a PathLiteral through LazySolution.setValue, so any other
        // factory is rejected here. mayGenerateLazyValues always returns Always, and that result
        // is passed to the factory.
        Preconditions.checkArgument(factory instanceof LazySolutionFactory, "Path operators must use solutions with support for lazy values");
        // This single solution holds only the path, start and end variables.
        mSolution = ((LazySolutionFactory) factory).variables(ImmutableSet.of(mPathVar, mStartVar, mEndVar)).newSolution();

        // Every PathLiteral produced by storePath carries this key.
        mPathSerializationCxtKey = createPathSerializationContext(thePathNode, theExecCxt);

        // One tracker, registered as a canceller, is shared by the path info maps and the queues,
        // so both count against the same memory accounting.
        final OperationTracker tracker = addCanceller(theExecCxt.registerMemoryTracker(this));
        mPathInfoMapFactory = theSequenceProvider.getPathInfoMapFactory(thePathNode.getPath().getAllVars(), theExecCxt.getSolutionFactory(), theMemoryOptions, tracker);
        mQueueFactory = theSequenceProvider.getLongFIFOQueueFactory(theMemoryOptions, tracker);

        if (LOGGER.isTraceEnabled()) {
            trace(mPath, "Original path expression");
        }
    }

    /**
     * Create a path serialization context.
     *
     * @param pathNode the path plan node
     * @param execCxt the execution context
     * @return the serialization context key
     */
    private int createPathSerializationContext(PathPlanNode pathNode, ExecutionContext execCxt) {
        QueryMappingDictionary mappings = execCxt.getMappings();
        boolean reversed = pathNode.isReversed();
        // When the path is reversed, the end variable goes into the start slot and the start
        // variable into the end slot. This matches computeNext, which reverses each PathLiteral
        // before returning it.
        PathSerializationContext cxt = new PathSerializationContext(
                reversed ? pathNode.getPathEnd().getVariable() : pathNode.getPathStart().getVariable(),
                reversed ? pathNode.getPathStart().getVariable() : pathNode.getPathEnd().getVariable(),
                execCxt.getSolutionFactory().variables(pathNode.getPath().getAllVars()));
        return mappings.registerPathSerializationContext(cxt);
    }

    /**
     * Store the path in solution {@code solution}.
     *
     * @param solution the solution to place the path in
     * @param path the path
     * @return the updated solution
     */
    Solution storePath(LazySolution solution, Solution[] path) {
        // Each call overwrites the path variable in the same solution object that the caller
        // passes in.
        solution.setValue(mPathVar, new PathLiteral(path, mStartVar, mEndVar, mPathSerializationCxtKey), mExecutionContext.getMappings());
        return solution;
    }

    /**
     * Create the optimization pipeline.
     * Simple path expressions are optimized minimally regardless of the specified optimization level.
     * For other path expressions the values rewriter is always disabled, and the constant optimizer is
     * disabled as well if the start variable appears in a filter or join constraint of the path.
     */
    private OptimizationPipeline.OptimizationPipelineBuilder createPipelineBuilder() {
        PlanProfile aViaProfile = PlanProfileChecker.getPlanProfile(mPath, mExecutionContext.getConnection());

        // Simple paths return the minimal pipeline right away, and the start-variable scan below
        // is skipped.
        if (aViaProfile == PlanProfile.SIMPLE) {
            return OptimizationPipeline._minimal();
        }

        // check whether the start node appears in constraints or filters
        final MutableBoolean startInFilter = new MutableBoolean(false);
        // The traversal is cancelled as soon as the start variable is found in any join constraint
        // or filter.
        mPath.accept(new CancellablePlanNodeVisitor() {

            @Override
            public void visitJoin(final JoinPlanNode theNode) {
                if (theNode.getConstraint() != null) {
                    doesStartAppearIn(theNode.getConstraint(), startInFilter);
                }
                if (startInFilter.isTrue()) {
                    cancel();
                }
                super.visitJoin(theNode);
            }

            @Override
            public void visit(final FilterPlanNode theNode) {
                doesStartAppearIn(theNode.getConstraint(), startInFilter);
                if (startInFilter.isTrue()) {
                    cancel();
                }
                super.visit(theNode);
            }
        });

        // This effectively final copy is needed because aViaProfile is reassigned below, and the
        // lambda cannot capture a variable that is reassigned.
        final PlanProfile aProfile = aViaProfile;
        // The values rewriter is disabled for every non-simple path. The constant optimizer is
        // disabled only when a constraint references the start variable, which optimize binds to a
        // constant that is later swapped for each new start.
        final Set<String> aDisabled = startInFilter.isTrue()
                ? ImmutableSet.of(CONSTANT_OPTIMIZER_NAME, VALUES_REWRITER_NAME)
                : Collections.singleton(VALUES_REWRITER_NAME);

        // An optimizer runs only if the original profile enables it and its name is not in
        // aDisabled.
        aViaProfile = theOptimizer -> aProfile.isOptimizerEnabled(theOptimizer) && !aDisabled.contains(theOptimizer.name());

        return OptimizationPipeline.forProfile(aViaProfile);
    }

    /**
     * Checks whether the start variable of the path expression appears in the given expression.
     *
     * @param theExpr the filter expression to analyze
     * @param theResult the mutable boolean to update if the variable is found
     */
    private void doesStartAppearIn(final Expression theExpr, final MutableBoolean theResult) {
        theExpr.accept(new CancellableExpressionVisitor(theResult) {
            @Override
            public void visit(final Variable theVar) {
                // Variable names are int IDs, so == compares values.
                if (theVar.getName() == mStartVar) {
                    setAndCancel(true);
                }
            }
        });
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public PlanNode getPath() {
        return mPath;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public Set<Integer> getVars() {
        return ImmutableSet.of(mPathVar, mStartVar, mEndVar);
    }

    /**
     * Close active search if such present
     */
    private void closeSearch() {
        if (mSearch != null) {
            mSearch.close();
            mSearch = null;
        }
    }

    @Override
    public void close() throws OperatorException {
        // The search is closed before the neighbors operator, the end predicate and the start
        // iterator.
        closeSearch();
        closeNeighborsOperator();
        mEndPredicate.close();
        mPathStarts.close();
        mFoundPaths.close();
        super.close();
    }

    @Override
    protected void performReset() {
        // Reset keeps mOptimizedPath and mVarInfo, so starts seen after a reset can still reuse
        // the cached plan. It also leaves the end predicate open.
        closeSearch();
        closeNeighborsOperator();
        mPathStarts.reset();
        mFoundPaths.close();
        // The closed iterator is replaced so that later reads and a final close() see an empty
        // iterator rather than the closed one.
        mFoundPaths = CloseableIterator.empty();
        // The start constant returns to its initial value.
        mStartConstant = -3L;
    }

    private void closeNeighborsOperator() {
        if (mNeighborsOperator != null) {
            // The delegate is closed directly because the wrapper's own close() does nothing.
            mNeighborsOperator.delegate().close();
            mNeighborsOperator = null;
        }
    }

    @Override
    protected final Solution computeNext() {
        Solution pathSolution = computeNextInternal();

        if (mReversed && pathSolution != null) {
            // The PathLiteral held in the solution is reversed in place and the same solution is
            // returned.
            pathSolution = reverse(pathSolution);
        }

        return pathSolution;
    }

    /**
     * Reverse the solution path in {@code theSolution}.
     *
     * @param theSolution the solution holding the path solution
     * @return the updated solution with the path reversed
     */
    private Solution reverse(final Solution theSolution) {
        final PathLiteral path = (PathLiteral) theSolution.getValue(mPathVar, mExecutionContext.getMappings()).value();
        path.reverse();

        return theSolution;
    }

    @Override
    protected Solution computeSkipTo(final Solution theSolution) throws OperatorException {
        final long aTarget = theSolution.get(mStartVar);

        // If the current start has already reached the target, the remaining solutions for the
        // current start are returned without further skipping. After a reset there is no current
        // start (mSearch is null), so the starts are skipped.
        if (mSearch != null && mCurrentPathStart >= aTarget) {
            return computeNext();
        }

        // If no start at or beyond the target exists, the operator ends.
        if (!mPathStarts.skipTo(aTarget)) {
            return endOfData();
        }

        nextStart(mPathStarts.next());

        return computeNext();
    }

    /**
     * Get the next solution for the current search.
     *
     * @return null if no more solutions for the current path
     */
    abstract Solution computeNextInternal();

    /**
     * Initialize the search with the next path start.
     *
     * @param theStart id of start to begin searches from
     */
    abstract void nextStart(final long theStart);

    private void trace(final PlanNode theNode, final String theCaption) {
        LOGGER.trace("{}:\n{}", theCaption, render(theNode));
    }

    private void debug(final PlanNode theNode, final String theCaption) {
        LOGGER.debug("{}:\n{}", theCaption, render(theNode));
    }

    private String render(final PlanNode theNode) {
        return new ExplainRenderer().render(Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo));
    }

    /**
     * If the first optimization was not reusable, mOptimizedPath stays null and every start is
     * optimized again from scratch.
     */
    private PlanNode optimizePathIfNecessary(final long thePreviousStart, final long theCurrentStart) {
        final PlanNode aResult;
        // can we reuse a previously optimized path and avoid the cost of reoptimization?
        if (mOptimizedPath == null) {
            // optimize calls the consumer only when the plan is reusable, so mOptimizedPath is set
            // only in that case.
            aResult = optimize(theCurrentStart, theResult -> mOptimizedPath = theResult);
        }
        else {
            aResult = reuse(thePreviousStart, theCurrentStart);
        }

        // The start whose constant the returned plan carries is recorded. getNeighborsForNode maps
        // from this value when it swaps in the next node.
        mStartConstant = theCurrentStart;

        return aResult;
    }

    /**
     * Reuse plan optimized for {@code thePreviousStart} for the new {@code theCurrentStart}.
     *
     * @param thePreviousStart dictionary ID of the previous start
     * @param theCurrentStart dictionary ID of the current new start
     * @return the constant replaced optimized plan
     */
    PlanNode reuse(final long thePreviousStart, final long theCurrentStart) {
        final PlanNode aResult = TransformingPlanNodeVisitor.transform(mOptimizedPath,
                new RecursiveOperators.PathConstantReplacer(thePreviousStart, theCurrentStart, mExecutionContext.getMappings()));
        if (LOGGER.isTraceEnabled()) {
            trace(aResult, "Reused plan");
        }
        return aResult;
    }

    /**
     * Optimize the original path with the start constant {@code theCurrentStart}, and potentially associate the result
     * with {@code theResultConsumer}.
     * <p>
     * A marker constant {@link MarkerConstant} is introduced in the optimized path, and any scans with this constant
     * will be parameterized.
     *
     * @param theCurrentStart dictionary ID of the current start node
     * @param theResultConsumer how to potentially consume the result
     * @return the optimized plan
     */
    private PlanNode optimize(final long theCurrentStart, final Consumer<PlanNode> theResultConsumer) {
        // The auxiliary constant has the same ID as the start but a different value. It
        // temporarily replaces constants written in the path that equal the start, so they can be
        // told apart from the constant bound to the start variable.
        final Constant aAuxConstant = Expressions.constant(Values.literal(Integer.MAX_VALUE), theCurrentStart);
        final Value aStart = mExecutionContext.getMappings().getValue(theCurrentStart);
        final PlanNodeVarReplacer aReplacer = PlanNodeVarReplacer.create().join()
                .var(mStartVar, Expressions.constant(aStart, theCurrentStart))
                .constant(aStart, aAuxConstant);
        // Logical scopes are collapsed before the start variable and constants are replaced.
        PlanNode aTemplateNode = aReplacer.replace(ScopeCollapse.collapseLogical(mPath));

        final Plan aUnoptimizedPlan = Plan.create(aTemplateNode, mCachedActiveGraph.getQueryDataset(), mVarInfo);
        final OptimizationContext aContext = OptimizationContext.create(mExecutionContext.copyFor(aUnoptimizedPlan));

        final OptimizationPipeline.OptimizationPipelineBuilder aBuilder = createPipelineBuilder();
        // The connection may adjust the builder before the pipeline is built.
        mExecutionContext.getConnection().optimize(aBuilder);
        final OptimizationResult aOptimizationResult = aBuilder.build().execute(aUnoptimizedPlan, aContext);

        PlanNode aResult = aOptimizationResult.getPlanNode();

        final MarkerConstant aFirstStart = createStartConstant(theCurrentStart);

        // The constant bound to the start variable becomes the marker. The auxiliary constants go
        // back to the plain start constant, so only occurrences that came from the start variable
        // are later matched as the marker.
        aResult = PlanNodeVarReplacer.create()
                .term(Expressions.constant(aStart, theCurrentStart), aFirstStart)
                .term(aAuxConstant, Expressions.constant(aStart, theCurrentStart))
                .replace(aResult);
        // The var info is updated to match the optimized plan, which translate and render then
        // use.
        mVarInfo = aOptimizationResult.getVarInfo();

        final boolean aReasoning = mExecutionContext.getConnection().isReasoningEnabled();
        final ReuseDecisionFunction aReuseDecisionFunction = combineReuseDecisions(aReasoning, aOptimizationResult.getReuseFunction());
        final boolean aReusable = aReuseDecisionFunction.decide(
                new PlanCacheContext(aUnoptimizedPlan, aContext), aOptimizationResult.getPlan(), c -> c, UnaryOperator.identity()
        ) == ReuseDecision.Reused;

        // Only a reusable plan is parameterized and cached. A non-reusable plan is still returned,
        // but only for this start.
        if (aReusable) {
            // Parameterizing scans is also gated by the global
            // ExecutionContext.PARAMETERIZED_SCANS flag.
            if (ExecutionContext.PARAMETERIZED_SCANS) {
                // parameterize occurrence of the marker constant
                aResult = TransformingPlanNodeVisitor.transform(aResult, new TransformingPlanNodeVisitor() {
                    @Override
                    protected PlanNode transform(final ScanNode scan) {
                        return parameterize(scan, aFirstStart);
                    }
                });
            }
            theResultConsumer.accept(aResult);
        }

        if (LOGGER.isDebugEnabled()) {
            debug(aResult, "Optimized path (" + (aReusable ? "" : "not ") + "reusable)");
        }

        return aResult;
    }

    /**
     * Return the marker start constant for the given dictionary ID
     * 
     * @param start the start in the current path
     * @return the start marker constant
     */
    MarkerConstant createStartConstant(final long start) {
        return new MarkerConstant(mStartVar, start, mExecutionContext.getMappings());
    }

    /**
     * Parameterize a scan node within an optimized plan if its subject, predicate or object is the marker
     * start constant (checked in that order).
     *
     * @param scan      the scan to parameterize
     * @param startConstant the start constant
     * @return the {@link PlanNodes#parameterized(ScanNode,
     * com.selrobex.drasator.index.IndexOrder.Field)} if any of the fields contains the constant, or {@code scan} if it
     * does not
     */
    private ScanNode parameterize(final ScanNode scan, final MarkerConstant startConstant) {
        IndexOrder.Field paramField = null;
        // Only the first matching field is parameterized, in S, P, O order. A scan with the marker
        // in both subject and object is parameterized on S only.
        if (scan.getSubject().equals(startConstant)) {
            paramField = IndexOrder.Field.S;
        }
        else if (scan.getPredicate().equals(startConstant)) {
            paramField = IndexOrder.Field.P;
        }
        else if (scan.getObject().equals(startConstant)) {
            paramField = IndexOrder.Field.O;
        }

        return paramField != null ? PlanNodes.parameterized(scan, paramField) : scan;
    }

    /**
     * With reasoning enabled, make the reuse function reject replacement when the current path start is used
     * as a predicate or as the class of a type scan.
     * 
     * @param theReasoning whether reasoning is enabled
     * @param theStandard the standard reuse function
     * @return the possibly combined function
     */
    private ReuseDecisionFunction combineReuseDecisions(final boolean theReasoning, final ReuseDecisionFunction theStandard) {
        if (theReasoning) {
            // The lambda reads mCurrentPathStart when the decision is made, not the start that the
            // plan was optimized with.
            final ReuseDecisionFunction aReasoningFunction = (theUnoptimized, theOptimized, theConstantMap, theInverseMap) -> {
                final MutableObject<ReuseDecision> aResult = new MutableObject<>(ReuseDecision.Reused);
                theUnoptimized.getPlan().getNode().accept(new CancellablePlanNodeVisitor() {
                    @Override
                    public void visit(final ScanNode theScan) {
                        // the start is a predicate, or the object of an rdf:type scan
                        final QueryTerm aPredicate = theScan.getPredicate();
                        // && binds tighter than ||. Reuse is rejected if the predicate's index is
                        // the current start, or if a constant rdf:type predicate has the current
                        // start as its object.
                        if (aPredicate.getIndex() == mCurrentPathStart
                                ||
                                aPredicate.isConstant()
                                        && theScan.getObject().getIndex() == mCurrentPathStart
                                        && aPredicate.getIndex() == mExecutionContext.getMappings().getID(RDF.TYPE)) {
                            aResult.setValue(ReuseDecision.ReplaceNotReused);
                            cancel();
                        }
                    }
                });
                return aResult.getValue();
            };
            // The reasoning check is combined with the standard decision, and not used in its
            // place.
            return ReuseDecisionFunctions.combine(theStandard, aReasoningFunction);
        }
        return theStandard;
    }

    /**
     * @return iterator of all direct neighbors for the given node
     */
    LongFunction<CloseableIterator<Solution>> getNeighbors() {
        return this::getNeighborsForNode;
    }

    /**
     * @param theNode node to retrieve neighbors for
     * @return iterator of all neighbors
     */
    CloseableIterator<Solution> getNeighborsForNode(final long theNode) {
        // An existing operator is reused by swapping the marker for the new node. If the replacer
        // returns null, the operator is closed and the path is translated again.
        if (mNeighborsOperator != null) {
            // translate and inject new constant
            // if all went fine with injection then we will reuse the existing operator and again tell that
            // its underlying stuff should not be closed by ourselves
            final MappingDictionary mappings = mExecutionContext.getMappings();
            final OperatorConstantReplacer replacer = new ConstantReplacementVisitor(mappings);
            replacer.map(new MarkerConstant(mStartVar, mStartConstant, mappings), theNode);
            final Operator replaced = replacer.replace(mNeighborsOperator.delegate());

            if (replaced != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Replaced the start constant {} by {} in the executable path operator\n{}",
                            mStartConstant, theNode, new StringRenderer().render(replaced));
                }
                // The start constant is advanced so that the next replacement maps from this node.
                mStartConstant = theNode;
                // The returned wrapper cannot be closed, so callers closing the iterator leave the
                // operator open for the next node.
                return uncloseable(replaced);
            }
            mNeighborsOperator.delegate().close();
            mNeighborsOperator = null;
        }
        // The current path start is passed as the previous start for constant replacement in the
        // cached plan.
        return translate(optimizePathIfNecessary(mCurrentPathStart, theNode));
    }

    /**
     * Create the wrapped operator uncloseable so that the {@link DelegatingOperator#close()}
     * actually does nothing, and we close it when we decide. Moreover, it becomes the active
     * {@link #mNeighborsOperator}.
     *
     * @param operator the operator to wrap
     * @return the uncloseable wrapper
     */
    private DelegatingOperator uncloseable(Operator operator) {
        // The wrapper is stored and returned in one step. Ownership of the delegate stays with
        // this operator, which closes it in closeNeighborsOperator.
        return mNeighborsOperator = DelegatingOperator.uncloseable(operator);
    }

    /**
     * @param theNode node to find operator for
     * @return operator "pointing to"  the given node
     */
    private CloseableIterator<Solution> translate(final PlanNode theNode) {
        final Operator translated = SingleTrackerExecutionContext.create(
                mExecutionContext.copyFor(Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo)),
                MemoryMetricCollector.EMPTY
        ).translate();
        // Only a cached plan yields an operator kept for reuse. Otherwise the caller owns the
        // operator and closes it, and mNeighborsOperator is not set.
        if (mOptimizedPath != null) {
            return uncloseable(translated);
        }
        return translated;
    }

    /**
     * Recreate paths ending with the given edge.
     *
     * @param theLastEdge node to construct paths  for
     * @return paths leading to the given node
     */
    Iterator<Solution[]> constructPaths(final Solution theLastEdge) throws DrasatorException {
        final long start = theLastEdge.get(mStartVar);
        final long end = theLastEdge.get(mEndVar);

        LOGGER.trace("Constructing paths for {} -> {}, start node: {}", start, end, mCurrentPathStart);

        // An edge that leaves the current start is a complete path of length one.
        if (start == mCurrentPathStart) {
            // direct path is the path
            return Iterators.singletonIterator(new Solution[] {theLastEdge});
        }
        else {
            // In all-paths mode, reconstruction is bounded by mMaxLength. In shortest mode it
            // takes only the start variable and the search.
            return mOnlyShortest
                   ? new ShortestPathsIterator(end, mStartVar, mSearch, theLastEdge)
                   : new AllPathsIterator(end, mCurrentPathStart, mStartVar, mSearch, theLastEdge, mMaxLength);
        }
    }

    @Override
    public LazyValues mayGenerateLazyValues() {
        // This must stay Always so that the constructor gets a factory that supports lazy values
        // and passes the precondition.
        return LazyValues.Always;
    }
}
