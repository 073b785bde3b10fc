package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.function.Function;

import java.util.Map;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * <p>Simple term implementation that represents a built-in function with three possible roles:
 * <ul>
 * <li> <strong>constraint</strong> where it is a predicate that somehow constraints the possible values that a variable
 * can be captured </li>
 * <li> <strong>assignment</strong> where a variable is assigned to the function applied, such as
 * Bind(add(?X, 1) as ?Y) </li>
 * <li> <strong>function</strong> where the term is used as an argument (or inside another function).</li>
 * </ul></p>
 *
 */
public class SWRLBuiltIn extends FunctionalTerm {
	/** The function being represented by this {@code SWRLBuiltIn} */
	private final Function mFunction;

	/** Whether this {@code SWRLBuiltIn} appears as a binding to the output */
	private final boolean mBind;

	protected SWRLBuiltIn(Function theFunction, boolean theBind, Iterable<Term> theArguments) {
		// The predicate ID comes from the function name and SWRL_BUILTIN alone, so built-ins with
		// the same function name share one ID.
		super(TermFactory.atomID(theFunction.getName(), TermType.SWRL_BUILTIN),
		      theFunction.getName(),
		      TermType.SWRL_BUILTIN,
		      theArguments);

		mFunction = theFunction;
		mBind = theBind;
	}

	protected SWRLBuiltIn(final SWRLBuiltIn theTerm) {
		super(theTerm);

		mFunction = theTerm.mFunction;
		mBind = theTerm.mBind;
	}

	@Override
	public SWRLBuiltIn copy() {
		return new SWRLBuiltIn(this);
	}

	public Function getFunction() {
		return mFunction;
	}

	public boolean isBind() {
		return mBind;
	}

	@Override
	public boolean equals(Object theObject) {
		if (this == theObject) {
			return true;
		}
		else if (super.equals(theObject)) {
			// Besides what super.equals compares, the bind flag must match. The Function object
			// itself is not compared here.
			return mBind == ((SWRLBuiltIn) theObject).mBind;
		}
		else {
			return false;
		}
	}

	@Override
	public Term apply(Substitution substitution) {
		// Even with nothing to substitute, a new instance is returned rather than this.
		if (mArguments.size() == 0 || substitution.isEmpty()) {
			return new SWRLBuiltIn(mFunction, mBind, mArguments);
		}

		return new SWRLBuiltIn(mFunction, mBind, Iterables.transform(mArguments, Terms.<Term> substitution(substitution)));
	}

	@Override
	public Term offsetVariables(int offset) {
		return new SWRLBuiltIn(mFunction, mBind, Iterables.transform(mArguments, Terms.<Term>offsetVariables(offset)));
	}

	@Override
	protected Term renameVariables(Map<Variable, Integer> mapping) {
		return new SWRLBuiltIn(mFunction, mBind, Iterables.transform(mArguments, Terms.<Term>renameVariables(mapping)));
	}

	@Override
	public String toString() {
		// In bind form, argument 0 is the output variable and arguments 1 onward are the inputs.
		// For add with [?Y, ?X, 1] this prints "BIND(add(?X, 1) AS ?Y)", and a single argument
		// prints "BIND(add AS ?Y)".
		if (mBind) {
			final StringBuilder buffer = new StringBuilder();
			buffer.append("BIND(");
			buffer.append(getName());

			if (mArguments.size() > 1) {
				buffer.append("(");

				for (int index = 1; index < mArguments.size(); index++) {
					if (index != 1) {
						buffer.append(", ");
					}

					buffer.append(mArguments.get(index).toString());
				}

				buffer.append(")");
			}

			// assigned to Variable
			buffer.append(" AS " + mArguments.get(0) + ")");

			return buffer.toString();
		}

		return super.toString();
	}

}
