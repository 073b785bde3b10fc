package com.clarkparsia.pellet.api.term.entity;

/**
 * The individual variable term of the OWL 2 structural model.
 */
public interface IndividualVariable extends Individual, Variable {
}
