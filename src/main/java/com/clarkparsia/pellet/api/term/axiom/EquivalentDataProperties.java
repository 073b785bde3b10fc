package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The equivalent data properties term of the OWL 2 structural model.
 */
public interface EquivalentDataProperties extends PropertyAxiom, TermSet<DataProperty> {
}
