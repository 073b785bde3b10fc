package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;

/**
 * The anon individual term of the OWL 2 structural model.
 */
public interface AnonIndividual extends Individual, NamedTerm {
}
