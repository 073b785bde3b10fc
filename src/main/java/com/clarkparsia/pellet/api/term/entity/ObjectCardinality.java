/*
 * Exact object cardinality restriction, typed to an object property and a class-expression
 * qualification.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The object cardinality term of the OWL 2 structural model.
 */
public interface ObjectCardinality extends ObjectCardinalityRestriction {

	ObjectProperty getProperty();

	ClassExpression getQualification();
}
