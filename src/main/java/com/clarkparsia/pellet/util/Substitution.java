/*
 * Wraps a binding so it can be applied either to a single variable or to a whole term. setBinding
 * swaps the binding, so one instance serves successive bindings, and each apply reads the binding
 * current at that moment.
 */
package com.clarkparsia.pellet.util;

import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;

import shadow.com.google.common.google.common.base.Function;

/**
 * Replaces the variables of terms by their values in a binding. Variables the binding lacks stay in place. As a
 * function of variables it gives the bound value, or null for an unbound variable.
 */
public class Substitution implements Function<Variable, Term> {

	/**
	 * Not final: setBinding replaces it, and both apply methods read it at each call.
	 */
	private Binding mBinding;

	protected Substitution(final Binding theBinding) {
		mBinding = theBinding;
	}

	public static Substitution createSubstitution(final Binding theBinding) {
		return new Substitution(theBinding);
	}

	/**
	 * A function that applies the binding to terms of one kind.
	 */
	public static <T extends Term> Function<T, T> createUniformSubstitution(final Binding theBinding) {
		final Substitution aSubstitution = createSubstitution(theBinding);
		return new Function<T, T>() {
			@Override
			public T apply(final T theTerm) {
				// Delegates to the generic apply. The Substitution is created here and never
				// exposed, so this function always uses theBinding.
				return aSubstitution.apply(theTerm);
			}
		};
	}

	public Binding getBinding() {
		return mBinding;
	}

	/**
	 * Later applications use the new binding.
	 */
	public void setBinding(final Binding theBinding) {
		mBinding = theBinding;
	}

	@Override
	public Term apply(final Variable theVariable) {
		// Returns whatever the binding gives for the variable.
		return mBinding.apply(theVariable);
	}

	/**
	 * The term with its bound variables replaced by their values.
	 */
	public <T extends Term> T apply(final T theTerm) {
		// The lambda maps only variables, through the current binding, and yields null for every
		// other term. AbstractTerm.replace walks the term.
		return AbstractTerm.replace(theTerm, aTerm -> aTerm instanceof Variable ? mBinding.apply((Variable) aTerm) : null);
	}

	@Override
	public String toString() {
		return String.valueOf(mBinding);
	}
}
