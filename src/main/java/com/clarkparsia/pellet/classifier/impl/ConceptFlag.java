package com.clarkparsia.pellet.classifier.impl;

/**
 * How a class is defined, which decides whether classification may skip searches for it.
 */
public enum ConceptFlag {
	/**
	 * Only told subclasses of named classes and intersections of them: its place follows from the told axioms.
	 */
	COMPLETELY_DEFINED,

	/**
	 * Defined only by necessary conditions.
	 */
	PRIMITIVE,

	/**
	 * Defined by sufficient conditions too.
	 */
	NONPRIMITIVE,

	/**
	 * Non-primitive and used in a told axiom with a complex super class.
	 */
	NONPRIMITIVE_TA,

	/**
	 * Used in a way that needs the full searches.
	 */
	OTHER
}
