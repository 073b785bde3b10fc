/*
 * Represents an existential restriction concept: a concept number together with the named property
 * and the concept that qualifies its values. The property and the qualifying concept are fixed
 * once it is built.
 */
package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;

/**
 * The concept of an existential restriction: some values of a named property in a filler concept.
 */
class Existential extends ConceptInfo {

	private final NamedObjectProperty mProperty;

	private final ConceptInfo mQualification;

	Existential(final int theID, final NamedObjectProperty theProperty, final ConceptInfo theQualification) {
		super(theID);
		mProperty = theProperty;
		mQualification = theQualification;
	}

	NamedObjectProperty getProperty() {
		return mProperty;
	}

	ConceptInfo getQualification() {
		return mQualification;
	}

	@Override
	public String toString() {
		// Prints as some(property filler), with the filler's own string form nested inside.
		return "some(" + mProperty + " " + mQualification + ")";
	}
}
