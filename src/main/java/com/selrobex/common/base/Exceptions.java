/*
 * Lets checked exceptions be thrown from code that cannot declare them: the cast to E in
 * sneakyThrow is erased at runtime, so the original throwable propagates unchanged and
 * rethrowChecked never returns normally.
 */
package com.selrobex.common.base;

/**
 * Utilities for exceptions.
 */
public final class Exceptions {

    private Exceptions() {
        throw new AssertionError();
    }

    /**
     * Throws the given exception, checked or not, without declaring it; the declared return type only lets callers
     * write {@code throw Exceptions.rethrowChecked(e)}.
     */
    public static RuntimeException rethrowChecked(final Throwable theThrowable) {
        throw Exceptions.<RuntimeException>sneakyThrow(theThrowable);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(final Throwable theThrowable) throws E {
        throw (E) theThrowable;
    }
}
