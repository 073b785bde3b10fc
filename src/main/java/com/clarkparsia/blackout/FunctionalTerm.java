/*
 * Represents a term made of a name, a type, an argument list and a numeric predicate ID.
 * Substitution, offsetting and renaming never mutate the term: each builds a new one through
 * TermFactory.functionalTerm, passing the name, type and transformed arguments. Variable, leaf and
 * nested-function queries recurse through the arguments. Equality compares the predicate ID, the
 * arguments and superclass equality, and the hash is computed lazily and cached.
 */
package com.clarkparsia.blackout;

import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

public class FunctionalTerm extends Term {

    /**
     * <p>An identifier that is assigned with the predicate of this functional term, compared as a simple {@code long}
     * in {@link #equals(Object)}.</p>
     */
    private final long  mPredicateID;

    /**
     * Cached hash where 0 means not yet computed; a term whose hash really is 0 is recomputed on
     * every call.
     */
    private int hashCode = 0;

    protected FunctionalTerm(final long theId, final String theName, final TermType theType, final Iterable<Term> theArguments) {
        super(theName, theType, theArguments);

        mPredicateID = theId;
    }

    protected FunctionalTerm(final FunctionalTerm theTerm) {
        super(theTerm);

        mPredicateID = theTerm.mPredicateID;
    }

    @Override
    public FunctionalTerm copy() {
        return new FunctionalTerm(this);
    }

    @Override
    public Term apply(final Substitution substitution) {
        // With no arguments or an empty substitution, a new term is still built from the unchanged
        // name, type and arguments.
        if (mArguments.size() == 0 || substitution.isEmpty()) {
            return TermFactory.functionalTerm(mName, mType, mArguments);
        }

        // Each argument is substituted through a lazy Iterables.transform view that TermFactory
        // consumes.
        return TermFactory.functionalTerm(mName, mType, Iterables.transform(mArguments, Terms.substitution(substitution)));
    }

    @Override
    public Term offsetVariables(final int offset) {
        return TermFactory.functionalTerm(mName, mType, Iterables.transform(mArguments, Terms.offsetVariables(offset)));
    }

    @Override
    protected Term renameVariables(final Map<Variable, Integer> mapping) {
        return TermFactory.functionalTerm(mName, mType, Iterables.transform(mArguments, Terms.renameVariables(mapping)));
    }

    @Override
    public String toString() {
    	final StringBuilder buffer = new StringBuilder();
    	buffer.append(getName());

    	if (mArguments.size() > 0) {
    		buffer.append("(");

    		for (int index = 0; index < mArguments.size(); index++) {
    			if (index != 0) {
    				buffer.append(", ");
    			}
    			buffer.append(mArguments.get(index).toString());
    		}

    		buffer.append(")");
    	}

    	return buffer.toString();
    }

    @Override
    public List<Variable> getVariables() {
        // Collects variables in argument order without removing duplicates, so f(x, g(x)) would
        // list x twice.
        final List<Variable> result = Lists.newArrayList();
        if (getArity() == 0) {
            return result;
        }

        for (final Term t : getArguments()) {
            result.addAll(t.getVariables());
        }

        return result;
    }

    @Override
    public List<Term> getLeafTerms() {
        // A zero-arity term is its own leaf; otherwise leaves are gathered depth-first, so f(g(),
        // h(k())) yields [g, k].
        final List<Term> result = Lists.newArrayList();

        if (getArity() == 0) {
            result.add(this);
        }
        else {
            for (final Term t : getArguments()) {
                result.addAll(t.getLeafTerms());
            }
        }
        return result;
    }

    @Override
    public boolean containsFunctionalTerms() {
        // A zero-arity term answers false; otherwise the result is true once any argument reports
        // true, and the short-circuit || stops calling later arguments.
        boolean result = false;

        if (getArity() == 0) {
            return result;
        }

        for (final Term t : getArguments()) {
            result = result || t.containsFunctionalTerms();
        }
        return result;
    }

    protected long getPredicateID() {
        return mPredicateID;
    }

    private boolean canEquals(final Object theTerm) {
        return theTerm instanceof FunctionalTerm;
    }

    @Override
    public boolean equals(final Object theObject) {
        if (this == theObject) {
            return true;
        }
        if (theObject == null) {
            return false;
        }
        if (theObject instanceof FunctionalTerm) {
            final FunctionalTerm that = (FunctionalTerm) theObject;

            // canEquals is called on the other object so both sides must accept each other before
            // any fields are compared.
            return that.canEquals(this)
                && mPredicateID == that.mPredicateID
                && mArguments.equals(that.mArguments)
                && super.equals(that);
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = super.hashCode();
            hashCode = 31 * hashCode + mArguments.hashCode();
            // Folds the 64-bit predicate ID into 32 bits by XOR-ing its high and low halves.
            hashCode = 31 * hashCode + (int)(mPredicateID ^ (mPredicateID >>> 32));
        }
        return hashCode;
    }
}
