/*
 * Turns an optimized query plan into an executable operator tree, choosing for each plan node
 * between a block-based (batch) operator and a row-based operator. The public translator passes a
 * lazily-valued execution context to a visitor that walks the plan depth-first. Each visit
 * translates its children first and leaves its own result in either the row field or the batch
 * field. Where a parent needs the other form, adapter operators convert between the two. A
 * strategy object decides per node whether the batch form is used, and optional post-processors
 * wrap each node's result. A successful top-level translation returns a row operator, wrapping a
 * batch root in an adapter.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Copyables;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.ParameterizedScanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.BatchOperator;
import com.selrobex.drasator.plan.eval.vector.BatchToSolutionOp;
import com.selrobex.drasator.plan.eval.vector.BinaryScanBatchOp;
import com.selrobex.drasator.plan.eval.vector.BindBatchOp;
import com.selrobex.drasator.plan.eval.vector.BlockBasedPropertyPathOperator;
import com.selrobex.drasator.plan.eval.vector.DirectLookupJoinBatchOp;
import com.selrobex.drasator.plan.eval.vector.DistinctBatchOp;
import com.selrobex.drasator.plan.eval.vector.FilterBatchOp;
import com.selrobex.drasator.plan.eval.vector.FixedBatchOp;
import com.selrobex.drasator.plan.eval.vector.GroupByBatchOp;
import com.selrobex.drasator.plan.eval.vector.HashJoinBatchOp;
import com.selrobex.drasator.plan.eval.vector.IndexScanBatchOp;
import com.selrobex.drasator.plan.eval.vector.MergeJoinBatchOp;
import com.selrobex.drasator.plan.eval.vector.MinusBatchOp;
import com.selrobex.drasator.plan.eval.vector.NaryUnionBatchOp;
import com.selrobex.drasator.plan.eval.vector.SingleProjectionBatchOp;
import com.selrobex.drasator.plan.eval.vector.SliceBatchOp;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.SolutionBatchUtils;
import com.selrobex.drasator.plan.eval.vector.SolutionToBatchOp;
import com.selrobex.drasator.plan.eval.vector.SortBatchOp;
import com.selrobex.drasator.plan.eval.vector.SortedMinusBatchOp;
import com.selrobex.drasator.plan.eval.vector.UnsortedUnionBatchOp;
import com.selrobex.drasator.plan.eval.vector.ValuesBatchOp;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.NoOpProjection;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.Resource;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Evaluate the plan using a hybrid of block-based and row-based operator implementations.
 */
public class HybridTranslator implements Translator {

    /**
     * Shared by every instance; debug output here records which operator form was picked for each
     * node and which executor the whole translation ended up using.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Translator.class);
    /**
     * Hook applied by the visitor to each row operator after its node is translated; the
     * one-argument constructor makes it the identity.
     */
    private final BiFunction<PlanNode, Operator, Operator> mPostProcessor;
    /**
     * Batch counterpart of the row post-processor, applied when a node's result is a batch
     * operator rather than a row operator.
     */
    private final BiFunction<PlanNode, BatchOperator, BatchOperator> mBatchPostProcessor;
    /**
     * Executor type handed to the strategy, which uses it when deciding per node whether batch
     * operators are allowed.
     */
    private final QueryExecutors mExecutor;

    /**
     * Creates a translator whose post-processors both return the operator unchanged, so the
     * translation output is exactly what the visits build.
     */
    public HybridTranslator(QueryExecutors type) {
        mPostProcessor = (node, op) -> op;
        mBatchPostProcessor = (node, op) -> op;
        mExecutor = type;
    }

    /**
     * Creates a translator whose row and batch results are passed through the given functions once
     * per translated node, with the node and its freshly built operator as arguments.
     */
    public HybridTranslator(QueryExecutors type,
                            BiFunction<PlanNode, Operator, Operator> thePostProcessor,
                            BiFunction<PlanNode, BatchOperator, BatchOperator> theBatchProcessor) {
        mPostProcessor = thePostProcessor;
        mBatchPostProcessor = theBatchProcessor;
        mExecutor = type;
    }

    @Override
    public Operator translate(final ExecutionContext theExecContext) throws TranslateException {

        ExecutionContext execCxt = DefaultTranslator.useLazySolutions(theExecContext);

        LOGGER.debug(execCxt.getMemoryContext() != null ? "Memory management enabled" : "Memory management disabled");

        final TranslateVisitor visitor = new TranslateVisitor(execCxt, mExecutor, mPostProcessor, mBatchPostProcessor);
        return visitor.translate();
    }

    /**
     * Extends the row-only visitor with a second result slot for batch operators. After each
     * visit, one of mOp or mBatchOp holds the node's operator and the other is null. The
     * conversion helpers rely on this and check it with preconditions and assertions.
     */
    private static class TranslateVisitor extends DefaultTranslator.TranslateVisitor implements PlanNodeVisitor {

        /**
         * Batch execution context wrapped around the row execution context; every batch operator
         * and every adapter between the two forms is built with it.
         */
        private final BatchOpContext mVecExecContext;

        /**
         * The batch-based operator
         */
        private BatchOperator mBatchOp;

        /**
         * Per-node post-processor for batch results, applied by postprocess only when the node
         * produced no row operator.
         */
        private final BiFunction<PlanNode, BatchOperator, BatchOperator> mBatchProcessor;

        /**
         * Show if the translation went through BARQ classes
         */
        private boolean mUsingBark;

        /**
         * Created once per visitor from the executor type, the plan and the index orders of the
         * context's reader; every visit asks it whether its node should become a batch operator.
         */
        private final HybridTranslatorStrategy mStrategy;

        TranslateVisitor(final ExecutionContext theContext,
                         QueryExecutors theQueryExecutors,
                         BiFunction<PlanNode, Operator, Operator> thePostProcessor,
                         BiFunction<PlanNode, BatchOperator, BatchOperator> theBatchProcessor) throws TranslateException {
            // The parent constructor must run first: it sets mExecContext and mPlan, which the
            // batch context and the strategy below are built from.
            super(theContext, thePostProcessor);
            mVecExecContext = new BatchOpContext(mExecContext);
            mBatchProcessor = theBatchProcessor;
            mStrategy = HybridTranslatorStrategy.create(theQueryExecutors, mPlan, theContext.getReader().getOrders());
        }

        @Override
        protected void postprocess(PlanNode theNode) {
            // Post-processors and parents rely on a single fixed sort order per node, so an
            // ambiguous sort type at this point is a planning error.
            assert theNode.getSortType().isFixed() : "Ambiguous sort type for " + theNode;

            // a hybrid translation, so one of the operators is not null at this point
            if (mOp != null) {
                // If both fields were set the row operator would win, but the one-result-per-node
                // invariant means only one branch applies.
                mOp = mPostProcessor.apply(theNode, mOp);
            } else if (mBatchOp != null) {
                mBatchOp = mBatchProcessor.apply(theNode, mBatchOp);
            }
        }

