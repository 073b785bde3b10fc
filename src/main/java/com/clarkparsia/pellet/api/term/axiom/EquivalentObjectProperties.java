package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The equivalent object properties term of the OWL 2 structural model.
 */
public interface EquivalentObjectProperties extends PropertyAxiom, TermSet<ObjectProperty> {
}
