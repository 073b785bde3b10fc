/*
 * Plugs the ICV API into an HTTP connection. canView checks the requested type, and as wraps the
 * connection in a new ICVHttpConnection.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

/**
 * Shows an HTTP connection as a {@link ICVConnection}.
 */
final class ICVHttpConnectionView implements ConnectionView<HttpConnection, ICVConnection> {

	@Override
	public ICVConnection as(final HttpConnection theConnection) {
		// Each call builds a new wrapper around the same connection.
		return new ICVHttpConnection(theConnection);
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<ICVConnection> theView) {
		// False for a null connection or a type ICVConnection cannot be assigned to.
		return theConnection instanceof HttpConnection && theView.isAssignableFrom(ICVConnection.class);
	}
}
