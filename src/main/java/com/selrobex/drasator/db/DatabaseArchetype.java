package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;

/**
 * <p>An archetype which can be used to create, or initialize, schemas/models/etc for a database in a consistent and
 * repeatable way.</p>
 */
public interface DatabaseArchetype {

	public IRI getURI();

	/**
	 * A short name for the archetype.
	 *
	 * @return the short name for the archetype
	 */
	public String getShortName();

	/**
	 * An iteration of statements with the model represented by this archetype.
	 *
	 * @return the model for the archetype, cannot be {@code null}.
	 */
	public Iterable<Statement> getSchema();

	/**
	 * An iteration of statements to be used as constraints
	 * @return the constraint statements
	 */
	public Iterable<Statement> getConstraintStatements();

	/**
	 * Get an iteration of namespaces to create in a database
	 *
	 * @return the namespaces
	 */
	public Iterable<Namespace> getNamespaces();

	/**
	 * Both inline options are turned off here, although the options in DatabaseArchetypes default
	 * to true. An implementation that wants inline loading must override this.
	 */
	public default Options getOptions(){
		return Options.of(
			DatabaseArchetypes.OPTION_SCHEMA_INLINE, false,
			DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE, false
		);
	}
}
