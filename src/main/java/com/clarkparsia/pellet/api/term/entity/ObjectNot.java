/*
 * Complement of a class expression; getArg returns the single class being negated.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The object not term of the OWL 2 structural model.
 */
public interface ObjectNot extends ClassExpression {

	ClassExpression getArg();
}
