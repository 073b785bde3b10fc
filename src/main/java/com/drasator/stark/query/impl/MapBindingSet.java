/*
 * Stores variable bindings in an HPPC ObjectObjectHashMap from names to Values and creates
 * BindingImpl objects only when a caller asks for a Binding, through binding() or iteration.
 * Equality and hashing work against any BindingSet and use the same rules as BindingSetImpl, so
 * instances of the two classes can be compared.
 */
package com.drasator.stark.query.impl;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public final class MapBindingSet implements BindingSet {
    
    private final ObjectObjectHashMap<String, Value> mBindings;
    
    public MapBindingSet() {
        mBindings = new ObjectObjectHashMap<>();
    }
    
    /**
     * Presizes the map for expectedSize entries, which avoids rehashing while the set is filled.
     */
    public MapBindingSet(int expectedSize) {
        mBindings = new ObjectObjectHashMap<>(expectedSize);
    }
    
    public MapBindingSet(Map<String, Value> other) {
        mBindings = new ObjectObjectHashMap<>();
        // Copies the entries of the given map, so later changes to it do not affect this set.
        other.forEach(mBindings::put);
    }

    @Nonnull
    public MapBindingSet add(@Nonnull String theVar, @Nonnull Value theValue) {
        // Adding a variable that is already bound replaces its value.
        mBindings.put(theVar, theValue);
        return this;
    }

    @Override
    public String toString() {
        // Formats each entry as ?name=value; for example, x bound to 5 prints as [?x=5].
        return "[" + StreamSupport.stream(mBindings.spliterator(), false)
                                  .map(e -> String.format("?%s=%s", e.key, e.value))
                                  .collect(Collectors.joining(", ")) + "]";
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) {
            return true;
        } else if (!(theObj instanceof BindingSet)) {
            return false;
        } else {
            BindingSet aBindings = (BindingSet) theObj;
            // With sizes equal, a matching value here for each of the other set's bindings proves
            // the two sets hold the same pairs.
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
        for (ObjectObjectCursor<String, Value> cc: mBindings) {
            hashCode ^= cc.key.hashCode() ^ cc.value.hashCode();
        }
        return hashCode;
    }
    
    @Override
    @Nonnull
    public Set<String> variables() {
        ImmutableSet.Builder<String> set = ImmutableSet.builder();
        // Builds a new immutable snapshot of the keys on every call, so later add calls do not
        // change sets already returned.
        mBindings.keys().forEach((ObjectProcedure<String>)set::add);
        return set.build();
    }

    @Override
    public int size() {
        return mBindings.size();
    }

    @Override
    @Nonnull
    public Optional<Value> value(@Nonnull String theVar) {
        return Optional.ofNullable(mBindings.get(theVar));
    }

    @Override
    @Nullable
    public Value get(@Nonnull String theVar) {
        return mBindings.get(theVar);
    }

    @Override
    public boolean binds(@Nonnull String theVar) {
        return mBindings.containsKey(theVar);
    }

    @Override
    @Nonnull
    public Optional<Binding> binding(@Nonnull String theVar) {
        return Optional.ofNullable(mBindings.get(theVar))
                       .map(aValue -> new BindingImpl(theVar, aValue));
    }

    @Override
    @Nonnull
    public Iterator<Binding> iterator() {
        // walks the hash map's slot arrays directly, skipping empty slots
        return new Iterator<Binding>() {
            // Index into the map's internal key and value arrays. It always points at the next
            // slot still to examine.
            private int slot = 0;
            @Override
            public boolean hasNext() {
                // Advances slot past null keys. Repeated hasNext calls do not move past an
                // occupied slot.
                Object[] keys = mBindings.keys;
                while (slot < keys.length) {
                    if (keys[slot] != null) {
                        return true;
                    }
                    slot++;
                }
                return false;
            }
            @Override
            public Binding next() {
                // Relies on a preceding hasNext having moved slot onto an occupied entry; it reads
                // that slot and steps past it.
                int i = slot++;
                return new BindingImpl((String) mBindings.keys[i], (Value) mBindings.values[i]);
            }
            
        };
    }
}
