/*
 * Lets lambdas that do I/O be passed wherever a value is produced on demand.
 */
package com.selrobex.common.io;

import java.io.IOException;

/**
 * A supplier that may fail with an {@link IOException}.
 */
@FunctionalInterface
public interface IoSupplier<T> {

    T get() throws IOException;
}
