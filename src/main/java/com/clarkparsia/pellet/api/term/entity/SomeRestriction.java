package com.clarkparsia.pellet.api.term.entity;

/**
 * The some restriction term of the OWL 2 structural model.
 */
public interface SomeRestriction<P extends Property, Q extends Type> extends QualifiedRestriction<P, Q> {
}
