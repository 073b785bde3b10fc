package com.selrobex.common.base;

/**
 * An object that can make a copy of itself.
 */
public interface Copyable<T> {

    /**
     * Returns a copy of this object, independent of it for any state that can change.
     */
    T copy();
}
