package com.clarkparsia.pellet.api.term.entity;

/**
 * The max cardinality restriction term of the OWL 2 structural model.
 */
public interface MaxCardinalityRestriction<P extends Property, Q extends Type> extends QualifiedCardinalityRestriction<P, Q> {
}
