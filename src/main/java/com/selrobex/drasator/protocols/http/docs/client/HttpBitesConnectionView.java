/*
 * Plugs the BitesConnection API into an HTTP connection. canView checks the requested type, and as
 * wraps the connection in a new HttpBitesConnection.
 */
package com.selrobex.drasator.protocols.http.docs.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.docs.BitesConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

/**
 * Shows an HTTP connection as a {@link BitesConnection}.
 */
final class HttpBitesConnectionView implements ConnectionView<HttpConnection, BitesConnection> {

	@Override
	public BitesConnection as(final HttpConnection theConnection) {
		// A new wrapper on each call, sharing the given connection.
		return new HttpBitesConnection(theConnection);
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<BitesConnection> theView) {
		// False for a null connection or a type BitesConnection cannot be assigned to.
		return theConnection instanceof HttpConnection && theView.isAssignableFrom(BitesConnection.class);
	}
}
