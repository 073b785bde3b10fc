/*
 * Evaluates a transitive property path breadth-first, one block of start nodes at a time. A state
 * machine driven by next() loads up to half a batch of start nodes into a PathBlock and runs the
 * path operator, whose BatchOp leaves read that block. Each (original start, end) pair it produces
 * that has not been seen before goes into a frontier; the seen sets are kept per start node.
 * Frontier rows are output as start/end bindings, then swapped into the input block to expand one
 * more hop, until a hop adds nothing and the next start nodes are fetched. The input block,
 * frontier, seen map and block-operator set are mutable and shared with copies made by
 * copyForStartOperator.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.LongObjectScatterMap;
import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Copyable;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.impl.OpBasedStartNodeIterator;
import com.selrobex.drasator.plan.eval.operator.impl.TransformingOperatorVisitor;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>A property path operator which takes into account the operators inside transitive links.</p>
 */
public class BlockBasedPropertyPathOperator extends AbstractBatchOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlockBasedPropertyPathOperator.class);

    /**
     * Variable in the path operator's output that carries the start node a row's path began from;
     * read in nextEnd to key deduplication and to fill the start column.
     */
    private final int mOriginalStart;

    private final QueryTerm mStart;

    /**
     * End variable; the constructor requires the path operator to bind it, since nextEnd reads it
     * from every row.
     */
    private final int mEnd;

    /**
     * Not final because resetPath swaps in a rebuilt tree, with fresh block-operator copies,
     * before each hop.
     */
    private BatchOperator mPathOp;

    private final int mMinLen;

    /**
     * Input block read by the block operators: rows of (current node, original start) sorted by
     * current node. It holds the start nodes on the first hop and the previous frontier on later
     * ones.
     */
    private final PathBlock mOpBlock;

    /**
     * Leaf operators bound to mOpBlock. BlockOpReplacer mutates this set in place, so after each
     * rebuild it holds the copies that are live in mPathOp.
     */
    private final Set<BlockOperator> mBlockOps;

    final StartNodeIterator mStartNodes;

    protected State mState;

    //<origStart, seenNodes..>
    private final LongObjectMap<LongSet> mSeenNodeMap;

    private final Set<Integer> mVars;

    //the nodes in <code>mSeenNodeMap</code> pertaining to the start nodes represented by the index in the batch.
    private final long[] mPrevStartNodes;

    /**
     * Pairs reached during the current hop, in discovery order. Sized at twice the batch because
     * nextEnd can overshoot one batch by up to a whole input batch.
     */
    private final PathBlock mFrontier;

    /**
     * Index of the next frontier row to output. It persists across nextOut calls, so a frontier
     * larger than one batch is emitted over several calls.
     */
    private int mPos = 0;

    private final PlanNode mPathNode;

    /**
     * When false, every start node shares one seen set, so a node reached from two starts is
     * output only once.
     */
    private final boolean mDistinguishStartNodes;

    /**
     * NextStart loads start nodes; ExecPath rebuilds the path operator; NextEnd collects new
     * nodes; NextOut emits them; CopyFrontier moves to the next hop or back to NextStart.
     */
    protected enum State {
        NextStart, ExecPath, NextEnd, NextOut, CopyFrontier, Done
    }

    public BlockBasedPropertyPathOperator(BatchOpContext context,
                                          BatchOperator path,
                                          PlanNode pathNode,
                                          StartNodeIterator starts,
                                          Set<BlockOperator> blockOps,
                                          QueryTerm startVar, int originalStartVar, int endVar, int minLen,
                                          PropertyPathEvaluationInfo evalInfo) {
        super(context);
        // The end variable must be bound, or nextEnd could not read mEnd from the path operator's
        // batches.
        Preconditions.checkArgument(path.getVars().contains(endVar), "The path operator must bind the end variable");

        mBlockOps = blockOps;
        mOpBlock = new PathBlock(context.batchSize());
        mPathOp = path;
        mOriginalStart = originalStartVar;
        mStart = startVar;
        mEnd = endVar;
        mMinLen = minLen;
        mPathNode = pathNode;

        mStartNodes = starts;
        mFrontier = new PathBlock(context.batchSize() * 2);

        mSeenNodeMap = new LongObjectScatterMap<LongSet>();

        // A start variable named -1 is left out of the output variables, and nextOut then writes
        // only the end column.
        mVars = addIfVar(addIfVar(ImmutableSet.<Integer>builder(), mStart.getName()), mEnd).build();

        mDistinguishStartNodes = evalInfo.distinguishedStartNodes() == PropertyPathEvaluationInfo.PathStartNodes.DISTINGUISHED;
        mPrevStartNodes = new long[context.batchSize()];

        mState = State.NextStart;

        // Binds every leaf to mOpBlock while it is still empty, which BatchOp.init asserts; later
        // swaps change the block's contents, not the object, so the leaves see each new hop.
        mBlockOps.forEach(op -> op.init(mOpBlock));
    }

    /**
     * Shares the path operator, blocks, seen map and block operators with pp, and only replaces
     * the start-node source; the two instances must not be evaluated concurrently.
     */
    private BlockBasedPropertyPathOperator(BlockBasedPropertyPathOperator pp, StartNodeIterator startOp) {
        super(pp.getContext());
        mBlockOps = pp.mBlockOps;
        mOpBlock = pp.mOpBlock;
        mPathOp = pp.mPathOp;
        mOriginalStart = pp.mOriginalStart;
        mStart = pp.mStart;
        mEnd = pp.mEnd;
        mMinLen = pp.mMinLen;
        mPathNode = pp.mPathNode;
        mStartNodes = startOp;
        mFrontier = pp.mFrontier;
        mSeenNodeMap = pp.mSeenNodeMap;
        mVars = pp.mVars;
        mDistinguishStartNodes = pp.mDistinguishStartNodes;
        mPrevStartNodes = pp.mPrevStartNodes;

        mPos = 0;
        mState = State.NextStart;
        reset();
    }

    public Operator getStartOperator() {
        return mStartNodes.getOperator();
    }

    public BlockBasedPropertyPathOperator copyForStartOperator(Operator startOp) {
        BlockBasedPropertyPathOperator copy = new BlockBasedPropertyPathOperator(this, new OpBasedStartNodeIterator(startOp, mStart.getName()));
        // Closes only the old start-node source and the base resources; mPathOp stays open because
        // the returned copy still uses it.
        AutoCloser.close(new AutoCloseable[]{mStartNodes, super::close});

        return copy;
    }

    @Override
    public void close() {
        // Releases the path operator and start-node source before the base resources; AutoCloser
        // closes each of them in turn.
        AutoCloser.close(new AutoCloseable[]{mPathOp, mStartNodes, super::close});
    }

    /**
     * The operator is created without a block; the property path constructor's init call binds it
     * to the shared input block before use.
     */
    public static BlockOperator makeBlockOp(BatchOpContext cxt, int origStartVar, int startVar) {
        return new BatchOp(cxt, null, origStartVar, startVar);
    }

    @Override
    public SortType getSortType() {
        // Rows are output in the order nodes are discovered, hop by hop, not by any variable.
        return SortType.UNSORTED; // the sort order is not preserved
    }

    @Override
    public boolean skip(int variable, long value) {
        throw new OperatorException("Block-based property paths do not support skipping");
    }

    @Override
    public void reset(long inclusiveBound) {
        // Skipping is unsupported, so the only accepted bound is the unbounded Long.MAX_VALUE.
        Preconditions.checkState(inclusiveBound == Long.MAX_VALUE, "Cannot set bound on unsorted operator");

        mState = State.NextStart;

        mStartNodes.reset();

        // Clears dedup state so that a re-run emits every node again; mOpBlock is rebuilt by
        // fetchStart.
        mSeenNodeMap.clear();

        mFrontier.reset();

        mPos = 0;
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    private ImmutableSet.Builder<Integer> addIfVar(ImmutableSet.Builder<Integer> builder, int var) {
        if (var != -1) {
            builder.add(var);
        }
        return builder;
    }

    @Override
    public SolutionBatch next() {
        // Mark the operation as active for the query status
        mContext.getExecutionContext().check();

        // Only NextStart (when minLen is 0) and NextOut produce batches, so the loop keeps
        // stepping the state machine until one appears or Done returns null.
        SolutionBatch next = null;
        do {
            switch (mState) {
                case NextStart:
                    next = fetchStart();
                    break;
                case ExecPath:
                    resetPath();
                    break;
                case NextEnd:
                    nextEnd();
                    break;
                case NextOut:
                    next = nextOut();
                    break;
                case CopyFrontier:
                    copyFrontier();
                    break;
                case Done:
                    return null;
            }
        }
        while (next == null);

        return next;
    }

    /**
     * Pulls batches from the path operator until at least one batch size of new nodes has been
     * added, or the operator is exhausted. A node already in the seen set for its original start
     * is dropped, which keeps cycles from being expanded forever.
     */
    private void nextEnd() {
        int sz = mContext.batchSize();
        int added = 0;

        do {
            SolutionBatch next = mPathOp.next();
            if (next == null) {
                // we have exhausted the nodes reachable by 1 hop from the current frontier
                // if we have fetched nodes (added>0) then we must first return them and then move to a next frontier
                // otherwise, copy the frontier and move to the next expansion directly
                LOGGER.debug("Current iteration over neighbors finished, fetched {} nodes", mFrontier.size());
                mState = added > 0 ? State.NextOut : State.CopyFrontier;
                return;
            }

            // Row i of a batch yields the pair (original start, reached node); seen() both tests
            // the pair and records it.
            for (short i = 0; i < next.size(); i++) {
                long origStart = next.get(mOriginalStart, i);
                long end = next.get(mEnd, i);
                if (!seen(origStart, end)) {
                    LOGGER.trace("Next node reached from {}: {}", origStart, end);
                    mFrontier.add(origStart, end);
                    added++;
                }
            }
        }
        // once we have enough nodes in the frontier, we have to prepare output
        while (added < sz);

        // in this code path added > 0 always
        mState = State.NextOut;
    }

    /**
     * Fills one batch from the frontier starting at mPos. The start column gets row[1], the
     * original start, and the end column gets row[0], the reached node.
     */
    private SolutionBatch nextOut() {
        SolutionBatch batch = mContext.acquireBatch(getVars());

        short len = 0;
        int start = mStart.getName();
        while (len < batch.batchSize() && mPos < mFrontier.size()) {
            long[] row = mFrontier.mData[mPos];
            if (start >= 0) {
                batch.set(start, len, row[1]);
            }
            batch.set(mEnd, len, row[0]);
            len++;
            mPos++;
        }
        batch.select(0, len);

        // Until the frontier is drained the state stays NextOut, so the next call continues from
        // mPos. Afterwards NextEnd resumes pulling, and only a NextEnd pass that adds nothing
        // moves on to CopyFrontier.
        if (mPos == mFrontier.size()) {
            // note that we've moved to the next state, but have not copied the previous frontier
            mState = State.NextEnd;
        }


        return batch;
    }

    /**
     * An empty frontier means the last hop reached nothing new, so these start nodes are finished.
     * Otherwise the frontier becomes the next hop's input.
     */
    private void copyFrontier() {
        if (mFrontier.isEmpty()) {
            assert mPos == 0;
            mState = State.NextStart;
            return;
        }

        // swap exchanges the arrays inside the two blocks, so the block operators, which hold
        // mOpBlock, now read the frontier rows. finish sorts them by node for the leaves' sort
        // order and skip.
        PathBlock.swap(mOpBlock, mFrontier);
        mOpBlock.finish();
        mFrontier.reset();
        mPos = 0;
        mState = State.ExecPath;
    }

    /**
     * Returns <code>true</code> if the node has already been seen, otherwise adds it to the seen node map.
     */
    private boolean seen(long originalStart, long node) {
        // -3L serves as a single shared key, so all start nodes use one seen set.
        if (!mDistinguishStartNodes) {
            originalStart = -3L;
        }

        LongSet seen = mSeenNodeMap.get(originalStart);
        if (seen == null) {
            seen = new LongScatterSet();
            mSeenNodeMap.put(originalStart, seen);
        }

        // LongSet.add returns false when the node is already present, so the result is true
        // exactly for repeats.
        return !seen.add(node);
    }

    /**
     * Rebuilds the path operator before each hop: every registered block operator is replaced by a
     * fresh copy, which restarts its read position at the first row of the current block.
     */
    private void resetPath() {
        BatchOperator optimized = BlockOpReplacer.replace(mPathOp, mBlockOps);
        if (optimized == null) {
            throw new OperatorException(String.format("Failed to execute the following block-based path expression:\n%s\nPlease contact support", new ExplainRenderer().render(mPathNode, mContext.getExecutionContext().getPlan().getVarInfo())));
        }

        optimized.reset();
        mPathOp = optimized;
        mPos = 0;
        mState = State.NextEnd;
    }

    /**
     * Loads up to batchSize/2 start nodes as rows (start, start) of the input block. For example,
     * with a batch size of 8, at most 4 starts are taken. When minLen is 0 it also returns one
     * zero-length path row per start.
     */
    private SolutionBatch fetchStart() {
        short size = 0;

        final int limit = mContext.batchSize() / 2;
        SolutionBatch out = null;
        int startVar = mStart.getName();

        if (mMinLen == 0) {
            out = mContext.acquireBatch(getVars());
        }

        // Drops the seen sets of the previous block's start nodes before they are overwritten, so
        // the seen map only holds entries for the starts being expanded.
        trimSeenNodes();

        mOpBlock.reset();

        while (size < limit && mStartNodes.hasNext()) {
            long start = mStartNodes.next();
            // Recorded so the next fetchStart can trim this start's seen set.
            mPrevStartNodes[size] = start;
            LOGGER.trace("Next start: {}", start);
            mOpBlock.add(start, start);
            if (out != null) {
                populateZeroLenPath(out, size, startVar, start);
            }

            size++;
        }

        if (size == 0) {
            LOGGER.debug("No more start nodes, done");
            mState = State.Done;
            return null;
        }

        LOGGER.debug("Fetched {} start nodes", size);
        if (out != null) {
            out.select(0, size);
        }

        // The block operators report a sort order by start variable, so the block is sorted before
        // the path runs.
        mOpBlock.finish();
        mState = State.ExecPath;

        return out;
    }

    private void populateZeroLenPath(SolutionBatch batch, short row, int startVar, long node) {
        // should we not bound the end variable if it is the same as endVar?
        if (startVar >= 0) {
            batch.set(startVar, row, node);
            batch.set(mEnd, row, node);
        }

        // always mark it as seen to avoid duplicate self-loops on the start node itself
        seen(node, node);

        batch.set(mEnd, row, node);
    }

    /**
     * Walks the recorded starts and zeroes each one after removing it. The zero marks the end of
     * the recorded entries, so a shorter next block never leaves stale entries behind.
     */
    private void trimSeenNodes() {
        for (int i = 0; i < mPrevStartNodes.length; i++) {
            long oldStart = mPrevStartNodes[i];
            if (oldStart == 0L) {
                break;
            }

            mSeenNodeMap.remove(oldStart);
            mPrevStartNodes[i] = 0L;
        }
    }

    /**
     * Leaf operator that outputs the rows of a shared PathBlock as (original start, current node)
     * bindings, sorted by the current node.
     */
    static final class BatchOp extends AbstractBatchOperator implements BlockOperator, InMemoryBatchOperator {

        private PathBlock mBlock;

        private final int mStartVar;

        private final int mOrigStartVar;

        private int mIndex = 0;

        private final Set<Integer> mVars;

        private BatchOp(BatchOpContext cxt, PathBlock block, int origStartVar, int startVar) {
            super(cxt);
            mBlock = block;
            mStartVar = startVar;
            mOrigStartVar = origStartVar;
            // Set.of rejects duplicate elements, so the two variables must differ.
            mVars = Set.of(origStartVar, startVar);
        }

        @Override
        public int size() {
            return mBlock.size();
        }

        @Override
        public BatchOp copy() {
            // The copy reads the same block from index 0; BlockOpReplacer relies on this to
            // restart a leaf for each hop.
            return new BatchOp(mContext, mBlock, mOrigStartVar, mStartVar);
        }

        @Override
        public SortType getSortType() {
            return SortType.by(mStartVar);
        }

        @Override
        public boolean skip(int variable, long value) {
            assert variable == mStartVar;
            // Moves forward to the first row at or after the current index whose node is at least
            // value, and reports whether such a row exists.
            mIndex = mBlock.skipTo(value, mIndex);
            return mIndex < mBlock.size();
        }

        @Override
        public void reset(long inclusiveBound) {
            mIndex = 0;
        }

        @Override
        public void accept(BatchOperatorVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * Outputs rows from mIndex until the batch is full or the block is exhausted; it returns
         * null only after the last row has been output.
         */
        @Override
        public SolutionBatch next() {
            if (mIndex >= mBlock.size()) {
                return null;
            }

            SolutionBatch batch = mContext.acquireBatch(mVars);

            short ind = 0;
            while (ind < batch.batchSize() && mIndex < mBlock.size()) {
                long[] row = mBlock.mData[mIndex];
                batch.set(mOrigStartVar, ind, row[1]);
                batch.set(mStartVar, ind, row[0]);
                mIndex++;
                ind++;
            }
            batch.select(0, ind);

            return batch;
        }

        /**
         * Called once by the property path constructor, which passes the still-empty input block.
         */
        @Override
        public void init(PathBlock block) {
            assert block.isEmpty();
            mBlock = block;
        }

        @Override
        public String toString() {
            return "PathBatch(start=" + mStartVar + ", original start=" + mOrigStartVar +")";
        }

        @Override
        public Set<Integer> getBoundVars() {
            return mVars;
        }

        @Override
        public Set<Integer> getVars() {
            return getBoundVars();
        }
    }

    /**
     * Growable array of two-long rows, indexed by START_VAR and ORIGINAL_START_VAR. reset keeps
     * the row arrays so later adds reuse them.
     */
    static final class PathBlock {
        static final int START_VAR = 0;

        static final int ORIGINAL_START_VAR = 1;
        private long[][] mData;

        private int mLen = 0;

        PathBlock(int initialSize) {
            mData = new long[initialSize][2]; // <start1, orig_start1, start2, orig_start2..>
        }

        /**
         * The argument order is (origStart, start) but the row stores start first, matching
         * START_VAR = 0.
         */
        void add(long origStart, long start) {
            if (mLen == mData.length) {
                resize();
            }

            // Slots added by Arrays.copyOf during a resize are null, so a row is allocated only
            // the first time a slot is used.
            if (mData[mLen] == null) {
                mData[mLen] = new long[]{start, origStart};
            }
            else {
                mData[mLen][START_VAR] = start;
                mData[mLen][ORIGINAL_START_VAR] = origStart;
            }
            mLen++;
        }

        static void swap(PathBlock one, PathBlock other) {
            long[][] data = one.mData;
            int len = one.mLen;
            one.mData = other.mData;
            one.mLen = other.mLen;
            other.mData = data;
            other.mLen = len;
        }

        private void resize() {
            mData = Arrays.copyOf(mData, newCapacity());
        }

        /**
         * Grows by half: for example, a capacity of 16 becomes 24. An int overflow turns the
         * result negative and is reported as an error.
         */
        private int newCapacity() {
            int newCap = mData.length + (mData.length >> 1);
            if (newCap < 0) {
                throw new OperatorException("Block-based property path operator has run out of memory");
            }

            return newCap;
        }

        int size() {
            return mLen;
        }

        void finish() {
            Arrays.sort(mData, 0, mLen, Comparator.comparingLong(row -> row[START_VAR]));
        }

        /**
         * Returns the first index at or after startInd whose node is at least key. For rows
         * [3,5,5,5,8], key 5 and startInd 0, the search finds index 2, and the walk back stops at
         * node 3, so the result is 1.
         */
        int skipTo(long key, int startInd) {
            int index = binarySearch(key, startInd);
            if (index < 0) {
                return ArrayUtil.normalizeAfter(index);
            }
            else {
                // binarySearch may hit any one of several equal keys, so the code steps back to
                // the first of them.
                --index;
                while (index >= startInd && mData[index][START_VAR] >= key) {
                    --index;
                }

                return index + 1;
            }
        }

        private int binarySearch(long key, int startInd) {
            // Returns index to the right of, or at 'key'. Returns -(insertion point) - 1
            int low = startInd;
            int high = mLen - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;

                long midVal = mData[mid][START_VAR];

                int cmp = Long.compare(midVal, key);
                if (cmp < 0) {
                    low = mid + 1;
                }
                else if (cmp > 0) {
                    high = mid - 1;
                }
                else {
                    return mid;
                }
            }

            // Not found: for rows [3,5,5,5,8] and key 6, low ends at 4 and the result is -5.
            return -(low + 1);
        }

        boolean isEmpty() {
            return mLen == 0;
        }

        public void reset() {
            mLen = 0;
        }
    }

    /**
     * Leaf operator that reads a PathBlock supplied through init; copies are taken for each hop.
     */
    public interface BlockOperator extends Copyable<BlockOperator> {
        void init(PathBlock p);
    }

    /**
     * Replaces each registered block operator in a path tree with a fresh copy. It keeps the set
     * pointing at the copies and fails if fewer than the set's size were found.
     */
    static final class BlockOpReplacer extends TransformingOperatorVisitor {
        private final Set<BlockOperator> mBlockOps;
        private int mReplacements = 0;

        private BlockOpReplacer(Set<BlockOperator> theBlockOps) {
            mBlockOps = theBlockOps;
        }

        /**
         * The expected count is taken before the visit because visit removes and adds entries in
         * the same set.
         */
        private static BatchOperator replace(BatchOperator root, Set<BlockOperator> blockOps) {
            BlockOpReplacer replacer = new BlockOpReplacer(blockOps);

            int expectedReplacements = blockOps.size();
            BatchOperator result = TransformingOperatorVisitor.transform(root, replacer);
            if (replacer.mReplacements < expectedReplacements) {
                throw new OperatorException("Too few block replacements while executing a block-based property path, expected " + expectedReplacements + ", got " + replacer.mReplacements);
            }

            return result;
        }

        @Override
        public void visit(InMemoryBatchOperator op) {
            // Operators outside the set are visited normally; remove both matches the operator and
            // unregisters it.
            if (!mBlockOps.remove(op)) {
                defaultVisit(op);
                return;
            }

            BatchOp batchOp = (BatchOp) op;
            BatchOp copy = batchOp.copy();
            mReplacements++;
            mOperator = null;
            mBatchOperator = copy;
            // Registers the copy in place of the original, so the next rebuild finds the copy in
            // the live tree.
            mBlockOps.add(copy);
            // The original is no longer in the tree; the copy reads the same block.
            batchOp.close();
        }
    }
}
