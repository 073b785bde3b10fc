package com.clarkparsia.pellet.api.term.entity;

/**
 * The object property variable term of the OWL 2 structural model.
 */
public interface ObjectPropertyVariable extends ObjectProperty, Variable, NamedEntity {
}
