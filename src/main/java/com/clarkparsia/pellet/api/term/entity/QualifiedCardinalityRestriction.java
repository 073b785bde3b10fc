/*
 * Adds a count to a qualified restriction; the minimum, maximum and exact kinds all read it
 * through getCardinality.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The qualified cardinality restriction term of the OWL 2 structural model.
 */
public interface QualifiedCardinalityRestriction<P extends Property, Q extends Type> extends QualifiedRestriction<P, Q> {

	int getCardinality();
}
