package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.entity.Property;

/**
 * The disjoint properties term of the OWL 2 structural model.
 */
public interface DisjointProperties<T extends Property> extends PropertyAxiom, TermSet<T> {
}
