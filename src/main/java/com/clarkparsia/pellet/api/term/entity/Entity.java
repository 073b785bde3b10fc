package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.function.Expression;

/**
 * The entity term of the OWL 2 structural model.
 */
public interface Entity extends Expression {
}
