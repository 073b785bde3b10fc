/*
 * Java face of a native column family. The constructor asks native code once for the database
 * address, name and id and caches them. Later get, put, remove, size and flush calls pass the
 * cached database address together with the column family's native address to a native method. The
 * class also creates batch managers, SST file writers and iterators tied to the same column
 * family. Disposing the wrapper leaves the native handle in place, and isValid returns true.
 */
package com.drasator.starrocks;

import com.selrobex.common.nio.ByteBuffers;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.iterator.DefaultIterator;
import com.drasator.starrocks.iterator.LongKeyIterator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper around a native column family handle. It keeps the address of the column family
 * together with its name and id.
 */
public class NativeKVStore extends ThreadSafeNativeObject implements NativeColumnFamily {

    /**
     * Found from the kernel address at construction and passed first to most native calls.
     */
    protected final long rocksDbAddress;
    protected final String mCfName;
    protected final int mCfId;

    private final long mStarrocksKernelAddress;
    private final NativeDatabase mOwningDb;

    /**
     * @param theNativeAddress          Address of the column family
     * @param theStarrocksKernelAddress Address of the starrocks kernel
     * @param theOwningDb               Database owning this column family
     */
    public NativeKVStore(final long theNativeAddress,
                         final long theStarrocksKernelAddress,
                         final NativeDatabase theOwningDb) {
        super(theNativeAddress);
        // Each native lookup runs once here: the database address comes from the kernel address,
        // while name and id come from the column family address.
        this.rocksDbAddress = getRocksDBAddress(theStarrocksKernelAddress);
        mCfName = getCFName(theNativeAddress);
        mCfId = getCFId(theNativeAddress);
        mOwningDb = theOwningDb;
        this.mStarrocksKernelAddress = theStarrocksKernelAddress;

    }

    private static native long getRocksDBAddress(long theStarrocksKernelAddress);

    private static native String getCFName(long theNativeAddress);

    private static native int getCFId(long theNativeAddress);

    private static native long size(final long theRocksDbAddress,
                                    final long theNativeAddress,
                                    final boolean theEstimated);

    private static native void flush(final long theRocksDbAddress,
                                     final long theNativeAddress);

    /**
     * Like the two-argument newBatch, this fixes the concurrency flag to true; only the
     * three-argument form lets the caller choose.
     */
    public RocksBatchManager newDefaultBatch(boolean theBulkMode) {
        return new RocksBatchManager(-1, this, true, theBulkMode);
    }

    public RocksBatchManager newBatch(int theBatchSize, boolean theBulkMode) {
        return new RocksBatchManager(theBatchSize, this, true, theBulkMode);
    }

    public RocksBatchManager newBatch(int batchSize, boolean isConcurrent, boolean bulkLoad) {
        return new RocksBatchManager(batchSize, this, isConcurrent, bulkLoad);
    }

    public byte[] get(byte[] theKey) {
        // The whole array is the key; its length is passed as the key size.
        return getBA(rocksDbAddress, nativeAddress, theKey, theKey.length);
    }

    public byte[] get(ByteBuffer theByteBuffer) {
        // The buffer's position is passed as the key size: a buffer that just had an 8-byte key
        // written into it and was not flipped has position 8.
        return getBB(rocksDbAddress, nativeAddress, theByteBuffer, theByteBuffer.position());
    }

    public byte[] getBELong(long theKey) {
        // The long goes through Utils.toBigEndian before the native lookup.
        return getLong(rocksDbAddress, nativeAddress, Utils.toBigEndian(theKey));
    }

    public ByteBuffer getBELong(long[] theKeys) {
        // All keys go in one native call, and the returned bytes are wrapped as a BIG_ENDIAN
        // buffer so its getters read big-endian.
        return ByteBuffers.wrap(multiGetLongBE(rocksDbAddress, nativeAddress, theKeys), ByteOrder.BIG_ENDIAN);
    }

    private native byte[] multiGetLongBE(final long theRocksDbAddress,
                                         final long theNativeAddress,
                                         final long[] theKeys);

    private native byte[] getLong(final long theRocksDbAddress,
                                  final long theNativeAddress,
                                  final long theKey);

    private native byte[] getBB(final long theRocksDbAddress,
                                final long theNativeAddress,
                                final ByteBuffer theKey,
                                final int theKeySize);

