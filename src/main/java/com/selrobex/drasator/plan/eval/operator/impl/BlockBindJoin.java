package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Copyable;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.IteratorOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.BlockBasedPropertyPathOperator;
import com.selrobex.drasator.plan.eval.vector.FixedBatchOp;
import com.selrobex.drasator.plan.eval.vector.InMemoryBatchOperator;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.SolutionBatchUtils;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import javax.annotation.CheckForNull;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * A non-standard join op that fetches bindings from LHS in blocks and therefore can construct the RHS from those blocks.
 */
final class BlockBindJoin extends JoinOp {

	/**
	 * Operator state.
	 */
	enum State {
		/**
		 * Fetch solutions from LHS and populate the existing blocks.
		 */
		PREFETCH,
		/**
		 * Reset the right argument by assigning block ops.
		 */
		RESET_RHS,
		/**
		 * Iterate over the cross product of LHS and RHS solutions.
		 */
		CROSS,
		/**
		 * Done
		 */
		DONE
	}

	/**
	 * Operator state.
	 */
	private State mState = State.PREFETCH;
	/**
	 * Max number of LHS solutions in a single cross product.
	 */
	private final int mBlockSize;
	/**
	 * Instances of {@link Block}.
	 */
	private final Block[] mBlocks;
	/**
	 * Variables on which LHS and RHS were joined.
	 */
	private final int[] mJoinKeys;
	/**
	 * References to block-ops.
	 */
	private final Set<BlockOp> mBlockOps;
	/**
	 * Cross product iterator to get the next combined solution.
	 */
	private Iterator<Solution> mCrossIterator = Collections.emptyIterator();
	/**
	 * Builder to construct the in-mem index
	 */
	private final SolutionTable.SolutionTableBuilder mBlockBuilder;
	/**
	 * In-mem index where LHS solutions are saved. Duplicate join keys are also saved.
	 */
	private SolutionTable mBlockTable = SolutionTables.empty();
	/**
	 * Number of times RHS has been generated. This also corresponds to the number of cross-products occurred.
	 */
	private int mRightEvalCount = 0;

	/**
	 * Constructor.
	 *
	 * @param theExecutionContext   Execution context.
	 * @param theLeftOp             LHS operator.
	 * @param theRightOp            RHS operator.
	 * @param theOuter              isOuter.
	 * @param theCondition          Expression to evaluate.
	 * @param theJoinKeys       Variables on which LHS and RHS are joined.
	 * @param theBlockOps           References to block-ops, should not be empty.
	 */
	BlockBindJoin(ExecutionContext theExecutionContext, Operator theLeftOp, Operator theRightOp, boolean theOuter,
	              Expression theCondition, int[] theJoinKeys, Set<BlockOp> theBlockOps) {
		// The right operator is wrapped in a container so that resetRHS can swap in a new RHS tree
		// before every cross product after the first.
		super(theExecutionContext, theLeftOp, new OperatorContainer(theRightOp), theRightOp.getVars(), theOuter,
		      theCondition, SortType.UNSORTED);

		// At least one block op is required. BlockOpReplacer expects to replace exactly as many
		// ops as this set holds.
		assert !theBlockOps.isEmpty();
		// mBlockSize caps the LHS solutions per round and also sizes the lookup table built from
		// them.
		mBlockSize = theExecutionContext.get(ExecutionContext.BIND_JOIN_BLOCK);

		// validate left/right arguments
		mJoinKeys = theJoinKeys;
		// Each join key must be bound on both sides, since RHS solutions are used to look up
		// matching LHS solutions by these keys.
		assert IntStream.of(mJoinKeys)
		                .allMatch(v -> theLeftOp.getVars().contains(v) && theRightOp.getVars().contains(v));

		mBlockOps = theBlockOps;

		// grab references to the blocks of the block ops
		mBlocks = new Block[theBlockOps.size()];

		mBlockBuilder = LinkedSolutionLookupTable.simpleFactory(mJoinKeys, mBlockSize)
		                             .get(OperationTracker.DEFAULT);

		// Every block op's block receives every LHS solution fetched in prefetch.
		int i = 0;
		for (BlockOp blockOp : mBlockOps) {
			mBlocks[i++] = blockOp.block();
		}
	}

