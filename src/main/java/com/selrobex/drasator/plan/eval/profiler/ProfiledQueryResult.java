/*
 * Base for profiled query results. It hands iteration and closing to the wrapped result and keeps
 * the plan and profiling results so callers can look them up afterwards.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.query.QueryResult;

public abstract class ProfiledQueryResult<T, QR extends QueryResult<T>> implements QueryResult<T> {

	protected final Plan mPlan;
    protected final ProfilingResults mProfilingResult;
    private final RootProfilerData mRootData;
    protected final QR mQueryResult;

    public ProfiledQueryResult(Plan thePlan, ProfilingResults theProfilingResult, QR theQueryResult) {
        mPlan = thePlan;
        mProfilingResult = theProfilingResult;
        // Looked up once here so that each next call can count directly.
        mRootData = theProfilingResult.getRootProfilerData();
        mQueryResult = theQueryResult;
	}

	public Plan getPlan() {
		return mPlan;
	}

	public ProfilingResults getProfilingResults() {
		return mProfilingResult;
	}

	@Override
	public void close() {
		mQueryResult.close();
	}

	@Override
	public boolean hasNext() {
		return mQueryResult.hasNext();
	}

	@Override
	public T next() {
		// The result is counted only after the wrapped next returns, so a next that throws adds
		// nothing to the root result count.
		T next = mQueryResult.next();
		mRootData.incResults();
		return next;
	}
}
