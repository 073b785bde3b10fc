/*
 * Represents an intersection concept in the classifier's concept graph, identified by the number
 * given to it at creation.
 */
package com.clarkparsia.pellet.classifier.el;

/**
 * The concept of an intersection, known through the conjunctions registered on its conjuncts.
 */
class Conjunction extends ConceptInfo {

	Conjunction(final int theID) {
		super(theID);
	}

	@Override
	public String toString() {
		// Prefixes the inherited string with "and" so intersections stand out in debug output.
		return "and" + super.toString();
	}
}
