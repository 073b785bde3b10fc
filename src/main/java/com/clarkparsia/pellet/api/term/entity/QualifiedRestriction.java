package com.clarkparsia.pellet.api.term.entity;

/**
 * The qualified restriction term of the OWL 2 structural model.
 */
public interface QualifiedRestriction<P extends Property, Q extends Type> extends Restriction<P> {

	Q getQualification();
}
