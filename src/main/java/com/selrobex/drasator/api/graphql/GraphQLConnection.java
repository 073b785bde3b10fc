package com.selrobex.drasator.api.graphql;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;

/**
 * A connection that answers GraphQL queries.
 */
public interface GraphQLConnection extends Connection {

	/**
	 * Create a GraphQL query
	 */
	GraphQLQuery graphql(String theQuery) throws DrasatorException;

	/**
	 * The manager of the database's GraphQL schemas
	 */
	GraphQLSchemaManager schemas();
}
