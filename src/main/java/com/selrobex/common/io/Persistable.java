/*
 * Pairs writing an object's state to a ByteWriter with reading that state back from a ByteReader.
 */
package com.selrobex.common.io;

import java.io.IOException;

/**
 * An object that writes its state to bytes and reads it back.
 */
public interface Persistable {

    void write(ByteWriter theWriter) throws IOException;

    void read(ByteReader theReader) throws IOException;

    /**
     * Returns an estimate of the number of bytes this object takes in memory.
     */
    default int sizeInBytes() {
        // By default no size is estimated; implementations override this to report one.
        return 0;
    }
}
