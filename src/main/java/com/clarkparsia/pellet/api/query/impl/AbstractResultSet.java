/*
 * Gives result sets their select variables and a per-variable projection. Subclasses supply the
 * bindings through the iteration this class inherits from ResultSet.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Set;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.Iterables;

public abstract class AbstractResultSet implements ResultSet {

    private final Set<Variable> selectVars;

    public AbstractResultSet(final Set<Variable> theVars) {
        // The set is stored as given, without a copy.
        selectVars = theVars;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Variable> getSelectVariables() {
        return selectVars;
    }

    @Override
    public Iterable<? extends Term> project(final Variable theVar) {
        // The Guava view is lazy: each iteration walks this result set again and looks up theVar
        // in each binding.
        return Iterables.<Binding, Term>transform(this, new Function<Binding, Term>() {
            @Override
            public Term apply(Binding theBind) {
                return theBind.apply(theVar);
            }
        });
    }

    @Override
    public <T> Iterable<T> projectAs(final Variable theVar, final Class<T> theReturn) {
        // The elements are cast, not converted, so theReturn is used only to fix T.
        return (Iterable<T>)project(theVar);
    }
}
