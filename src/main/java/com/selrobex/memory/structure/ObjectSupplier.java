/*
 * Lets code that takes a Supplier receive a value set later; each get returns whatever set stored
 * last.
 */
package com.selrobex.memory.structure;

import java.util.function.Supplier;

/**
 * A settable holder: supplies whatever object was set last, null before.
 *
 * @param <T> the object type
 */
public final class ObjectSupplier<T> implements Supplier<T> {

    private T mObject;

    public void set(T theObject) {
        mObject = theObject;
    }

    @Override
    public T get() {
        return mObject;
    }
}
