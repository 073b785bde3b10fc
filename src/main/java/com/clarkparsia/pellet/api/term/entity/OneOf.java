package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermSet;

/**
 * The one of term of the OWL 2 structural model.
 */
public interface OneOf<T extends Value> extends TermSet<T> {
}
