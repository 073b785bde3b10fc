/*
 * Collects written bytes in a memory array until the total would pass fileThreshold, then copies
 * them into a new temporary file and sends all later writes there. asByteSource reads back what
 * has been written so far, from the array or from the file, flushing pending file writes first.
 * Writes, reset, close and flush are synchronized on the stream, while the ByteSource's methods
 * are not. memory and file are not both set: memory is null once the file exists, and reset
 * deletes the file when it makes a new memory buffer.
 */
package com.selrobex.common.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import shadow.com.google.common.google.common.io.ByteSource;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>
 * An output stream which keeps all of its bytes in memory, up to some configurable maximum, after which it buffers
 * to a temporary file.
 * 
 * Internally, this stream starts out by writing to an in memory ByteArrayOutputStream. If, at any point, the size of
 * all of the buffers being written exceeds a provided value, the streams write to a temporary file instead.
 * <b>Later writes go to that file</b></p>
 */
public final class ByteSourceOutputStream extends OutputStream {
    private final int fileThreshold;

    private final ByteSource source;

    private final boolean deleteOnClose;

    private OutputStream out;
    private MemoryOutput memory;

    private Path file;

    /**
     * Exposes the internal array and count so the byte source can read them without copying;
     * dispose drops the array.
     */
    private static class MemoryOutput extends ByteArrayOutputStream {
        byte[] getBuffer() {
            return buf;
        }

        int getCount() {
            return count;
        }

        public void dispose() {
            this.buf = null;
        }
    }

    public synchronized Path getFile() {
        return file;
    }

    private ByteSourceOutputStream(long fileThreshold, boolean deleteOnClose) {
        // Thresholds beyond int range are clamped, since memory counts are ints.
        this.fileThreshold = Ints.saturatedCast(fileThreshold);
        this.deleteOnClose = deleteOnClose;

        this.memory = new MemoryOutput();
        this.out = memory;

        this.source = new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                if (file != null) {
                    // out is null after close; otherwise flushing first pushes buffered bytes into
                    // the file so reads and size see them.
                    if (out != null) {
                        flush();
                    }

                    return Files.newInputStream(file);
                }

                // The stream reads the live array but only the count bytes present when it was
                // opened.
                return new ByteArrayInputStream(memory.getBuffer(), 0, memory.getCount());
            }

            @Override
            public long size() throws IOException {
                if (file != null) {
                    if (out != null) {
                        flush();
                    }

                    return Files.size(file);
                }

                return memory.getCount();
            }
        };
    }

    public ByteSource asByteSource() throws IOException {
        return source;
    }

    public synchronized void reset() throws IOException {
        try {
            // Closing first releases the temporary file's handle; the finally still resets memory
            // and deletes any file even if close throws.
            if (out != null) {
                out.close();
            }
        }
        finally {
            if (memory == null) {
                memory = new MemoryOutput();
            }
            else {
                memory.reset();
            }

            out = memory;

            if (file != null) {
                deleteFile();
            }
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        update(1);
        out.write(b);
    }

    @Override
    public synchronized void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        update(len);
        out.write(b, off, len);
    }

    @Override
    public synchronized void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }

        // After a spill, memory is null, so close deletes the temporary file; without
        // deleteOnClose the file stays available through getFile.
        if (deleteOnClose) {
            if (memory != null) {
                memory.dispose();
            }
            else {
                deleteFile();
            }
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        out.flush();
    }

    private void deleteFile() throws IOException {
        if (file != null) {
            Path deleteMe = file;

            // file is cleared before the delete, so even if Files.delete throws the stream no
            // longer refers to that file.
            file = null;

            Files.delete(deleteMe);
        }
    }

    private void update(int len) throws IOException {
        // Example: threshold 100, 90 bytes in memory, a 20-byte write gives 110, so the spill
        // happens before the write and those 20 bytes go to the file; a total of exactly 100 stays
        // in memory.
        if (file == null && memory.getCount() + len > fileThreshold) {
            Path temp = Files.createTempFile("ByteSourceOutputStream", null);

            OutputStream transfer = new BufferedOutputStream(Files.newOutputStream(temp));

            // Copies the bytes buffered so far into the file before any further write is sent
            // there.
            transfer.write(memory.getBuffer(), 0, memory.getCount());
            transfer.flush();

            // From now on all writes go to the temporary file
            out = transfer;
            file = temp;
            memory = null;
        }
    }

    /**
     * The two factories differ only in whether close discards the memory array or temporary file.
     */
    public static ByteSourceOutputStream deleteOnClose(long fileThreshold) {
        return new ByteSourceOutputStream(fileThreshold, true);
    }

    public static ByteSourceOutputStream create(long fileThreshold) {
        return new ByteSourceOutputStream(fileThreshold, false);
    }
}
