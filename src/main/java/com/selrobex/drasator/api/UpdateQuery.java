/*
 * An update yields Void; reasoning is narrowed to keep the chained type.
 */
package com.selrobex.drasator.api;

/**
 * A SPARQL update query.
 */
public interface UpdateQuery extends Query<Void> {

	@Override
	UpdateQuery reasoning(boolean theReasoning);
}
