/*
 * Declares a query atom grouping other query atoms as an ordered List, unlike the Set in QueryAnd.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.TermCollection;

import java.util.List;

/**
 * The query or term of the OWL 2 structural model.
 */
public interface QueryOr extends QueryAtom, TermCollection<QueryAtom> {

	List<QueryAtom> getArgs();
}