        private boolean translateAsBatchOp(final PlanNode node) {
            return mStrategy.translateAsBatchOp(node);
        }

        @Override
        Operator translate() throws TranslateException {
            // Clears all result state so that the same visitor can translate its plan again from
            // the root.
            mOp = null;
            mBatchOp = null;
            mUsingBark = false;
            return translate(mPlan.getNode());
        }

        @Override
        protected Operator translate(final PlanNode node) throws TranslateException {
            // The visit can record a failure in mException instead of throwing, so the check below
            // is what turns a deferred translation error into a thrown one. Before rethrowing it
            // closes whatever operators were built.
            node.accept(this);
            if (mException.isPresent()) {
                AutoCloser.close(mOp, mBatchOp);
                throw mException.get();
            } else if (mOp != null) {
                if (mUsingBark) {
                    LOGGER.debug("Using hybrid block and row based query executor");
                } else {
                    LOGGER.debug("Using row-based query executor");
                }
                return mOp;
            } else if (mBatchOp == null) {
                throw new IllegalStateException(String.format("Failed to translate\n%s\nfor either row-based or block-based execution",
                                                              new ExplainRenderer().render(node, mExecContext.getPlan().getVarInfo())));
            } else {
                LOGGER.debug("Using block-based query executor");
                // Callers of translate expect a row operator, so a batch root is wrapped in an
                // adapter and the batch field is cleared so the same operator is not held in both
                // slots.
                mOp = new BatchToSolutionOp(mVecExecContext, mBatchOp);
                mBatchOp = null;
                return mOp;
            }
        }

        /**
         * Takes the current result as a row operator for a row-based parent. A batch result is
         * wrapped and mBatchOp is cleared, keeping the one-slot invariant. The assertion rejects
         * wrapping a row-to-batch adapter, since that would only convert back and forth.
         */
        private Operator argAsRowOperator() {
            if (mBatchOp != null) {
                assert mOp == null;
                assert !(mBatchOp instanceof SolutionToBatchOp) : "Inconsistent hybrid translation strategy";
                Operator op = new BatchToSolutionOp(mVecExecContext, mBatchOp);
                mBatchOp = null;
                return op;
            } else {
                return mOp;
            }
        }

        /**
         * Unlike argAsRowOperator, works on values the caller captured earlier, such as a join's
         * saved left side, and leaves the result fields untouched. At least one argument must be
         * non-null; a batch operator is wrapped, otherwise the row operator is returned as is.
         */
        private Operator convertToRowOperator(BatchOperator batch, Operator rowOp) {
            Preconditions.checkState(batch != null || rowOp != null);
            if (batch != null) {
                assert rowOp == null;
                assert !(batch instanceof BatchToSolutionOp) : "Inconsistent hybrid translation strategy";
                return new BatchToSolutionOp(mVecExecContext, batch);
            }
            return rowOp;
        }

        /**
         * Mirror of convertToRowOperator: returns the batch operator unchanged, or wraps the row
         * operator in a SolutionToBatchOp. The assertion catches an attempt to wrap a batch-to-row
         * adapter, which would undo a conversion done one level down.
         */
        private BatchOperator convertToBatchOperator(BatchOperator batch, Operator rowOp) {
            Preconditions.checkState(batch != null || rowOp != null);
            if (batch != null) {
                assert rowOp == null;
                return batch;
            } else {
                assert !(rowOp instanceof BatchToSolutionOp) : "Inconsistent hybrid translation strategy";
                return new SolutionToBatchOp(mVecExecContext, rowOp);
            }
        }

        /**
         * Translates the single child of a unary node with that node as the current parent.
         * Afterwards the child's result sits in mOp or mBatchOp for the caller.
         */
        private void unaryVisit(final UnaryPlanNode theNode) {
            currentParent(theNode);
            doVisit(theNode.getArg());
            resetParent();
            // After a deferred failure with no row operator, an empty row iterator is installed so
            // the calling visit still has an argument to build on, and the batch operator is
            // closed; the recorded exception is rethrown later by translate.
            if (mException.isPresent() && mOp == null) {
                mOp = new IteratorOp(mExecContext, SkippingIterators.emptyIterator(), Set.of());
                AutoCloser.close(mBatchOp);
            }
        }

        /**
         * A projection carrying a NoOpProjection is skipped and its argument visited in its place,
         * which is why visit(ProjectionPlanNode) can assert it never sees one.
         */
        private PlanNode unwrapNoOpProjection(PlanNode node) {
            if (node instanceof ProjectionPlanNode && ((ProjectionPlanNode) node).getProjection() instanceof NoOpProjection) {
                return ((ProjectionPlanNode) node).getArg();
            }
            return node;
        }

        private void doVisit(final PlanNode child) {
            // Both slots are cleared before each child visit, so a result left over from a
            // previously visited sibling is never mistaken for this child's output.
            mOp = null;
            mBatchOp = null;

            if (child != null) {
                unwrapNoOpProjection(child).accept(this);
            }
        }

