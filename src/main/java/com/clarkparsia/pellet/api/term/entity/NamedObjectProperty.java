package com.clarkparsia.pellet.api.term.entity;

/**
 * The named object property term of the OWL 2 structural model.
 */
public interface NamedObjectProperty extends ObjectProperty, NamedProperty {
}