	/**
	 * Private constructor.
	 * <p>
	 * Blocks are not initialized therefore this cannot be used for non-copy constructions.
	 */
	private BlockBindJoin(ExecutionContext theExecutionContext, Operator theLeftOp, Operator theRightOp,
		                    boolean theOuter, Expression theCondition, int[] theJoinKeys,
		                    Set<BlockOp> theBlockOps, Block[] theBlocks) {
		super(theExecutionContext, theLeftOp, theRightOp, theRightOp.getVars(), theOuter,
		      theCondition, SortType.UNSORTED);

		mBlockSize = theExecutionContext.get(ExecutionContext.BIND_JOIN_BLOCK);
		mJoinKeys = theJoinKeys;
		mBlockOps = theBlockOps;
		mBlocks = theBlocks;
		mBlockBuilder = LinkedSolutionLookupTable.simpleFactory(mJoinKeys, mBlockSize)
		                             .get(OperationTracker.DEFAULT);
	}

	@Override
	public JoinOp copyForArguments(Operator theLeft, Operator theRight, Expression theCondition,
		                             boolean theClose) {
		// The copy shares mBlocks and mBlockOps with this instance, so the blocks and the builder
		// are emptied before handing them over.
		clearBlocks();
		BlockBindJoin result = new BlockBindJoin(mExecutionContext, theLeft, theRight, mIsOuter, theCondition, mJoinKeys,
		                                         mBlockOps, mBlocks);
		// The eval count is carried over so that the copy replaces the block ops instead of
		// reusing ones whose iterators may already be consumed.
		result.mRightEvalCount = mRightEvalCount;
		return result;
	}

