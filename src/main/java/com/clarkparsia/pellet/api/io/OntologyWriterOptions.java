/*
 * Holds the option keys that ontology writers read from their Options, each with a name and, for
 * most, a default; the class cannot be instantiated. The SPARQL serializer sets QUERY_MODE
 * together with DeclarationHandling.WRITE_NONE to get bare triple patterns.
 */
package com.clarkparsia.pellet.api.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.util.PrefixMapping;

/**
 * Options of the ontology writers.
 */
public final class OntologyWriterOptions {

	private OntologyWriterOptions() {
	}

	/**
	 * Which declarations a writer writes.
	 */
	public enum DeclarationHandling {
		/**
		 * Every entity is typed wherever it is written.
		 */
		WRITE_ALL,

		/**
		 * As WRITE_ALL, with individuals typed as owl:Thing rather than owl:NamedIndividual.
		 */
		WRITE_ALL_OWL_THING,

		/**
		 * Only the declaration axioms.
		 */
		WRITE_ASSERTED,

		/**
		 * No declarations.
		 */
		WRITE_NONE
	}

	/**
	 * The default is WRITE_ASSERTED, so unless a caller chooses otherwise, only declarations
	 * present as axioms are written.
	 */
	public static final Option<DeclarationHandling> DECLARATION_HANDLING = Option.create("DECLARATION_HANDLING", DeclarationHandling.WRITE_ASSERTED);

	/**
	 * Write query atoms for a query: variables become query variables and no declarations are written.
	 */
	public static final Option<Boolean> QUERY_MODE = Option.create("QUERY_MODE", false);

	/**
	 * The prefixes to abbreviate IRIs with.
	 */
	public static final Option<PrefixMapping> PREFIX_MAPPING = Option.create("PREFIX_MAPPING");

	/**
	 * Invent prefixes for the namespaces that have none.
	 */
	public static final Option<Boolean> AUTO_GENERATE_PREFIXES = Option.create("AUTO_GENERATE_PREFIXES", true);
}
