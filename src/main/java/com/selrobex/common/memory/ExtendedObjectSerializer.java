/*
 * A pair of operations that turn objects into bytes on a ByteWriter and back from a ByteReader.
 */
package com.selrobex.common.memory;

import java.io.IOException;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

/**
 * Writes objects to and reads them from byte streams.
 */
public interface ExtendedObjectSerializer<T> {

    T read(ByteReader theReader) throws IOException;

    void write(T theObject, ByteWriter theWriter) throws IOException;
}
