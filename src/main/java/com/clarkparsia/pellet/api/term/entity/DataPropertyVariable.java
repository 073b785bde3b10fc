package com.clarkparsia.pellet.api.term.entity;

/**
 * The data property variable term of the OWL 2 structural model.
 */
public interface DataPropertyVariable extends DataProperty, Variable, NamedEntity {
}
