package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;

/**
 * The facet term of the OWL 2 structural model.
 */
public interface Facet extends NamedTerm {
}
