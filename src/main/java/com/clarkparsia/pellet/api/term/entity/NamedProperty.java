package com.clarkparsia.pellet.api.term.entity;

/**
 * The named property term of the OWL 2 structural model.
 */
public interface NamedProperty extends Property, NamedEntity {
}
