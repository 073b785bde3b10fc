/*
 * Object restriction to one individual; it narrows the HasValue getters to an object property and
 * an Individual.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The object has value term of the OWL 2 structural model.
 */
public interface ObjectHasValue extends ObjectRestriction, HasValue<ObjectProperty, Individual> {

	ObjectProperty getProperty();

	Individual getValue();
}
