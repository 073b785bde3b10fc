/*
 * Describes a possible source for a triple pattern. A candidate binds predicate, subject and
 * object terms into an optional relational query, and candidates are ordered by implementation
 * kind. getThreadLocal obtains a context-local copy of a triples map's query through the builder
 * context.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.vega.AbstractRelQuery;
import com.selrobex.drasator.virtual.vega.ClassOrder;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;

import java.util.Optional;

public interface MappingCandidate extends Comparable<MappingCandidate>, ClassOrder<MappingCandidate.Implementations> {
	
	enum Implementations {
		CONSTANT, VARIABLE
	}
	
	Optional<? extends RelQuery> bindQuery(RelBuilderContext theRelBldCtx, QueryTerm thePredicate, QueryTerm theSubject, QueryTerm theObject);
	
	static RelQuery getThreadLocal(RelBuilderContext theRelBldCtx, TriplesMap theTriplesMap) {
		return ((AbstractRelQuery)theTriplesMap.getQuery()).toThreadLocalQuery(theRelBldCtx, theRelBldCtx::toLocalRelNode);
	}
}
