/*
 * Scopes a query atom to a graph: the graph term is child 0 and the atom child 1, with no data.
 */
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNamedGraph;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link QueryNamedGraph}.
 */
public class QueryNamedGraphImpl extends AbstractTerm implements QueryNamedGraph {

	public QueryNamedGraphImpl(final Term theGraph, final QueryAtom theArg) {
		super(null, ImmutableList.<Term> of(theGraph, theArg));
	}

	@Override
	public Term getGraph() {
		// The graph is returned as a plain Term with no cast, so whatever term was supplied comes
		// back without a type check.
		return getTerm(0);
	}

	@Override
	public QueryAtom getArg() {
		// Only this child is cast, to QueryAtom, matching the constructor's parameter type.
		return (QueryAtom) getTerm(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
