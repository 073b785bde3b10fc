/*
 * Declares the reader side of spill files: setInput opens a file, after which reads,
 * checkAvailable and moveForward all work on one position that starts at 0, and close ends the
 * session until the next setInput.
 */
package com.selrobex.memory.file;

import com.selrobex.common.io.ByteReader;

import java.io.File;
import java.io.IOException;

/**
 * A buffered reader of a spill file, reading multi-byte values in the system byte order.
 *
 * @param <I> the type of the underlying input
 */
public interface FileReader<I> extends ByteReader, AutoCloseable {

    /**
     * Opens theInput for reading from its beginning.
     */
    void setInput(File theInput) throws IOException;

    /**
     * @return true while a file is open
     */
    boolean isActive();

    /**
     * @return true if theBytes more bytes can be read from the current position
     */
    boolean checkAvailable(long theBytes);

    /**
     * Skips theBytes bytes.
     */
    void moveForward(long theBytes) throws IOException;

    /**
     * Reads the next long, or fails with an EOFException at the end of the file.
     */
    long readNextLong() throws IOException;

    /**
     * Reads the next int the same way readNextLong reads a long.
     */
    int readNextInt() throws IOException;

    @Override
    void close();
}
