/*
 * Writes serialized index metadata to a file, opening a fresh stream from the supplier on each
 * flush and closing it right after, so no stream is held between writes.
 */
package com.selrobex.drasator.index.io;

import com.selrobex.common.io.mem.MemoryByteWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Simple implementation of the writer based on file output stream.
 */
public class FOSIndexMetadataWriter extends AbstractIndexMetadataWriter {

    private final Supplier<OutputStream> mStream;

    public static FOSIndexMetadataWriter create(Path theFile) {
        return new FOSIndexMetadataWriter(() -> {
            try {
                return Files.newOutputStream(theFile);
            } catch (IOException e) {
                // Open failures become unchecked because a Supplier cannot throw IOException.
                throw new IllegalStateException("I/O error while opening " + theFile.toAbsolutePath(), e);
            }
        });
    }

    FOSIndexMetadataWriter(Supplier<OutputStream> theStream) {
        super();

        mStream = theStream;
    }

    @Override
    protected void flush(MemoryByteWriter theWriter) throws IOException {
        try (OutputStream aStream = mStream.get()) {
            // Only bytes up to the writer's position are written; Ints.checkedCast throws if that
            // position exceeds the int range.
            aStream.write(theWriter.getArray(), 0, Ints.checkedCast(theWriter.getPosition()));
        }
    }

    /**
     * Nothing to release here, since flush closes its own stream.
     */
    @Override
    public void close() throws IOException {
    }
}
