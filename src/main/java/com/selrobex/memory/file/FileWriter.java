/*
 * Declares the writer side of spill files: setOutput starts a file, the write methods together
 * with writeBlob and writeByteReader add bytes to a buffer, flush pushes them out, and close or
 * dispose end the file.
 */
package com.selrobex.memory.file;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.MemoryAccessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A buffered writer of a spill file. Multi-byte values are written in the system byte order, the
 * order of the memory blocks, so blocks written raw and values written one by one read back alike.
 *
 * @param <O> the type of the underlying output
 */
public interface FileWriter<O> extends ByteWriter, AutoCloseable {

    /**
     * Starts writing theOutput from its beginning.
     */
    void setOutput(File theOutput) throws FileNotFoundException;

    /**
     * Writes theLength bytes of the memory at theOffset.
     */
    void writeBlob(MemoryAccessor theMemory, long theOffset, long theLength);

    /**
     * Writes the reader's bytes from its current position to its end.
     */
    void writeByteReader(ByteReader theReader);

    void truncate(long theActualSize);

    /**
     * Sends the buffered bytes on to the output.
     */
    void flush() throws IOException;

    @Override
    void close();

    /**
     * Closes the writer; it is not used afterwards.
     */
    void dispose();
}