        @Override
        public void visit(final GroupPlanNode theNode) {
            // The argument is translated before the cardinality estimates below are computed; they
            // read only plan statistics, not the built operator.
            unaryVisit(theNode);

            final Cardinality aArgCardinality = theNode.getArg().getCardinality();
            final int aArgSortKey = theNode.getArg().getSortType().getSingleSortKey();
            // Sorted input means the argument is sorted on a single key that is one of the
            // grouping variables; such input skips both size estimates, which are then -1.
            final boolean aSortedInput = aArgSortKey >= 0 && theNode.getGroupVars().contains(aArgSortKey);
            final long aEstimatedEntries = aSortedInput ? -1L : sanitizeCardinality(theNode.getCardinality());
            // The number of groups is estimated as argument cardinality divided by the entry
            // estimate taken from this node. For example, 1000 input rows and a node cardinality
            // sanitized to 10 give 1000 / 10 = 100, which is then sanitized again.
            final long aEstimatedKeys = aSortedInput ? -1L : sanitizeCardinality(Cardinality.of(aArgCardinality.value() / aEstimatedEntries, aArgCardinality.accuracy()));

            // group with no group variables is streaming
            // grouping on a single column that is sorted is also streamable
            boolean streaming = theNode.getGroupVars().isEmpty() ||
                                (theNode.getGroupVars().size() == 1 && aArgSortKey >= 0 && theNode.getGroupVars().contains(aArgSortKey));

            // The batch group-by is used only for streaming groupings. Every other grouping, and
            // any case the strategy rejects, goes to the row operator below.
            if (mStrategy.translateAsBatchOp(theNode) && streaming) {
                try {
                    // noinspection DataFlowIssue
                    mBatchOp = new GroupByBatchOp(mVecExecContext,
                                                           convertToBatchOperator(mBatchOp, mOp),
                                                           theNode.getGroupVars(),
                                                           Copyables.copy(theNode.getAggregates()),
                                                           theNode.getSortType(),
                                                           aEstimatedKeys,
                                                           mSolutionSequenceProvider.getDistinctLongsFilterFactory(mStandardMemoryOptions, -1L));
                    mOp = null;
                    postprocess(theNode);

                    LOGGER.debug("Using batch operator for {}", theNode);
                    // Returns early so the row-based fallback below does not run.
                    return;
                } catch (UnsupportedOperationException e) {
                    // FIXME: avoid this workaround, in case where bark cannot be used!
                }
            }

            LOGGER.debug("Using row operator for {}", theNode);

            // Built only when the batch path was not taken or was rejected; the group operator
            // then gets both estimates, which are -1 on sorted input.
            Operator arg = argAsRowOperator();
            mOp = createGroupOp(theNode, arg, aEstimatedEntries, aEstimatedKeys);

            postprocess(theNode);
        }

        @Override
        public void visit(final ValuesPlanNode theNode) {
            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                // Marks the translation as mixed so the final log line reports hybrid execution
                // rather than purely row-based.
                mUsingBark = true;
                mBatchOp = new ValuesBatchOp(mVecExecContext, theNode.getBindings());
            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                mOp = new ValuesOp(mExecContext, theNode.getBindings());
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final MaterializedSolutionsPlanNode theNode) {
            // A node with an id is a placeholder inside a block bind join or a block-based
            // property path. The enclosing visit registered a collection for that id beforehand,
            // and this visit adds a block operator to it so the enclosing operator can feed that
            // operator its input.
            if (theNode.getId() != null) {
                Set<BlockBindJoin.BlockOp> blockOps = mBindJoinBlockOps.get(theNode.getId());
                if (blockOps != null) {
                    // The block operator becomes this node's batch result and is also registered
                    // with the enclosing join, which holds the same object.
                    BlockBindJoin.BlockBatchOp blockOp = BlockBindJoin.makeBlockOp(mVecExecContext, theNode.getSortType());
                    blockOps.add(blockOp);
                    mOp = null;
                    mBatchOp = blockOp;
                    postprocess(theNode);
                    return;
                }

                DefaultTranslator.BlockPropertyPathContext ppCxt = mPropertyPathCxt.get(theNode.getId());
                if (ppCxt != null) {
                    // A path placeholder binds exactly two variables: the start variable, which is
                    // the sort key, and one other.
                    assert theNode.getAllVars().size() == 2;
                    final int start = theNode.getSortType().getSingleSortKey();
                    // When the path context has no start variable yet (-1), the other of the two
                    // variables is used. With variables {3, 7} and sort key 3 the original start
                    // becomes 7; an earlier placeholder's choice is reused.
                    final int origStart = ppCxt.mOriginalStartVar == -1 ?
                                    theNode.getAllVars().stream().filter(v -> v != start).findFirst().get() :
                                    ppCxt.mOriginalStartVar;

                    BlockBasedPropertyPathOperator.BlockOperator blockOp = BlockBasedPropertyPathOperator.makeBlockOp(mVecExecContext, origStart, start);
                    ppCxt.mBlockOps.add(blockOp);
                    mOp = null;
                    // Writing the start variable back into the shared context lets
                    // visit(PropertyPathPlanNode) read it after the path has been visited, and it
                    // checks that the value is set.
                    mBatchOp = (BatchOperator) blockOp;
                    ppCxt.mOriginalStartVar = origStart; // a rather ugly way to make the start variable known to the enclosing visit(PropertyPathPlanNode)
                    postprocess(theNode);
                    return;
                }

                // An id that matches neither an open block bind join nor an open property path
                // cannot be fed by any operator, so translation stops here.
                throw new IllegalStateException("Unexpected block operator with id=" + theNode.getId());
            }

            if (translateAsBatchOp(theNode)) {
                mOp = null;
                // Materialized solutions are cut into batches of the context's batch size and
                // replayed by a fixed operator that reports the node's single sort key.
                mBatchOp = new FixedBatchOp(mVecExecContext,
                                            SolutionBatchUtils.convertToBatches(theNode.getAllVars(),
                                                                                theNode.getMaterializedSolutions(),
                                                                                mVecExecContext.batchSize()),
                                            theNode.getAllVars(),
                                            theNode.getSortType().getSingleSortKey());
                postprocess(theNode);
            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                super.visit(theNode);
            }
        }

        @Override
        public void visit(final BlockBindJoinPlanNode node) {
            // The block collection is registered before either side is visited, so placeholders
            // inside the sides can add their block operators to it.
            Set<BlockBindJoin.BlockOp> blockOps = initBlockArray(node);

            doVisit(node.getLeft());
            // The left result is captured as a row operator before the right visit, because
            // doVisit clears both result fields.
            Operator left = convertToRowOperator(mBatchOp, mOp);
            doVisit(node.getRight());

            // At least one placeholder must have registered a block operator during the visits,
            // otherwise the join would have nothing to push its blocks into.
            assert !blockOps.isEmpty();

            // Bind joins always run row-based; both sides are adapted to rows and the block
            // operators collected above are handed to the join.
            mOp = new BlockBindJoin(mExecContext, left, convertToRowOperator(mBatchOp, mOp),
                    node.isOuter(), node.getConstraint(), node.getJoinKeys(), blockOps);
            mBatchOp = null;

            postprocess(node);
        }

        @Override
        public void visit(final DistinctPlanNode theNode) {
            unaryVisit(theNode);

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);

