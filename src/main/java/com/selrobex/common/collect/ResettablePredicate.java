package com.selrobex.common.collect;

import java.util.function.Predicate;

/**
 * A predicate with state, reset along with the iteration it filters and closed with it.
 */
public interface ResettablePredicate<T> extends Predicate<T>, AutoCloseable {

    void reset();

    @Override
    void close();
}
