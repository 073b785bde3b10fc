package com.selrobex.common.base;

/**
 * Something that gives a value for an {@link Option}, such as a set of {@link Options} or a configuration.
 */
public interface OptionFunction {

    /**
     * Returns the value of the option, or its default value if no value is given for it.
     */
    <V> V get(Option<V> theOption);
}
