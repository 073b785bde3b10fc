/*
 * Represents applying a function to argument expressions: the Function is stored as the term's
 * data and the arguments as an ordered ImmutableList of children. The list-style methods all read
 * those children. getFunction casts the data back, and toString joins the function's name with the
 * argument list.
 */
package com.clarkparsia.pellet.api.term.impl.function;

import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link FunctionEval}.
 */
public class FunctionEvalImpl extends AbstractTerm implements FunctionEval {

	public FunctionEvalImpl(final Function theFunction, final Iterable<? extends Expression> theArgs) {
		// A list keeps argument order and repeats, so f(x, x) keeps both arguments; the function
		// itself is data, not a child.
		super(theFunction, ImmutableList.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Expression> getArgs() {
		return (List<Expression>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Expression> iterator() {
		return (Iterator<Expression>) getTerms().iterator();
	}

	@Override
	public int size() {
		return getTerms().size();
	}

	@Override
	public boolean contains(final Object theTerm) {
		return getTerms().contains(theTerm);
	}

	@Override
	public Function getFunction() {
		return (Function) getData();
	}

	@Override
	public String toString() {
		// Uses the bare name rather than name/arity. A function named sum with arguments a and b
		// prints as sum[a, b], with the brackets coming from the list's own toString.
		return getFunction().getName() + getTerms();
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
