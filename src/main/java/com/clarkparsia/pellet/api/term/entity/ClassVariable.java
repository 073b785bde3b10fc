package com.clarkparsia.pellet.api.term.entity;

/**
 * The class variable term of the OWL 2 structural model; named like the classes it stands for, so a declaration of
 * it asks for all classes.
 */
public interface ClassVariable extends ClassExpression, Variable, NamedEntity {
}
