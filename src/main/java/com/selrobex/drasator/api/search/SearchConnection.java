package com.selrobex.drasator.api.search;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

/**
 * A connection with full-text search.
 */
public interface SearchConnection extends Connection {

	/**
	 * A new searcher over the database
	 */
	Searcher search() throws DrasatorException;
}
