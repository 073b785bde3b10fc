package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Representation of cross-product of var-bindings across multiple var. Basic interface is a map from var id to BindingsTuple.Binding.
 */
public class BindingsTuple {

    private static final Logger LOGGER = LoggerFactory.getLogger(BindingsTuple.class);

    /**
     * Represents a single binding value, possibly flagged as nested.
     */
    public static class Binding {
        /**
         * Shared instance for non-nested error bindings.
         */
        public static final Binding ERROR = new Binding(ValueOrError.Error, false);

        /** Bound value / error flag. */
        public final ValueOrError val;

        /** Whether this binding must be resolved in a nested context (e.g. under the same parent). */
        public final boolean nested;

        public Binding(ValueOrError val, boolean nested) {
            this.val = val;
            this.nested = nested;
        }

        public ValueOrError val() {
            return val;
        }

        public boolean isNested() {
            return nested;
        }

        public Binding toNested(boolean isNested) {
            return nested == isNested ? this : new Binding(this.val, isNested);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Binding binding = (Binding) o;

            if (nested != binding.nested)
                return false;
            // Two null values count as equal, while null against non-null does not.
            if (val == null && binding.val == null) { }
            else if (val == null || binding.val == null) {
                return false;
            }
            if (val != null && binding.val != null) {
                // All errors are equal to each other whatever they carry. Only two non-errors
                // compare by value.
                if (val.isError() && !binding.val.isError() || !val.isError() && binding.val.isError()) {
                    return false;
                }
                if (!(val.isError() && binding.val.isError()) && !Objects.equals(val.value(), binding.val.value())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(Binding.valueOrErrorHashCode(val), nested);
        }

        /**
         * Every error hashes to the same fixed constant, consistent with all errors being equal.
         */
        private static int valueOrErrorHashCode(ValueOrError v) {
            if (v == null) {
                return 0;
            } else if (v.isError()) {
                return -98765;
            } else {
                return v.value().hashCode();
            }
        }

        @Override
        public String toString() {
            if (val.isError()) return "ERROR";
            else return Value.lex(val.value());
        }
    }


    /**
     * A map of var id to a Binding representing a single value. May contain no or one binding for the var.
     */
    private final Map<Integer, Binding> tuple;

    /** Singleton convenience for the empty tuple. */
    public static final Collection<BindingsTuple> SINGLETON = Collections.singleton(new BindingsTuple());

    /** Convenience constructor for the empty tuple. */
    public BindingsTuple() {
        this(new HashMap<>());
    }

    public BindingsTuple(Map<Integer, Binding> theTuple) {
        tuple = theTuple;
    }

    /**
     * Convenience to merge two binding tuples representing the product of sets of Bindings per var. HOWEVER! Behaves differently from
     * the {@see product} method in the case where no bindings exist at all.
     * For our purposes here this method is used to model variable product, rather than
     * a set product.
     */
    public BindingsTuple merge(BindingsTuple other) {
        // On a shared var the binding from other wins. For example, {1:a} merged with {1:b, 2:c}
        // gives {1:b, 2:c}.
        Map<Integer, Binding> merged = new HashMap<>(tuple);
        merged.putAll(other.tuple);
        return new BindingsTuple(merged);
    }

    /**
     * The receiver is left unchanged; a new tuple is returned.
     */
    public BindingsTuple merge(int targetVar, Binding newBinding) {
        Map<Integer, Binding> merged = new HashMap<>(tuple);
        merged.put(targetVar, newBinding);
        return new BindingsTuple(merged);
    }

    public Map<Integer, Binding> getTuple() {
        return tuple;
    }

    public String toString() {
        return tuple.toString();
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(tuple);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BindingsTuple)) {
            return false;
        }
        BindingsTuple other = (BindingsTuple) obj;
        return other.tuple.equals(tuple);
    }

    /**
     * Cross product of bindings tuples used to combine bindings sets across vars. In this method, if any
     * Collection of binding tuples is empty, the product will be empty unless the other one equals SINGLETON.
     */
    static Collection<BindingsTuple> product(Collection<BindingsTuple> x, Collection<BindingsTuple> y) {
        // SINGLETON is matched by equals, so any Set holding only the empty tuple also acts as the
        // identity. An empty side otherwise makes the result empty. For example, 2 tuples times 3
        // tuples gives 6 merged tuples, returned as a List that may hold duplicates.
        if (x.equals(SINGLETON)) {
            return y;
        } else if (y.equals(SINGLETON)) {
            return x;
        } else {
            return x.stream().flatMap(tx -> {
                return y.stream().map(tx::merge);
            }).collect(Collectors.toList());
        }
    }

    /**
     * Project the given vars from the provided bindings and return the resulting set of BindingsTuples
     */
    public static Collection<BindingsTuple> project(Multimap<Integer, Binding> bindings, Set<Integer> vars, boolean nested) {
        // Builds one set of single-var tuples per var and multiplies them. For example, var 1
        // bound to {a, b} and var 2 bound to {c} gives {1:a, 2:c} and {1:b, 2:c}. No matching vars
        // gives SINGLETON. Every binding gets the given nested flag. The identity map only widens
        // Set to Collection for reduce.
        Collection<BindingsTuple> reduce = Sets.intersection(bindings.keySet(), vars).stream().map(var -> {
            return bindings.get(var).stream().map(val -> new BindingsTuple(
                    ImmutableMap.of(var, val.toNested(nested))
            )).collect(Collectors.toSet());
        })
        .<Collection<BindingsTuple>>map(tps -> tps)
        .reduce(SINGLETON, BindingsTuple::product);
        return reduce;
    }

    /**
     * Union of all vars bound by any of the tuples.
     */
    public static Set<Integer> vars(Set<BindingsTuple> tuples) {
        return tuples.stream().map(BindingsTuple::getTuple).map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
    }

}
