/*
 * Turns a query plan tree into a tree of executable operators. DefaultTranslator.translate first
 * applies any LAZY_IDS hint on the plan root to the execution context, then builds a fresh
 * TranslateVisitor and walks the plan from its root. Each visit method translates its children
 * first, reading each child's result from the shared mOp field. It then wraps that input in the
 * operator for the node and normally passes the result through postprocess, which applies the
 * configured post-processor. Some failures are thrown at once and others are recorded in
 * mException; translate(PlanNode) closes any partly built operator before rethrowing either kind.
 * The reset flag and the active hints are saved and restored around subtrees, and the block bind
 * join registry links a join to the block operators created inside its right side.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Copyables;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.DuplicatesChecker;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.ParameterizedScanNode;
import com.selrobex.drasator.plan.ParentAwarePlanNodeVisitor;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.vector.BlockBasedPropertyPathOperator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.functions.InitializeFunctions;
import com.selrobex.drasator.plan.optimizer.MergeJoinOptimize;
import com.selrobex.drasator.plan.optimizer.NoOpProjection;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.query.hints.ValidateHints;
import com.drasator.stark.Resource;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>
 * A {@link Translator} that converts a {@link Plan} represented by a {@link PlanNode}
 * to an {@link Operator} that can then be evaluated.
 * </p>
 * <p>
 * The standard row-based SPARQL evaluator.
 * </p>
 *
 */
public final class DefaultTranslator implements Translator {

    /**
     * The logger is keyed on the Translator interface rather than this class, so its messages
     * appear under that logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Translator.class);

    /**
     * Applied by postprocess to the operator of every node whose visit method calls postprocess;
     * the result replaces that operator in the tree.
     */
    private final BiFunction<PlanNode, Operator, Operator> mPostProcessor;

    public DefaultTranslator() {
        LOGGER.debug("Using row-based query executor");
        // The identity post-processor returns each operator unchanged.
        mPostProcessor = (theNode, theOp) -> theOp;
    }

    /**
     * The given function is applied, as each node finishes, to that node and the operator just
     * built for it, and its return value becomes the node's operator.
     */
    public DefaultTranslator(BiFunction<PlanNode, Operator, Operator> thePostProcessor) {
        LOGGER.debug("Using row-based query executor");
        mPostProcessor = thePostProcessor;
    }

    /**
     * A new visitor is built on every call because the visitor holds mutable walk state such as
     * mOp, mReset and mHints. The context passed to it may be a rebuilt copy that carries the
     * LAZY_IDS hint.
     */
    public Operator translate(ExecutionContext theExecContext) throws TranslateException {
        ExecutionContext execCxt = useLazySolutions(theExecContext);
        LOGGER.debug(execCxt.getMemoryContext() != null ? "Memory management enabled" : "Memory management disabled");
        return new TranslateVisitor(execCxt, mPostProcessor).translate();
    }

    /**
     * Only a HintNode at the very root is consulted, so a LAZY_IDS hint deeper in the tree has no
     * effect here. A null result means no hint, which leaves the context setting as it is.
     */
    static Toggle useLazySolutions(PlanNode root) {
        if (root instanceof HintNode) {
            return Hints.getHintValue((HintNode) root, CoreHints.LAZY_IDS, null);
        }
        return null;
    }

    /**
     * Updates execution context to take into account the {@link CoreHints#LAZY_IDS} plan hint.
     *
     * @param execCxt the execution context
     * @return An execution context that takes into account the LAZY_IDS hint
     */
    static ExecutionContext useLazySolutions(ExecutionContext execCxt) {
        Plan plan = execCxt.getPlan();

        // This is the LAZY_SOLUTIONS value already set on the context, which the root hint may
        // override.
        boolean sysProp = execCxt.get(ExecutionContext.LAZY_SOLUTIONS);

        Toggle hintValue = useLazySolutions(plan.getNode());
        // The context is rebuilt only when the hint disagrees with the current value. For example,
        // a context value of false with the hint ON yields a new context set to true, while the
        // hint OFF with a value of false returns the same context object.
        if (hintValue != null) {
            boolean hintOn = hintValue == Toggle.ON;
            if (sysProp != hintOn) {
                execCxt = execCxt.toBuilder().set(ExecutionContext.LAZY_SOLUTIONS, hintOn).build();
            }
        }

        return execCxt;
    }

    /**
     * PlanNodeVisitor for converting a Plan to an Operator
     *
     */
    public static class TranslateVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

        /**
         * Holds the first translation error recorded by visit methods that report problems instead
         * of throwing, such as read-only updates, scope nodes and reasoning failures.
         * translate(PlanNode) checks it after the walk, closes the built operator and throws it.
         */
        protected Optional<TranslateException> mException = Optional.empty();

        protected final Plan mPlan;

        /**
         * Holds the operator produced by the most recently finished visit. Each accept call
         * overwrites it, so a binary visit must copy the left result into a local before
         * translating the right side.
         */
        protected Operator mOp;

        protected final ExecutionContext mExecContext;

        /**
         * Supplies the factories for materialised structures: aggregation sequences, distinct
         * filters, hash tables, sorted and ordered sequences.
         */
        protected final SolutionSequenceProvider mSolutionSequenceProvider;

        /**
         * One standard memory configuration is created per visitor and passed to every factory
         * request.
         */
        protected final MemoryOptions mStandardMemoryOptions = MemoryOptions.standard();

        /**
         * Set to true while the right side of a nested loop join, a direct hash join or a MINUS is
         * translated, and restored afterwards. Its value at the moment a GroupPlanNode is
         * translated is handed to the aggregated sequence factory.
         */
        protected boolean mReset = false;

        protected final InitializeFunctions mInitializeFunctions;

        /**
         * Set when a PathPlanNode is visited and never cleared by this class. From then on every
         * ProjectionPlanNode translated by this visitor uses SingleProjectionOp and rejects
         * multiplexed projections.
         */
        protected boolean mPathQuery = false;

        /**
         * Tested by makeDistinct on a DISTINCT argument: when it returns false, no GroupifyOp
         * deduplication stage is added.
         */
        protected final Predicate<PlanNode> mDuplicates;

        /**
         * Hints from all enclosing HintNodes that are in effect for the subtree currently being
         * translated. Bind joins and validation read them.
         */
        protected Map<String, Hint<?>> mHints = Collections.emptyMap();

        /**
         * Maps a BlockBindJoinPlanNode id to the block operators created for
         * MaterializedSolutionsPlanNodes that carry the same id in its right subtree. The join
         * later receives that set so it can feed those operators.
         */
        protected Map<Object, Set<BlockBindJoin.BlockOp>> mBindJoinBlockOps = Maps.newHashMap();

        protected Map<UUID, BlockPropertyPathContext> mPropertyPathCxt = Maps.newHashMap();

        protected final BiFunction<PlanNode, Operator, Operator> mPostProcessor;

        /**
         * The literal comparator is chosen once from the connection's EXTENDED_COMPARISON property
         * and shared, through one InitializeFunctions visitor, by every expression translated with
         * this visitor.
         */
        protected TranslateVisitor(ExecutionContext theContext, BiFunction<PlanNode, Operator, Operator> thePostProcessor) throws TranslateException {
            mExecContext = theContext;
            mPlan = theContext.getPlan();
            mSolutionSequenceProvider = theContext.getSolutionSequenceProvider();
            boolean isExtendedComparison = theContext.getConnection().getConnectionProperties().is(ConnectionContext.EXTENDED_COMPARISON);
            LiteralComparator aLiteralComparator = isExtendedComparison ? LiteralComparator.EXTENDED : LiteralComparator.SPEC;
            mInitializeFunctions = new InitializeFunctions(aLiteralComparator);
            mDuplicates = new DuplicatesChecker(theContext.getReader(), theContext.getCachedActiveGraph());
            mPostProcessor = thePostProcessor;
        }

