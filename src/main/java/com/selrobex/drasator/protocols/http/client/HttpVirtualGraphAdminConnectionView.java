/*
 * Plugs virtual graph administration into the HTTP admin connection. canView accepts the matching
 * type, and as wraps the connection in a new HttpVirtualGraphAdminConnectionImpl.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

/**
 * Shows an HTTP connection as a {@link VirtualGraphAdminConnection}.
 */
final class HttpVirtualGraphAdminConnectionView implements AdminConnectionView<AdminConnectionImpl, VirtualGraphAdminConnection> {

	@Override
	public VirtualGraphAdminConnection as(final AdminConnectionImpl theConnection) {
		// Each call returns a new wrapper that shares the given connection.
		return new HttpVirtualGraphAdminConnectionImpl(theConnection);
	}

	@Override
	public boolean canView(final AdminConnectionImpl theConnection, final Class<VirtualGraphAdminConnection> theView) {
		// The instanceof test fails only for null; the type test accepts
		// VirtualGraphAdminConnection and its supertypes.
		return theConnection instanceof AdminConnectionImpl && theView.isAssignableFrom(VirtualGraphAdminConnection.class);
	}
}
