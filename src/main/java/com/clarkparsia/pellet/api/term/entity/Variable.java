/*
 * An entity that stands for something to be bound; it overrides isVariable to return true for
 * every variable kind.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;

/**
 * The variable term of the OWL 2 structural model.
 */
public interface Variable extends Entity, NamedTerm {

	@Override
	default boolean isVariable() {
		return true;
	}
}