        /**
         * Allow to perform some actions after operator is created.
         */
        protected void postprocess(PlanNode theNode) {
            // the node's sort type must be fixed to a single value
            assert theNode.getSortType().isFixed() : "Ambiguous sort type for " + theNode;
            // The post-processor's return value replaces mOp, so any visit method that wraps mOp
            // after calling postprocess wraps the post-processed operator.
            mOp = mPostProcessor.apply(theNode, mOp);
        }

        /**
         * Initialize any functions in the given expression and return the result
         * @param theExpr expression to initialize
         * @return the same expression for chaining
         */
        private Expression initializeFunctions(Expression theExpr) {
            // A null expression is passed through unchanged, so optional constraints need no check
            // at the call site.
            if (theExpr != null) {
                theExpr.accept(mInitializeFunctions);
            }

            return theExpr;
        }

        /**
         * EXISTS subexpressions are first replaced by executable forms that are keyed on the given
         * outer variables, and only then are functions initialised on the resulting tree. A null
         * expression yields null.
         */
        protected Expression translateExpression(Expression theExpr, Set<Integer> theOuterVars) {
            if (theExpr == null) {
                return null;
            }

            return initializeFunctions(translateExists(theExpr, theOuterVars));
        }

        Operator translate() throws TranslateException {
            // Starts the walk at the plan's root node and returns the operator tree built for it.
            return translate(mPlan.getNode());
        }

        /**
         * Sanitizes the given cardinality if it is known and accurate enough, otherwise returns -1
         *
         * @param theCardinality the cardinality estimate
         *
         * @return the sanitized cardinality or -1
         */
        public long sanitizeCardinality(Cardinality theCardinality) {
            // Only estimates that are known and whose accuracy compares at or below
            // MOSTLY_ACCURATE in the Accuracy order are passed on. Anything else yields -1, which
            // the factories receive as "no size estimate".
            if (theCardinality.isKnown() && theCardinality.accuracy().compareTo(Accuracy.MOSTLY_ACCURATE) <= 0) {
                return sanitizeCardinality((long) theCardinality.value(), theCardinality.accuracy());
            }

            return -1;
        }

        /**
         * Apply cardinality estimation sanitizer
         * <p>
         *     Estimates larger than ten times the estimated database size are capped at that size, and
         *     inaccurate estimates below the low threshold are raised to the threshold.
         * </p>
         * @param theCardinality original query cardinality for a given query
         * @param theAccuracy original query accuracy for a given query
         * @return sanitized cardinality for a given query
         */
        public long sanitizeCardinality(final long theCardinality, Accuracy theAccuracy) {
            // The cap uses the reader's estimated size. With an estimated size of 1,000,000, an
            // estimate of 20,000,000 exceeds 10,000,000 and becomes 1,000,000, while an estimate
            // of 500 with accuracy worse than MOSTLY_ACCURATE becomes 10,000. Through the
            // single-argument overload the accuracy is never worse than MOSTLY_ACCURATE, so only
            // the upper cap applies there.
            final int LOW_THRESHOLD = 10000;

            // For super large cardinality guesses, let's assume it's not accurate
            if (theCardinality > 10L * mExecContext.getReader().estimatedSize()) {
                return mExecContext.getReader().estimatedSize();
            }

            if (theCardinality < LOW_THRESHOLD && theAccuracy.compareTo(Accuracy.MOSTLY_ACCURATE) > 0) {
                return LOW_THRESHOLD;
            }

            return theCardinality;
        }

        protected Operator translate(PlanNode thePlanNode) throws TranslateException {
            // mOp is cleared first so that an operator left over from an earlier call is not
            // returned or closed as part of this translation.
            mOp = null;
            try {
                thePlanNode.accept(this);
            }
            catch (Exception e) {
                // Closes whatever operator was built before the failure, then rethrows the same
                // exception.
                AutoCloser.close(mOp);
                throw e;
            }

            // Errors recorded without throwing surface here, after the operator built so far has
            // been closed.
            if (mException.isPresent()) {
                AutoCloser.close(mOp);
                throw mException.get();
            }
            else {
                return mOp;
            }
        }

        /**
         * The node is registered as the parent while its argument is visited, and the registration
         * is undone afterwards. A node without an argument leaves mOp as it was.
         */
        private void unaryVisit(UnaryPlanNode theNode) {
            currentParent(theNode);
            if (theNode.getArg() != null) {
                theNode.getArg().accept(this);
            }
            resetParent();

            // if we hit an error, ensure mOp is non-null
            if (mException.isPresent() && mOp == null) {
                mOp = new IteratorOp(mExecContext, SkippingIterators.emptyIterator(), Set.of());
            }
        }

        @Override
        public void visit(GroupPlanNode theNode) {
            // A no-op projection above the argument is skipped, so the group operator reads the
            // argument's input directly.
            Operator aArg = translateWithProjection(theNode.getArg());

            Cardinality aArgCardinality = theNode.getArg().getCardinality();
            int aArgSortKey = theNode.getArg().getSortType().getSingleSortKey();

            // Input sorted on one of the grouping variables counts as sorted, and both size
            // estimates are then -1. For example, an argument sorted on variable 4 and grouped by
            // {4, 7} gives -1 for both.
            boolean aSortedInput = aArgSortKey >= 0 && theNode.getGroupVars().contains(aArgSortKey);
            long aEstimatedEntries = aSortedInput ? -1 : sanitizeCardinality(theNode.getCardinality());
            // With unsorted input, an argument cardinality of 1,000,000 and a sanitised group-node
            // estimate of 10,000 give a keys estimate of 100 before that value is sanitised as
            // well.
            long aEstimatedKeys = aSortedInput ? -1 : sanitizeCardinality(Cardinality.of(aArgCardinality.value() / aEstimatedEntries, aArgCardinality.accuracy()));

            mOp = createGroupOp(theNode, aArg, aEstimatedEntries, aEstimatedKeys);

            postprocess(theNode);
        }

        /**
         * Builds a solution factory over the argument's variables, using the argument operator's
         * lazy-value mode. That factory is shared by the aggregated sequence factory and the
         * distinct solutions filter; the distinct filters are requested without a size estimate
         * (-1).
         */
        GroupOp createGroupOp(GroupPlanNode theNode, Operator arg, long aEstimatedEntries, long aEstimatedKeys) {
            Set<Integer> aArgVars = theNode.getArg().getAllVars();
            SolutionFactory<?> aArgSolutionFactory = mExecContext.getSolutionFactory(arg.mayGenerateLazyValues()).variables(aArgVars);

            // The aggregates passed to the operator are the result of Copyables.copy on the node's
            // map, and the same map instance is given both to the GroupOp and to the sequence
            // factory.
            Map<Integer, Aggregate> aAggregates = Copyables.copy(theNode.getAggregates());
            int[] aGroupByVars = Ints.toArray(theNode.getGroupVars());

            return new GroupOp(mExecContext,
                               arg,
                               theNode.getGroupVars(),
                               aAggregates,
                               theNode.getSortType(),
                               mSolutionSequenceProvider.getAggregatedSequenceFactory(
                                                                                             aGroupByVars,
                                                                                             aAggregates,
                                                                                             mExecContext.getMappings(),
                                                                                             aArgSolutionFactory,
                                                                                             aArgVars,
                                                                                             theNode.getArg().getSortType(),
                                                                                             mReset,
                                                                                             mStandardMemoryOptions,
                                                                                             aEstimatedEntries, aEstimatedKeys),
                               mSolutionSequenceProvider.getDistinctSolutionsFilterFactory(aArgVars,
                                                                                                  theNode.getArg().getAssuredVars(),
                                                                                                  aArgSolutionFactory,
                                                                                                  mStandardMemoryOptions,
                                                                                                  -1),
                               mSolutionSequenceProvider.getDistinctLongsFilterFactory(
                                                                                              mStandardMemoryOptions,
                                                                                              -1));
        }

