package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.metadata.Metadata;

import java.util.function.Supplier;

/**
 * Creates the {@link Reasoner} of a schema of a database.
 */
public interface ReasonerFactory {

	/**
	 * @param theOptions	the options of the database, read when they are needed
	 * @param theSchema		the name of the reasoning schema
	 */
	Reasoner create(final Supplier<Metadata> theOptions, final String theSchema);
}
