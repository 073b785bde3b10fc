package com.clarkparsia.pellet.api.term.entity;

/**
 * The named datatype term of the OWL 2 structural model.
 */
public interface NamedDatatype extends Datatype, NamedEntity {
}
