package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.graphql.GraphQLQuery;

import graphql.ExecutionResult;

/**
 * Executes the {@link GraphQLQuery GraphQL queries} built by {@link GraphQLQueryImpl}, reading the query as it is
 * when execute or explain is called.
 */
public interface GraphQLExecutor {

	/**
	 * Answers the query
	 */
	ExecutionResult execute(GraphQLQuery theQuery) throws DrasatorException;

	/**
	 * The plan of the query, as text
	 */
	String explain(GraphQLQuery theQuery) throws DrasatorException;
}
