/*
 * Joins the solutions of an argument operator with the results of several service queries. Unless
 * the join is inner and has exactly one query, argument solutions are copied into a fixed-size
 * buffer. Once the buffer fills or the argument runs out, each query in turn is evaluated against
 * the whole buffer and its results are returned, after which the buffer is refilled. For outer
 * joins, buffered solutions that no query result matched are then emitted on their own.
 * computeNext drives all of this as a state machine over State, and performReset returns it to the
 * starting state.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceJoinOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A N-ary join operator that efficiently instantiates multiple SERVICE queries.
 *
 */
public class MultiWayServiceJoinOp extends AbstractUnaryOperator implements ServiceJoinOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(MultiWayServiceJoinOp.class);

	/**
	 * Lower bound on buffer capacity, also used when there are no queries to take a batch size
	 * from.
	 */
	private static final int MIN_BUFFER_SIZE = 100;

	/**
	 * Queries in ascending order of estimated cardinality; evaluateBuffer walks them by
	 * mActiveQueryIdx in this order.
	 */
	final ServiceQuery[] mQueries;

	final PlanVarInfo mVarInfo;

	final boolean mIsSilent;

	private final Operator mArg;
	private final Set<Integer> mArgAssuredVars;

	/**
	 * Holds copies of argument solutions; every query is evaluated against the same contents
	 * before the buffer is cleared.
	 */
	private final BufferList<Solution> mBuffer;

	/**
	 * Index of the query currently being evaluated against the buffer.
	 */
	private int mActiveQueryIdx = 0;

	/**
	 * Result iterator of the query at mActiveQueryIdx, or of the single query; null when no query
	 * is being read.
	 */
	private SolutionIterator<?> mJoinIterator;

	private State mState;

	private final boolean mIsOuter;
	private final Expression mJoinCondition; // only used when mIsOuter is true

	private final SolutionTable.SolutionTableBuilderFactory<?> mTableFactory;
	private SolutionTable.SolutionTableBuilder mBuilder;
	private SolutionTable mBufferSolutionTable;
	/**
	 * Bit i is set once buffer slot i has matched a query result; evaluateBufferOuter walks the
	 * slots with mInnerSolutionIdx and emits the unset ones.
	 */
	private BitSet mIsInnerSolution;
	private int mInnerSolutionIdx;

	private enum State {

		/** Initialize the solution table used to track buffered solutions for the outer join. */
		INIT_OUTER,
		/** Process the argument to this operator by buffering incoming solutions. */
		BUFFER_ARG,
		/** Execute a full buffer and generate a new JoinIterator. */
		EXECUTE_BUFFER,
		/** Execute the final (not necessarily full) buffer and generate a new JoinIterator. */
		EXECUTE_LAST_BUFFER,
		/**
		 * Emit buffered solutions that no join result matched, then resume buffering; the LAST
		 * variant finishes instead.
		 */
		EXECUTE_OUTER,
		EXECUTE_LAST_OUTER,
		/** Executes a join when there is only one query on the right side. */
		SINGLE_SERVICE_QUERY,
		DONE
	}

	MultiWayServiceJoinOp(ExecutionContext theContext,
                          Operator theArg,
                          Set<Integer> theArgAssuredVars,
                          PlanVarInfo theVarInfo,
                          SortType theSortType,
                          List<ServiceQuery> theQueries,
                          boolean theIsOuter,
                          Expression theJoinCondition,
                          SolutionTable.SolutionTableBuilderFactory<?> theSolutionTableBuilderFactory,
                          boolean theIsSilent) {
		super(theContext, theArg, theSortType);

		// sort the queries by their estimated cardinality
		mQueries = theQueries.stream().sorted(Comparator.comparing(s -> s.getCardinality().value())).collect(Collectors.toList()).toArray(ServiceQuery[]::new);

		mIsSilent = theIsSilent;

		mVarInfo = theVarInfo;
		Preconditions.checkNotNull(theArg);
		Preconditions.checkArgument(theQueries.stream().allMatch(ServiceQuery::supportsJoinArgument), "The service must support join arguments");
		Preconditions.checkArgument(theQueries.stream().allMatch(q -> theArg.getVars().containsAll(q.getRequiredInputBindings())), "Service join argument must provide all service inputs");

		// Capacity is the largest BATCH_SIZE among the queries, raised to at least
		// MIN_BUFFER_SIZE: batch sizes 50 and 250 give 250, while 20 and 40 give 100.
		int maxBufferSize = Arrays.stream(mQueries)
			.map(sq -> sq.get(ServiceQueryOptions.BATCH_SIZE))
			.mapToInt(Integer::intValue)
			.max()
			.orElse(MIN_BUFFER_SIZE);
		mBuffer = BufferLists.fixed(Math.max(MIN_BUFFER_SIZE, maxBufferSize));

		LOGGER.debug("Buffer capacity = " + mBuffer.capacity());
		mArg = theArg;
		mArgAssuredVars = theArgAssuredVars;
		mIsOuter = theIsOuter;

		mState = initState();

		mJoinCondition = theJoinCondition;
		mTableFactory = theSolutionTableBuilderFactory;
	}

	public State initState() {
		// Outer joins always start with INIT_OUTER, even with one query; only an inner join with
		// exactly one query skips buffering and streams the argument into that query.
		return mIsOuter
			? State.INIT_OUTER
			: mQueries.length == 1 ? State.SINGLE_SERVICE_QUERY : State.BUFFER_ARG;
	}

	@Override
	public List<ServiceQuery> getServiceQueries() {
		return Arrays.stream(mQueries).collect(Collectors.toList());
	}

	@Override
	public UnaryOperator copyForArgument(Operator theArg) {
		// the copy is bound to the given argument
		return new MultiWayServiceJoinOp(mExecutionContext, theArg, mArgAssuredVars, mVarInfo, mSortType,
			Arrays.asList(mQueries), mIsOuter, mJoinCondition, mTableFactory, mIsSilent);
	}

	@Override
	public Set<Integer> getBoundVars() {
		return Arrays.stream(mQueries)
			.flatMap(sq -> sq.getAllVars().stream())
			.collect(ImmutableSet.toImmutableSet());
	}

	/**
	 * Requires an open join iterator; nulling it makes evaluateBuffer create one for the next
	 * query.
	 */
	private void closeJoinIterator() {
		mJoinIterator.close();
		mJoinIterator = null;
	}

	@Override
	public String toString() {
		return "MultiWayServiceJoinOp";
	}

	@Override
	protected Solution computeNext() {
		// Each break only changes state and loops again; a return hands a solution or end of data
		// to the caller.
		while (true) {
			checkCanceled();

			switch (mState) {
				case INIT_OUTER:
					initOuter();
					break;
				case BUFFER_ARG:
					if (mArg.hasNext()) {
						Solution nextArg = mArg.next();
						// buffer returns false once the buffer is full, so evaluation starts
						// before another argument solution is read.
						if (!buffer(nextArg)) {
							mState = State.EXECUTE_BUFFER;
						}
						break;
					}
					else {
						// The argument is exhausted, so whatever is buffered, possibly nothing, is
						// evaluated as the final batch.
						mState = State.EXECUTE_LAST_BUFFER;
						break;
					}
				case EXECUTE_BUFFER: {
					assert mBuffer.isFull();

					Solution next = evaluateBuffer();
					if (next == null) {
						// For outer joins the buffer is kept so unmatched solutions can still be
						// emitted; evaluateBufferOuter clears it afterwards.
						if (mIsOuter) {
							mState = State.EXECUTE_OUTER;
							break;
						}

						mBuffer.clear();
						mState = State.BUFFER_ARG;
						break;
					}
					else {
						return next;
					}
				}

				case EXECUTE_LAST_BUFFER: {
					Solution next = evaluateBuffer();
					if (next == null) {
						mState = mIsOuter
							? State.EXECUTE_LAST_OUTER
							: State.DONE;
						break;
					}
					else {
						return next;
					}
				}
				case EXECUTE_OUTER: {
					assert mIsOuter;

					final Solution next = evaluateBufferOuter();
					if (next == null) {
						mState = State.BUFFER_ARG;
						break;
					}
					else {
						return next;
					}
				}
				case EXECUTE_LAST_OUTER: {
					assert mIsOuter;

					final Solution next = evaluateBufferOuter();
					if (next == null) {
						mState = State.DONE;
						break;
					}
					else {
						return next;
					}
				}
				case SINGLE_SERVICE_QUERY: {
					LOGGER.debug("Executing MultiWayServiceJoinOp on a single service query.");

					assert !mIsOuter;
					// The single query's iterator is created on first use and read until
					// exhausted.
					if (mJoinIterator == null) {
						mJoinIterator = evaluateSingleQueryInner();
					}

					checkCanceled();

					if (mJoinIterator.hasNext()) {
						return mJoinIterator.next();
					}

					mState = State.DONE;
					break;
				}
				case DONE: {
					mBuffer.clear();

					return endOfData();
				}
			}
		}
	}

	private void initOuter() {
		assert mIsOuter;

		final OperationTracker tracker = addCanceller(mExecutionContext.registerMemoryTracker(this));
		mBuilder = mTableFactory.get(tracker);
		// One bit per buffer slot; the solution table itself is only built in evaluateBuffer.
		mIsInnerSolution = new BitSet(mBuffer.capacity());
		mInnerSolutionIdx = 0;
		mBufferSolutionTable = null;

		mState = State.BUFFER_ARG;
	}

	private Solution evaluateBuffer() {
		try {
			if (mIsOuter) {
				// Builds a table over the solutions added to the builder, which are the current
				// buffer's copies.
				mBufferSolutionTable = mBuilder.buildFlyweight();
			}

			while (true) {
				if (mJoinIterator == null) {
					// Each query gets a fresh operator over the buffer, so it sees every buffered
					// solution from the start.
					mJoinIterator = mIsSilent
						? mQueries[mActiveQueryIdx].evaluateSilent(mExecutionContext, getBufferOperator(), mVarInfo, mArgAssuredVars)
						: mQueries[mActiveQueryIdx].evaluate(mExecutionContext, getBufferOperator(), mVarInfo, mArgAssuredVars);
				}

				checkCanceled();

				if (mJoinIterator.hasNext()) {
					final Solution next = mJoinIterator.next();

					if (!mIsOuter) {
						return next;
					}

					// Results failing the join condition are skipped: they are neither returned
					// nor allowed to mark any buffered solution.
					final ValueSolution valueSolution = new ValueSolution(null, null);

					if (mJoinCondition != null && !ServiceJoinOp.isSatisfied(mExecutionContext, valueSolution, next, mJoinCondition)) {
						continue;
					}

					// Slots are marked by reference equality, so a slot is marked only if the
					// table returns the same copy object that buffer stored there.
					final CloseableIterator<Solution> innerSolutions = mBufferSolutionTable.compatibleWith(next);

					while (innerSolutions.hasNext()) {
						final Solution soln = innerSolutions.next();

						// mark the buffered solution matching this inner solution as found so that when we run
						// through the buffer we can emit any solutions that are not found.
						for (int i = 0; i < mBuffer.size(); i++) {
							// Once set, a bit stays set for the rest of this buffer, across all
							// queries.
							mIsInnerSolution.set(i, mIsInnerSolution.get(i) || soln == mBuffer.getAt(i));
						}
					}

					return next;
				}

				// Past the last query the index rewinds for the next buffer and null signals that
				// this buffer is finished; otherwise the next loop creates the next query's
				// iterator.
				if (++mActiveQueryIdx == mQueries.length) {
					closeJoinIterator();
					mActiveQueryIdx = 0;
					break;
				}

				closeJoinIterator();
			}

			return null;
		}
		catch (Exception e) {
			// Operator exceptions propagate unchanged; any other exception is wrapped.
			Throwables.throwIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	private Solution evaluateBufferOuter() {
		try {
			while (true) {
				checkCanceled();

				// After the last slot all outer-join state is cleared, so the next buffer starts
				// with no marks and an empty builder.
				if (mInnerSolutionIdx >= mBuffer.size()) {
					mIsInnerSolution.clear();
					mInnerSolutionIdx = 0;
					mBuilder.reset();
					mBuffer.clear();
					return null;
				}

				// An unmarked solution is returned as buffered, unextended by any query result.
				if (!mIsInnerSolution.get(mInnerSolutionIdx)) {
					return mBuffer.getAt(mInnerSolutionIdx++);
				}
				mInnerSolutionIdx++;
			}
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	private SolutionIterator<?> evaluateSingleQueryInner() {
		assert mQueries.length == 1 && !mIsOuter;

		// Here the query reads the argument directly instead of through a buffer; a SingletonOp
		// argument is passed as null.
		final Operator arg = mArg instanceof SingletonOp ? null : ServiceJoinOperator.nonClosingDelegate(mArg);

		return mIsSilent
			? mQueries[0].evaluateSilent(mExecutionContext, arg, mVarInfo, mArgAssuredVars)
			: mQueries[0].evaluate(mExecutionContext, arg, mVarInfo, mArgAssuredVars);
	}

	private boolean buffer(Solution element) {
		// The same copy goes into the buffer and, for outer joins, the builder; the identity check
		// in evaluateBuffer relies on both holding this one object.
		Solution copy = element.copy();
		mBuffer.add(copy);

		if (mIsOuter) {
			mBuilder.add(copy);
		}

		if (mBuffer.isFull()) {
			return false;
		}

		return true;
	}

	private Operator getBufferOperator() {
		return new IteratorOp(mExecutionContext, CloseableIterator.toCloseable(mBuffer.iterator()), mArg.getVars());
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Set<Integer> getVars() {
		// Output is all query variables plus the argument's, whereas getBoundVars reports only the
		// query variables.
		return Sets.union(
			Arrays.stream(mQueries)
				.flatMap(sq -> sq.getAllVars().stream())
				.collect(Collectors.toSet()),
			mArg.getVars());
	}

	@Override
	protected void performReset() throws OperatorException {
		if (mArg != null) {
			mArg.reset();
		}

		// A resettable join iterator is rewound in place; any other is closed so a new one is
		// created on demand.
		if (mJoinIterator instanceof ResetableSolutionIterator) {
			((ResetableSolutionIterator) mJoinIterator).reset();
		}
		else if (mJoinIterator != null) {
			mJoinIterator.close();
			mJoinIterator = null;
		}

		mBuffer.clear();

		if (mBuilder != null) {
			mBuilder.reset();
		}

		mActiveQueryIdx = 0;
		// For outer joins this returns to INIT_OUTER, which also resets the match bits and outer
		// index not cleared here.
		mState = initState();
	}

	@Override
	public void close() {
		AutoCloser.close(mJoinIterator, mArg, mBuilder);
	}

	@Override
	public void closeNonRecursively() {
		// Leaves the argument open, unlike close.
		AutoCloser.close(mJoinIterator, mBuilder);
	}

	@Override
	public LazyValues mayGenerateLazyValues() {
		// Takes the highest generatesValues ordinal among the queries, maps it back to a
		// LazyValues constant and combines it with the argument's by max; with no queries the
		// first constant is used.
		return LazyValues.max(mArg.mayGenerateLazyValues(), LazyValues.values()[Arrays.stream(mQueries).mapToInt(op -> op.generatesValues().ordinal()).max().orElse(0)]);
	}
}
