/*
 * Plugs the GraphQL API into an HTTP connection. canView accepts GraphQLConnection and its
 * supertypes, and as wraps the connection in a new GraphQLHttpConnection each time.
 */
package com.selrobex.drasator.protocols.http.client.graphql;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

/**
 * Shows an HTTP connection as a {@link GraphQLConnection}.
 */
final class GraphQLHttpConnectionView implements ConnectionView<HttpConnection, GraphQLConnection> {

	@Override
	public GraphQLConnection as(final HttpConnection theConnection) {
		// Each call builds a new wrapper around the same connection.
		return new GraphQLHttpConnection(theConnection);
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<GraphQLConnection> theView) {
		// False for a null connection or an unrelated requested type.
		return theConnection instanceof HttpConnection && theView.isAssignableFrom(GraphQLConnection.class);
	}
}
