/*
 * Presents a plain sequence of terms as the result set of a query that projects a single variable.
 * Each term becomes a one-entry binding as the set is iterated, and projecting the selected
 * variable returns the sequence itself.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.Bindings;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Iterator;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Functions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * <p>
 * Implementation of {@link com.clarkparsia.pellet.api.query.ResultSet} for queries with only a single variable projected out.
 * </p>
 */
public class ResultSetSingleVar extends AbstractResultSet {

	private final Variable selectVar;

	/**
	 * Read again on every call to iterator or project, so the source sequence must be iterable
	 * more than once.
	 */
	private final Iterable<? extends Term> results;

	public ResultSetSingleVar(final Variable theVar,
							  final Iterable<? extends Term> theColl) {
		super(ImmutableSet.<Variable>of(theVar));
		selectVar = theVar;
		results = theColl;
	}

	@Override
	public Iterator<Binding> iterator() {
		// Conversion is lazy: each binding is built only when the iterator reaches its term.
		return Iterators.transform(results.iterator(),
				new Function<Term, Binding>() {
					@Override
					public Binding apply(final Term theEntity) {
						return Bindings.singleton(selectVar, theEntity);
					}

				});
	}

	@Override
	public Iterable<? extends Term> project(final Variable theVar) {
		if (theVar.equals(selectVar)) {
			return results;
		}
		// Any other variable yields one null per result row, so the projection keeps the same
		// length as the results.
		return Iterables.transform(results, Functions.<Term>constant(null));
	}
}
