/*
 * Represents the concept of a named class, linking a concept number to that class.
 */
package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.entity.NamedClass;

/**
 * The concept of a named class.
 */
class Named extends ConceptInfo {

	private final NamedClass mNamedClass;

	Named(final int theID, final NamedClass theNamedClass) {
		super(theID);
		mNamedClass = theNamedClass;
	}

	NamedClass getNamedClass() {
		return mNamedClass;
	}

	@Override
	public String toString() {
		// Prints as the named class alone, with no prefix, unlike the other concept kinds.
		return mNamedClass.toString();
	}
}
