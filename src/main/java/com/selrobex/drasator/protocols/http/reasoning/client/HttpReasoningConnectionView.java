/*
 * Plugs the reasoning API into an HTTP connection. canView checks the requested type, and as wraps
 * the connection in a new HttpReasoningConnection each time.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

/**
 * Shows an HTTP connection as a {@link ReasoningConnection}.
 */
final class HttpReasoningConnectionView implements ConnectionView<HttpConnection, ReasoningConnection> {

	@Override
	public ReasoningConnection as(final HttpConnection theConnection) {
		// A new wrapper on each call, sharing the given connection.
		return new HttpReasoningConnection(theConnection);
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<ReasoningConnection> theView) {
		// False for a null connection or a type ReasoningConnection cannot be assigned to.
		return theConnection instanceof HttpConnection && theView.isAssignableFrom(ReasoningConnection.class);
	}
}
