/*
 * A mutable variable-to-term binding backed by a hash map. Each variable holds at most one term,
 * and setting it again replaces the old value. Copies get their own map but share the term
 * objects.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.MutableBinding;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Iterator;
import java.util.Map;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Maps;

public class BindingMap implements MutableBinding {

    private Map<Variable, Term> values;

    public BindingMap() {
        values = Maps.newHashMap();
    }

    private BindingMap(BindingMap theBindings) {
        // The map is copied, so setting a value on the copy does not affect the source binding.
        values = Maps.newHashMap(theBindings.values);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BindingMap copy() {
        return new BindingMap(this);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void set(Variable theVar, Term theValue) {
        values.put(theVar, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(Variable theVar) {
        return values.containsKey(theVar);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Variable> vars() {
        // Iteration order follows the hash map and is not insertion order.
        return values.keySet().iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Term apply(Variable theVar) {
        // An unbound variable yields null, the result of HashMap.get.
        return values.get(theVar);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');

        // Produces a form like "[k1->v1, k2->v2]", or "[]" when nothing is bound; entry order
        // follows the hash map.
        Joiner.on(", ").withKeyValueSeparator("->").appendTo(sb, values);

        sb.append(']');

        return sb.toString();
    }
}
