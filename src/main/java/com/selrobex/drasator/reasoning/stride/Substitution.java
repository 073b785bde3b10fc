/*
 * Binds integer variable ids to query terms as an immutable chain: each node holds one binding and
 * points to its parent, ending at the EMPTY sentinel whose parent is null. Appending shares the
 * existing chain, so earlier substitutions stay usable while callers such as the subsumption
 * search backtrack. Lookup, iteration and printing all walk from the newest binding back to EMPTY.
 */
package com.selrobex.drasator.reasoning.stride;

import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

public class Substitution implements IntFunction<QueryTerm>, Iterable<IntObjectCursor<QueryTerm>> {

    /**
     * A null reference returned to signal failure and compared by identity; it is distinct from
     * EMPTY, which is a real substitution with no bindings.
     */
    public static final Substitution NULL = null;
    /**
     * Var -1 marks the chain end, which is where forEach stops.
     */
    public static final Substitution EMPTY = new Substitution(NULL, -1, null);

    private final Substitution parent;
    private final int var;
    private final QueryTerm value;

    public static Substitution singleton(int var, QueryTerm value) {
        Preconditions.checkNotNull(value);
        return new Substitution(EMPTY, var, value);
    }

    private Substitution(Substitution parent, int var, QueryTerm value) {
        this.parent = parent;
        this.var = var;
        this.value = value;
    }

    public boolean contains(int var) {
        return this.var == var || parent != null && parent.contains(var);
    }

    @Override
    public QueryTerm apply(int var) {
        // Checks this node, then recurses into the parent; past EMPTY it yields null, so an
        // unbound variable maps to null.
        return this.var == var ? value : parent == null ? null : parent.apply(var);
    }

    public boolean isEmpty() {
        return parent == null;
    }

    public int size() {
        // Counts the nodes above EMPTY, e.g. singleton(3,t).append(5,u) has size 2.
        return isEmpty() ? 0 : parent.size() + 1;
    }

    public Substitution append(int var, QueryTerm value) {
        // The assertion keeps each variable bound at most once, so apply and toMap never meet a
        // shadowed binding.
        Preconditions.checkNotNull(value); assert !contains(var);
        return new Substitution(this, var, value);
    }

    public void forEach(BiConsumer<Integer, QueryTerm> consumer) {
        Substitution binding = this;
        while (binding.var != -1) {
            consumer.accept(binding.var, binding.value);
            binding = binding.parent;
        }
    }

    @Override
    public Iterator<IntObjectCursor<QueryTerm>> iterator() {
        // The same cursor is mutated and returned for every element, so a caller must copy key and
        // value before calling next again; index runs 0, 1, 2 in newest-first order.
        final IntObjectCursor<QueryTerm> cursor = new IntObjectCursor<>();
        cursor.index = -1;
        return new UnmodifiableIterator<IntObjectCursor<QueryTerm>>() {
            Substitution sub = Substitution.this;

            @Override
            public boolean hasNext() {
                return !sub.isEmpty();
            }

            @Override
            public IntObjectCursor<QueryTerm> next() {
                if (sub.isEmpty()) {
                    throw new NoSuchElementException();
                }
                cursor.index++;
                cursor.key = sub.var;
                cursor.value = sub.value;
                sub = sub.parent;
                return cursor;
            }
        };
    }

    public Map<Integer, QueryTerm> toMap() {
        Map<Integer, QueryTerm> map = new HashMap<>();
        forEach(map::put);
        return map;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "[]";
        }
        Substitution binding = this;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Newest binding first, e.g. singleton(3,t).append(5,u) prints [5->u, 3->t].
        sb.append(binding.var + "->" + binding.value);
        binding = binding.parent;
        while (!binding.isEmpty()) {
            sb.append(", ");
            sb.append(binding.var + "->" + binding.value);
            binding = binding.parent;
        }
        sb.append("]");
        return sb.toString();
    }

}
