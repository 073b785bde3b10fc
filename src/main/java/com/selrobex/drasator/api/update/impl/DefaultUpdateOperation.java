/*
 * Holds one add or remove: its statements, a copied set of named graphs, and any parameters.
 * Parameters are IRIs in the variable namespace, or literals whose label starts with it, and they
 * are collected once at construction. parameter() records a binding in mBindings. While nothing is
 * bound, getStatements returns the statements as given; once something is bound, it returns a lazy
 * view that rewrites each statement through mTransfomer when iterated.
 */
package com.selrobex.drasator.api.update.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.Updates;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The default update operation implementation.
 * 
 */
public class DefaultUpdateOperation implements UpdateOperation {
	private final UpdateOperation.Type mType;
	private final Iterable<Statement> mStatements;
	private final ImmutableSet<IRI> mNamedGraphs;
	/**
	 * Computed from the unbound statements and never shrinks; unbound parameters are this set
	 * minus the bound keys.
	 */
	private final Set<Value> mParameters;
	/**
	 * Filled by parameter(); binding the same parameter again replaces its value.
	 */
	private final Map<Value, Value> mBindings;

	/**
	 * Replaces bound parameters in the subject, only where it is an IRI, and in the predicate and
	 * object. A statement with a replacement is rebuilt from subject, predicate and object
	 * alone; others are returned unchanged.
	 */
	private final Function<Statement, Statement> mTransfomer = new Function<Statement, Statement>() {
		// These fields are reused across apply calls instead of being locals.
		Resource aSubject;
		IRI aPredicate;
		Value anObject;

		@Override
		public Statement apply(final Statement theInput) {
			aSubject = theInput.subject();
			aPredicate = theInput.predicate();
			anObject = theInput.object();
			boolean aParametrized = false;

			if (aSubject instanceof IRI && mBindings.containsKey(aSubject)) {
				// The bound value must be a Resource here and an IRI for the predicate below, or
				// the cast throws ClassCastException.
				aSubject = (Resource) mBindings.get(aSubject);
				aParametrized = true;
			}
			if (mBindings.containsKey(aPredicate)) {
				aPredicate = (IRI) mBindings.get(aPredicate);
				aParametrized = true;
			}
			if (mBindings.containsKey(anObject)) {
				anObject = mBindings.get(anObject);
				aParametrized = true;
			}

			// Example: binding tag:drasator:api:variable:x to an IRI a turns (x, p, o) into (a, p,
			// o).
			return aParametrized ? Values.statement(aSubject, aPredicate, anObject) : theInput;
		}
	};

	public DefaultUpdateOperation(final UpdateOperation.Type theType, final Iterable<Statement> theStatements, final Set<IRI> theNamedGraphs) {
		mType = theType;
		mStatements = theStatements;
		// Copied, so later changes to the caller's set do not reach this operation.
		mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);
		mParameters = collectParameters(theStatements);
		mBindings = Maps.newHashMap();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + getType().hashCode();
		for (final Statement aStmt : mStatements) {
			result = prime * result + aStmt.hashCode();
		}
		// The hash covers the bindings, while equals compares the statements as getStatements
		// returns them.
		result = prime * result + mBindings.hashCode();
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final UpdateOperation other = (UpdateOperation) obj;
		// Named graphs and parameter sets play no part in equality.
		return getType() == other.getType()
			&& getStatements().equals(other.getStatements());
	}

	@Override
	public UpdateOperation.Type getType() {
		return mType;
	}

	@Override
	public Iterable<Statement> getStatements() {
		return mBindings.isEmpty() ? mStatements : Iterables.transform(mStatements, mTransfomer::apply);
	}

	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}
	
	@Override
	public String toString() {
		return getType() + " " + getStatements();
	}

	private static Set<Value> collectParameters(final Iterable<Statement> theStatements) {
		final Set<Value> aParameters = Sets.newHashSet();
		for (final Statement aStatement : theStatements) {
			addIfParameter(aStatement.subject(), aParameters);
			addIfParameter(aStatement.predicate(), aParameters);
			addIfParameter(aStatement.object(), aParameters);
		}
		return aParameters;
	}
	
	private static void addIfParameter(final Value theValue, final Set<Value> theParameters) {
		if (containsParameter(theValue)) {
			theParameters.add(theValue);
		}
	}
	
	/**
	 * A parameter is an IRI whose namespace is VARIABLE_NAMESPACE, such as
	 * "tag:drasator:api:variable:x", or a literal whose label starts with it.
	 */
	private static boolean containsParameter(final Value theValue) {
		if (theValue instanceof IRI) {
			// Example: tag:drasator:api:variable:x has the variable namespace, so it counts as a
			// parameter.
			return ((IRI) theValue).namespace().equals(Updates.VARIABLE_NAMESPACE);
		}
		else if (theValue instanceof Literal) {
			return ((Literal) theValue).label().startsWith(Updates.VARIABLE_NAMESPACE);
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean hasParameters() {
		return !mParameters.isEmpty();
	}
	
	@Override
	public Set<Value> getParameters() {
		return mParameters;
	}
	
	@Override
	public Set<Value> getUnboundParameters() {
		// This is a live view, so it shrinks as parameter() adds bindings.
		return Sets.difference(getParameters(), mBindings.keySet());
	}
	
	@Override
	public UpdateOperation parameter(final Value theParameter, final Value theValue) {
		Preconditions.checkArgument(mParameters.contains(theParameter), "%s is not a parameter for this operation", theParameter);
		// Because a value can never be another parameter, one replacement pass resolves every
		// binding; the method returns this so bindings can be chained.
		Preconditions.checkArgument(!containsParameter(theValue), "A parameter cannot be bound to another parameter: %s -> %s", theParameter, theValue);
		mBindings.put(theParameter, theValue);
		return this;
	}
}
