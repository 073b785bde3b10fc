/*
 * Projects each incoming solution batch onto a fixed set of target variables: variable sources are
 * copied through the input selection, and constant sources fill a whole column. The constructor
 * derives the single projection expression, the skip context and the output variable set, and the
 * private copy constructor shares them with a new argument. A batch fetched by skip() is held in
 * mNext, and the next call to next() consumes it before pulling from the argument.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.impl.BindSkipping;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.util.SortTypeUtils;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Arrays;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * An operator which performs a single projection onto a set of input solutions.
 * <p>
 * Each projection element either maps an input variable onto a projected variable or maps a constant
 * value onto a projected variable. Other kinds of projections are not supported.
 */
public class SingleProjectionBatchOp extends AbstractUnaryBatchOperator {

	private final ProjectionExpression mProj;

	private final Set<Integer>    mVars;

	private final SortType    mSortType;

	// Used from the context to track skipping of input
	private final BindSkipping mSkipCxt;

	/**
	 * Batch fetched by skip() when skipping against a constant sort key; next() uses it once and
	 * clears it.
	 */
	private SolutionBatch     mNext;

	public SingleProjectionBatchOp(final BatchOpContext theCxt, final BatchOperator theArg, final Projection theProj, final SortType theSortType) {
		super(theCxt, theArg);

		// Any sort type passes when the argument is an empty FixedBatchOp.
		assert validateSortType(theProj, theArg, theSortType) : String.format("Invalid sort type for projection:%n%s%n%s%n%s", theSortType, theArg, theProj);

		mSortType = theSortType;
		// An empty projection yields an empty expression; otherwise getOnlyElement requires
		// exactly one element and throws on more.
		mProj     = theProj.size() > 0 ? Iterables.getOnlyElement(theProj) : ProjectionExpression.of();
		mSkipCxt  = BindSkipping.forProjection(theSortType, theArg.getSortType(), mProj);
		mVars     = ImmutableSet.copyOf(mProj.getProjectedVariables());
	}

	private SingleProjectionBatchOp(final SingleProjectionBatchOp theOp, final BatchOperator theArg) {
		super(theOp.getContext(), theArg);
		mSortType = theOp.mSortType;
		mProj     = theOp.mProj;
		mSkipCxt  = theOp.mSkipCxt;
		mVars     = theOp.mVars;
	}


	@Override
	public void accept(BatchOperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public BatchOperator copyForArgument(final BatchOperator theOperator) {
		return new SingleProjectionBatchOp(this, theOperator);
	}

	private static boolean validateSortType(final Projection theProjection, final BatchOperator theArg, final SortType theSortType) {

		if (theArg instanceof FixedBatchOp && ((FixedBatchOp) theArg).isEmpty()) {
			return true;
		}

		final SortType aValid = SortTypeUtils.forProjection(theArg.getSortType(), theProjection);
		// Valid if neither sort type is simple-sorted, or if every requested sort key is
		// compatible with the sort type the argument's order yields through the projection.
		return ((!aValid.isSimpleSorted()) && (!theSortType.isSimpleSorted())) ||
		       theSortType.getSortKeys().stream()
		                                .allMatch(aValid::isCompatible);
	}

	@Override
	public Set<Integer> getVars() {
		return mVars;
	}

	@Override
	public Set<Integer> getBoundVars() {
		// A single projection generates its own bindings
		return mVars;
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public SolutionBatch next() {

		// Fetch next batch from the source
		final SolutionBatch aNext = mNext != null ? mNext : mArg.next();
		mNext = null;
		if (aNext == null) return null;

		final Set<Integer> aVars = mVars;
		// Pass-through case: the input batch is returned as is, so it is neither copied nor
		// released.
		if (aVars.equals(aNext.getVariables())) {
			// Just returning the arg batch if it contains exactly the
			// variables in mVars
			return aNext;
		}

		final short[] aSel      = aNext.getROSelection();
		final short   aSize     = aNext.size();
		// The output batch comes from the context with batchSize capacity, so larger input would
		// overrun its columns.
		if (aSize > mContext.batchSize()) {
			throw new IllegalStateException("Source batch operator produces too large batches");
		}

		final SolutionBatch aRet = mContext.acquireBatch(aVars);

		ValueSolution aVal = null;
		for (ProjectionElement aElem : mProj) {
			final QueryTerm aSrc = aElem.getProjectionSource();
			if (aSrc.isVariable()) {
				final int aVar = aSrc.getName();

				final long[] aCol = aNext.getROColumn(aVar);
				final long[] aDst = aRet.getRWColumn(aElem.getProjectionTarget());
				assert aDst.length >= aSize : "Batch size must be large enough";
				for (short i = 0; i < aSize; i++) {
					// Gathers through the selection to compact rows; with selection {3, 5}, output
					// rows 0 and 1 take input rows 3 and 5.
					aDst[i] = aCol[aSel[i]];
				}

			} else if (aSrc.isConstant()) {
				// Created lazily, at most once per batch, and shared by all constant elements.
				if (aVal == null) {
					aVal = new ValueSolution(null, mContext.getMappings());
				}

				final long aNum = aSrc.longValue(aVal);

				final long[] aCol = aRet.getRWColumn(aElem.getProjectionTarget());
				assert aCol.length >= aSize : "Batch size must be large enough";
				Arrays.fill(aCol, 0, aSize, aNum);
			} else {
				throw new QueryExecutionFailure("Unhandled projection");
			}
		}

		// Return a batch with a contiguous selector
		aRet.select((short) 0, aSize);

		// Released only after every column has been read from it.
		mContext.releaseBatch(aNext);

		return aRet;
	}

	@Override
	public boolean skip(final int theVar, final long theValue) {

		if (mSkipCxt.getConstant() != 0) {
			// Constants are sorted, skipping only applies to the constant
			assert theVar == mSortType.getSingleSortKey();

			// Every row carries the constant, so with constant 7, skipping to 5 buffers the next
			// argument batch and returns true, while skipping to 9 returns false.
			if (theValue <= mSkipCxt.getConstant()) {
				mNext = mArg.next();
				return mNext != null;
			}
			return false;
		} else {
			// Otherwise the skip goes to the argument on its sort key that maps to the projected
			// one.
			return mArg.skip(mSkipCxt.getArgSortKey(), theValue);
		}
	}
}
