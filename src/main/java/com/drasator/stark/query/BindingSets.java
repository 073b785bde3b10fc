/*
 * Creates immutable binding sets through a Builder that keys bindings by variable name in a
 * LinkedHashMap. The last binding of a name wins, while its first insertion fixes its position.
 * build() snapshots that map into a BindingSetImpl, and union reuses the same builder. select
 * turns a variable into a lookup function over binding sets.
 */
package com.drasator.stark.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.impl.BindingSetImpl;
import com.drasator.stark.query.impl.BindingImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Creation of {@link BindingSet binding sets}.
 */
public final class BindingSets {

    /**
     * One shared instance, handed out by empty() on every call.
     */
    private static final BindingSet EMPTY = new BindingSetImpl(Collections.emptyMap(), Collections.emptySet());

    private BindingSets() {
        // Stops instantiation, even through reflection.
        throw new AssertionError();
    }

    /**
     * The binding set without bindings.
     */
    @Nonnull
    public static BindingSet empty() {
        return EMPTY;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The bindings of both sets; for a variable both bind, the value of the first.
     */
    @Nonnull
    public static BindingSet union(@Nonnull final BindingSet theFirst, @Nonnull final BindingSet theSecond) {
        final Builder aBuilder = builder();
        // The second set goes in first so that the first set's bindings overwrite it; first {?x=1}
        // and second {?x=2, ?y=3} give {?x=1, ?y=3}, with ?x kept in the second set's position.
        theSecond.forEach(theBinding -> aBuilder.add(theBinding.name(), theBinding.value()));
        theFirst.forEach(theBinding -> aBuilder.add(theBinding.name(), theBinding.value()));
        return aBuilder.build();
    }

    /**
     * The function giving the value of the variable in a binding set (null if unbound).
     */
    @Nonnull
    public static Function<BindingSet, Value> select(@Nonnull final String theVar) {
        return theBindings -> theBindings.get(theVar);
    }

    /**
     * Builds a binding set; adding a binding of a variable replaces its earlier binding.
     */
    public static final class Builder {

        private final Map<String, Binding> mBindings = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Binds the variable to the value; a null value leaves the variable unbound.
         */
        @Nonnull
        public Builder add(@Nonnull final String theVar, final Value theValue) {
            if (theValue == null) {
                // Removing rather than storing null means adding ?x then adding ?x with null
                // leaves ?x unbound.
                mBindings.remove(theVar);
            }
            else {
                mBindings.put(theVar, new BindingImpl(theVar, theValue));
            }
            return this;
        }

        @Nonnull
        public Builder add(@Nonnull final Binding theBinding) {
            // Unlike add(name, value), keeps the binding as given, even when its value is null.
            mBindings.put(theBinding.name(), theBinding);
            return this;
        }

        @Nonnull
        public BindingSet build() {
            // Copies the map so later adds to this builder do not change sets already built.
            final Map<String, Binding> aBindings = new LinkedHashMap<>(mBindings);
            final Set<String> aVars = Collections.unmodifiableSet(new LinkedHashSet<>(aBindings.keySet()));
            return new BindingSetImpl(Collections.unmodifiableMap(aBindings), aVars);
        }
    }
}
