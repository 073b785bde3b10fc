/*
 * Surrounds statement building in the operator-based statement iterator with start and stop calls
 * on the root profiler data, so the time spent on each statement counts as results encoding. Only
 * createStatement is timed: the work of the operator that produces the solutions falls outside
 * this timing.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.drasator.stark.Statement;

/**
 * An {@link OpBasedStatementIterator} of a profiled graph query: the time spent turning solutions
 * into statements (looking up their values in the dictionary) is added to the results encoding time
 * of the profile.
 */
public final class ProfilingStatementIterator extends OpBasedStatementIterator {

	private final RootProfilerData mProfilerData;

	public ProfilingStatementIterator(final SolutionIterator<?> theOp,
	                                  final MappingDictionary theDict,
	                                  final PlanVarInfo theVarInfo,
	                                  final RootProfilerData theProfilerData) {
		super(theOp, theDict, theVarInfo);
		mProfilerData = theProfilerData;
	}

	@Override
	protected Statement createStatement(final Solution theSolution,
	                                    final Solution.VariableCursor theSubject,
	                                    final Solution.VariableCursor thePredicate,
	                                    final Solution.VariableCursor theObject,
	                                    final Solution.VariableCursor theContext) {
		mProfilerData.startResultsEncoding();
		try {
			// The finally calls stop even when building the statement throws, so a failed lookup
			// does not leave the results encoding timer running.
			return super.createStatement(theSolution, theSubject, thePredicate, theObject, theContext);
		}
		finally {
			mProfilerData.stopResultsEncoding();
		}
	}
}
