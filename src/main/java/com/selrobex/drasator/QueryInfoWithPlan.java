/*
 * Extends explainable query info with an optional execution plan and a supplier that renders that
 * plan as text on request. The supplier is called on every getRenderedPlan call, so rendering is
 * lazy and its result is not cached here.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.plan.Plan;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Query info implementation containing planner info.
 */
public final class QueryInfoWithPlan extends ExplainableQueryInfo {

	public static final long serialVersionUID = -1290465745625343615L;

	private final transient Plan mPlan;
	private final transient Supplier<String> mExplanation;

	QueryInfoWithPlan(String theKernelID, String theID, String theQueryType, String theQuery, String theDB, String theUser, String theReasoningSchema, long theStartTime, long theEndTime, long thePreExecutionTime, long theTimeout, QueryInfo.Status theStatus, Plan thePlan, Supplier<String> theExplainer) {
		super(theKernelID, theID, theQueryType, theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, thePreExecutionTime, theTimeout, theStatus, null);
		assert theExplainer != null;
		mPlan = thePlan;
		mExplanation = theExplainer;
	}

	@Override
	public boolean hasPlan() {
		return mPlan != null;
	}

	@Override
	public Optional<String> getRenderedPlan() {
		// Both fields are transient, so after Java deserialization they read as null and this
		// yields empty; a supplier that returns null also gives empty.
		return mExplanation == null ? Optional.empty() : Optional.ofNullable(mExplanation.get());
	}

	public Optional<Plan> plan() {
		return Optional.ofNullable(mPlan);
	}
}
