package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.graphql.GraphQLQuery;

import graphql.ExecutionResult;

/**
 * Runs and explains GraphQL queries for {@link GraphQLQueryImpl}.
 */
public interface GraphQLExecutor {

	ExecutionResult execute(GraphQLQuery theQuery) throws DrasatorException;

	/**
	 * The plan of the SPARQL query the GraphQL query translates to
	 */
	String explain(GraphQLQuery theQuery);
}
