/*
 * Represents a binding as an immutable linked chain, where each node adds one variable-to-value
 * pair on top of a parent chain. Extending a binding creates a new node rather than copying, so
 * sibling branches of a recursive search can share their common prefix. Lookups walk from the
 * newest node towards the root, so a newer pair hides an older pair for the same variable.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Iterator;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * <p>
 * Utility class to hold a mapping from variables to new bindings.
 * This class implements a nested binding concept for eval of query processing.  Used to provide a chain of binding values from the recursive nature of the query processor.
 * </p>
 */
public class NestedBinding implements Binding {

	/**
	 * The shorter chain this node extends; null marks the root.
	 */
	private final NestedBinding parent;
	private final Variable var;
	private final Term value;

	public NestedBinding(final NestedBinding theParent,
						 final Variable theVar,
						 final Term theValue) {
		parent = theParent;
		var = theVar;
		value = theValue;
	}

	/**
	 * All fields are final, so the same instance can be returned in place of a copy.
	 */
	@Override
	public Binding copy() {
		return this;
	}

	@Override
	public boolean contains(final Variable theVariable) {
		return Objects.equal(var, theVariable)
			   || (parent != null && parent.contains(theVariable));
	}


	@Override
	public boolean isEmpty() {
		// Only a root node with no variable counts as empty.
		return var == null && parent == null;
	}

	@Override
	public int size() {
		// Counts the nodes down to the root, leaving out a root without a variable; for example,
		// empty root to x to y gives 1 + (1 + 0) = 2.
		return parent == null ? (var == null ? 0 : 1) : 1 + parent.size();
	}

	@Override
	public Iterator<Variable> vars() {
		// Variables are listed from newest to oldest; a variable bound twice in the chain appears
		// twice.
		return parent == null
			   ? var == null ? ImmutableSet.<Variable>of().iterator()
							 : Iterators.singletonIterator(var)
			   : Iterators.concat(Iterators.singletonIterator(var), parent.vars());
	}

	@Override
	public Term apply(final Variable theVariable) {
		// The first match walking towards the root wins, and null means the variable is not bound
		// anywhere in the chain.
		return Objects.equal(var, theVariable)
			   ? value
			   : parent == null ? null : parent.apply(theVariable);
	}


	@Override
	public String toString() {
		if (var == null) {
			return "[]";
		}
		NestedBinding binding = this;
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(binding.var + "->" + binding.value);
		binding = binding.parent;
		// Stops at a node without a variable, so an empty root is left out of the printed list.
		while (binding != null && binding.var != null) {
			sb.append(", ");
			sb.append(binding.var + "->" + binding.value);
			binding = binding.parent;
		}
		sb.append("]");
		return sb.toString();
	}
}
