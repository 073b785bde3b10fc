/*
 * Narrows the reasoning setter so that chained calls keep the path query type.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.rdf.query.PathQueryResult;

/**
 * A path query: the paths between nodes of the graph.
 */
public interface PathQuery extends ReadQuery<PathQueryResult> {

	@Override
	PathQuery reasoning(boolean theReasoning);
}
