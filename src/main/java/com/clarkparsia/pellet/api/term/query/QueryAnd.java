package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.TermCollection;

import java.util.List;

/**
 * The query and term of the OWL 2 structural model.
 */
public interface QueryAnd extends QueryAtom, TermCollection<QueryAtom> {

	List<QueryAtom> getArgs();
}
