package com.clarkparsia.pellet.api.term.entity;

/**
 * The named individual term of the OWL 2 structural model.
 */
public interface NamedIndividual extends Individual, NamedEntity {
}
