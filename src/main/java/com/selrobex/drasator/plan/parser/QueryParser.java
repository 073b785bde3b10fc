package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanException;

/**
 * Parses SPARQL text into an unoptimized {@link Plan}.
 */
public interface QueryParser {

	/**
	 * Parses a query (SELECT, CONSTRUCT, DESCRIBE, ASK, PATHS or VALIDATE).
	 *
	 * @param theQuery the query text
	 * @param theBase  the base IRI against which relative IRIs of the query resolve, or null
	 * @return the plan of the query
	 * @throws QueryParseException if the text is not a valid query
	 * @throws PlanException       if the plan cannot be built
	 */
	Plan parseQuery(String theQuery, String theBase) throws QueryParseException, PlanException;

	/**
	 * Parses a sequence of update operations.
	 *
	 * @param theQuery the update text
	 * @param theBase  the base IRI against which relative IRIs of the update resolve, or null
	 * @return the plan of the update sequence
	 * @throws QueryParseException if the text is not a valid update
	 * @throws PlanException       if the plan cannot be built
	 */
	Plan parseUpdate(String theQuery, String theBase) throws QueryParseException, PlanException;
}
