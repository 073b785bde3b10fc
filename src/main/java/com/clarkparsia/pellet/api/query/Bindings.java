/*
 * Static factories for query bindings. Chained bindings are made by singleton and create, and a
 * mutable map-backed binding is made by mutable.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.query.impl.BindingMap;
import com.clarkparsia.pellet.api.query.impl.NestedBinding;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

import shadow.com.google.common.google.common.base.Preconditions;

public class Bindings {

	/**
	 * One shared instance, with no parent, variable or value; empty returns it on every call.
	 */
	private static final NestedBinding EMPTY = new NestedBinding(null, null, null);

	public static NestedBinding empty(){
		return EMPTY;
	}
	
	/**
	 * Null arguments fail at once with NullPointerException from checkNotNull.
	 */
	public static NestedBinding singleton(final Variable variable, final Term value) {
		Preconditions.checkNotNull(variable);
		Preconditions.checkNotNull(value);
		return new NestedBinding(null, variable, value);
	}

	/**
	 * Unlike singleton, it requires a non-null parent, so empty is the base for starting a chain.
	 */
	public static NestedBinding create(final NestedBinding parent, final Variable variable, final Term value) {
		Preconditions.checkNotNull(parent);
		Preconditions.checkNotNull(variable);
		Preconditions.checkNotNull(value);
		return new NestedBinding(parent, variable, value);
	}

	public static MutableBinding mutable(){
		return new BindingMap();
	}
}
