package com.selrobex.drasator.plan;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The property functions for direct and strict subclasses, subproperties and types (in the Sesame namespace), which
 * reasoning answers.
 */
public final class DrasatorPropertyFunctions {

	public static final String NS = "http://www.openrdf.org/schema/sesame#";

	public static final IRI directSubClassOf = Values.iri(NS + "directSubClassOf");

	public static final IRI strictSubClassOf = Values.iri(NS + "strictSubClassOf");

	public static final IRI directSubPropertyOf = Values.iri(NS + "directSubPropertyOf");

	public static final IRI strictSubPropertyOf = Values.iri(NS + "strictSubPropertyOf");

	public static final IRI directType = Values.iri(NS + "directType");

	private DrasatorPropertyFunctions() {
		throw new AssertionError();
	}
}
