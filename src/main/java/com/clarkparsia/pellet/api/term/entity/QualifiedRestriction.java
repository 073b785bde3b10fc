/*
 * Restriction whose values on property P are limited to type Q. isQualified defers to Types.isTop,
 * so a restriction built by the no-qualification overloads counts as unqualified only if Types
 * treats that filler as a top type.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.builtins.Types;

/**
 * The qualified restriction term of the OWL 2 structural model.
 */
public interface QualifiedRestriction<P extends Property, Q extends Type> extends Restriction<P> {

	Q getQualification();

	/**
	 * Whether the qualification restricts the values, so it is neither owl:Thing nor rdfs:Literal.
	 */
	default boolean isQualified() {
		return !Types.isTop(getQualification());
	}
}
