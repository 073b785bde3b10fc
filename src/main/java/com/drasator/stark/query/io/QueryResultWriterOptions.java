/*
 * Holds the option keys that writers read from their Options. Both default to true, so output is
 * indented and XML starts with its declaration unless a caller turns them off.
 */
package com.drasator.stark.query.io;

import com.selrobex.common.base.Option;

/**
 * The options of the {@link QueryResultWriter writers} of query results.
 */
public final class QueryResultWriterOptions {

    /**
     * If {@code true}, the output is indented.
     */
    public static final Option<Boolean> PRETTY_PRINT = Option.create("stark.query.io.pretty_print", true);

    /**
     * If {@code true}, XML output starts with the XML declaration.
     */
    public static final Option<Boolean> INCLUDE_XML_PI = Option.create("stark.query.io.include_xml_pi", true);

    private QueryResultWriterOptions() {
        throw new AssertionError();
    }
}
