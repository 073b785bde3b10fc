/*
 * Maximum object cardinality restriction; it narrows the inherited getters to an object property
 * and a class-expression qualification.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The object max term of the OWL 2 structural model.
 */
public interface ObjectMax extends ObjectCardinalityRestriction, MaxCardinalityRestriction<ObjectProperty, ClassExpression> {

	ObjectProperty getProperty();

	ClassExpression getQualification();
}