    private native byte[] getBA(final long theRocksDbAddress,
                                final long theNativeAddress,
                                final byte[] theKey,
                                final int theKeySize);

    /**
     * Sizes are passed as given, not taken from the array lengths as get(byte[]) and remove do.
     */
    public void put(final byte[] theKey,
                    final int theKeySize,
                    final byte[] theValue,
                    final int theValueSize) {
        put(rocksDbAddress,
            nativeAddress,
            theKey,
            theKeySize,
            theValue,
            theValueSize);
    }

    public void remove(byte[] theKey) {
        remove(rocksDbAddress, nativeAddress, theKey, theKey.length);
    }

    public byte[] putIfAbsent(byte[] theKey, int theKeyLen, byte[] theValue, int theValueLen) {
        return putIfAbsent(rocksDbAddress, nativeAddress, theKey, theKeyLen, theValue, theValueLen);
    }

    private native void put(final long theRocksDbAddress,
                            final long theNativeAddress,
                            final byte[] theKey,
                            final int theKeySize,
                            final byte[] theValue,
                            final int theValueSize);

    private native byte[] putIfAbsent(final long theRocksDbAddress,
                                      final long theNativeAddress,
                                      final byte[] theKey,
                                      final int theKeySize,
                                      final byte[] theValue,
                                      final int theValueSize);

    private native void remove(final long theRocksDbAddress,
                               final long theNativeAddress,
                               final byte[] theKey,
                               final int theKeySize);

    public long starrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }

    /**
     * A native IOException reaches the caller. BaseSstFileWriter.commit calls this with its file
     * path after finishing the file.
     */
    public void importFiles(String theFilePath) throws IOException {
        importFiles(nativeAddress, mStarrocksKernelAddress, theFilePath);
    }

    public ValueSstFileWriter newValueSstFileWriter(String theSstFilePath,
                                                    final int theMBufferSize,
                                                    final byte theCompression) {

        // The writer targets this column family through its native address and the kernel address;
        // this store does not keep track of it.
        return new ValueSstFileWriter(theSstFilePath,
                                      nativeAddress,
                                      theMBufferSize,
                                      theCompression,
                                      mStarrocksKernelAddress);
    }

    public DictionarySstFileWriter newDictionarySstFileWriter(String theSstFilePath,
                                                              final int theMBufferSize,
                                                              final byte theCompression) {

        return new DictionarySstFileWriter(theSstFilePath,
                                           nativeAddress,
                                           theMBufferSize,
                                           theCompression,
                                           mStarrocksKernelAddress);
    }

    public NativeDatabase getOwningDatabase() {
        return mOwningDb;
    }

    public DefaultIterator getDefaultIterator() {
        // Both iterators are built from the same database and column family addresses that the
        // other calls here use.
        return new DefaultIterator(dbAddress(), nativeAddress());
    }

    public LongKeyIterator getLongIterator() {
        return new LongKeyIterator(dbAddress(), nativeAddress());
    }

    private native void importFiles(final long theNativeAddress,
                                    final long theStarrocksKernelAddress,
                                    final String theFilePath) throws IOException;

    public void cleanupBlockCache() {
        // Only the column family address is passed here, not the database address.
        cleanupBlockCache0(nativeAddress);
    }

    private native void cleanupBlockCache0(long theNativeAddress);

    /**
     * Get the address of RocksDB
     *
     * @return the address of RocksDB
     */
    @Override
    public long dbAddress() {
        return rocksDbAddress;
    }

    /**
     * @return the name of the column family (not the database)
     */
    @Override
    public String getName() {
        return mCfName;
    }

    /**
     * @return the id of the column family
     */
    @Override
    public int getCFId() {
        return mCfId;
    }

    /**
     * @return the exact number of the keys in the column family
     */
    @Override
    public long size() {
        // One native method serves both counts; the boolean chooses exact (false) or estimated
        // (true).
        return size(rocksDbAddress, nativeAddress, false);
    }

    @Override
    public long estimatedSize() {
        return size(rocksDbAddress, nativeAddress, true);
    }

    @Override
    public void flush() {
        flush(rocksDbAddress, nativeAddress);
    }

    /**
     * Leaves the native column family handle in place when this wrapper is disposed.
     */
    @Override
    public void disposeInternal() {
        //Do nothing. We don't delete the native reference.
    }

    @Override
    public boolean isValid() {
        // Returns true regardless of the native handle's state.
        return true;
    }

}
