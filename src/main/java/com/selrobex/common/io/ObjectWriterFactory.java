/*
 * Yields an ObjectWriter that puts its objects onto the given ByteWriter.
 */
package com.selrobex.common.io;

/**
 * Creates the {@link ObjectWriter object writers} writing to byte writers.
 */
public interface ObjectWriterFactory<T> {

    ObjectWriter<T> writer(ByteWriter theWriter);
}
