/*
 * Declares the one database option that switches the full-text index on: a boolean config property
 * at database level, false by default, flagged creatable, readable and writable and shown under
 * the Search category. TextMatchService refuses to search on a connection that has no search
 * index, and its error message names this option's key, so the key string and that message must
 * stay in step.
 */
package com.selrobex.drasator.db.index.search;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

/**
 * Options of the full-text index of a database, registered with MetaProperties when it loads.
 */
public final class SearchOptions implements MetaPropertyProvider {

	/**
	 * Whether the database keeps a full-text index of its literals, which the textMatch property function, the
	 * fts:textMatch service and the searcher of a connection query. The metadata of older indexes sets it from their
	 * searchable flag.
	 */
	public static final ConfigProperty<Boolean> SEARCHABLE = MetaProperty.config("search.enabled", false)
	                                                                     .database()
	                                                                     .creatable()
	                                                                     .readable()
	                                                                     .writable()
	                                                                     .category("Search")
	                                                                     .label("Full-text search")
	                                                                     .description("Enables the full-text index of the string literals of the database, queried with the textMatch property function and the tag:drasator:api:search:textMatch service")
	                                                                     .build();

	private SearchOptions() {
		throw new AssertionError();
	}
}
