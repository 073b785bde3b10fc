/*
 * Narrows the reasoning setter so that chained calls on a plan query keep its type.
 */
package com.selrobex.drasator.api;

import com.drasator.stark.query.SelectQueryResult;

/**
 * A query given as a query plan in its text form, whose results are solutions like those of a select query.
 */
public interface SelectPlanQuery extends ReadQuery<SelectQueryResult> {

	@Override
	SelectPlanQuery reasoning(boolean theReasoning);
}
