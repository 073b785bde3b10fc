package com.clarkparsia.pellet.api.term.entity;

/**
 * The all restriction term of the OWL 2 structural model.
 */
public interface AllRestriction<P extends Property, Q extends Type> extends QualifiedRestriction<P, Q> {
}
