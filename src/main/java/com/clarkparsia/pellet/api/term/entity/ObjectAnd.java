package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.And;

/**
 * The object and term of the OWL 2 structural model.
 */
public interface ObjectAnd extends ClassExpression, And<ClassExpression> {
}