        @Override
        public void visit(ValuesPlanNode theNode) {
            // The node's bindings become the operator's rows directly; there is no input operator.
            mOp = new ValuesOp(mExecContext, theNode.getBindings());

            postprocess(theNode);
        }

        @Override
        public void visit(MaterializedSolutionsPlanNode node) {
            // A non-null id means the node sits in the right side of a BlockBindJoinPlanNode. That
            // join must already have registered its set through initBlockArray, which happens only
            // when the join is visited before its right child.
            if (node.getId() != null) {
                // Special case of Block-Bind-Join: the node shares its id with the enclosing
                // BlockBindJoinPlanNode and is translated to a block operator that the join
                // operator fills from its left input
                Set<BlockBindJoin.BlockOp> blockOps = mBindJoinBlockOps.get(node.getId());
                if (blockOps == null) {
                    throw new IllegalStateException("Unexpected block operator with id=" + node.getId());
                }

                BlockBindJoin.BlockIteratorOp blockOp = BlockBindJoin.makeBlockOp(mExecContext, node.getSortType());
                blockOps.add(blockOp);
                mOp = blockOp;
                postprocess(node);
                return;
            }

            // Without an id, the precomputed solutions are iterated with the node's sort type and
            // variables.
            mOp = new IteratorOp(mExecContext, node.getMaterializedSolutions(), node.getSortType(), node.getAllVars());
            postprocess(node);
        }

        @Override
        public void visit(DistinctPlanNode theNode) {
            // The argument is translated first, and makeDistinct may then insert a GroupifyOp over
            // it.
            unaryVisit(theNode);
            makeDistinct(theNode.getArg());
            // postprocess runs before the DistinctOp is added, so the post-processor receives the
            // inner operator, and the DistinctOp then wraps its result.
            postprocess(theNode);
            mOp = new DistinctOp(mExecContext, mOp);
        }

        /**
         * Returns the variable id when the node binds exactly one variable, or when it is a
         * projection of exactly one variable; otherwise returns -1. A node with more than one
         * assured variable returns -1 at once. For example, all vars {5} gives 5, and a projection
         * onto [3] gives 3.
         */
        public static int isSingleVarBound(PlanNode theNode) {
            final int NO = -1;
            if (theNode.getAssuredVars().size() > 1) {
                return NO;
            }
            if (theNode.getAllVars().size() == 1) {
                return theNode.getAllVars().iterator().next();
            }
            if (theNode instanceof ProjectionPlanNode) {
                Collection<Integer> aProjectedVars = ((ProjectionPlanNode) theNode).getProjection().getProjectedVariables();
                return aProjectedVars.size() == 1 ? Iterables.getOnlyElement(aProjectedVars) : NO;
            }
            return NO;
        }

        /**
         * When the input can hold duplicates and the operator is simply sorted on the node's only
         * variable, duplicates are adjacent and a GroupifyOp without a filter is used. Any other
         * input gets a distinct filter sized from the sanitised cardinality.
         */
        protected void makeDistinct(PlanNode theArg) {
            if (mDuplicates.test(theArg)) {
                boolean aSorted = mOp.getSortType().isSimpleSorted();
                if (isSingleVarBound(theArg) == mOp.getSortType().getSingleSortKey() && aSorted) {
                    // input sorted on its single variable, duplicates are adjacent
                    mOp = new GroupifyOp(mExecContext, mOp);
                }
                else {
                    mOp = new GroupifyOp(mExecContext,
                                                mOp,
                                                mSolutionSequenceProvider.getDistinctSolutionsFilterFactory(theArg.getAllVars(),
                                                                                                                   theArg.getAssuredVars(),
                                                                                                                   mExecContext.getSolutionFactory(mOp.mayGenerateLazyValues()),
                                                                                                                   mStandardMemoryOptions,
                                                                                                                   sanitizeCardinality(theArg.getCardinality())));
                }
            }
        }

        @Override
        public void visit(ReducedPlanNode theNode) {
            // REDUCED is only wrapped in a DistinctOp, without the GroupifyOp stage that DISTINCT
            // may add, and postprocess sees the DistinctOp.
            unaryVisit(theNode);
            mOp = new DistinctOp(mExecContext, mOp);
            postprocess(theNode);
        }

