/*
 * A sink for the triples that writers produce. The default overloads turn vocabulary terms into
 * library nodes through the output's factory and then call the three-node add.
 */
package com.clarkparsia.pellet.rdf;

/**
 * Receives the triples that axiom writers produce.
 */
public interface RDFOutput<N, R extends N, P extends R> {

	RDFFactory<?, N, R, P> getFactory();

	void add(R theSubject, P thePredicate, N theObject);

	/**
	 * Adds a triple whose predicate and object are vocabulary terms; a null object adds nothing.
	 */
	default void add(final R theSubject, final RDFTerm thePredicate, final RDFTerm theObject) {
		// With a null object term the triple is skipped, and the predicate is never converted.
		if (theObject != null) {
			add(theSubject, getFactory().getPredicate(thePredicate), getFactory().getResource(theObject));
		}
	}

	default void add(final R theSubject, final RDFTerm thePredicate, final N theObject) {
		// Only the predicate is converted here; the object node is passed through unchanged, null
		// included.
		add(theSubject, getFactory().getPredicate(thePredicate), theObject);
	}
}
