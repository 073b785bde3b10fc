/*
 * A CONSTRUCT query whose result is an iterator of axioms. SPARQLSerializer writes its template
 * axioms as the triples of the CONSTRUCT block.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Iterator;
import java.util.Set;

/**
 * A CONSTRUCT query: the template axioms instantiated with every solution of the body.
 */
public interface ConstructQuery extends Query<Iterator<Axiom>> {

	Set<Axiom> getConstructTemplate();

	void setConstructTemplate(Set<Axiom> theTemplate);
}
