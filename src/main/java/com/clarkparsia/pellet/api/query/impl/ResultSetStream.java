/*
 * Result set over a caller-supplied iterator that iterator() hands out exactly once; the field
 * doubles as the consumed flag.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Iterator;
import java.util.Set;

/**
 * A result set over an iterator of bindings: it can be iterated once only.
 */
public class ResultSetStream extends AbstractResultSet {

	private Iterator<Binding> mResults;

	public ResultSetStream(final Set<Variable> theVars, final Iterator<Binding> theResults) {
		super(theVars);
		mResults = theResults;
	}

	/**
	 * @throws IllegalStateException when the results were iterated before
	 */
	@Override
	public Iterator<Binding> iterator() {
		if (mResults == null) {
			throw new IllegalStateException("The results can be iterated only once");
		}
		final Iterator<Binding> aResults = mResults;
		// Clearing the field makes a second call throw rather than return a spent iterator; a null
		// iterator given to the constructor throws on the first call.
		mResults = null;
		return aResults;
	}
}
