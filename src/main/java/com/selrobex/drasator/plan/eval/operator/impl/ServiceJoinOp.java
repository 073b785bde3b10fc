package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceJoinOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The service operator implementation, for service queries which have a left hand pattern, or a constraint on them.<br>
 * The left hand pattern must provide the inputs to the service query, if any.<br>
 * A join condition is only allowed when the service join is an outer join.
 */
final class ServiceJoinOp extends ServiceOperatorImpl implements ServiceJoinOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceJoinOp.class);
	private final Operator mArg;
	private final Set<Integer> mArgAssuredVars;
	private final Expression mJoinCondition;
	private final boolean mIsOuter;
	private final SolutionTable.SolutionTableBuilderFactory<?> mTableFactory;
	private final int mOuterPrefetchLimit;

	/**
	 * Creates a service join, which may be an outer join.  A condition may only be given for an outer join.
	 *
	 * @param theArg        the source of solutions to be sent to the service
	 * @param theQuery      the actual service query to evaluate
	 * @param theCondition  an overall constraint on the output of this service query, or {@code null}
	 * @param isSilent      whether the service is evaluated silently
	 * @pre the query must support join arguments
	 */
	ServiceJoinOp(final ExecutionContext theContext,
	              final Operator theArg,
	              final Set<Integer> theArgAssuredVars,
	              final Expression theCondition, final boolean theIsOuter,
	              final SortType theSortType,
	              final PlanVarInfo theVarInfo,
	              final ServiceQuery theQuery,
	              final SolutionTable.SolutionTableBuilderFactory<?> theTableFactory, final boolean isSilent) {
		super(theContext, theSortType, theVarInfo, theQuery, isSilent);
		Preconditions.checkNotNull(theArg);
		// Batches of argument solutions are handed to the service, so it must accept an argument
		// operator.
		Preconditions.checkArgument(getServiceQuery().supportsJoinArgument(), "The service must support join arguments");
		Preconditions.checkArgument(theArg.getVars().containsAll(theQuery.getRequiredInputBindings()),
				"Service join argument must provide all service inputs");
		// A join condition is accepted only together with an outer join.
		Preconditions.checkArgument(theCondition == null || theIsOuter);
		mArg = theArg;
		mArgAssuredVars = theArgAssuredVars;
		mJoinCondition = theCondition;
		mIsOuter = theIsOuter;
		mTableFactory = theTableFactory;
		// The batch is never smaller than 100 rows. For example, a BATCH_SIZE of 50 gives 100 and
		// a BATCH_SIZE of 500 gives 500.
		mOuterPrefetchLimit = Math.max(100, theQuery.get(ServiceQueryOptions.BATCH_SIZE).intValue());
	}

	/**
	 * @param theQuery the service query represented by this operator
	 * @param theArg   the source of solutions for the service query, may be expected to provide inputs for it
	 * @pre the query must support join arguments
	 */
	ServiceJoinOp(final ExecutionContext theContext,
	              final Operator theArg,
	              final Set<Integer> theArgAssuredVars,
	              final SortType theSortType, final PlanVarInfo theVarInfo, final ServiceQuery theQuery, final boolean isSilent) {
		this(theContext, theArg, theArgAssuredVars, null, false, theSortType, theVarInfo, theQuery,
				SolutionTables.emptyTableBuilderFactory(), isSilent);
	}

	@Override
	public String toString() {
		return "ServiceJoinOp";
	}

	@Override
	public Operator getArg() {
		return mArg;
	}

	@Override
	public void closeNonRecursively() {
		// Closes only this operator's service iterator; the argument is left open.
		super.close();
	}

	@Override
	public UnaryOperator copyForArgument(final Operator theArg) {
		assert mArg.getSortType().equals(theArg.getSortType());

		// The copy keeps the outer flag, the join condition and the table factory of this join.
		return new ServiceJoinOp(mExecutionContext, theArg, mArgAssuredVars, mJoinCondition, mIsOuter, mSortType, mVarInfo, mQuery,
				mTableFactory, mIsSilent);
	}

	@Override
	public void close() throws OperatorException {
		// Closes the service iterator first and then the argument.
		AutoCloser.close(super::close, mArg);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Evaluation is deferred to the first request and is chosen once by mIsOuter.
		if (mIter == null) {
			mIter = mIsOuter
			        ? evaluateOuter(mArg)
			        : evaluateInner(mArg);
		}

		checkCanceled();

		if (mIter.hasNext()) {
			return mIter.next();
		}

		return endOfData();
	}

	/**
	 * Compute and return an iterator over the outer join solutions.
	 */
	private SolutionIterator<?> evaluateOuter(final Operator left) {
		// The tracker is registered for cancellation, and the table builder below accounts its
		// memory against it.
		final OperationTracker tracker = addCanceller(mExecutionContext.registerMemoryTracker(this));

		return SolutionIterator.of(new CloseableIterator.AbstractCloseableIterator<Solution>() {
			// This starts empty, so the first computeNext goes straight to fetching a batch.
			private CloseableIterator<Solution> mCurrent = CloseableIterator.empty();
			private Operator mBatchOp = null;
			// One buffer is reused for every batch. Its slots are overwritten on each fetch, and
			// only the first "fetched" entries are valid.
			private final Solution[] mBatch = new Solution[mOuterPrefetchLimit];
			private final SolutionTable.SolutionTableBuilder mTableBuilder = mTableFactory.get(tracker);

			@Override
			protected Solution computeNext() {
				while (true) {
					if (mCurrent.hasNext()) {
						final Solution next = mCurrent.next();
						LOGGER.trace("next: {}", next);

						return next;
					}

					// The previous batch's join and the operator that fed the service are closed
					// before the buffer is overwritten.
					AutoCloser.close(mCurrent, mBatchOp);

					// Fetch a batch of argument solutions so the service evaluates them together
					final int fetched = fetchBatchSolutions(left);

					// Two independent operators read the same buffer. This one is the left side,
					// rescanned for unmatched rows, and the one built below is sent to the
					// service.
					final Operator batch = createBatchOperator(fetched);
					// An empty batch means the argument is exhausted, which ends the outer join.
					if (batch.hasNext()) {
						// The table must hold only this batch's inner join results, or rows from
						// earlier batches would hide unmatched rows.
						mTableBuilder.reset();

						mBatchOp = createBatchOperator(fetched);
						mCurrent = createOuterJoin(batch, evaluateInner(mBatchOp), mJoinCondition, mTableBuilder);
					}
					else {
						batch.close();

						return endOfData();
					}
				}
			}

			private Operator createBatchOperator(final int size) {
				return new IteratorOp(mExecutionContext, CloseableIterator.toCloseable(ArrayUtil.iterator(mBatch, 0, size)), mArg.getVars());
			}

			/**
			 * Fetch some number of solutions from the argument and store a copy of them in {@link #mBatch}
			 *
			 * @return the number of fetched solutions
			 */
			private int fetchBatchSolutions(final Operator op) {
				int fetched = 0;
				while (fetched < mBatch.length && op.hasNext()) {
					final Solution next = op.next();
					LOGGER.trace("fetched from argument: {}", next);
					// Rows are stored as copies so they stay independent of later next calls on
					// the argument.
					mBatch[fetched++] = next.copy();
				}

				LOGGER.trace("Fetched {} argument solutions for a service join", fetched);

				return fetched;
			}

			@Override
			public void close() {
				// Also closes the argument, which the outer join owns.
				AutoCloser.close(left, mCurrent, mBatchOp, mTableBuilder);
			}
		});
	}

	/**
	 * Compute the inner join of the source data with the data generated by the service, optionally applying a constraint.  Additionally, all of the results of the
	 * inner join are stored in the provided table.  Once the {@code right} side has been exhausted, the output is the rows from the {@code left} side which didn't
	 * join, i.e., the outer join.
	 *
	 * @param left           the prefetched input solutions
	 * @param right          the solutions from the service
	 * @param condition      some condition to apply to the constraints
	 * @param builder        the table builder where the inner join results are added
	 * @return an iterator over the result of applying an optional join semantics to the service results, given the source data
	 */
	private CloseableIterator<Solution> createOuterJoin(final Operator left, final SolutionIterator<?> right, final Expression condition,
	                                                    final SolutionTable.SolutionTableBuilder builder) {
		// First yields every service result that passes the condition, recording a copy of each
		// one. After that it yields the left rows that have no compatible recorded result.
		final CloseableIterator<Solution> inner = new CloseableIterator.AbstractCloseableIterator<Solution>() {
			private ValueSolution valueSolution = new ValueSolution(null, null);

			@Override
			protected Solution computeNext() {
				Solution next;

				do {
					checkCanceled();

					if (right.hasNext()) {
						next = right.next();
					}
					else {
						return endOfData();
					}
				}
				while (condition != null && !isSatisfied(mExecutionContext, valueSolution, next, condition));

				// A copy is stored because the table outlives this step, while "next" belongs to
				// the service iterator.
				builder.add(next.copy());

				return next;
			}

			@Override
			public void close() {
				right.close();
			}

		};

		final CloseableIterator<Solution> outer = new CloseableIterator.AbstractCloseableIterator<Solution>() {
			SolutionTable joined = null;

			@Override
			public void close() {
				AutoCloser.close(joined, left);
			}

			@Override
			protected Solution computeNext() {
				if (joined == null) {
					// the inner side is exhausted here, so the table holds all of the joined results
					joined = builder.buildFlyweight();

					LOGGER.trace("{} SERVICE results satisfy the inner join condition", joined.size());
				}

				Solution next;

				// A left row that is compatible with any joined result is skipped, so only
				// unmatched rows are output.
				do {
					checkCanceled();

					if (left.hasNext()) {
						next = left.next();
					}
					else {
						return endOfData();
					}
				}
				while (!CloseableIterator.isEmpty(joined.compatibleWith(next)));

				return next;
			}
		};

		// Order matters: the inner part must be fully drained before the outer part builds the
		// table from the builder.
		return CloseableIterator.concat(inner, outer);
	}

	static boolean isSatisfied(ExecutionContext theExecutionContext, ValueSolution theValueSolution, Solution theSolution, Expression theCondition) {
		// The single ValueSolution is rebound for each row instead of being allocated per row.
		theValueSolution.set(theSolution, theExecutionContext.getMappings());

		try {
			return EvalUtil.ebv(theCondition.evaluate(theValueSolution)).isTrue();
		}
		catch (Exception e) {
			// An evaluation error fails here when assertions are on. Otherwise the row is treated
			// as not satisfying the condition.
			assert false;

			return false;
		}
	}

	/**
	 * Evaluate this service query for each solution produced by the argument, using the value of the provided arguments as inputs to the service query.
	 * <p>
	 * The results from the service are joined with the downstream solutions, which means we need to know the variables which are bound by the argument,
	 * so that we can determine the compatibility of downstream solutions and service results.
	 */
	private SolutionIterator<?> evaluateInner(Operator arg) {
		// A SingletonOp argument is not passed to the service; any other argument is wrapped so the service does not close it
		arg = arg instanceof SingletonOp ? null : ServiceJoinOperator.nonClosingDelegate(arg);

		return mIsSilent
		       ? mQuery.evaluateSilent(mExecutionContext, arg, mVarInfo, mArgAssuredVars)
		       : mQuery.evaluate(mExecutionContext, arg, mVarInfo, mArgAssuredVars);
	}

	@Override
	public Set<Integer> getVars() {
		// Output variables are those of the service plus those of the argument.
		return Sets.union(super.getVars(), getArg().getVars());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Resets the service and the argument.
	 */
	@Override
	protected void performReset() throws OperatorException {
		super.performReset();

		// The argument is reset as well, so both sides start over together.
		mArg.reset();
	}

	@Override
	public LazyValues mayGenerateLazyValues() {
		return getServiceQuery().generatesValues();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit((ServiceJoinOperator) this);
	}

	@Override
	public List<ServiceQuery> getServiceQueries() {
		return List.of(mQuery);
	}
}
