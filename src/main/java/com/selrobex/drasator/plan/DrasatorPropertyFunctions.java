/*
 * Holds the IRIs of Drasator's direct and strict subclass, subproperty and type property
 * functions, each formed by appending its name to one shared namespace.
 */
package com.selrobex.drasator.plan;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Drasator's own property functions for direct and strict subclasses, subproperties and types (next to its other
 * property functions such as tag:drasator:api:property:textMatch), which reasoning answers like their Sesame and
 * SPARQL-DL spellings.
 */
public final class DrasatorPropertyFunctions {

	/**
	 * Every IRI below is this prefix followed by its name.
	 */
	public static final String NS = "tag:drasator:api:property:";

	public static final IRI directSubClassOf = Values.iri(NS + "directSubClassOf");

	public static final IRI strictSubClassOf = Values.iri(NS + "strictSubClassOf");

	public static final IRI directSubPropertyOf = Values.iri(NS + "directSubPropertyOf");

	public static final IRI strictSubPropertyOf = Values.iri(NS + "strictSubPropertyOf");

	public static final IRI directType = Values.iri(NS + "directType");

	private DrasatorPropertyFunctions() {
		// Throwing here keeps the class uninstantiable, even through reflection.
		throw new AssertionError();
	}
}
