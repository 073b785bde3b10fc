/*
 * Select query result wrapper: its binding sets pass through the counting base class, and the
 * variable list is read directly from the wrapped result.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

import javax.annotation.Nonnull;

public class ProfiledSelectQueryResult extends ProfiledQueryResult<BindingSet, SelectQueryResult> implements SelectQueryResult {

	public ProfiledSelectQueryResult(Plan theQueryPlan, ProfilingResults theProfilingResult, SelectQueryResult theQueryResult) {
		super(theQueryPlan, theProfilingResult, theQueryResult);
	}

	@Override
    @Nonnull
	public List<String> variables() {
		return mQueryResult.variables();
	}
}
