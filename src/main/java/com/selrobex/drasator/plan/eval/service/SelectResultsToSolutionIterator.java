/*
 * Adapts SELECT query results into solutions by copying each bound variable of a binding set into
 * the solution under its variable id.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Set;

/**
 * Iterator which converts the results of a SelectQuery into a SolutionIterator
 * for passing up the operator tree.
 *
 */
public class SelectResultsToSolutionIterator extends ResultsToSolutionIterator<BindingSet, SelectQueryResult> {

	public SelectResultsToSolutionIterator(ExecutionContext theExecutionContext, SelectQueryResult theResult, PlanVarInfo theVarInfo, Set<Integer> theVars){
		super(theExecutionContext, theResult, theVarInfo, theVars);
	}

	@Override
	protected void populateSolution(Solution theSolution, BindingSet theSet) {

			for(String aBinding : theSet.variables()) {

				// A variable listed by the binding set but without a value becomes null here and
				// is left unset by this call.
				Value aValue = theSet.value(aBinding).orElse(null);

				if (aValue != null) {
					// The variable name is mapped to its id through the plan's variable info
					// before the value is stored with the context's mappings.
					theSolution.setValue(mVarInfo.getVarId(aBinding), aValue, mExecutionContext.getMappings());
				}
			}
	}
}
