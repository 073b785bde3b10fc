package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermSet;

/**
 * The object or term of the OWL 2 structural model.
 */
public interface ObjectOr extends ClassExpression, TermSet<ClassExpression> {
}
