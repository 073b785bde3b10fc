package com.drasator.model;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.util.ServiceLoaders;

import java.util.Optional;
import java.util.function.Function;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Utilities for Data Model Writers.
 *
 */
public class DataModelWriters {

    /**
     * The available data model writers.
     */
    public static final ImmutableMap<DataModelFormat, DataModelWriter> WRITERS = ServiceLoaders.instancesOf(DataModelWriter.class)
                                                                                                 .stream()
                                                                                                 .collect(ImmutableCollectors.toMap(DataModelWriter::getFormat, Function.identity()));

    /**
     * Get the appropriate data model writer for the given format.
     *
     * @param format
     *            the desired data model format
     * @return an optional {@link DataModelWriter} if one exists for this format
     */
    public static Optional<DataModelWriter> getWriter(DataModelFormat format) {
        // WRITERS is built once at class load from the writers registered with ServiceLoader,
        // keyed by format. Returns empty when no writer is registered for the format.
        return Optional.ofNullable(WRITERS.get(format));
    }
}
