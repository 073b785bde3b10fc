package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;

/**
 * Interface for a filter function.
 *
 */
public interface Function extends Expression {
    /**
     * Returns {@code true} if this function is deterministic, which means that it may be pre-evaluated at optimization time.
     * @return
     */
    default boolean isDeterministic() { return true; }

    /**
     * Returns the name for this function, typically a URI, for the name of the function.
     *
     * @return
     */
    String getName();

    /**
     * Returns all names of this function.
     *
     * @return
     */
    List<String> getNames();

    /**
     * Functions without a description return an empty string rather than null.
     */
    default String getDescription() {
        return "";
    }

    /**
     * Allows the function to perform necessary initialization before it is executed
     */
    default void initialize(){ }

    /**
     * Narrows the return type so a copy is still a Function.
     */
    @Override
    Function copy();
}
