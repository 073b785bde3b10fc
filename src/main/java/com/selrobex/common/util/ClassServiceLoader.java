/*
 * Static facade passing class lookups for a service type to ServiceLoaders; it cannot be
 * instantiated.
 */
package com.selrobex.common.util;

import java.util.List;

/**
 * Finds the implementation classes of a service registered in {@code META-INF/services}, without instantiating them.
 */
public final class ClassServiceLoader {

    private ClassServiceLoader() {
        throw new AssertionError();
    }

    public static <T> List<Class<? extends T>> classesOf(final Class<T> theService) {
        return ServiceLoaders.classesOf(theService);
    }
}
