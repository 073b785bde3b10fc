package com.selrobex.drasator;

import java.util.Optional;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.MoreObjects;

public class ExplainableQueryInfo extends DefaultQueryInfo {

	public static final long serialVersionUID = -8290465745625343612L;

	public static final String NA = "N/A";

	/**
	 * the plan as a string (if available)
	 */
	private final transient Supplier<String> mPlan;

	public ExplainableQueryInfo(final String theKernelID, final String theID, final String theQueryType, final String theQuery, final String theDB, final String theUser, final String theReasoningSchema, final long theStartTime, final long theEndTime, final long thePreExecutionTime, final long theTimeout, final QueryInfo.Status theStatus, final Supplier<String> thePlan) {
		super(theKernelID, theID,theQueryType, theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, thePreExecutionTime, theTimeout, theStatus);
		// A null plan is replaced by a supplier of NA. The field is transient, so it is null again
		// after deserialization.
		mPlan = MoreObjects.firstNonNull(thePlan, () -> NA);
	}

	/**
	 * True if the plan is available
	 * @return true if a plan is available
	 */
	public boolean hasPlan() {
		// The supplier runs here and again in getRenderedPlan, so it runs twice per rendered plan.
		// A plan whose text is exactly NA counts as absent.
		return mPlan != null && !NA.equals(mPlan.get());
	}


	/**
	 * The plan as a string (if available)
	 * @return a string
	 */
	@Override
	public Optional<String> getRenderedPlan() {
		if (hasPlan()) {
			return Optional.of(mPlan.get());
		}
		return Optional.empty();
	}
}
