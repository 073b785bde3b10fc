/*
 * Implements a binding set, mapping variable names to Binding objects, using a map and a variable
 * set that the caller supplies. Lookups read the map by name. Equality and hashing work against
 * any BindingSet, so instances can be compared with other implementations.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A {@link BindingSet} implementation backed by a map of variable names to bindings.
 */
public final class BindingSetImpl implements BindingSet {

    private final Map<String, Binding> mBindings;
    private final Set<String> mVariables;

    /**
     * Both arguments are stored as given and not copied, so later changes to the caller's map or
     * set show through this object. The variable set is kept separately from the map keys.
     */
    public BindingSetImpl(Map<String, Binding> theBindings, Set<String> theVars) {
        mBindings = theBindings;
        mVariables = theVars;
    }

    @Override
    @Nonnull
    public Set<String> variables() {
        return mVariables;
    }

    @Override
    public int size() {
        // Counts bound entries, not declared variables, so a variable with no binding does not add
        // to the size.
        return mBindings.size();
    }

    @Override
    @Nonnull
    public Optional<Value> value(@Nonnull String theVar) {
        return Optional.ofNullable(mBindings.get(theVar)).map(Binding::value);
    }

    @Override
    public Value get(@Nonnull String theVar) {
        Binding aBinding = mBindings.get(theVar);
        // Returns null for an unbound variable, where value() returns an empty Optional.
        return aBinding != null ? aBinding.get() : null;
    }

    @Override
    public boolean binds(@Nonnull String theVar) {
        return mBindings.containsKey(theVar);
    }

    @Override
    @Nonnull
    public Optional<Binding> binding(@Nonnull String theVar) {
        return Optional.ofNullable(mBindings.get(theVar));
    }

    @Override
    @Nonnull
    public Iterator<Binding> iterator() {
        return mBindings.values().iterator();
    }

    @Override
    public String toString() {
        return mBindings.values().stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) {
            return true;
        }
        else if (theObj == null || !(theObj instanceof BindingSet)) {
            return false;
        }
        else {
            BindingSet aBindings = (BindingSet) theObj;
            // The size check comes first, so the loop below only needs to confirm that each of the
            // other set's bindings has an equal value here. With sizes equal, that proves the two
            // sets hold the same names.
            if (this.size() != aBindings.size()) {
                return false;
            }
            for (Binding aBinding : aBindings) {
                if (!aBinding.value().equals(this.get(aBinding.name()))) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (Binding binding : this) {
            // XOR ignores iteration order, so two sets holding the same pairs hash the same.
            // MapBindingSet uses the same formula.
            hashCode ^= binding.name().hashCode() ^ binding.value().hashCode();
        }
        return hashCode;
    }
}
