package com.selrobex.drasator.api.reasoning;

import com.drasator.stark.IRI;

import java.util.Set;

/**
 * Manages the reasoning schemas of a database: each schema is a named set of graphs holding its axioms. The schema
 * named {@code default} is the one used when reasoning is enabled without a schema name.
 */
public interface SchemaManager {

	/**
	 * The names of the schemas
	 */
	Set<String> getSchemas();

	/**
	 * The graphs of a schema, empty if there is no such schema
	 */
	Set<IRI> getSchemaGraphs(String theSchema);

	/**
	 * Remove a schema
	 */
	void removeSchema(String theSchema);

	/**
	 * Replace the graphs of a schema; an empty set removes the schema
	 */
	void setSchemaGraphs(String theSchema, Set<IRI> theSchemaGraphs);
}
