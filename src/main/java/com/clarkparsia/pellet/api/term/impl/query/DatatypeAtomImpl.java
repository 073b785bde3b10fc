/*
 * Query atom pairing a datatype with a literal value, stored in that order as two children with no
 * data. getDatatype reads index 0 and getLiteral index 1 with casts, so the constructor's argument
 * order must match those indices.
 */
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DatatypeAtom}.
 */
public class DatatypeAtomImpl extends AbstractTerm implements DatatypeAtom {

	public DatatypeAtomImpl(final Datatype theDatatype, final LiteralValue theLiteral) {
		// ImmutableList.of throws on a null datatype or literal.
		super(null, ImmutableList.<Term> of(theDatatype, theLiteral));
	}

	@Override
	public Datatype getDatatype() {
		return (Datatype) getTerm(0);
	}

	@Override
	public LiteralValue getLiteral() {
		return (LiteralValue) getTerm(1);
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
