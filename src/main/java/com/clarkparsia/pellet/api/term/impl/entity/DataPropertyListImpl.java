/*
 * Holds an ordered list of data properties as AbstractTerm's children. Unlike the set-based terms
 * it is built with ImmutableList, so order and repeats are kept. getArgs, iterator, size and
 * contains all read that list.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataPropertyList;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DataPropertyList}.
 */
public class DataPropertyListImpl extends AbstractTerm implements DataPropertyList {

	/**
	 * Properties p, q, p give size 3, with p at indexes 0 and 2. A null element throws
	 * NullPointerException during the copy.
	 */
	public DataPropertyListImpl(final Iterable<? extends DataProperty> theArgs) {
		super(null, ImmutableList.copyOf(theArgs));
	}

	/**
	 * The cast to List depends on the constructor passing an ImmutableList.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<DataProperty> getArgs() {
		return (List<DataProperty>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<DataProperty> iterator() {
		return (Iterator<DataProperty>) getTerms().iterator();
	}

	@Override
	public int size() {
		return getTerms().size();
	}

	@Override
	public boolean contains(final Object theTerm) {
		return getTerms().contains(theTerm);
	}

	/**
	 * The visitor result is cast without a runtime check; because of erasure, a wrong T fails only
	 * where the caller uses the value.
	 */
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
