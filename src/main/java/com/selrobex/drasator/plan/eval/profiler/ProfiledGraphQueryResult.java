/*
 * Graph query result wrapper: statements pass through the counting base class, while namespaces
 * come straight from the wrapped result.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.query.GraphQueryResult;

import javax.annotation.Nonnull;

public class ProfiledGraphQueryResult extends ProfiledQueryResult<Statement, GraphQueryResult> implements GraphQueryResult {

	public ProfiledGraphQueryResult(Plan thePlan, ProfilingResults theProfilingResult, GraphQueryResult theQueryResult) {
		super(thePlan, theProfilingResult, theQueryResult);
	}
	
	@Override
    @Nonnull
	public Namespaces namespaces() {
		// Namespaces are not counted as results.
		return mQueryResult.namespaces();
	}

}
