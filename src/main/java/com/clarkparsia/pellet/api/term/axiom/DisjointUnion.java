/*
 * A disjoint union axiom, which pairs a named class with the class expressions that define it.
 * Because the definition is a TermSet, duplicate members in it collapse.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;

/**
 * The disjoint union term of the OWL 2 structural model.
 */
public interface DisjointUnion extends ClassAxiom {

	NamedClass getNamedClass();

	TermSet<ClassExpression> getDefinition();
}
