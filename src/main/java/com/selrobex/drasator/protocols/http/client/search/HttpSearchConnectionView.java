/*
 * Adapts an HTTP connection into a search connection; the search client module registers it with
 * Guice as one of the connection views. canView decides which requests this view answers, and as
 * builds the search wrapper.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DefaultSearcherImpl;
import com.selrobex.drasator.api.impl.SearchConnectionImpl;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

import shadow.com.google.common.google.common.base.Suppliers;

final class HttpSearchConnectionView implements ConnectionView<HttpConnection, SearchConnection> {
	@Override
	public SearchConnection as(final HttpConnection theHttpConnection) {
		// The supplier holds the single DefaultSearcherImpl created here, so every request for the
		// searcher on the returned connection gets that same instance.
		return new SearchConnectionImpl(theHttpConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theHttpConnection)));
	}

	@Override
	public boolean canView(final HttpConnection theConnection, final Class<SearchConnection> theView) {
		// Returns false for a null connection, because isInstance rejects null. Any requested type
		// that SearchConnection can be assigned to qualifies.
		return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(SearchConnection.class);
	}
}
