package com.clarkparsia.pellet.api.term.entity;

/**
 * The object one of term of the OWL 2 structural model.
 */
public interface ObjectOneOf extends ClassExpression, OneOf<Individual> {
}
