/*
 * Plugs the cache administration API into the HTTP admin connection. canView tells whether a
 * requested view type is served, and as wraps the given connection in a new
 * HttpCacheAdminConnectionImpl on every call.
 */
package com.selrobex.drasator.protocols.http.cache.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;

/**
 * Shows an HTTP connection as a {@link CacheAdminConnection}.
 */
final class HttpCacheAdminConnectionView implements AdminConnectionView<AdminConnectionImpl, CacheAdminConnection> {

	@Override
	public CacheAdminConnection as(final AdminConnectionImpl theConnection) {
		// Builds a new wrapper on each call; the wrapper shares the given connection rather than
		// opening one.
		return new HttpCacheAdminConnectionImpl(theConnection);
	}

	@Override
	public boolean canView(final AdminConnectionImpl theConnection, final Class<CacheAdminConnection> theView) {
		// The instanceof test is false only for a null connection. The view matches when the
		// requested class is CacheAdminConnection or one of its supertypes.
		return theConnection instanceof AdminConnectionImpl && theView.isAssignableFrom(CacheAdminConnection.class);
	}
}
