/*
 * Lets an HTTP admin connection be used as a CatalogAdminConnection by wrapping it in an
 * HttpCatalogAdminConnectionImpl.
 */
package com.selrobex.drasator.catalog.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;

/**
 * Shows an HTTP admin connection as a {@link CatalogAdminConnection}.
 */
final class HttpCatalogAdminConnectionView implements AdminConnectionView<AdminConnectionImpl, CatalogAdminConnection> {

	@Override
	public CatalogAdminConnection as(final AdminConnectionImpl theConnection) {
		return new HttpCatalogAdminConnectionImpl(theConnection);
	}

	@Override
	public boolean canView(final AdminConnectionImpl theConnection, final Class<CatalogAdminConnection> theView) {
		// The instanceof test rejects only null. isAssignableFrom accepts a requested view of the
		// catalog interface or any of its supertypes.
		return theConnection instanceof AdminConnectionImpl && theView.isAssignableFrom(CatalogAdminConnection.class);
	}
}