	private void clearBlocks() {
		for (Block block : mBlocks) {
			block.reset();
		}
		mBlockBuilder.reset();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() {
		// This is a state loop. PREFETCH goes to RESET_RHS, then CROSS, and back to PREFETCH once
		// the cross is exhausted. It goes to DONE when a prefetch yields nothing. An empty round
		// returns no solution and the loop simply continues.
		Solution result = null;
		while (result == null) {
			switch (mState) {
			case PREFETCH:
				mState = prefetch() ? State.RESET_RHS : State.DONE;
				break;
			case RESET_RHS:
				resetRHS();
				mState = State.CROSS;
				break;
			case CROSS:
				result = cross();
				break;
			case DONE:
				return endOfData();
			}
		}
		return result;
	}

	/**
	 * Reset the RHS arg, replacing its block ops with fresh copies if it has already been evaluated.
	 */
	private void resetRHS() {
		OperatorContainer container = (OperatorContainer) mRight;
		Operator rhs = container.getOperator();
		// On the first round the RHS is used as built. Later rounds need block op copies, because
		// each copy takes a fresh iterator over the refilled blocks.
		if (mRightEvalCount > 0) {
			// The right arg has been evaluated. Looks like we are going for another cross-product.
			Operator optimized = BlockOpReplacer.replace(rhs, mBlockOps);
			if (optimized == null) {
				throw new OperatorException(String.format("Failed to execute the following block-based bind join:\n%s\n" +
				                                          "Consider adding #pragma join.blockBind to the query and contact support",
				                                          new StringRenderer().render(rhs)));
			}
			// rhs has been replaced by block op
			rhs = optimized;
			// The new tree must be reset before it is read, because the cross product iterates it
			// directly.
			rhs.reset();
			container.setOperator(rhs);
		}

		mRightEvalCount++;

		// For each RHS solution, the matching LHS solutions of this round are looked up in
		// mBlockTable.
		mCrossIterator =  new CrossProduct(mBlockTable, rhs, this::join);

		if (isOuter()) {
			// Unmarked LHS solutions are appended after the cross product, so every mark from this
			// round is already set when they are read.
			mCrossIterator = Iterators.concat(mCrossIterator, unmarkedSolutions(mBlockTable.iterator()));
		}
	}

	private Iterator<? extends Solution> unmarkedSolutions(CloseableIterator<Solution> solutions) {
		return new AbstractIterator<Solution>() {

			@Override
			@CheckForNull
			protected Solution computeNext() {
				while (solutions.hasNext()) {
					// This cast holds because prefetch only adds MarkedSolution instances to the
					// builder.
					MarkedSolution s = (MarkedSolution) solutions.next();
					if (!s.marked) {
						return s.delegate();
					}
				}
				return endOfData();
			}
		};
	}

	private Solution cross() {
		if (mCrossIterator.hasNext()) {
			return mCrossIterator.next();
		} else {
			// Returning null keeps computeNext looping, so the next block of LHS solutions is
			// fetched.
			mState = State.PREFETCH;
			return null;
		}
	}

	/**
	 * Fills in all the blocks by fetching new results from LHS, and also fills in the in-memory index by the same.
	 *
	 * @return true if any solutions were fetched.
	 */
	private boolean prefetch() {
		// The previous round's contents must be cleared before refilling. Otherwise blocks would
		// overflow or repeat old bindings.
		clearBlocks();
		// fill in the LHS, RHS blocks
		for (int i = 0; i < mBlockSize && mLeft.hasNext(); i++) {
			Solution next = mLeft.next();
			// The table keeps its own copy, wrapped so that the cross product can mark it once it
			// joins. The blocks receive the solution as returned by the LHS.
			mBlockBuilder.add(new MarkedSolution(next.copy()));
			for (Block block : mBlocks) {
				block.add(next);
			}
		}

		// The table holds at most mBlockSize solutions. Duplicate join keys are kept as separate
		// entries.
		mBlockTable = mBlockBuilder.buildFlyweight();

		// Tell all blocks we don't need to consume more solutions.
		for (Block block : mBlocks) {
			// Finishing lets a block prepare its contents for reading. SingleVarBlock sorts them
			// here.
			block.finish();
		}

		// The result is empty when the LHS is exhausted, or when mBlockSize is 0. Either way the
		// join ends.
		return !mBlockTable.isEmpty();
	}

	@Override
	protected void performReset() throws OperatorException {
		getLeftArg().reset();
		getRightArg().reset();
		mState = State.PREFETCH;
	}

	@Override
	public void close() throws OperatorException {
		// The builder and the table are closed before the superclass closes the arguments.
		AutoCloser.close(mBlockBuilder, mBlockTable, () -> super.close());
	}
	
	/**
	 * Replace block ops in the op tree.
	 */
	final static class BlockOpReplacer extends TransformingOperatorVisitor {
		private final Set<BlockOp> mBlockOps;
		private int mReplacements = 0;
		
		private BlockOpReplacer(Set<BlockOp> theBlockOps) {
			mBlockOps = theBlockOps;
		}
		
		/**
		 * The set is modified in place: each replaced op is removed and its copy is added. This
		 * way the join's set always refers to the ops now in the tree.
		 */
		static Operator replace(Operator root, Set<BlockOp> blockOps) {
			BlockOpReplacer replacer = new BlockOpReplacer(blockOps);
			int expectedReplacements = blockOps.size();
			Operator result = transform(root, replacer);
			// Every block op must be found in the tree. A single missing op fails the evaluation.
			if (replacer.mReplacements < expectedReplacements) {
				throw new OperatorException("Too few block replacements while running block bind joins, expected " + expectedReplacements
				                            + ", got " + replacer.mReplacements);
			}
			return result;
		}

		@Override
		public void visit(IteratorOperator op) {
			// remove returns false for any operator that is not a registered block op, and that
			// operator is transformed as usual.
			if (!mBlockOps.remove(op)) {
				defaultVisit(op);
				return;
			}
			BlockIteratorOp blockOp = (BlockIteratorOp) op;
			BlockIteratorOp copy = blockOp.copy();
			mReplacements++;
			mOperator = copy;
			// The replacement is an iterator op, so no batch operator is produced.
			mBatchOperator = null;

			// blockOp is swapped with copy, therefore add the copy to the set instead
			mBlockOps.add(copy);
			
			// The old op is closed only after its copy has taken its place.
			blockOp.close();
		}

		@Override
		public void visit(InMemoryBatchOperator op) {
			if (!mBlockOps.remove(op)) {
				defaultVisit(op);
				return;
			}
			// try-with-resources closes the old batch op once the copy has been registered.
			try (BlockBatchOp blockOp = (BlockBatchOp) op) {
				BlockBatchOp copy = blockOp.copy();
				mReplacements++;
				mOperator = null;
				mBatchOperator = copy;

				// blockOp is swapped with copy, therefore add the copy to the set instead
				mBlockOps.add(copy);
			}
		}
		
		@Override
		public void visit(BlockBasedPropertyPathOperator pp) {
			Operator startOp = pp.getStartOperator();
			Operator op = transform(startOp, this);
			// Null or the same start operator means no block op lies below it, so the property
			// path is kept unchanged.
			if (op == null || op == startOp) {
				// no replacement
				mBatchOperator = pp;
			} else {
				// the start operator was replaced, therefore the property path needs a copy with the new start operator
				mBatchOperator = pp.copyForStartOperator(op);
			}
			mOperator = null;
		}
	}
	
	/**
	 * Holds solutions in its memory allowing clients to fetch them: solutions are added to the block, the block is
	 * finished and then its contents are read through {@link #iterator()}.
	 */
	public interface Block {

		/**
		 * Add another solution to the block.
		 *
		 * @param soln Solution
		 */
		void add(Solution soln);

		/**
		 * Resets/clears the block.
		 */
		void reset();

		/**
		 * Tells this block we are done adding elements to it.
		 */
		void finish();

		/**
		 * Returns the solutions from the block.
		 *
		 * @return A {@link SkippingIterator} over {@link Solution}s of added values.
		 */
		SkippingIterator<Solution> iterator();

		/**
		 * Get the size (number of bindings) of the block.
		 *
		 * @return block size.
		 */
		int size();
	}

	/**
	 * Operators registered for block-based joins including property paths.
	 */
	public interface BlockOp {

		Block block();

		Set<Integer> getBoundVars();

	}

	/**
	 * Creates an operator and its block.
	 *
	 * @param theCtx Execution context
	 * @param theSortType Sort type for the returned op
	 * @return Created op.
	 */
	public static BlockIteratorOp makeBlockOp(ExecutionContext theCtx, SortType theSortType) {
		int sortKey = theSortType.getSingleSortKey();
		int blockSize = theCtx.get(ExecutionContext.BIND_JOIN_BLOCK);
		// Capacity is capped at 1,000,000 bindings, which is 8 MB of longs, whatever the
		// configured block size. Once the block is full, add throws.
		SingleVarBlock block = new SingleVarBlock(sortKey, Math.min(blockSize, 1_000_000),
		                                          new LeanSolutionFactory(Set.of(sortKey)).newSolution(), true);
		return new BlockIteratorOp(theCtx, block, theSortType);
	}

	/**
	 * Creates an operator and its block.
	 *
	 * @param theCtx Execution context
	 * @param theSortType Sort type for the returned op
	 * @return Created op.
	 */
	public static BlockBatchOp makeBlockOp(BatchOpContext theCtx, SortType theSortType) {
		int sortKey = theSortType.getSingleSortKey();
		int blockSize = theCtx.getExecutionContext().get(ExecutionContext.BIND_JOIN_BLOCK);
		SingleVarBlock block = new SingleVarBlock(sortKey, Math.min(blockSize, 1_000_000),
		                                          new LeanSolutionFactory(Set.of(sortKey)).newSolution(), true);
		return new BlockBatchOp(theCtx, block, theSortType);
	}


	/**
	 * Block for solutions containing a single variable which is declared as the sort key.
	 */
	final static class SingleVarBlock implements Block {

		/**
		 * The single sort key of this block.
		 */
		private final int mSortKey;

		/**
		 * Block content. elements at [0, mSize) are valid
		 */
		private final long[] mBlock;

		/**
		 * first free index in mBlock.
		 */
		private int mSize = 0;

		/**
		 * Mutable solution object containing single var passed during init.
		 */
		private final LeanSolutionImpl mMutableSolution;

		/**
		 * Single element array for mutable solution.
		 */
		private final long[] mRegisters;

		/**
		 * To sort the array or not.
		 */
		private final boolean mSort;

		/**
		 * Constructor.
		 *
		 * @param theSortKey Single sort key
		 * @param theSize Max number of bindings in the block.
		 * @param theSolution A mutable solution that will be used by {@link #iterator()} which contains just the sort key var.
		 * @param theSort To sort the block or not.
		 */
		SingleVarBlock(int theSortKey, int theSize, LeanSolutionImpl theSolution, boolean theSort) {
			mSortKey = theSortKey;
			mBlock = new long[theSize];
			mMutableSolution = theSolution;
			mRegisters = mMutableSolution.getRegisters();
			mSort = theSort;
		}

		@Override
		public void add(Solution theSoln) throws OperatorException {
			assert theSoln.getMultiplicity() == 1;
			if (mSize >= mBlock.length) {
				throw new OperatorException("Insufficient block capacity");
			}
			// Only the sort key's value is stored. All other bindings of the solution are dropped.
			mBlock[mSize++] = theSoln.get(mSortKey);
		}

		@Override
		public void finish() {
			// The block must be in ascending order for the binary search in computeSkipTo and for
			// the duplicate check in computeNext.
			if (mSort  &&  mSize > 0) {
				Arrays.sort(mBlock, 0, mSize);
			}
		}

		@Override
		public SkippingIterator<Solution> iterator() {
			// Sorting here as well means an iterator sees ordered data even if finish was not
			// called.
			finish();

			return new AbstractSkippingIterator<Solution>(new SolutionComparator(mSortKey)) {
				int index = 0;
				long last = 0;


				@Override
				protected Solution computeNext() {
					// advance to the next value greater than the last one returned, and map it
					while (index < mSize) {
						long val = mBlock[index++];
						// Only values strictly greater than the previous one are returned. This
						// skips duplicates: for example, [3, 3, 5] yields 3 and then 5. Since last
						// starts at 0, a value of 0 is never returned.
						if (val > last) {
							last = val;
							mRegisters[0] = val;
							// The same mutable solution is returned every time, so a caller that
							// keeps a result must copy it.
							return mMutableSolution;
						}
					}
					return endOfData();
				}

				@Override
				protected Solution computeSkipTo(Solution theNotLess) {
					// Only the unread part of the block is searched. A negative result is mapped
					// back to an index before reading resumes.
					index = Arrays.binarySearch(mBlock, index, size(), theNotLess.get(mSortKey));
					index = (index < 0) ? ArrayUtil.normalizeAfter(index) : index;
					return computeNext();
				}

				@Override
				protected void performReset() {
					index = 0;
					last = 0;
				}
			};
		}

		@Override
		public void reset() {
			// Only the size is cleared. Old values stay in the array and are overwritten by later
			// adds.
			mSize = 0;
		}

		@Override
		public int size() {
			return mSize;
		}
	}

	/**
	 * {@link IteratorOp} implementation of {@link BlockOp}
	 */
	public static final class BlockIteratorOp extends IteratorOp implements Copyable<BlockIteratorOp>, BlockOp {
		private final Block mBlock;

		private BlockIteratorOp(ExecutionContext theCxt, Block theBlock, SortType theSortType) {
			// The iterator is taken at construction, so a copy is the way to read the block again
			// from its start.
			super(theCxt, theBlock.iterator(), theSortType, Set.of(theSortType.getSingleSortKey()));
			mBlock = theBlock;
		}

		@Override
		public Block block() {
			return mBlock;
		}

		@Override
		public BlockIteratorOp copy() {
			return new BlockIteratorOp(mExecutionContext, mBlock, mSortType);
		}

		@Override
		public String toString() {
			return "BlockOp(key=" + mSortType.getSingleSortKey() + ")";
		}
	}

	/**
	 * {@link FixedBatchOp} implementation of {@link BlockOp}
	 */
	public static final class BlockBatchOp extends FixedBatchOp implements BlockOp, Copyable<BlockBatchOp> {
		private final Block mBlock;

		BlockBatchOp(BatchOpContext theCxt, Block theBlock, SortType theSortType) {
			super(theCxt, Set.of(theSortType.getSingleSortKey()), theSortType.getSingleSortKey());
			mBlock = theBlock;
		}

		private void init() {
			// Batches are built on first access rather than in the constructor, so they reflect
			// the block's contents when first read.
			List<SolutionBatch> list = SolutionBatchUtils.convertToBatches(Set.of(mSortedVar), mBlock.iterator(), mContext.batchSize());
			mOrgBatches = list.toArray(new SolutionBatch[0]);
			mBatches = new SolutionBatch[mOrgBatches.length];
			shallowCopyBatches();
		}

		@Override
		public SolutionBatch next() {
			if (mBatches == null) {
				init();
			}
			return super.next();
		}

		@Override
		public boolean skip(int theVariable, long theInclusiveBound) {
			if (mBatches == null) {
				init();
			}
			return super.skip(theVariable, theInclusiveBound);
		}

		@Override
		public void reset(long theInclusiveBound) {
			if (mBatches == null) {
				init();
			}
			super.reset(theInclusiveBound);
		}

		@Override
		public Block block() {
			return mBlock;
		}

		@Override
		public BlockBatchOp copy() {
			// The copy shares the same block and builds its own batches when first used.
			return new BlockBatchOp(mContext, mBlock, SortType.by(mSortedVar));
		}

		@Override
		public String toString() {
			return "BlockOp(key=" + mSortedVar + ")";
		}
	}

	/**
	 * Implements the 'cross product' stage of the join which can join LHS solutions in memory with new RHS solutions.
	 */
	private static final class CrossProduct extends AbstractIterator<Solution> {

		/**
		 * In memory LHS solutions.
		 */
		private final SolutionTable mLeftSolutions;

		/**
		 * A stream of RHS solutions.
		 */
		private final CloseableIterator<Solution> mRightSolutions;

		/**
		 * Joins the two given solutions together, possibly failing the join by returning a null solution.
		 */
		private final BiFunction<Solution,Solution,Solution> mJoiner;

		/**
		 * Current RHS solution being joined
		 */
		private Solution mRightHead = null;

		/**
		 * Set of solutions returned by indexed join.
		 */
		private CloseableIterator<Solution> mCurrent;

		CrossProduct(SolutionTable theLeft, CloseableIterator<Solution> theRight, BiFunction<Solution,Solution,Solution> theJoiner) {
			mCurrent = CloseableIterator.empty();
			mLeftSolutions = theLeft;
			mRightSolutions = theRight;
			mJoiner = theJoiner;
		}

		@CheckForNull
		@Override
		protected Solution computeNext() {
			while (true) {
				// advance current LHS, if exists
				if (mCurrent.hasNext()) {
					MarkedSolution left = (MarkedSolution) mCurrent.next();
					// The joiner returns null when the pair does not join, and in that case the
					// LHS solution stays unmarked.
					Solution joined = mJoiner.apply(left.delegate(), mRightHead);
					if (joined != null) {
						// result found, return it
						left.mark();
						return joined;
					}
				} else {
					// current set of join results have been consumed
					mCurrent.close();

					// now retrieve LHS solutions for the next RHS
					if (!mRightSolutions.hasNext()) {
						// RHS is also exhausted, done
						return endOfData();
					}

					// found a new RHS, try looking up matching LHS solutions
					mRightHead = mRightSolutions.next();
					// Only the LHS solutions whose join keys match this RHS solution are visited.
					mCurrent = mLeftSolutions.lookup(mRightHead);
				}
			}
		}
	}

	/**
	 * Decorates a Solution to mark it with the boolean "marked" which signals that we have joined it with some RHS solution
	 */
	private final static class MarkedSolution extends DelegatingSolution {
		/**
		 * A fresh MarkedSolution is made for each prefetch, so marks never carry over between
		 * rounds.
		 */
		boolean marked = false;

		MarkedSolution(Solution theSoln) {
			super(theSoln);
		}

		void mark() {
			marked = true;
		}
	}

}
