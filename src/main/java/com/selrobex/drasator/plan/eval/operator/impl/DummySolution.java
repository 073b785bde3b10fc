/*
 * A Solution with no storage. Each get returns the shared static VALUE, the setters, clear and
 * setNext do nothing, and it reports itself as empty and compatible with any solution. Only the
 * size given at construction is kept.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class DummySolution implements Solution {
	/**
	 * The field is static and non-final, so code in this package can change what every instance's
	 * get returns.
	 */
	static long VALUE = Long.MIN_VALUE;
	private final int mSize;

	DummySolution() {
		mSize = 0;
	}

	DummySolution(final int theSize) {
		mSize = theSize;
	}

	@Override
	public void writeVariable(final VariableCursor cursor) {

	}

	@Override
	public void clear() {

	}

	@Override
	public long get(final int theIndex) {
		// The index is ignored, so every variable reads as VALUE.
		return VALUE;
	}

	@Override
	public int size() {
		return mSize;
	}

	@Override
	public void set(final int theIndex, final long theValue) {

	}

	@Override
	public Solution copy() {
		// The copy keeps only the size, because there is no other state.
		return new DummySolution(mSize);
	}

	@Override
	public void setMultiplicity(final long theMult) {

	}

	@Override
	public long getMultiplicity() {
		// Reports 0 whatever was passed to setMultiplicity.
		return 0;
	}

	@Override
	public Solution getNext() {
		return null;
	}

	@Override
	public void setNext(final Solution theSoln) {

	}

	@Override
	public boolean compatibleWith(final Solution theSolution) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public void forEach(final Consumer<VariableCursor> theConsumer) {

	}

	@Override
	public boolean all(final Predicate<VariableCursor> thePredicate) {
		// Holds for any predicate, since there are no variables to test.
		return true;
	}

	@Override
	public SolutionFactory<?> getSolutionFactory() {
		return null;
	}
}
