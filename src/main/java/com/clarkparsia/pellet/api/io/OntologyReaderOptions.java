/*
 * Defines the two reader options, their defaults, and the enums they take.
 */
package com.clarkparsia.pellet.api.io;

import com.selrobex.common.base.Option;

/**
 * Options of the ontology readers.
 */
public final class OntologyReaderOptions {

	private OntologyReaderOptions() {
	}

	/**
	 * Which declaration axioms a reader produces.
	 */
	public enum DeclarationHandling {
		/**
		 * A declaration for every entity the axioms use.
		 */
		CREATE_ALL,

		/**
		 * A declaration for every entity the input declares (types as a class, property, datatype or individual).
		 */
		CREATE_ASSERTED,

		/**
		 * No declarations.
		 */
		CREATE_NONE
	}

	/**
	 * Which axioms a reader produces.
	 */
	public enum Scope {
		/**
		 * All axioms.
		 */
		ALL,

		/**
		 * Only the axioms about classes, properties and datatypes, not those about individuals.
		 */
		SCHEMA
	}

	/**
	 * Defaults to CREATE_ASSERTED, so declarations are made only for entities that the input
	 * declares.
	 */
	public static final Option<DeclarationHandling> DECLARATION_HANDLING = Option.create("DECLARATION_HANDLING", DeclarationHandling.CREATE_ASSERTED);

	/**
	 * Defaults to ALL, so axioms about individuals are read unless SCHEMA is set.
	 */
	public static final Option<Scope> SCOPE = Option.create("SCOPE", Scope.ALL);
}
