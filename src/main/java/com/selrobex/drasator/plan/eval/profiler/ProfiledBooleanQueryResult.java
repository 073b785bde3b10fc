/*
 * Boolean-answer query result that hands each read to the wrapped result, while the shared base
 * class counts every value read into the root profiling data.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.query.BooleanQueryResult;

public class ProfiledBooleanQueryResult extends ProfiledQueryResult<Boolean, BooleanQueryResult> implements BooleanQueryResult {

	public ProfiledBooleanQueryResult(Plan thePlan, ProfilingResults theProfilingResult, BooleanQueryResult theQueryResult) {
		super(thePlan, theProfilingResult, theQueryResult);
	}
}
