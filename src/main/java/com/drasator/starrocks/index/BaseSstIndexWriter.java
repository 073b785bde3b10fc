/*
 * Buffers fixed-size index elements in a 1 MB direct memory buffer, passes each full buffer to a
 * native SST file writer, and imports finished SST files into a native key-value store. In add(),
 * the subclass write() encodes each value, and the subclass flushBuffer() empties the buffer
 * whenever fewer than mElementSize bytes remain. Once mTotalCount reaches mSstChunkSize, the
 * current file is closed, imported and deleted, and a new one is opened. finish() and
 * importFiles() close out the last chunk, and dispose() releases the buffer, writer handle, file
 * and store. Apart from the volatile flags and the once-only dispose guard, the state is
 * unsynchronized.
 */
package com.drasator.starrocks.index;

import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.NativeKVStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A abstract base class for writing blocks to SST files.
 * This handles the common use-cases and extra logic,
 * which is useful in SST-based indices, such as Unary, Binary, and Ternary.
 *
 * @param <T> the type of value to be written to the index.
 */
abstract class BaseSstIndexWriter<T> implements SstIndexWriter<T> {

    /**
     * Staging capacity in bytes. With an element size of 32, for example, 1048576 / 32 = 32768
     * elements fit before add() forces a flush.
     */
    public static final int BUFFER_SIZE = 1024 * 1024; // 1 MB
    protected final long mIndexNativeAddress;
    protected final int mElementSize;
    /**
     * Number of elements currently held in the buffer. reset() sets it back to zero after each
     * flush, and flush() does nothing while it is zero.
     */
    protected int mCount;
    /**
     * Number of elements written to the current SST file since it was opened. add() compares it
     * with mSstChunkSize, and importChunk() sets it back to zero.
     */
    protected long mTotalCount;
    /**
     * Begin timestamp of the transaction, taken once at construction and passed with every buffer
     * flush.
     */
    private final long mTxId;
    private final SSTMemoryBuffer mMemoryBuffer;
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);
    private final long mCfId;
    private final NativeDatabase mNativeDatabase;
    private final long mSstChunkSize;
    private final String mSstDirectory;
    private final NativeKVStore mNativeKVStore;
    /**
     * True while the current SST file holds data that has not been imported. When it is false,
     * finish() and importFiles() skip the native finish and the import.
     */
    private volatile boolean isWritten;
    /**
     * isFinished and isCommitted make finish() and importFiles() run their work at most once each.
     */
    private volatile boolean isFinished;
    private volatile boolean isCommitted;
    private long mSstFileWriterHandle;
    private String mSstFile;

    /**
     * Subclass hooks prefix() and getCfHandler() are called here, before any subclass field
     * initializer runs, so they must not depend on subclass fields.
     */
    BaseSstIndexWriter(String theSstDirectory,
                       long theIndexNativeAddress,
                       int theElementSize,
                       Txn theTxn,
                       NativeDatabase theNativeDatabase,
                       long theSstChunkSize) throws IOException {
        mSstDirectory = theSstDirectory;
        mElementSize = theElementSize;
        mSstChunkSize = theSstChunkSize;
        mTxId = theTxn.beginTimestamp();
        mMemoryBuffer = SSTMemoryBuffer.create(BUFFER_SIZE);
        mNativeDatabase = theNativeDatabase;
        mSstFile = createSstFile(theSstDirectory);
        mIndexNativeAddress = theIndexNativeAddress;
        mCfId = getCfHandler(theIndexNativeAddress);
        mSstFileWriterHandle = createSstFileWriter(mSstFile,
                mCfId,
                theNativeDatabase.getCompression(),
                theNativeDatabase.getStarrocksKernelAddress());
        mNativeKVStore = new NativeKVStore(mCfId, theNativeDatabase.getStarrocksKernelAddress(), theNativeDatabase);
    }

    private String createSstFile(String theSstDirectory) throws IOException {
        // Prefix, nanosecond time, index address and thread id are combined so that writers
        // sharing a directory get distinct paths. Any existing file at that path is removed first.
        final File aFile = new File(theSstDirectory,
                prefix() + "_index_sst_file_" +
                        System.nanoTime() + "_" + mIndexNativeAddress +
                        "_" + Thread.currentThread().getId() + ".sst");

        Files.deleteIfExists(aFile.toPath());
        return aFile.getAbsolutePath();
    }

    protected abstract String prefix();

    /**
     * @return the number of bytes available for writing into the buffer.
     */
    public int available() {
        return mMemoryBuffer.available();
    }

    protected native void flush(long theSstFileWriterHandle, long theIndexNativeAddress);

    @Override
    public void finish() {
        if (isFinished) {
            return;
        }
        if (isWritten) {
            flush();
            finish0(mSstFileWriterHandle);
        }
        isFinished = true;
    }

    private native void finish0(long theSstFileWriterHandle);

    protected abstract long getCfHandler(long theIndexNativeAddress);

    private native void disposeSstFileWriterHandle(long theSstFileWriterHandle);

    private native long createSstFileWriter(String theSstFile,
                                            long theCfId,
                                            byte theCompression,
                                            long theKernelAddress);

    @Override
    public void add(T theValue) {
        // The flush comes before write() so the buffer never needs more than mElementSize bytes it
        // lacks.
        if (available() < mElementSize) {
            flush();
        }

        write(theValue);

        mCount++;
        mTotalCount++;
        isWritten = true;
        // if we've exceeded the max allowable chunk size, import the chunk
        if (mTotalCount >= mSstChunkSize) {
            try {
                importChunk();
            } catch (IOException theE) {
                // add() declares no checked exceptions, so the IOException from the import is
                // rethrown unchecked.
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * The steps run in a fixed order: drain the buffer, finish the file so it is complete on disk,
     * import it, release the writer handle, delete the file, then open a new file and writer.
     * Importing before finish0 would import an incomplete file.
     */
    private void importChunk() throws IOException {
        flush();
        finish0(mSstFileWriterHandle);
        mNativeKVStore.importFiles(mSstFile);
        disposeSstFileWriterHandle(mSstFileWriterHandle);
        // delete old sst file and create a new one
        deleteSstFile();
        mSstFile = createSstFile(mSstDirectory);
        mSstFileWriterHandle = createSstFileWriter(mSstFile,
                mCfId,
                mNativeDatabase.getCompression(),
                mNativeDatabase.getStarrocksKernelAddress());

        mTotalCount = 0;
        // The new file is empty, so a later finish() or importFiles() does not finish or import it
        // unless more elements are added.
        isWritten = false;
    }

    protected abstract void write(T theValue);

    // flushes the elements written to the writer
    @Override
    public void flush() {
        // no need to flush empty elements.
        if (mCount > 0) {
            flushBuffer(mMemoryBuffer, mSstFileWriterHandle, mTxId, mCount);
            // Clearing the buffer and mCount here lets the next element start at the buffer's
            // beginning.
            reset();
        }
    }

    protected abstract void flushBuffer(SSTMemoryBuffer theBuffer,
                                        long theSstFileWriterHandle,
                                        long theTxId,
                                        int theCount);

    /**
     * Helper for subclass write() implementations; the long is appended at the buffer's current
     * position.
     */
    protected void putLong(long theLongValue) {
        mMemoryBuffer.putLong(theLongValue);
    }

    private void reset() {
        mCount = 0;
        mMemoryBuffer.reset();
    }

    /**
     * Imports the contents of the SST files added.
     */
    @Override
    public void importFiles() {
        if (!isCommitted) {
            // finish() runs first so the last buffered elements reach the file and the file is
            // closed before it is imported.
            finish();
            try {
                // checks if we have to import the data
                if (isWritten) {
                    mNativeKVStore.importFiles(mSstFile);
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            isCommitted = true;
        }
    }

    /**
     * Releases the resources held by this writer.
     */
    @Override
    public void dispose() {
        // compareAndSet lets only the first caller, on any thread, release the resources. Later
        // calls do nothing.
        if (mDisposed.compareAndSet(false, true)) {
            mMemoryBuffer.dispose();
            disposeSstFileWriterHandle(mSstFileWriterHandle);
            deleteSstFile();
            mNativeKVStore.dispose();
        }
    }

    private void deleteSstFile() {
        try {
            // A file that is already gone is not an error. Other I/O failures surface as
            // UncheckedIOException.
            Files.deleteIfExists(Paths.get(mSstFile));
        } catch (IOException theE) {
            throw new UncheckedIOException(theE);
        }
    }
}
