/*
 * Self restriction on an object property; it holds only the property, with no qualification or
 * value.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The object self term of the OWL 2 structural model.
 */
public interface ObjectSelf extends ObjectRestriction {

	ObjectProperty getProperty();
}
