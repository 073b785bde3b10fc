/*
 * Plugs the virtual graph compute administration into the HTTP admin connection. as wraps the
 * connection in a new HttpComputeAdminConnectionImpl, and canView checks the requested type.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.virtual.api.admin.ComputeAdminConnection;

/**
 * Shows an HTTP connection as a {@link ComputeAdminConnection}.
 */
final class HttpVirtualGraphAdminComputeView implements AdminConnectionView<AdminConnectionImpl, ComputeAdminConnection> {

	@Override
	public ComputeAdminConnection as(final AdminConnectionImpl theConnection) {
		// Builds a new wrapper on each call around the same connection.
		return new HttpComputeAdminConnectionImpl(theConnection);
	}

	@Override
	public boolean canView(final AdminConnectionImpl theConnection, final Class<ComputeAdminConnection> theView) {
		// False only for a null connection or a requested class that is not ComputeAdminConnection
		// or a supertype of it.
		return theConnection instanceof AdminConnectionImpl && theView.isAssignableFrom(ComputeAdminConnection.class);
	}
}
