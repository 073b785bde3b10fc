/*
 * Describes a function by name and arity, with no children. The data given to the superclass
 * combines both as name/arity, while the two fields keep the parts so the getters need no parsing.
 */
package com.clarkparsia.pellet.api.term.impl.function;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link Function}.
 */
public class FunctionImpl extends AbstractTerm implements Function {

	private final String mName;

	private final int mArity;

	public FunctionImpl(final String theName, final int theArity) {
		// Example: the name "sum" with arity 2 gives the data "sum/2", so same-named functions of
		// different arity get different data.
		super(theName + "/" + theArity, ImmutableList.<Term> of());
		mName = theName;
		mArity = theArity;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int getArity() {
		return mArity;
	}

	@Override
	public String toString() {
		return getName() + "/" + mArity;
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
