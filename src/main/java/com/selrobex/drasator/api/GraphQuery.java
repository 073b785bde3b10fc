/*
 * Narrows the reasoning setter so that chained calls keep the graph query type.
 */
package com.selrobex.drasator.api;

import com.drasator.stark.query.GraphQueryResult;

/**
 * A SPARQL construct or describe query.
 */
public interface GraphQuery extends ReadQuery<GraphQueryResult> {

	@Override
	GraphQuery reasoning(boolean theReasoning);
}
