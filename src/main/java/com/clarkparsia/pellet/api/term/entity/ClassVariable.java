package com.clarkparsia.pellet.api.term.entity;

/**
 * The class variable term of the OWL 2 structural model.
 */
public interface ClassVariable extends ClassExpression, Variable {
}
