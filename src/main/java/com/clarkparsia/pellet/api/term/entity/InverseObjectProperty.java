/*
 * Inverse of an object property; getProperty returns the wrapped property, which may itself be an
 * inverse.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The inverse object property term of the OWL 2 structural model.
 */
public interface InverseObjectProperty extends ObjectProperty {

	ObjectProperty getProperty();
}
