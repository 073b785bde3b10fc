/*
 * Wraps a connection passed to the DelegatingConnection base and adds search(). It asks the
 * supplier for a Searcher on every call rather than keeping one; whether calls share an instance
 * depends on the supplier.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.Searcher;

import shadow.com.google.common.google.common.base.Supplier;

public final class SearchConnectionImpl extends DelegatingConnection implements SearchConnection {

	private final Supplier<Searcher> mSearchProvider;

	public SearchConnectionImpl(final Connection theConnection, final Supplier<Searcher> theSearchProvider) {
		super(theConnection);
		mSearchProvider = theSearchProvider;
	}

	@Override
	public Searcher search() throws DrasatorException {
		return mSearchProvider.get();
	}
}
