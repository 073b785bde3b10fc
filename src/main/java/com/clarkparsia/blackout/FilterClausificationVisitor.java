/*
 * Turns filter and bind atoms into Terms, each atom producing one eval or bind assertion built
 * through OrtizTermFactory. Argument terms pass through getFunctionArg, which memoizes them in a
 * map supplied by the caller. clausify resets the collected set and the variable counter before
 * visiting one atom; reset does not clear the map, so mappings persist between calls. Visiting any
 * other kind of term throws IllegalArgumentException through defaultVisit.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

class FilterClausificationVisitor extends BaseTermVisitorVoid {

	/**
	 * Terms gathered during the current clausify call; reset replaces the set with a new one.
	 */
	protected Set<Term> mTerms;

	/** stores the mapping between pellet terms and ortiz terms. */
	private final Map<com.clarkparsia.pellet.api.term.Term, Term> mVarsMap;

	/**
	 * Index handed to the next fresh variable; it restarts at 0 on every reset.
	 */
	private int mNextVariableIndex;


	protected FilterClausificationVisitor(final Map<com.clarkparsia.pellet.api.term.Term, Term> theTermTermMap) {
		mTerms = Sets.newHashSet();
		mNextVariableIndex = 0;
		mVarsMap = theTermTermMap;
	}

	public void reset() {
		mTerms = Sets.newHashSet();
		mNextVariableIndex = 0;
	}

	protected Variable newVar() {
		return TermFactory.variable(mNextVariableIndex++);
	}

	/**
	 * Returns the internal set itself, which the next reset replaces rather than clears.
	 */
	public Collection<Term> clausify(final FilterAtom filter) {
		reset();
		filter.accept(this);
		return mTerms;
	}

	protected void throwException(final com.clarkparsia.pellet.api.term.Term term) {
		throw new IllegalArgumentException("The rule contains an unsupported atom: " + term);
	}

	@Override
	public void defaultVisit(final com.clarkparsia.pellet.api.term.Term term) {
		throwException(term);
	}

	@Override
	public void visit(final FilterAtom assertion) {
		processSWRLBuiltIn(assertion.getValue(), null);
	}

	@Override
	public void visit(final BindAtom bind) {
		processSWRLBuiltIn(bind.getValue(), bind.getVar());
	}

	private void processSWRLBuiltIn(final Expression assertion, final com.clarkparsia.pellet.api.term.entity.Variable bindVar) {
		addTerm(createSWRLBuiltIn(assertion, bindVar));
	}

	private Term createSWRLBuiltIn(final Expression assertion, final com.clarkparsia.pellet.api.term.entity.Variable bindVar) {
		final List<Term> args = Lists.newArrayList();
		// For a bind, the target variable becomes the first argument, so binding ?x to f(?y, 3)
		// yields the arguments [x', y', 3'].
		final boolean isBind = bindVar != null;

		if (isBind) {
			args.add(getFunctionArg(bindVar));
		}

		final Function theFunction;

		if (assertion instanceof FunctionEval) {
			final FunctionEval eval = (FunctionEval) assertion;

			theFunction = eval.getFunction();

			for (final Expression en : eval.getArgs()) {
				args.add(getFunctionArg(en));
			}
		}
		else {
			// An expression that is not a function call is wrapped as the CONST function applied
			// to that single value.
			theFunction = Functions.CONST;

			args.add(getFunctionArg(assertion));
		}

		return isBind
		       ? OrtizTermFactory.swrlBindAssertion(theFunction, args)
		       : OrtizTermFactory.swrlEvalAssertion(theFunction, args);
	}

	protected void addTerm(final Term term) {
		mTerms.add(term);
	}

	/**
	 * Memoized through the shared map, so the same pellet term always maps to the same Term; a
	 * nested function call becomes its own eval assertion, which is used as the argument.
	 */
	protected Term getFunctionArg(final com.clarkparsia.pellet.api.term.Term term) {
		if (mVarsMap.containsKey(term)) {
			return mVarsMap.get(term);
		}

		final Term newTerm;

		if (term instanceof com.clarkparsia.pellet.api.term.entity.Variable) {
			newTerm = newVar();
		}
		else if (term instanceof FunctionEval) {
			newTerm = createSWRLBuiltIn((FunctionEval) term, null);
		}
		else {
			newTerm = OrtizTermFactory.constant((Entity) term);
		}

		mVarsMap.put(term, newTerm);

		return newTerm;
	}
}
