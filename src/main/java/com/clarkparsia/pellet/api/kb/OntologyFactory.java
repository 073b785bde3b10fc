/*
 * Static factory that returns a new in-memory MemOntology, either unnamed or with the given name.
 */
package com.clarkparsia.pellet.api.kb;

/**
 * Creates empty ontologies.
 */
public final class OntologyFactory {

	private OntologyFactory() {
	}

	public static Ontology createOntology() {
		return new MemOntology();
	}

	public static Ontology createOntology(final String theName) {
		return new MemOntology(theName);
	}
}
