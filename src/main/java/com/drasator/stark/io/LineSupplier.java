/*
 * Reads a line based document on one background thread and hands its lines to any number of
 * consumers through a bounded queue of batches. start and stop count the users: the first start
 * launches the thread and the last stop interrupts it. The thread fills batches of mBatchSize
 * lines and counts the raw input bytes on the way. It ends the queue with the shared END mark,
 * which nextBatch puts back so that every consumer sees it. A read failure is stored and rethrown
 * to each consumer that reaches the end.
 */
package com.drasator.stark.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the lines of a line based document (N-Triples, N-Quads) in a thread of its own and hands them out
 * in batches, so that several parsers can share the document. Each parser calls {@link #start()} before
 * taking batches and {@link #stop()} after; the reading thread runs from the first start to the last stop.
 */
public class LineSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LineSupplier.class);

    /**
     * Compared by identity; the reading thread only ever queues non-empty batches, so a real batch
     * is never taken for it.
     */
    private static final List<String> END = Collections.emptyList();

    private final InputSupplier mInput;

    private final FileFormat.Compression mCompression;

    private final BlockingQueue<List<String>> mQueue;

    /**
     * Counted below the decompression, so it measures compressed bytes, which can be set against
     * the file size to show progress.
     */
    private final AtomicLong mBytesRead = new AtomicLong();

    private final AtomicInteger mUsers = new AtomicInteger();

    /**
     * Volatile and read for every line, so a change made while reading applies from the next size
     * check.
     */
    private volatile int mBatchSize = 1000;

    private volatile Thread mThread;

    private volatile IOException mFailure;

    private interface InputSupplier {
        InputStream open() throws IOException;
    }

    public LineSupplier(@Nonnull final InputStream theStream, @Nonnull final FileFormat.Compression theCompression, final int theQueueSize) {
        this(() -> theStream, theCompression, theQueueSize);
    }

    public LineSupplier(@Nonnull final Path theFile, @Nonnull final FileFormat.Compression theCompression, final int theQueueSize) {
        // The file is opened in the reading thread, so a missing file shows up through nextBatch
        // as an UncheckedIOException, not here.
        this(() -> Files.newInputStream(theFile), theCompression, theQueueSize);
    }

    private LineSupplier(final InputSupplier theInput, final FileFormat.Compression theCompression, final int theQueueSize) {
        mInput = theInput;
        mCompression = theCompression;
        // ArrayBlockingQueue rejects a capacity below 1, so 0 or a negative size becomes 1; the
        // capacity bounds how many batches wait in memory.
        mQueue = new ArrayBlockingQueue<>(Math.max(1, theQueueSize));
    }

    /**
     * The number of lines in a batch.
     */
    public void setBatchSize(final int theBatchSize) {
        mBatchSize = Math.max(1, theBatchSize);
    }

    /**
     * The number of bytes read so far from the (compressed) input.
     */
    public long bytesRead() {
        return mBytesRead.get();
    }

    /**
     * Starts the reading thread, if this is the first user.
     */
    public synchronized void start() {
        mUsers.incrementAndGet();
        if (mThread == null) {
            mThread = new Thread(this::read, "line-supplier");
            // A daemon thread does not keep the JVM alive if the consumers end without calling
            // stop.
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    /**
     * Stops the reading thread, if this is the last user.
     */
    public synchronized void stop() {
        if (mUsers.decrementAndGet() == 0 && mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * The next batch of lines, or null when there are no more lines.
     *
     * @throws UncheckedIOException if reading failed
     */
    public List<String> nextBatch() throws InterruptedException {
        final List<String> aBatch = mQueue.take();
        if (aBatch == END) {
            // leave the end mark for the other users
            mQueue.put(END);
            // mFailure is written before the end mark is queued, so a consumer that sees the mark
            // also sees the failure.
            if (mFailure != null) {
                throw new UncheckedIOException(mFailure);
            }
            return null;
        }
        return aBatch;
    }

    private void read() {
        try (InputStream aRaw = mInput.open();
             InputStream aCounting = new java.io.FilterInputStream(aRaw) {
                 @Override
                 public int read() throws IOException {
                     final int c = super.read();
                     if (c != -1) {
                         mBytesRead.incrementAndGet();
                     }
                     return c;
                 }

                 @Override
                 public int read(final byte[] theBuffer, final int theOffset, final int theLength) throws IOException {
                     // FilterInputStream.read(byte[]) goes through this overload, so the two read
                     // methods together count every byte; the -1 at the end is not added.
                     final int n = super.read(theBuffer, theOffset, theLength);
                     if (n > 0) {
                         mBytesRead.addAndGet(n);
                     }
                     return n;
                 }
             };
             BufferedReader aReader = new BufferedReader(new InputStreamReader(mCompression.decompress(aCounting), StandardCharsets.UTF_8), 1 << 16)) {
            List<String> aBatch = new ArrayList<>(mBatchSize);
            String aLine;
            while ((aLine = aReader.readLine()) != null) {
                aBatch.add(aLine);
                // With a batch size of 1000, 2500 lines give batches of 1000, 1000 and 500, then
                // the end mark.
                if (aBatch.size() >= mBatchSize) {
                    mQueue.put(aBatch);
                    aBatch = new ArrayList<>(mBatchSize);
                }
            }
            if (!aBatch.isEmpty()) {
                mQueue.put(aBatch);
            }
        }
        catch (IOException e) {
            LOGGER.debug("Reading lines failed", e);
            mFailure = e;
        }
        catch (InterruptedException e) {
            // With the interrupt status restored, the put in the finally block throws at once and
            // falls through to offer, which never blocks.
            Thread.currentThread().interrupt();
        }
        finally {
            // the end mark waits for room in the queue, unless the reading is stopped
            try {
                mQueue.put(END);
            }
            catch (InterruptedException e) {
                mQueue.offer(END);
                Thread.currentThread().interrupt();
            }
        }
    }
}
