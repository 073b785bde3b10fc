/*
 * Declares a query atom that groups other query atoms as a Set, with no order promised.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.TermSet;

import java.util.Set;

/**
 * The query and term of the OWL 2 structural model.
 */
public interface QueryAnd extends QueryAtom, TermSet<QueryAtom> {

	Set<QueryAtom> getArgs();
}
