package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;

/**
 * The equivalent classes term of the OWL 2 structural model.
 */
public interface EquivalentClasses extends ClassAxiom, TermSet<ClassExpression> {
}
