/*
 * Wraps an operator so that each next, skip and reset is passed through to it while its time and
 * counts are recorded in an OperatorProfilerData. Bound variables, memory metrics and any
 * adaptation are read from the wrapped operator. Copies made for a new argument share the same
 * profiler data, so the figures from every copy add up in one place.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AdaptiveOperatorContainer;

import java.util.Collections;
import java.util.Set;

/**
 * References a profiled operator
 *
 */
public final class ProfiledOperator extends AbstractUnaryOperator implements BindsVariables {

	private final OperatorProfilerData mProfilerData;

	ProfiledOperator(Operator theArg) {
		// Uses profiler data whose isBlockBased reports false.
		this(theArg, new OperatorProfilerData(false));
	}

	ProfiledOperator(Operator theArg, OperatorProfilerData theProfilerData) {
		super(theArg.getExecutionContext(), theArg, theArg.getSortType());
		mProfilerData = theProfilerData;
	}

    @Override
    public Set<Integer> getBoundVars() {
        // Arguments that bind no variables report an empty set.
        return mArg instanceof BindsVariables ? ((BindsVariables) mArg).getBoundVars() : Collections.emptySet();
    }

    public OperatorProfilerData getProfilerData() {
		return mProfilerData;
	}

    @Override
    public OperatorMemoryMetrics getMemoryMetrics() {
        return mArg.getMemoryMetrics();
    }

    public String getAdaptation() {
        // Returns null when the argument is not an adaptive container.
        return mArg instanceof AdaptiveOperatorContainer ? ((AdaptiveOperatorContainer) mArg).getAdaptation() : null;
    }

    @Override
	protected Solution computeNext() {
		// The timer starts before the wrapped hasNext, so the time spent producing the next
		// solution is counted. The finally block stops it even if the argument throws, which keeps
		// start and stop paired.
		mProfilerData.startNext();
		try {
			if (mArg.hasNext()) {
				mProfilerData.incResults();
				return mArg.next();
			}
			else {
				return endOfData();
			}
		} finally {
			mProfilerData.stopNext();
		}
	}

	@Override
	protected Solution computeSkipTo(Solution theSolution, Solution theBound) throws OperatorException {
		mProfilerData.startSkip();
		boolean hasNext = false;
		try {
			hasNext = mArg.skipTo(theSolution, theBound);
			// A failed skip returns null. If skipTo throws, hasNext stays false, so no result is
			// counted in the finally block.
			return hasNext ? mArg.next() : null;
		} finally {
			mProfilerData.stopSkip(hasNext);
        }
	}

	@Override
	protected void performReset() throws OperatorException {
		mProfilerData.startReset();
		try {
			mArg.reset();
		} finally {
			mProfilerData.stopReset();
		}
	}

	@Override
	public UnaryOperator copyForArgument(Operator theArg) {
		// Passing the existing profiler data, rather than a new one, keeps the copy's figures in
		// the same record.
		return new ProfiledOperator(theArg, mProfilerData);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
