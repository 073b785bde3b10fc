/*
 * Narrows the reasoning setter so chained calls keep the select query type.
 */
package com.selrobex.drasator.api;

import com.drasator.stark.query.SelectQueryResult;

/**
 * A SPARQL select query.
 */
public interface SelectQuery extends ReadQuery<SelectQueryResult> {

	@Override
	SelectQuery reasoning(boolean theReasoning);
}
