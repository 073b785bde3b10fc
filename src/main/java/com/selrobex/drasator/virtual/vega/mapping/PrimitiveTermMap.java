/*
 * Declares the common type of the term maps a mapping is made of: comparable among themselves and
 * tested against a value through unifies.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.virtual.vega.ClassOrder;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.drasator.stark.Value;

import java.util.function.UnaryOperator;

/**
 * A term map of a mapping itself (a constant, a column, a template, a reference to another
 * triples map or an RDF-star statement of those), as opposed to the term maps built while
 * translating a query. They are ordered by their kind first (see {@link Implementations}), then
 * by each kind's own rule, so that sets of them iterate in a stable order.
 */
@SuppressWarnings("rawtypes")
public interface PrimitiveTermMap extends TermMap, Comparable<PrimitiveTermMap>, ClassOrder {

    /**
     * Tags each implementation for ClassOrder.
     */
    enum Implementations {
        /**
         * The order of the constants is the order between kinds, so moving one changes how sorted
         * sets of term maps iterate.
         */
        CONSTANT, COLUMN, TEMPLATE, REFERENCING, STATEMENT
    }

    /**
     * @return whether this term map can produce the given value
     */
    boolean unifies(Value val);

    /**
     * Narrows the return type so that rewriting field references still yields a primitive term
     * map.
     */
    @Override
    PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f);
}
