package com.clarkparsia.pellet.api.term.entity;

/**
 * The named data property term of the OWL 2 structural model.
 */
public interface NamedDataProperty extends DataProperty, NamedProperty {
}