                // A batch distinct operator is added only when the argument may produce
                // duplicates; otherwise the argument's result stays in place as this node's
                // result.
                if (mDuplicates.test(theNode.getArg())) {
                    // The argument cardinality, after sanitizing, is the distinct operator's size
                    // estimate.
                    final long distinctSolutions = sanitizeCardinality(theNode.getArg().getCardinality());
                    mBatchOp = new DistinctBatchOp(mVecExecContext, convertToBatchOperator(mBatchOp, mOp), distinctSolutions);
                    mOp = null;
                    postprocess(theNode);
                }
            } else {
                mOp = argAsRowOperator();
                // Called with the row argument already in mOp, before the DistinctOp wrapper below
                // is added.
                makeDistinct(theNode.getArg());
                postprocess(theNode);

                LOGGER.debug("Using row operator for {}", theNode);
                mOp = new DistinctOp(mExecContext, mOp);
            }
        }

        @Override
        public void visit(final ReducedPlanNode theNode) {
            unaryVisit(theNode);

            mOp = argAsRowOperator();
            LOGGER.debug("Using row operator for {}", theNode);
            // Reduced results are handled with the same row distinct operator as DISTINCT,
            // regardless of the strategy.
            mOp = new DistinctOp(mExecContext, mOp);

            postprocess(theNode);
        }

        @Override
        public void visit(final SlicePlanNode theNode) {
            unaryVisit(theNode);

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                // Offset and limit are passed through unchanged to whichever slice operator is
                // built.
                mBatchOp = new SliceBatchOp(mVecExecContext,
                                            convertToBatchOperator(mBatchOp, mOp),
                                            theNode.getOffset(),
                                            theNode.getLimit());
                mOp = null;
            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                mOp = argAsRowOperator();
                mOp = new SliceOp(mExecContext, mOp, theNode.getOffset(), theNode.getLimit());
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final ProjectionPlanNode theNode) {
            assert !(theNode.getProjection() instanceof NoOpProjection);

            unaryVisit(theNode);

            if (translateAsBatchOp(theNode)) {
                // The batch projection handles only single, non-multiplexed projections; the
                // strategy must not pick the batch form for multiplexed ones.
                assert !theNode.getProjection().isMultiplexed();
                LOGGER.debug("Using batch operator for {}", theNode);

                mBatchOp = new SingleProjectionBatchOp(mVecExecContext,
                        convertToBatchOperator(mBatchOp, mOp),
                        theNode.getProjection(),
                        theNode.getSortType());
                mOp = null;
            } else {
                LOGGER.debug("Using row operator for {}", theNode);

                mOp = argAsRowOperator();
                // In path-query mode only single projections are allowed, and a multiplexed one
                // fails the precondition. Otherwise a multiplexed projection gets a ProjectionOp
                // and a single one a SingleProjectionOp.
                if (mPathQuery) {
                    Preconditions.checkArgument(!theNode.getProjection().isMultiplexed());
                    mOp = new SingleProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType());
                } else {
                    mOp = theNode.getProjection().isMultiplexed() ? new ProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType())
                            : new SingleProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType());
                }
            }

            postprocess(theNode);
        }

        @Override
        public void visit(ServicePlanNode theNode) {
            // Service nodes are translated by the row-based parent visitor.
            super.visit(theNode);
        }

        @Override
        public void visit(final ScanNode theNode) {
            // Scan operators need one concrete sort key; a non-fixed sort type means the plan was
            // not finalized by the optimizer.
            if (!theNode.getSortType().isFixed()) {
                throw new IllegalStateException("The scan's sort type is not set to a single value: " + theNode.getSortType() + ", " + theNode
                                                + ". Was the plan optimized before execution?");
            }

            QueryTerm aContext = theNode.getContext();

            // A constant wildcard context does not restrict the scan, so it is dropped and graph
            // selection is left to the active graph computed below.
            if (Expressions.isConstant(aContext) && Contexts.isWildcard((Resource) aContext.getValue().value())) {
                aContext = null;
            }

            final QueryTerm aSubject = theNode.getSubject();
            final QueryTerm aPredicate = theNode.getPredicate();
            final QueryTerm aObject = theNode.getObject();

            // The active graph is computed from the node's original context, not the possibly
            // cleared local copy, together with the cached active graph and the mappings.
            final QuadContexts aTranslatedActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(),
                                                                                theNode.getContext(),
                                                                                mExecContext.getCachedActiveGraph(),
                                                                                mExecContext.getMappings());
            final int aSortKey = theNode.getSortType().getSingleSortKey();
            final IndexOrder aOrder = theNode.getOrder();

            // An empty active graph means no graph can match, so the scan becomes an operator with
            // the node's variables and no rows.
            if (aTranslatedActiveGraph.isEmpty()) {
                // if the active graph is empty, return no solutions
                if (translateAsBatchOp(theNode)) {
                    LOGGER.debug("Using batch operator for {}", theNode);
                    mUsingBark = true;
                    mBatchOp = new FixedBatchOp(mVecExecContext, List.of(), theNode.getAllVars(), theNode.getSortType().getSingleSortKey());
                } else {
                    LOGGER.debug("Using row operator for {}", theNode);
                    mOp = new IteratorOp(mExecContext, SkippingIterators.emptyIterator(), theNode.getSortType(), theNode.getAllVars());
                }
            } else {
                // if there is only one graph in the active graph, treat it as the context value
                if (aContext == null && aTranslatedActiveGraph.isSingleton()) {
                    aContext = Expressions.constant(aTranslatedActiveGraph.included[0], mExecContext.getMappings());
                }

                if (theNode.isTripleScan()) {
                    // A parameterized triple scan always yields a row operator. If building the
                    // parameterized scan throws any exception, a plain IndexScan over the same
                    // pattern and active graph is built instead.
                    if (theNode instanceof ParameterizedScanNode) {
                        LOGGER.debug("Using batch operator for {}", theNode);
                        try {
                            mOp = ParameterizedIndexScan.translate(mExecContext,
                                                                   aSortKey,
                                                                   aSubject,
                                                                   aPredicate,
                                                                   aObject,
                                                                   aContext,
                                                                   aTranslatedActiveGraph,
                                                                   ((ParameterizedScanNode) theNode).getParameter());

                            if (LOGGER.isTraceEnabled()) {
                                // Trace logging casts the result to ParameterizedIndexScan and
                                // logs it.
                                ParameterizedIndexScan.log((ParameterizedIndexScan) mOp, theNode.getContext(), mExecContext.getPlan().getVarInfo(), LOGGER);
                            }

                        } catch (Exception e) {
                            mOp = new IndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject,
                                                aContext, aTranslatedActiveGraph);
                        }
                    } else if (translateAsBatchOp(theNode)) {
                        LOGGER.debug("Using batch operator for {}", theNode);
                        mUsingBark = true;
                        mBatchOp = new IndexScanBatchOp(mVecExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject,
                                                        aContext, aTranslatedActiveGraph);
                    } else {
                        LOGGER.debug("Using row operator for {}", theNode);
                        mOp = new IndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject,
                                            aContext, aTranslatedActiveGraph);
                    }
                } else if (theNode.isBinaryScan()) {
                    if (translateAsBatchOp(theNode)) {
                        LOGGER.debug("Using batch operator for {}", theNode);
                        mUsingBark = true;
                        mBatchOp = new BinaryScanBatchOp(mVecExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject,
                                                         aContext, aTranslatedActiveGraph);
                    } else {
                        LOGGER.debug("Using row operator for {}", theNode);
                        mOp = new BinaryIndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject,
                                                  aContext, aTranslatedActiveGraph);
                    }
                } else if (theNode.isUnaryScan()) {
                    LOGGER.debug("Using row operator for {}", theNode);
                    mOp = new UnaryIndexScan(mExecContext, aOrder, aSortKey, aSubject, aPredicate, aObject,
                                             aContext, aTranslatedActiveGraph);
                } else if (theNode.isContextScan()) {
                    LOGGER.debug("Using row operator for {}", theNode);
                    mOp = new ContextIndexScan(mExecContext, aOrder, aContext, aTranslatedActiveGraph);
                } else if (translateAsBatchOp(theNode)) {
                    LOGGER.debug("Using batch operator for {}", theNode);
                    mUsingBark = true;
                    SolutionBatch batch = new SolutionBatch(theNode.getAllVars(), (short) 1);
                    mBatchOp = new FixedBatchOp(mVecExecContext, List.of(batch), theNode.getAllVars(), -1);
                } else {
                    LOGGER.debug("Using row operator for {}", theNode);
                    mOp = new SingletonOp(mExecContext);
                }
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final NestedLoopJoinPlanNode theNode) {
            // The left result is captured before the right child is visited, because doVisit
            // clears both result fields.
            currentParent(theNode);
            doVisit(theNode.getLeft());
            Operator aLeft = mOp;
            BatchOperator aLeftBatch = mBatchOp;

            Operator aRight;
            BatchOperator aRightBatch;

            try {
                // The right side is translated with mReset set to true, and the previous value is
                // restored once that translation returns normally.
                final boolean aReset = mReset;
                mReset = true;

                doVisit(theNode.getRight());
                mReset = aReset;
                aRight = mOp;
                aRightBatch = mBatchOp;
            } catch (final Exception e) {
                // If translating the right side throws, the already built left operators are
                // closed before rethrowing, so they do not stay open.
                AutoCloser.close(aLeft, aLeftBatch);
                throw e;
            }
            resetParent();

            LOGGER.debug("Using row operator for {}", theNode);

            // Nested-loop joins are always row-based; both captured sides are adapted to rows.
            mOp = createJoin(theNode, convertToRowOperator(aLeftBatch, aLeft), convertToRowOperator(aRightBatch, aRight));
            mBatchOp = null;

            postprocess(theNode);
        }

        @Override
        public void visit(final BindJoinPlanNode theNode) {
            currentParent(theNode);
            // Only the left side is translated here; the right side's plan is left to the parent's
            // createJoin, which gets only its sanitized cardinality estimate.
            doVisit(theNode.getLeft());
            resetParent();

            LOGGER.debug("Using row operator for {}", theNode);

            mOp = convertToRowOperator(mBatchOp, mOp);
            mBatchOp = null;

            // create row-based join
            mOp = super.createJoin(theNode, mOp, sanitizeCardinality(theNode.getRight().getCardinality()));

            postprocess(theNode);
        }

        @Override
        public void visit(MergeJoinPlanNode theNode) {
            currentParent(theNode);
            doVisit(theNode.getLeft());

            Operator aLeft = mOp;
            Operator aRight = null;
            BatchOperator aLeftBatch = mBatchOp;
            BatchOperator aRightBatch = null;
            try {
                doVisit(theNode.getRight());
                aRightBatch = mBatchOp;
                aRight = mOp;
            } catch (Exception e) {
                // The right-side variables are still null here if the right visit threw; they are
                // listed so the close call matches the usual cleanup order.
                AutoCloser.close(aLeft, aLeftBatch, aRight, aRightBatch);
                throw e;
            }
            resetParent();

            if (translateAsBatchOp(theNode)) {
                // The batch merge join is inner-only; the strategy must not choose it for outer
                // merge joins.
                assert !theNode.isOuter();

                mOp = null;
                LOGGER.debug("Using batch operator for {}", theNode);

                // Both inputs are adapted to batch form so the merge join can read sorted batches
                // from either side, whatever form each child produced.
                aLeftBatch = convertToBatchOperator(aLeftBatch, aLeft);
                aRightBatch = convertToBatchOperator(aRightBatch, aRight);

                mUsingBark = true;
                mBatchOp = new MergeJoinBatchOp(mVecExecContext, theNode.getJoinKey(), aLeftBatch, aRightBatch);
                mOp = null;
            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                mOp = createJoin(theNode, convertToRowOperator(aLeftBatch, aLeft), convertToRowOperator(aRightBatch, aRight));
                mBatchOp = null;
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final MaterializedHashJoinPlanNode theNode) {
            currentParent(theNode);
            doVisit(theNode.getLeft());

            Operator aLeft = mOp;
            BatchOperator aLeftBatch = mBatchOp;
            Operator aRight;
            BatchOperator aRightBatch;
            try {
                doVisit(theNode.getRight());
                aRight = mOp;
                aRightBatch = mBatchOp;
            } catch (final Exception e) {
                AutoCloser.close(aLeft, aLeftBatch);
                throw e;
            }
            resetParent();

            // Computed before the branch because both the batch and the row hash join size their
            // build side from the right-side estimate.
            final long estRightCardinality = sanitizeCardinality(theNode.getRight().getCardinality());

            if (translateAsBatchOp(theNode)) {

                aLeftBatch = convertToBatchOperator(aLeftBatch, aLeft);
                aRightBatch = convertToBatchOperator(aRightBatch, aRight);

                LOGGER.debug("Using batch operator for {}", theNode);
                // The join constraint is translated against all variables of the join node, so it
                // can refer to variables from either side.
                Expression theCondition = translateExpression(theNode.getConstraint(), theNode.getAllVars());
                mOp = null;
                // The join variables are those the two sides share; any outer type other than None
                // makes the batch join keep unmatched left rows.
                mBatchOp = new HashJoinBatchOp(mVecExecContext, aLeftBatch, aRightBatch, theNode.getLeft(), theNode.getRight(),
                                               OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()), estRightCardinality,
                                               theNode.getOuterType() != OuterType.None, theCondition);

            } else {
                aLeft = convertToRowOperator(aLeftBatch, aLeft);
                aRight = convertToRowOperator(aRightBatch, aRight);
                LOGGER.debug("Using row operator for {}", theNode);
                mOp = createJoin(theNode, aLeft, aRight, estRightCardinality);
                mBatchOp = null;
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final GraceHashJoinPlanNode theNode) {
            currentParent(theNode);
            doVisit(theNode.getLeft());
            Operator aLeft = mOp;
            BatchOperator aLeftBatch = mBatchOp;

            Operator aRight;
            BatchOperator aRightBatch;

            try {
                doVisit(theNode.getRight());
                aRight = mOp;
                aRightBatch = mBatchOp;
            } catch (final Exception e) {
                AutoCloser.close(aLeft, aLeftBatch);
                throw e;
            }
            resetParent();

            // Grace hash joins have no batch form here, so both inputs are always adapted to rows
            // and the shared variables become the join keys.
            aLeft = convertToRowOperator(aLeftBatch, aLeft);
            aRight = convertToRowOperator(aRightBatch, aRight);

            LOGGER.debug("Using row operator for {}", theNode);

            mOp = createJoin(theNode, aLeft, aRight, OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()));
            mBatchOp = null;

            postprocess(theNode);
        }

        @Override
        public void visit(final DirectHashJoinPlanNode theNode) {
            currentParent(theNode);
            doVisit(theNode.getLeft());

            Operator aLeft = mOp;
            BatchOperator aLeftBatch = mBatchOp;

            Operator aRight;
            BatchOperator aRightBatch;

            try {
                doVisit(theNode.getRight());
                aRight = mOp;
                aRightBatch = mBatchOp;
            } catch (final Exception e) {
                AutoCloser.close(aLeft, aLeftBatch);
                throw e;
            }
            resetParent();

            if (mStrategy.translateAsBatchOp(theNode)) {

                LOGGER.debug("Using batch operator for {}", theNode);
                aLeftBatch = convertToBatchOperator(aLeftBatch, aLeft);
                aRightBatch = convertToBatchOperator(aRightBatch, aRight);

                Expression theCondition = translateExpression(theNode.getConstraint(), theNode.getAllVars());
                final OuterType theOuter = theNode.getOuterType();
                // The direct lookup join gets the left plan node and an outer flag derived from
                // the outer type; unlike the hash join it is given no right cardinality estimate.
                mBatchOp = new DirectLookupJoinBatchOp(mVecExecContext, aLeftBatch, aRightBatch, theNode.getLeft(),
                                                       theOuter != OuterType.None, theCondition);
                mOp = null;

            } else {
                aLeft = convertToRowOperator(aLeftBatch, aLeft);
                aRight = convertToRowOperator(aRightBatch, aRight);

                LOGGER.debug("Using row operator for {}", theNode);
                mOp = createJoin(theNode, aLeft, aRight);
                mBatchOp = null;
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final UnionPlanNode theNode) {
            // Parallel arrays with one slot per child; after translation each index holds that
            // child's result in exactly one of the two arrays.
            BatchOperator[] batchOps = new BatchOperator[theNode.getArity()];
            Operator[] rowOps = new Operator[theNode.getArity()];
            translateChildNodes(theNode, theNode.getChildNodes(), rowOps, batchOps);

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                convertToBatchOps(batchOps, rowOps);

                // A sorted union uses the n-ary batch union so the merged output keeps the node's
                // sort order; an unsorted union can simply concatenate its inputs.
                mBatchOp = theNode.getSortType().isSorted() ? new NaryUnionBatchOp(mVecExecContext, theNode.getSortType(), batchOps) :
                                                              new UnsortedUnionBatchOp(batchOps);
                mOp = null;
            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                convertToRowOps(batchOps, rowOps);
                // The row union always gets the node's sort type, whether or not it is sorted.
                mOp = new NaryUnionOp(mExecContext, theNode.getSortType(), rowOps);
                mBatchOp = null;
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final MinusPlanNode theNode) {
            currentParent(theNode);

            doVisit(theNode.getLeft());
            Operator aLeft = mOp;
            BatchOperator aLeftBatch = mBatchOp;

            Operator aRight;
            BatchOperator aRightBatch;
            try {
                // The previous mReset value is put back after the right side is translated. Unlike
                // the nested-loop join, it is not set to true for the right side.
                final boolean aReset = mReset;
                doVisit(theNode.getRight());
                mReset = aReset;
                aRight = mOp;
                aRightBatch = mBatchOp;
            } catch (final Exception e) {
                // Failures while closing the left operators are added as suppressed exceptions to
                // the original one instead of replacing it.
                AutoCloser.close(e::addSuppressed, aLeft, aLeftBatch);
                throw e;
            }
            resetParent();

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                // The batch minus can decline the node; when it does, control continues to the
                // row-based minus below and the captured inputs are adapted to rows.
                if (createBatchMinus(theNode, convertToBatchOperator(aLeftBatch, aLeft), convertToBatchOperator(aRightBatch, aRight))) {
                    postprocess(theNode);
                    return;
                }
            }

            LOGGER.debug("Using row operator for {}", theNode);
            mOp = createMinusOperator(theNode, convertToRowOperator(aLeftBatch, aLeft), convertToRowOperator(aRightBatch, aRight));
            mBatchOp = null;
            postprocess(theNode);
        }

        /**
         * Returns true and sets mBatchOp when a batch minus applies. It returns false, leaving the
         * fields untouched, when the two sides share no assured variables or the evaluation mode
         * is neither HashLookup nor SkipLookup.
         */
        protected boolean createBatchMinus(final MinusPlanNode node, final BatchOperator batchLeft, final BatchOperator right) {
            // the batch minus needs assured variables shared between left and right
            Set<Integer> assuredShared = Sets.intersection(node.getLeft().getAssuredVars(), node.getRight().getAssuredVars());

            // return false if not applicable
            if (assuredShared.isEmpty()) {
                return false;
            }

            // The non-assured shared variables are left variables that the right side may leave
            // unbound. For example, left variables {1,2,3} with assured {1,2} and right variables
            // {1,3,4} with assured {1} give assuredShared {1}, rightNonAssured {3,4} and
            // nonAssuredShared {3}.
            Set<Integer> rightNonAssured = Sets.difference(node.getRight().getAllVars(), node.getRight().getAssuredVars());
            Set<Integer> nonAssuredShared = node.getLeft()
                                                .getAllVars()
                                                .stream()
                                                .filter(rightNonAssured::contains)
                                                .collect(Collectors.toSet());

            MinusPlanNode.Evaluation eval = node.getEvaluation();
            switch (eval) {
                // HashLookup builds a hash-based batch minus; SkipLookup builds one that relies on
                // sorted inputs.
                case HashLookup:
                    mOp = null;
                    mBatchOp = new MinusBatchOp(mVecExecContext, batchLeft, right, assuredShared, nonAssuredShared);
                    return true;
                case SkipLookup:
                    mOp = null;
                    mBatchOp = new SortedMinusBatchOp(mVecExecContext, batchLeft, right, assuredShared, nonAssuredShared);
                    return true;
                default:
                    return false; // continue with row-based algorithm
            }
        }

        @Override
        public void visit(final BindPlanNode theNode) {
            unaryVisit(theNode);
            final ImmutableMap<Integer, Expression> aBindings = theNode.getBindings();
            final ImmutableMap.Builder<Integer, Expression> aTranslated = ImmutableMap.builder();
            final MutableBoolean aZeroArgFunc = new MutableBoolean(false);
            // we have to start with the dependencies of the arg and then continue adding the binds to the list to respect
            // the dependencies between the new vars added in this extend and later exprs that use these vars.
            final Set<Integer> aOuterVars = Sets.newHashSet(theNode.getArg().getAllVars());

            // Bindings are translated in the map's insertion order, so with ?a := f(?x) and then
            // ?b := g(?a), ?a is checked against the argument's variables and ?b against those
            // plus ?a.
            aBindings.forEach((theVar, theExpr) -> {
                aTranslated.put(theVar, translateExpression(theExpr, aOuterVars));

                // Once one binding contains a non-deterministic function the flag stays true;
                // later bindings are no longer checked.
                if (aZeroArgFunc.isFalse()) {
                    aZeroArgFunc.setValue(PlanUtil.containsNonDeterministicFunction(theExpr));
                }

                aOuterVars.add(theVar);
            });

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                mBatchOp = new BindBatchOp(mVecExecContext, convertToBatchOperator(mBatchOp, mOp), aTranslated.build(), theNode.getSortType());
                mOp = null;
            } else {
                mOp = convertToRowOperator(mBatchOp, mOp);

                // With a non-deterministic function, the row path puts a MultiplicityOp between
                // the argument and the BindOp; the batch path does not read this flag.
                if (aZeroArgFunc.isTrue()) {
                    mOp = new MultiplicityOp(mExecContext, mOp);
                }

                LOGGER.debug("Using row operator for {}", theNode);
                mOp = new BindOp(mExecContext, mOp, aTranslated.build(), theNode.getSortType());
                mBatchOp = null;
            }

            postprocess(theNode);
        }

        @Override
        public void visit(final PropertyPathPlanNode pp) {
            final PropertyPathEvaluationInfo evalInfo = pp.getEvaluationInfo();
            // Block-based paths register a context under the path's id before the path is visited,
            // so the placeholder inside the path can attach its block operators and start
            // variable. The context is removed once the path is translated.
            if (evalInfo.isBlockBased()) {
                DefaultTranslator.BlockPropertyPathContext ppCxt = new DefaultTranslator.BlockPropertyPathContext(pp);
                mPropertyPathCxt.put(evalInfo.id(), ppCxt);

                pp.getPath().accept(this); // will call visit() for the MaterializedSolutionsPlanNode of the path
                mPropertyPathCxt.remove(evalInfo.id());

                assert !ppCxt.mBlockOps.isEmpty();
                assert ppCxt.mOriginalStartVar >= 0;

                // When the path body produced only a row operator, it is adapted to batch form
                // because the block-based path operator consumes batches.
                if (mBatchOp == null) { // the path may be a complex expression
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Could not use BARQ for the path pattern\n{}\nconverting on-the-fly",
                                     new ExplainRenderer().render(pp, mExecContext.getPlan().getVarInfo()));
                    }

                    mBatchOp = convertToBatchOperator(null, mOp);
                }

                // Arguments are evaluated left to right, so the path's batch operator is read
                // before translateStartNodes runs. translateStartNodes receives this::translate,
                // which rewrites the result fields whenever it is called, and mOp is cleared
                // afterwards.
                mBatchOp = new BlockBasedPropertyPathOperator(mVecExecContext, mBatchOp, pp.getPath(),
                                                              RecursiveOperators.translateStartNodes(mExecContext, this::translate, pp), ppCxt.mBlockOps,
                                                              PlanNodes.getPathStart(pp), ppCxt.mOriginalStartVar,
                                                              PlanNodes.getPathEnd(pp).getName(), (int) pp.getMinLength(),
                                                              pp.getEvaluationInfo());
                mOp = null;
                postprocess(pp);
            } else {
                // Non-block path evaluation is left entirely to the row-based parent visitor.
                super.visit(pp);
            }
        }

        @Override
        public void visit(final FilterPlanNode theNode) {
            unaryVisit(theNode);
            // The filter condition is translated against the argument's variables before the
            // operator form is chosen, because both forms use it.
            final Expression aCondition = translateExpression(theNode.getConstraint(), theNode.getArg().getAllVars());

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                mBatchOp = new FilterBatchOp(mVecExecContext, convertToBatchOperator(mBatchOp, mOp), aCondition);
                mOp = null;
            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                mOp = new FilterOp(mExecContext, argAsRowOperator(), aCondition);
            }

            postprocess(theNode);
        }

        @Override
        public void visit(SingletonNode theNode) {
            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);

                mUsingBark = true;
                // The singleton is one batch of one row with no variables and no sort key (-1),
                // the same shape as SingletonOp in row form.
                SolutionBatch batch = new SolutionBatch(Set.of(), (short) 1);
                mBatchOp = new FixedBatchOp(mVecExecContext, List.of(batch), Set.of(), -1);

            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                mOp = new SingletonOp(mExecContext);
            }

            postprocess(theNode);
        }

        @Override
        public void visit(EmptyNode theNode) {
            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);

                mUsingBark = true;
                // An empty plan becomes a fixed operator with no batches and no variables; in row
                // form it is an empty iterator.
                mBatchOp = new FixedBatchOp(mVecExecContext, List.of(), Set.of(), -1);

            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                mOp = new IteratorOp(mExecContext, SkippingIterators.emptyIterator(), Set.of());
            }

            postprocess(theNode);
        }

        @Override
        public void visit(OrderPlanNode theNode) {
            unaryVisit(theNode);
            // Order-by always runs row-based, so a batch argument is adapted to rows first.
            Operator arg = argAsRowOperator();

            LOGGER.debug("Using row operator for {}", theNode);
            mOp = createOrderBy(theNode, arg);

            postprocess(theNode);
        }

        @Override
        public void visit(ReasoningPlanNode theNode)  {
            unaryVisit(theNode);

            LOGGER.debug("Using row operator for {}", theNode);
            mOp = argAsRowOperator();

            try {
                // A reasoning translation failure is recorded instead of thrown. The visit still
                // finishes, and translate later closes the operators and rethrows.
                mOp = theNode.translate(mExecContext, mOp);
            } catch(TranslateException e) {
                mException = Optional.of(e);
            }

            postprocess(theNode);
        }

        @Override
        public void visit(SortPlanNode theNode) {
            unaryVisit(theNode);

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                // The batch sort is given the argument plan node and the node's sort type. The
                // assertion checks that it binds the same variables as the logical node.
                mBatchOp = new SortBatchOp(mVecExecContext, convertToBatchOperator(mBatchOp, mOp), theNode.getArg(), theNode.getSortType());
                mOp = null;
                assert mBatchOp.getVars().equals(theNode.getAllVars()) : "the sort operator binds different variables than the logical node";
            } else {
                mOp = argAsRowOperator();
                LOGGER.debug("Using row operator for {}", theNode);

                // The sorted-sequence factory is keyed by the single sort key and gets a solution
                // factory matched to whether the argument may produce lazy values, plus the
                // argument variables and the standard memory options.
                mOp = new SortOp(mExecContext,
                                 mOp,
                                 theNode.getArg(),
                                 theNode.getSortType(),
                                 mSolutionSequenceProvider.getSortedSequenceFactory(theNode.getSortType().getSingleSortKey(),
                                                                                    mExecContext.getSolutionFactory(mOp.mayGenerateLazyValues()),
                                                                                    theNode.getArg().getAllVars(),
                                                                                    mStandardMemoryOptions));
                assert mOp.getVars().equals(theNode.getAllVars()) : "the sort operator binds different variables than the logical node";
            }

            postprocess(theNode);
        }

        /**
         * Visits each child in order with the same parent and stores each result in the matching
         * slot. The three collections must have equal length.
         */
        private void translateChildNodes(PlanNode parent, List<PlanNode> nodes, Operator[] rowOps, BatchOperator[] batchOps) {
            assert rowOps.length == batchOps.length && rowOps.length == nodes.size();

            currentParent(parent);
            int i = 0;
            try {
                for (; i < nodes.size(); i++) {
                    doVisit(nodes.get(i));
                    batchOps[i] = mBatchOp;
                    rowOps[i] = mOp;
                }
            } catch (Exception e) {
                // On failure every operator stored so far, in both arrays, is closed before
                // rethrowing; slots not yet reached are still null.
                AutoCloser.close(() -> AutoCloser.close(batchOps), () -> AutoCloser.close(rowOps));
                throw e;
            }
            resetParent();
        }

        /**
         * Adapts each slot to a row operator in place, so rowOps ends up complete and the batch
         * slots become unused.
         */
        private void convertToRowOps(BatchOperator[] batchOps, Operator[] rowOps) {
            assert rowOps.length == batchOps.length;

            for (int i = 0; i < batchOps.length; i++) {
                rowOps[i] = convertToRowOperator(batchOps[i], rowOps[i]);
            }
        }

        /**
         * Adapts each slot to a batch operator in place, so batchOps ends up complete for the
         * batch union or merge join.
         */
        private void convertToBatchOps(BatchOperator[] batchOps, Operator[] rowOps) {
            assert rowOps.length == batchOps.length;

            for (int i = 0; i < batchOps.length; i++) {
                batchOps[i] = convertToBatchOperator(batchOps[i], rowOps[i]);
            }
        }

        @Override
        public void visit(final NaryJoinPlanNode theNode) {
            // Only n-ary merge joins are supported here; any other n-ary join type fails
            // translation at once.
            if (theNode.getJoinType() != JoinType.NaryMerge) {
                throw new IllegalArgumentException("Only support n-ary merge joins at the moment");
            }

            BatchOperator[] batchOps = new BatchOperator[theNode.getArity()];
            Operator[] rowOps = new Operator[theNode.getArity()];
            translateChildNodes(theNode, theNode.getChildNodes(), rowOps, batchOps);

            if (translateAsBatchOp(theNode)) {
                LOGGER.debug("Using batch operator for {}", theNode);
                convertToBatchOps(batchOps, rowOps);

                // build a left-deep tree of binary merge joins
                final int joinKey = theNode.getJoinKey();
                assert joinKey == batchOps[0].getSortType().getSingleSortKey();
                BatchOperator last = batchOps[0];
                // The merge joins are chained left-deep. For inputs A, B and C the result is
                // MJ(MJ(A, B), C). Each input must be sorted on the join key, which the assertions
                // check.
                for (int i = 1; i < batchOps.length; i++) {
                    assert joinKey == batchOps[i].getSortType().getSingleSortKey();
                    last = new MergeJoinBatchOp(mVecExecContext, last, batchOps[i], false, null);
                }
                mOp = null;
                mBatchOp = last;
            } else {
                LOGGER.debug("Using row operator for {}", theNode);
                convertToRowOps(batchOps, rowOps);
                // The row n-ary merge join gets a linked solution sequence factory and the node's
                // join key.
                final SolutionSequence.BuilderFactory aListBuilder = LinkedSolutionSequence.factory();
                mOp = new NaryMergeJoinOp(mExecContext, rowOps, theNode.getJoinKey(), aListBuilder);
                mBatchOp = null;
            }
            postprocess(theNode);
        }

        @Override
        public void visit(DescribePlanNode theNode) {
            unaryVisit(theNode);

            // Describe always runs row-based, so a batch argument is adapted to rows first.
            final Operator aOp = argAsRowOperator();
            LOGGER.debug("Using batch operator for {}", theNode);
            mOp = new DescribeOperatorImpl(mExecContext, aOp, theNode.getDescribeStrategy(), theNode.getSubjectVar(), theNode.getPredicateVar(),
                                           theNode.getObjectVar(), theNode.getContextVar());

            postprocess(theNode);
        }

        /**
         * Only the child is translated; its operator stays in the result fields as this node's
         * result, and postprocess is not applied to this node.
         */
        @Override
        public void visit(ServiceTranslationResultPlanNode theNode) {
            // This is not a leaf node, call children
            unaryVisit(theNode);
        }

        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            // This is not a leaf node, call children
            unaryVisit(theNode);

            LOGGER.debug("Using batch operator for {}", theNode);

            // Create the join
            mOp = createServiceJoin(theNode, argAsRowOperator());
            postprocess(theNode);
        }

        @Override
        public void visit(UnnestPlanNode theNode){
            unaryVisit(theNode);

            LOGGER.debug("Using batch operator for {}", theNode);
            mOp = argAsRowOperator();
            // Unnest always runs row-based; the argument is adapted to rows first and the operator
            // gets the target variable, the source and the index variable.
            mOp = new UnnestOp(mExecContext, mOp, theNode.getTargetVar(), theNode.getSource(), theNode.getIndexVar());

            postprocess(theNode);
        }
    }

}