        @Override
        public void visit(SlicePlanNode theNode) {
            unaryVisit(theNode);
            // The node's offset and limit are passed to the SliceOp unchanged.
            mOp = new SliceOp(mExecContext, mOp, theNode.getOffset(), theNode.getLimit());
            postprocess(theNode);
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            unaryVisit(theNode);

            // Once a path query has been seen, every projection must be single, and a multiplexed
            // one fails with IllegalArgumentException.
            if (mPathQuery) {
                Preconditions.checkArgument(!theNode.getProjection().isMultiplexed());
                mOp = new SingleProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType());
            }
            else {
                // Multiplexed projections get ProjectionOp and all others get SingleProjectionOp.
                mOp = theNode.getProjection().isMultiplexed()
                      ? new ProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType())
                      : new SingleProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType());
            }
            postprocess(theNode);
        }

        @Override
        public void visit(ServicePlanNode theNode) {
            // A service query still in logical form must have been replaced before execution;
            // otherwise IllegalArgumentException names the service term.
            Preconditions.checkArgument(!(theNode.getQuery() instanceof LogicalServiceQuery),
                                        "Service " + theNode.getQuery().serviceTerm() + " has not been translated");
            mOp = new ServiceOperatorImpl(mExecContext, mPlan.getVarInfo(), theNode.getQuery(), theNode.isSilent());
            postprocess(theNode);
        }

        @Override
        public void visit(ScanNode theNode) {
            // Each scan must carry exactly one sort type, because its single sort key selects how
            // the index is read.
            if (!theNode.getSortType().isFixed()) {
                throw new IllegalStateException("The scan's sort type is not set to a single value: " + theNode.getSortType() + ", " + theNode + ". Was the plan optimized before execution?");
            }

            QueryTerm aContext = theNode.getContext();
            // A constant wildcard context matches every graph, so it is treated as no context and
            // no graph filter is applied.
            if (Expressions.isConstant(aContext) && Contexts.isWildcard((Resource) aContext.getValue().value())) {
                // we have a constant wildcard this is as if we had no context, we don't need the filter
                aContext = null;
            }

            QueryTerm aSubject = theNode.getSubject();
            QueryTerm aPredicate = theNode.getPredicate();
            QueryTerm aObject = theNode.getObject();

            // The active graph is computed from the node's own context, not from aContext, so a
            // wildcard constant still reaches this computation.
            QuadContexts aTranslatedActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(),
                                                                                 theNode.getContext(),
                                                                                 mExecContext.getCachedActiveGraph(),
                                                                                 mExecContext.getMappings());
            int aSortKey = theNode.getSortType().getSingleSortKey();
            IndexOrder aOrder = theNode.getOrder();

            // An empty active graph cannot match anything, so an empty iterator is used and no
            // index is read.
            if (aTranslatedActiveGraph.isEmpty()) {
                mOp = new IteratorOp(mExecContext, SkippingIterators.emptyIterator(), theNode.getSortType(), theNode.getAllVars());
            }
            else {
                // When the scope resolves to exactly one graph, that graph becomes a constant
                // context, so the scan reads only that graph.
                if (aContext == null && aTranslatedActiveGraph.isSingleton()) {
                    // We are here because the scope selector resulted in a single graph. No need to have a
                    // dedicated operator to filter out the other graphs.
                    aContext = Expressions.constant(aTranslatedActiveGraph.included[0], mExecContext.getMappings());
                }

                // The scan kind is tested in a fixed order: triple, binary, unary, then context; a
                // scan of none of these kinds yields a single-row SingletonOp.
                if (theNode.isTripleScan()) {
                    if (theNode instanceof ParameterizedScanNode) {
                        try {
                            // Any exception from the parameterised translation falls back to a
                            // plain IndexScan over the same terms, without the parameter.
                            mOp = ParameterizedIndexScan.translate(mExecContext, aSortKey, aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph, ((ParameterizedScanNode) theNode).getParameter());

                            // The trace log casts mOp to ParameterizedIndexScan, so it expects
                            // ParameterizedIndexScan.translate to return that type.
                            if (LOGGER.isTraceEnabled() ) {
                                ParameterizedIndexScan.log((ParameterizedIndexScan) mOp, theNode.getContext(), mExecContext.getPlan().getVarInfo(), LOGGER);
                            }
                        }
                        catch (Exception e) {
                            // fall back to a plain index scan
                            mOp = new IndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph);
                        }
                    }
                    else {
                        mOp = new IndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph);
                    }
                }
                else if (theNode.isBinaryScan()) {
                    mOp = new BinaryIndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph);
                }
                else if (theNode.isUnaryScan()) {
                    mOp = new UnaryIndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph);
                }
                else if (theNode.isContextScan()) {
                    mOp = new ContextIndexScan(mExecContext, aOrder, aContext, aTranslatedActiveGraph);
                }
                else {
                    mOp = new SingletonOp(mExecContext);
                }
            }

            postprocess(theNode);
        }

        @Override
        public void visit(NestedLoopJoinPlanNode theNode) {
            currentParent(theNode);

            // The left side is translated with the caller's reset setting, and its operator is
            // kept before the right side overwrites mOp.
            theNode.getLeft().accept(this);
            Operator aLeft = mOp;

            // The right side of a nested loop is translated with mReset set to true. The previous
            // value is restored afterwards, so nodes translated after this join see the enclosing
            // setting again.
            boolean aReset = mReset;
            mReset = true;
            theNode.getRight().accept(this);
            mReset = aReset;

            Operator aRight = mOp;
            resetParent();

            mOp = createJoin(theNode, aLeft, aRight);
            postprocess(theNode);
        }

        @Override
        public void visit(BindJoinPlanNode theNode) {
            // Only the left side is turned into an operator here. The right plan node is given to
            // the join itself, with its sanitised cardinality as a size hint.
            currentParent(theNode);

            theNode.getLeft().accept(this);
            resetParent();

            mOp = createJoin(theNode, mOp, sanitizeCardinality(theNode.getRight().getCardinality()));
            postprocess(theNode);
        }

        /**
         * Set membership is by identity, so distinct operator objects are all kept even if they
         * would compare equal. The assertion requires each id to be registered only once.
         */
        protected Set<BlockBindJoin.BlockOp> initBlockArray(BlockBindJoinPlanNode node) {
            Object id = node.getId();

            Set<BlockBindJoin.BlockOp> blockOps = Collections.newSetFromMap(new IdentityHashMap<>());
            assert !mBindJoinBlockOps.containsKey(id);
            mBindJoinBlockOps.put(id, blockOps);
            return blockOps;
        }

        @Override
        public void visit(BlockBindJoinPlanNode node) {
            // The registry has to exist before the right side is visited, because
            // MaterializedSolutionsPlanNodes in that subtree look it up by id.
            Set<BlockBindJoin.BlockOp> blockOps = initBlockArray(node);

            node.getLeft().accept(this);
            // The left operator is wrapped in a MultiplicityOp before it is given to the join.
            Operator left = new MultiplicityOp(mExecContext, mOp);

            node.getRight().accept(this);
            // The assertions require the right side to contain at least one block operator, and
            // each block operator to bind at least one variable of the left operator.
            assert !blockOps.isEmpty();
            assert blockOps.stream().noneMatch(block -> Sets.intersection(block.getBoundVars(), left.getVars()).isEmpty());

            mOp = new BlockBindJoin(mExecContext, left, mOp, node.isOuter(), node.getConstraint(),
                                    node.getJoinKeys(), blockOps);
            postprocess(node);
        }

        @Override
        public void visit(MergeJoinPlanNode theNode) {
            currentParent(theNode);

            // Both sides are translated under this node as parent. The left operator is stored
            // before the right side overwrites mOp.
            theNode.getLeft().accept(this);
            Operator aLeft = mOp;

            theNode.getRight().accept(this);
            Operator aRight = mOp;

            resetParent();
            mOp = createJoin(theNode, aLeft, aRight);
            postprocess(theNode);
        }

        @Override
        public void visit(MaterializedHashJoinPlanNode theNode) {
            currentParent(theNode);

            theNode.getLeft().accept(this);
            Operator left = mOp;

            // The right side skips a no-op projection, and its cardinality estimate sizes the hash
            // table.
            Operator right = translateWithProjection(theNode.getRight());

            resetParent();
            mOp = createJoin(theNode, left, right, sanitizeCardinality(theNode.getRight().getCardinality()));
            postprocess(theNode);
            // The assertion requires every variable bound by the hash join operator to be bound by
            // the logical join node.
            assert theNode.getAllVars().containsAll(mOp.getVars()): "the join operator binds different variables than the logical join node";
        }

        @Override
        public void visit(GraceHashJoinPlanNode theNode) {
            currentParent(theNode);

            theNode.getLeft().accept(this);
            Operator aLeft = mOp;
            theNode.getRight().accept(this);
            Operator aRight = mOp;
            resetParent();
            // The variables common to both sides are computed here and handed to createJoin as the
            // hash keys.
            mOp = createJoin(theNode, aLeft, aRight, OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()));
            postprocess(theNode);
        }

        @Override
        public void visit(DirectHashJoinPlanNode theNode) {
            currentParent(theNode);

            theNode.getLeft().accept(this);
            Operator aLeft = mOp;

            // As with the nested loop join, the right side is translated with mReset true and the
            // previous value is restored afterwards.
            boolean aReset = mReset;
            mReset = true;
            theNode.getRight().accept(this);
            mReset = aReset;

            Operator aRight = mOp;
            resetParent();

            mOp = createJoin(theNode, aLeft, aRight);
            postprocess(theNode);
        }

        @Override
        public void visit(UnionPlanNode theNode) {
            // Children are translated in iteration order into an array whose positions match that
            // order.
            Operator[] children = translateChildren(theNode);
            mOp = new NaryUnionOp(mExecContext, theNode.getSortType(), children);
            postprocess(theNode);
        }

        @Override
        public void visit(MinusPlanNode theNode) {
            // The left side is translated before the reset flag is changed, so only the right side
            // sees mReset true.
            theNode.getLeft().accept(this);

            final Operator aLeft = mOp;
            boolean aReset = mReset;
            mReset = true;

            // The right side skips a no-op projection before it becomes the subtrahend.
            Operator aRight = translateWithProjection(theNode.getRight());

            mReset = aReset;

            mOp = createMinusOperator(theNode, aLeft, aRight);

            postprocess(theNode);
        }

        /**
         * Splits the shared variables into two groups: those assured on both sides, which key the
         * hash table, and left variables that the right side binds only sometimes, which are
         * checked per row. For example, left all {1,2,3}, left assured {1,2}, right all {2,3,4}
         * and right assured {2,4} give assured shared {2} and non-assured shared [3].
         */
        protected Operator createMinusOperator(MinusPlanNode theNode, final Operator aLeft, Operator aRight) {
            final Operator aOp;
            Collection<Integer> aAssuredShared = Sets.intersection(theNode.getLeft().getAssuredVars(), theNode.getRight().getAssuredVars());
            Set<Integer> aRightNonAssured = Sets.difference(theNode.getRight().getAllVars(), theNode.getRight().getAssuredVars());
            int[] aNonAssuredShared = theNode
                                              .getLeft()
                                              .getAllVars()
                                              .stream()
                                              .filter(aRightNonAssured::contains)
                                              .mapToInt(v -> v)
                                              .toArray();
            // Without any assured shared variable there is nothing to key a table on, so an empty
            // table builder factory is used.
            SolutionTable.SolutionTableBuilderFactory<?> aFactory = SolutionTables.emptyTableBuilderFactory();
            if (!aAssuredShared.isEmpty()) {
                final int[] aSharedVars = Ints.toArray(aAssuredShared);
                aFactory = mSolutionSequenceProvider.getTableFactory(aSharedVars,
                                                                                theNode.getRight().getAllVars(),
                                                                                mExecContext.getSolutionFactory(),
                                                                                mStandardMemoryOptions);
            }

            MinusPlanNode.Evaluation aEvaluation = theNode.getEvaluation();
            // A missing evaluation choice logs a warning and fails the assertion when assertions
            // are enabled. Otherwise it falls back to a loop when no variable is assured on both
            // sides, and to a hash lookup when one is.
            if (aEvaluation == null) {
                LOGGER.warn("No evaluation method chosen for a MINUS operator, performance could be sub-optimal");
                assert false;
                aEvaluation = aAssuredShared.isEmpty() ? MinusPlanNode.Evaluation.Loop : MinusPlanNode.Evaluation.HashLookup;
            }

            switch (aEvaluation) {
                case SortedHashLookup: {
                    // The sorted variant requires both inputs to have compatible sort types and
                    // uses the left operator's single sort key.
                    assert aLeft.getSortType().isCompatible(aRight.getSortType());
                    aOp = new SortedMinusOp(mExecContext,
                                                   aLeft,
                                                   aRight,
                                                   aLeft.getSortType().getSingleSortKey(),
                                                   aNonAssuredShared,
                                                   aFactory);
                }
                break;
                case HashLookup:  {
                    aOp = new MinusOp(mExecContext, aLeft, aRight, aNonAssuredShared, aFactory);
                }
                break;
                case SkipLookup:  {
                    aOp = new SkipLookupMinusOp(mExecContext,
                                                       aLeft,
                                                       aRight);
                    break;
                }
                case BindLookup:  {
                    // The bind lookup variant is given the right plan node, not the translated
                    // right operator.
                    aOp = new BindMinusOp(mExecContext,
                                                 aLeft,
                                                 theNode.getRight());
                }
                break;
                case Loop:  {
                    aOp = new SlowMinusOp(mExecContext,
                                                 aLeft,
                                                 aRight);
                }
                break;
                // This is reached only for an evaluation value that has no case above.
                default: throw new IllegalStateException("Could not determine MINUS operator state");
            }

            return aOp;
        }

        @Override
        public void visit(BindPlanNode theNode) {
            unaryVisit(theNode);
            ImmutableMap<Integer, Expression> aBindings = theNode.getBindings();
            ImmutableMap.Builder<Integer, Expression> aTranslated = ImmutableMap.builder();
            MutableBoolean aZeroArgFunc = new MutableBoolean(false);
            // The outer-variable set grows as bindings are processed, so each expression sees the
            // argument's variables plus the variables bound before it in map order. For example,
            // with argument vars {1} and bindings 2 then 3, the first expression sees {1} and the
            // second sees {1,2}.
            Set<Integer> aOuterVars = Sets.newHashSet(theNode.getArg().getAllVars());
            aBindings.forEach((theVar, theExpr) -> {
                aTranslated.put(theVar, translateExpression(theExpr, aOuterVars));
                // The non-determinism check stops once one expression has been found to contain a
                // non-deterministic function, and the flag stays true for the rest of the
                // bindings.
                if (aZeroArgFunc.isFalse()) {
                    aZeroArgFunc.setValue(PlanUtil.containsNonDeterministicFunction(theExpr));
                }
                aOuterVars.add(theVar);
            });
            // If any binding expression has a non-deterministic function, the input is wrapped in
            // a MultiplicityOp before the BindOp is added.
            if (aZeroArgFunc.isTrue()) {
                mOp = new MultiplicityOp(mExecContext, mOp);
            }
            mOp = new BindOp(mExecContext, mOp, aTranslated.build(), theNode.getSortType());
            postprocess(theNode);
        }

        @Override
        public void visit(PathPlanNode theNode) {
            // The flag is set before the path operator is built, so projections translated inside
            // the path through this::translate already see it.
            mPathQuery = true;
            // this::translate lets the recursive operator translate sub-plans with this same
            // visitor, hints and state. Each such call clears mOp before its own walk.
            mOp = RecursiveOperators.createPathOperator(mExecContext,
                                                        this::translate,
                                                        theNode,
                                                        mPlan.getVarInfo(),
                                                        mPlan.getQueryDataset(),
                                                        mSolutionSequenceProvider,
                                                        mStandardMemoryOptions);
            postprocess(theNode);
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            // A property path must carry exactly one sort type, otherwise IllegalStateException is
            // thrown.
            Preconditions.checkState(theNode.getSortType().isFixed());
            mOp = RecursiveOperators.createPropertyPathOperator(mExecContext, this::translate, theNode);
            postprocess(theNode);
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            unaryVisit(theNode);

            // The filter condition is translated with the argument's variables as outer variables,
            // so EXISTS inside it is keyed on them.
            Expression aCondition = translateExpression(theNode.getConstraint(), theNode.getArg().getAllVars());
            mOp = new FilterOp(mExecContext, mOp, aCondition);
            postprocess(theNode);
        }

        public Expression translateExists(Expression theConstraint, final Set<Integer> theOuterVars) {
            // Wrapping the expression in a Root gives even a top-level EXISTS a parent whose
            // argument can be replaced.
            Root aCondition = new Root(theConstraint);
            aCondition.accept(new ParentAwareExpressionVisitor() {

                @Override
                public void visit(Exists theExpr) {
                    // Children are visited first, so nested EXISTS expressions are replaced before
                    // the one that contains them.
                    super.visit(theExpr);
                    getParent().replaceArg(theExpr, translateExists(theExpr, theOuterVars));
                }
            });
            // The result is a copy of the Root's rewritten argument.
            return aCondition.getArg().copy();
        }

        private Expression translateExists(Exists theExists, Set<Integer> theOuterVars) {
            // An EXISTS over a single scan whose scope resolves to no graph can never match, so it
            // becomes constant false and no sub-plan is built.
            if (theExists.getNode().getType() == PlanNodeType.Scan) {
                ScanNode aChild = (ScanNode) theExists.getNode();
                QuadContexts aTranslatedActiveGraph = PlanUtil.getActiveGraph(
                        aChild.getScope(),
                        aChild.getContext(),
                        mExecContext.getCachedActiveGraph(),
                        mExecContext.getMappings());

                if (aTranslatedActiveGraph.isEmpty()) {
                    return Expressions.False();
                }
            }
            PlanNode aRoot = theExists.getNode();
            // keys include all variables from the outer scope referenced in the EXISTS pattern
            int[] aKeys = Ints.toArray(Sets.intersection(theOuterVars, CollectVariables.vars(theExists)));
            ServicePlanNode problematicService = findImmutableService(aRoot, theOuterVars);
            // A service whose query is not built from a plan node and that shares variables with
            // the outer scope cannot be evaluated inside EXISTS, so QueryExecutionFailure is
            // thrown with its service term.
            if (problematicService != null) {
                throw new QueryExecutionFailure("SERVICE <" + problematicService.getQuery().serviceTerm() + "> cannot be used inside EXISTS");
            }
            // The EXISTS pattern becomes its own Plan with the same dataset and variable info,
            // evaluated through the current execution context.
            return new ExecutableExists(Plan.create(aRoot, mPlan.getQueryDataset(), mPlan.getVarInfo()),
                                               mExecContext,
                                                aKeys);
        }

        /**
         * Returns the first service found that is not plan-node based and shares a variable with
         * the outer scope, or null if there is none. cancel stops the walk as soon as one has been
         * found.
         */
        private static ServicePlanNode findImmutableService(PlanNode root, Set<Integer> outerVars) {
            MutableObject<ServicePlanNode> result = new MutableObject<>(null);
            root.accept(new CancellablePlanNodeVisitor() {
                @Override
                public void visit(ServicePlanNode service) {
                    // service that is based on a PlanNode can be correlated
                    if (!(service.getQuery() instanceof PlanNodeBodyServiceQuery)
                            && !Sets.intersection(outerVars, service.getAllVars()).isEmpty()) {
                        result.setValue(service);
                        cancel();
                    }
                }
            });
            return result.getValue();
        }

        @Override
        public void visit(SingletonNode theNode) {
            // A singleton operator is used for this node; it has no input.
            mOp = new SingletonOp(mExecContext);
            postprocess(theNode);
        }

        @Override
        public void visit(EmptyNode theNode) {
            // An empty iterator with no variables stands for a node that yields no solutions.
            mOp = new IteratorOp(mExecContext, SkippingIterators.emptyIterator(), Set.of());
            postprocess(theNode);
        }

        @Override
        public void visit(OrderPlanNode theNode) {
            unaryVisit(theNode);
            // The translated argument is kept in a local because createOrderBy builds a new
            // operator around it.
            Operator arg = mOp;
            mOp = createOrderBy(theNode, arg);
            postprocess(theNode);
        }

        /**
         * Order keys that are plain query terms are kept as they are, while other expressions are
         * translated with the argument's variables as outer variables.
         */
        protected Operator createOrderBy(OrderPlanNode theNode, Operator arg) {
            Set<Integer> argVars = theNode.getArg().getAllVars();
            List<OrderBy> orderBy =
                    theNode.getOrder().stream().map(order ->
                                (order.getExpression() instanceof QueryTerm) ? order :
                                new OrderBy(translateExpression(order.getExpression(), argVars), order.isAscending()))
                              .collect(Collectors.toList());

            // A node that also implements Slice becomes a single OrderLimitOffset operator with
            // the node's offset and limit. Other nodes get an OrderOp whose sequence factory is
            // built from the node's untranslated order list.
            if (theNode instanceof Slice) {
                return new OrderLimitOffset(mExecContext,
                                                   arg,
                                                   orderBy,
                                                   ((Slice)theNode).getOffset(),
                                                   ((Slice)theNode).getLimit());
            }
            else {
                return new OrderOp(mExecContext,
                                         arg,
                                         orderBy,
                                         mSolutionSequenceProvider.getOrderBySequenceFactory(theNode.getOrder(),
                                                                                                    mExecContext.getSolutionFactory(),
                                                                                                    arg.getVars(),
                                                                                                    mExecContext.getMappings(),
                                                                                                    mStandardMemoryOptions));
            }
        }

        @Override
        public void visit(ReasoningPlanNode theNode) {
            unaryVisit(theNode);
            // A TranslateException from the reasoning node is recorded instead of propagated, so
            // mOp keeps the argument operator and postprocess still runs.
            try {
                mOp = theNode.translate(mExecContext, mOp);
            }
            catch (TranslateException e) {
                mException = Optional.of(e);
            }
            postprocess(theNode);
        }

        @Override
        public void visit(SortPlanNode theNode) {
            // Java evaluates the constructor arguments left to right, so translateWithProjection
            // updates mOp before mOp.mayGenerateLazyValues() is read for the sorted sequence
            // factory. That lazy-value mode therefore belongs to the sort's own input.
            mOp = new SortOp(mExecContext,
                                    translateWithProjection(theNode.getArg()),
                                    theNode.getArg(),
                                    theNode.getSortType(),
                                    mSolutionSequenceProvider.getSortedSequenceFactory(theNode.getSortType().getSingleSortKey(),
                                                                                              mExecContext.getSolutionFactory(mOp.mayGenerateLazyValues()),
                                                                                              theNode.getArg().getAllVars(),
                                                                                              mStandardMemoryOptions));

            postprocess(theNode);
            // The assertion requires the sort operator to bind exactly the node's variables.
            assert mOp.getVars().equals(theNode.getAllVars()): "the sort operator binds different variables than the logical node";
        }

        /**
         * Translates the given {@code PlanNode}, skipping a no-op projection on top of it.
         */
        private Operator translateWithProjection(PlanNode node) {
            // a no-op projection is skipped and only its argument is translated
            if (node instanceof ProjectionPlanNode && ((ProjectionPlanNode)node).getProjection() instanceof NoOpProjection) {
                ((ProjectionPlanNode) node).getArg().accept(this);
            }
            else {
                node.accept(this);
            }
            // mOp now holds the operator built by whichever branch above ran.
            return mOp;
        }

        @Override
        public void visit(ScopeNode theNode) {
            // A scope node cannot be executed. The error is recorded rather than thrown, mOp is
            // left unchanged and postprocess is not called.
            mException = Optional.of(new TranslateException("Cannot translate a scope node"));
        }

        @Override
        public void visit(ClearPlanNode theNode) {
            // On a read-only connection assertWritable records the error and this visit builds no
            // operator. translate then throws the recorded exception.
            if (!assertWritable()) {
                return;
            }
            mOp = new ClearOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph());
            postprocess(theNode);
        }

        /**
         * Returns false and records a TranslateException when the context reports that updates
         * cannot be performed. Every update visit method checks it before building an operator.
         */
        private boolean assertWritable() {
            if (!mExecContext.canPerformUpdate()) {
                mException = Optional.of(new TranslateException("Cannot translate to executable plan, update operations cannot be performed against a read-only connection."));
                return false;
            }

            return true;
        }

        @Override
        public void visit(MovePlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            mOp = new MoveOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
            postprocess(theNode);
        }

        @Override
        public void visit(CopyPlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            // The database name from the execution context is written into the node's own options
            // before the copy operator receives them.
            theNode.getOptions().set(Option.create(DatabaseOptions.NAME.getName()), mExecContext.get(Option.create(DatabaseOptions.NAME.getName())));

            mOp = new CopyOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph(), theNode.getOptions());
            postprocess(theNode);
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            mOp = new CreateOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph());
            postprocess(theNode);
        }

        @Override
        public void visit(AddPlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            // As for COPY, the database name from the execution context is set in the node's
            // options before the add operator is built.
            theNode.getOptions().set(Option.create(DatabaseOptions.NAME.getName()), mExecContext.get(Option.create(DatabaseOptions.NAME.getName())));

            mOp = new AddOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph(), theNode.getOptions());
            postprocess(theNode);
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            // The modify operator is given the whole plan node and the plan's variable info.
            mOp = new ModifyOperatorImpl(mExecContext, theNode, mPlan.getVarInfo());
            postprocess(theNode);
        }

        @Override
        public void visit(LoadPlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            // Both the source and the destination graph of the node are passed to the load
            // operator.
            mOp = new LoadOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
            postprocess(theNode);
        }

        @Override
        public void visit(InsertDataPlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            // Both the node's graph and its active graph are passed to the insert operator.
            mOp = new InsertDataOperatorImpl(mExecContext, theNode.getGraph(), theNode.getActiveGraph());
            postprocess(theNode);
        }

        @Override
        public void visit(DeleteDataPlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            // The delete operator takes the same graph and active-graph arguments as insert.
            mOp = new DeleteDataOperatorImpl(mExecContext, theNode.getGraph(), theNode.getActiveGraph());
            postprocess(theNode);
        }

        @Override
        public void visit(UpdateSequencePlanNode theNode) {
            if (!assertWritable()) {
                return;
            }

            ImmutableList.Builder<UpdateOperator> aUpdates = ImmutableList.builder();

            // Updates are translated in their listed order. After postprocess each result is cast
            // to UpdateOperator, so a post-processor that returns another operator type causes a
            // ClassCastException here.
            for (UpdatePlanNode aNode : theNode.getUpdates()) {
                aNode.accept(this);
                aUpdates.add((UpdateOperator)mOp);
            }

            mOp = new UpdateSequenceOperatorImpl(mExecContext, aUpdates.build());
            postprocess(theNode);
        }

        protected JoinOperator createJoin(NestedLoopJoinPlanNode theNode, Operator theLeft, Operator theRight) {
            // The constraint is translated with all of the join node's variables as outer
            // variables.
            Expression theCondition = translateExpression(theNode.getConstraint(), theNode.getAllVars());
            return new LoopJoin(mExecContext, theLeft, theRight, theNode.isOuter(), theCondition);
        }

        protected Operator createJoin(BindJoinPlanNode theNode, Operator theLeft, long theEstimatedRightCardinality) {
            Expression aCondition = translateExpression(theNode.getConstraint(), theNode.getAllVars());
            // For example, left vars {1,2} and right vars {2,3} give keys [2].
            final int[] aKeys = Ints.toArray(Sets.intersection(theNode.getLeft().getAllVars(), theNode.getRight().getAllVars()));
            // hints on the right are preserved if they passed term replacement
            PlanNode aRight = mHints.isEmpty() ? theNode.getRight() : retainHints(theNode.getRight(), mHints);

            Operator join;
            // The adaptive join is used only when the static BINDJOIN_UPGRADE flag is set and the
            // node is marked adaptive. It gets a hash table sized by the right-side estimate and a
            // sequence over the left variables for prefetching.
            if (ExecutionContext.BINDJOIN_UPGRADE && theNode.isAdaptive()) {
                final SolutionTable.SolutionTableBuilderFactory tableBuilderFactory = mSolutionSequenceProvider.getTableFactory(aKeys, aRight.getAllVars(), mExecContext.getSolutionFactory(), mStandardMemoryOptions, theEstimatedRightCardinality);
                final SolutionSequence.BuilderFactory<?> prefetchFactory = mSolutionSequenceProvider.getSequenceFactory(theNode.getLeft().getAllVars(), mExecContext.getSolutionFactory(), mStandardMemoryOptions);
                join = new AdaptiveOperatorContainer(new AdaptiveBindJoin(mExecContext, theLeft, theNode.getLeft(), aRight, theNode.isOuter(), aCondition, aKeys, prefetchFactory, tableBuilderFactory));
            }
            else {
                join = new BindJoin(mExecContext, theLeft, theNode.getLeft(), aRight, theNode.isOuter(), aCondition, aKeys);
            }

            return join;
        }

        /**
         * Only hints whose registered definition says they are kept after term replacement are
         * reattached. A hint name with no registration is dropped, and if nothing is kept the node
         * is returned unchanged.
         */
        private PlanNode retainHints(PlanNode theNode, Map<String, Hint<?>> theHints)
        {
            Map<String, Hint<?>> retained = Maps.filterValues(theHints, hint ->
            {
                RegisteredHint<?> regHint = Hints.get(hint.name());
                return regHint != null && regHint.retainedAfterTermReplacement();
            });
            // The filtered view is copied into an immutable map before it is attached to the node.
            return retained.isEmpty() ? theNode : PlanNodes.hint(theNode, ImmutableMap.copyOf(retained));
        }

        protected JoinOperator createJoin(MergeJoinPlanNode theNode, Operator theLeft, Operator theRight) {
            Expression theCondition = translateExpression(theNode.getConstraint(), theNode.getAllVars());
            int aJoinKey = theNode.getJoinKey();
            OuterType theOuter = theNode.getOuterType();

            // The data counts as single-graph when the default active graph is a singleton or when
            // the reader reports a single context. This result is passed to the distinct-key check
            // on the left side.
            boolean aSingleGraph = Contexts.isSingleton(mPlan.getQueryDataset().getActiveGraph(QueryDataset.Scope.Default)) || mExecContext.getReader().hasSingleContext();
            boolean aLeftKeysUnique = MergeJoinOptimize.areJoinKeyValuesDistinct(theNode.getLeft(), aJoinKey, aSingleGraph);

            // Any outer type other than None makes the merge join outer.
            return new MergeJoinOp(mExecContext, theLeft, theRight, theOuter != OuterType.None, theCondition, aJoinKey, aLeftKeysUnique);
        }

        protected Operator createJoin(MaterializedHashJoinPlanNode theNode, Operator theLeft, Operator theRight, long theEstimatedRightCardinality) {
            Expression theCondition = translateExpression(theNode.getConstraint(), theNode.getAllVars());
            // The hash keys are the variables common to both sides, and the table factory follows
            // the right operator's lazy-value mode.
            int[] keys = Ints.toArray(OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()));
            SolutionTable.SolutionTableBuilderFactory<?> aTableBuilderFactory = mSolutionSequenceProvider.getTableFactory(keys, theNode.getRight().getAllVars(), mExecContext.getSolutionFactory(theRight.mayGenerateLazyValues()), mStandardMemoryOptions, theEstimatedRightCardinality);

            if (ExecutionContext.HASHJOIN_UPGRADE && theNode.isAdaptive()) {
                assert (!theNode.isOuter()) : "Cannot adapt an outer HashJoin";
                long aPrefetchingThreshold = AdaptiveHashJoin.getPrefetchingThreshold(mExecContext, theNode.getLeft(), theNode.getCardinality());

                // The adaptive join is used only for a prefetching threshold in (0, 50,000]. For
                // example, a threshold of 0 or of 60,000 falls through to the plain HashJoinOp
                // below.
                if (aPrefetchingThreshold > 0 && aPrefetchingThreshold <= 50_000L) {
                    return new AdaptiveOperatorContainer(new AdaptiveHashJoin(mExecContext, theLeft, theRight, theNode.getLeft(), theNode.getRight(), theCondition, keys, aTableBuilderFactory, aPrefetchingThreshold, mPlan.getVarInfo())) {
                        @Override
                        public LazyValues mayGenerateLazyValues() {
                            // The container reports the larger lazy-value mode of its two inputs.
                            return LazyValues.max(theLeft.mayGenerateLazyValues(), theRight.mayGenerateLazyValues());
                        }
                    };
                }
            }

            // Any outer type other than None makes the hash join outer.
            return new HashJoinOp(mExecContext, theLeft, theRight, theNode.getLeft(), theNode.getRight(), theNode.getOuterType() != OuterType.None, theCondition, keys, aTableBuilderFactory);
        }

        protected JoinOperator createJoin(GraceHashJoinPlanNode theNode, Operator theLeft, Operator theRight, Collection<Integer> theCommonVars) {
            // Without common variables the node's single join key is used. For example, common
            // vars {4,6} give keys [4,6], and no common vars with join key 9 give [9].
            int[] aKeys = theCommonVars.size() > 0 ? Ints.toArray(theCommonVars) : new int[] { theNode.getJoinKey() };
            SolutionTable.SolutionTableBuilderFactory aTableBuilderFactory = mSolutionSequenceProvider.getTableFactory(aKeys, theRight.getVars(), mExecContext.getSolutionFactory(), mStandardMemoryOptions);

            return new GraceHashJoin(mExecContext, theLeft, theRight, aKeys, aTableBuilderFactory);
        }

        protected JoinOperator createJoin(DirectHashJoinPlanNode theNode, Operator theLeft, Operator theRight) {
            Expression theCondition = translateExpression(theNode.getConstraint(), theNode.getAllVars());
            OuterType theOuter = theNode.getOuterType();
            // This join is given no key array: only the two operators, the left plan node, the
            // outer flag and the condition.
            return new NoMaterialisationHashJoin(mExecContext, theLeft, theRight, theNode.getLeft(), theOuter != OuterType.None, theCondition);
        }

        @Override
        public void visit(DescribePlanNode theNode) {
            currentParent(theNode);
            // The describe argument is translated under this node as parent, and its operator is
            // stored before being wrapped.
            theNode.getArg().accept(this);
            Operator aOp = mOp;
            resetParent();
            mOp = new DescribeOperatorImpl(mExecContext,
                                                  aOp,
                                                  theNode.getDescribeStrategy(),
                                                  theNode.getSubjectVar(),
                                                  theNode.getPredicateVar(),
                                                  theNode.getObjectVar(),
                                                  theNode.getContextVar());
            postprocess(theNode);
        }

        @Override
        public void visit(BGPIndexPlanNode theNode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void visit(HintNode theNode) {
            Map<String, Hint<?>> prevHints = mHints;
            // A copy is extended with this node's hints, so they apply only within this subtree,
            // and the previous map is restored afterwards. No operator is added for the hint
            // itself, so mOp is the child's operator and postprocess is not called.
            mHints = Maps.newHashMap(mHints);
            mHints.putAll(theNode.hints());
            unaryVisit(theNode);
            mHints = prevHints;
        }

        @Override
        public void visit(ServiceTranslationResultPlanNode theNode) {
            // No operator is added for this node; its argument's operator is the result.
            unaryVisit(theNode);
        }

        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            unaryVisit(theNode);
            // The service join wraps the argument operator, which unaryVisit has just built.
            mOp = createServiceJoin(theNode, mOp);
            postprocess(theNode);
        }

        protected Operator createServiceJoin(ServiceJoinPlanNode theNode, Operator argOp) {
            assert (!theNode.getServiceNodes().isEmpty());
            // The join keys are the argument's assured variables that are also in the set computed
            // by ServiceJoinPlanNode.getAssuredVars over the service nodes.
            Set<Integer> commonAssuredVarsServiceNodes = ServiceJoinPlanNode.getAssuredVars(theNode.getServiceNodes());
            int[] joinKeys = Ints.toArray(Sets.intersection(theNode.getArg().getAssuredVars(), commonAssuredVarsServiceNodes));
            Set<Integer> allVars = theNode.getServiceNodes().stream().flatMap(sn -> sn.getAllVars().stream()).collect(ImmutableSet.toImmutableSet());
            // This table factory always comes from the heap provider, not from the configured
            // mSolutionSequenceProvider, and it covers the variables of all service nodes.
            SolutionTable.SolutionTableBuilderFactory tableBuilderFactory = SolutionSequenceProviders.heap(false).getTableFactory(joinKeys, allVars, mExecContext.getSolutionFactory(), mStandardMemoryOptions);
            return new MultiWayServiceJoinOp(mExecContext, argOp, theNode.getArg().getAssuredVars(), mPlan.getVarInfo(),
                    theNode.getSortType(), theNode.getQueries(), theNode.isLeftOuter(),
                    theNode.getJoinCondition(), tableBuilderFactory, theNode.getServiceNodes().stream().allMatch(ServicePlanNode::isSilent));
        }

        @Override
        public void visit(UnnestPlanNode theNode) {
            unaryVisit(theNode);
            // The node's target variable, source and index variable are passed to the unnest
            // operator.
            mOp = new UnnestOp(mExecContext, mOp, theNode.getTargetVar(), theNode.getSource(), theNode.getIndexVar());
            postprocess(theNode);
        }

        @Override
        public void visit(NaryJoinPlanNode theNode) {
            switch (theNode.getJoinType()) {
                // Only n-ary merge joins are translated, using a linked solution sequence factory.
                // Any other join type throws IllegalArgumentException.
                case NaryMerge:
                    final SolutionSequence.BuilderFactory aListBuilder = LinkedSolutionSequence.factory();
                    mOp = new NaryMergeJoinOp(mExecContext,
                            translateChildren(theNode),
                            theNode.getJoinKey(),
                            aListBuilder);
                    postprocess(theNode);
                    return;
                default: throw new IllegalArgumentException("Only support n-ary merge joins at the moment");
            }
        }

        private Operator[] translateChildren(NaryPlanNode theNode) {
            currentParent(theNode);
            Collection<? extends PlanNode> aChildren = theNode.getChildNodes();
            // The array is sized by arity and filled in iteration order, so the number of child
            // nodes must equal the arity.
            Operator[] aExecutableChildren = new Operator[theNode.getArity()];
            int i = 0;
            for (PlanNode aChild : aChildren) {
                aChild.accept(this);
                aExecutableChildren[i++] = mOp;
            }
            resetParent();
            return aExecutableChildren;
        }

        @Override
        public void visit(AllNodesPlanNode theNode) {
            // A plan rooted at this node type always fails translation.
            throw new IllegalStateException("Top node is currently not executable");
        }

        @Override
        public void visit(ValidatePlanNode theNode) {
            // The SIMPLE_TARGET hint, when present, sets TARGET_CLASS_SIMPLE to true for ON and to
            // false for any other value. The hint is applied to the options returned by copy().
            Options options = theNode.getOptions().copy();

            getHint(ValidateHints.SIMPLE_TARGET)
                    .map(Toggle.ON::equals)
                    .ifPresent(value -> options.set(ValidationOptions.TARGET_CLASS_SIMPLE, value));

            mOp = new ValidateOperatorImpl(mExecContext, options, theNode.getSubjectVar(), theNode.getPredicateVar(),
                    theNode.getObjectVar(), theNode.getContextVar());
            postprocess(theNode);
        }

        private <T> Optional<T> getHint(RegisteredHint<T> hint) {
            // Hints are looked up by name in the hints currently in effect, and the stored hint is
            // cast to the requested type without a check. If the hint is absent the result is
            // empty.
            return Optional.ofNullable((Hint<T>) mHints.get(hint.name())).map(Hint::value);
        }
    }

    /**
     * Pairs a property path node with a set of block operators and a start variable. Instances are
     * the value type of the visitor's UUID-keyed map.
     */
    protected static final class BlockPropertyPathContext {
        final Set<BlockBasedPropertyPathOperator.BlockOperator> mBlockOps;
        final PropertyPathPlanNode mPP;

        /**
         * Starts at -1 and is not assigned anywhere in this class.
         */
        int mOriginalStartVar = -1;

        BlockPropertyPathContext(PropertyPathPlanNode pp) {
            mBlockOps = new HashSet<>();
            mPP = pp;
        }
    }
}
