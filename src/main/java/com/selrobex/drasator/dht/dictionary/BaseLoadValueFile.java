/*
 * Loads dictionary values in bulk by writing them into RocksDB SST files and committing those
 * files into the backing store. Each writing thread gets its own SST writer, keyed by thread id,
 * so concurrent writeNext calls never share a writer. A writer that grows past the configured
 * threshold is committed at once and replaced. persist commits every writer still open, and close
 * runs persist and then disposes what is left; reading values is not supported.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Exceptions;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.ValueSstFileWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for each of the rocksdb-based bulk load implementations
 */
public abstract class BaseLoadValueFile extends BaseRocksValueFile {
  /**
   * Buffer size given to each SST writer: 1 << 20 bytes.
   */
  private static final int M_BUFFER_SIZE = 1 << 20;

  /**
   * Shared by all threads so every writer gets its own file name: sst_file0.sst, sst_file1.sst and
   * so on.
   */
  private final AtomicInteger mCounter = new AtomicInteger(0);
  /**
   * Cleared by every writeNext so that a later persist commits again; compareAndSet lets only one
   * of several concurrent persist calls do the work.
   */
  private final AtomicBoolean isPersisted = new AtomicBoolean(false);
  private final ConcurrentMap<Long, ValueSstFileWriter> mWritersMap = new ConcurrentHashMap<>();
  /**
   * Writers not yet committed, walked by persist and close; iteration runs over a snapshot, so
   * removing entries inside the loop is allowed.
   */
  private final CopyOnWriteArrayList<ValueSstFileWriter> mWritersList = new CopyOnWriteArrayList<>();
  private final long mFileSizeThreshold;
  private final Path mRootDir;


  protected BaseLoadValueFile(final MappingDictionary theDictionary, final NativeKVStore theValueStore,
                              final Metadata theOptions, final Path theRootDir) throws IOException {
    super(theDictionary, theValueStore, theOptions, theRootDir, true);
    mRootDir = theRootDir;
    mFileSizeThreshold = theOptions.get(IndexOptions.BULK_LOAD_VALUE_SIZE_THRESHOLD);
  }

  /**
   * Removing the writer from the map means the next writeNext on that thread builds a new writer
   * instead of reusing a committed one.
   */
  public void persist() throws IOException {
    if (isPersisted.compareAndSet(false, true)) {
      for (ValueSstFileWriter aWriter : mWritersList) {
        aWriter.finish();
        aWriter.commit(mBackingStore);
        mWritersMap.values().remove(aWriter);
        mWritersList.remove(aWriter);
        aWriter.dispose();
      }
    }
  }

  @Override
  public void close() throws IOException {
    // The finally block disposes and forgets leftover writers even if persist threw partway
    // through.
    try {
      persist();
    } finally {
      mWritersList.forEach(ValueSstFileWriter::dispose);
      mWritersMap.clear();
      mWritersList.clear();
    }
  }

  /**
   * Writes next value bytes into the file.
   * @param theBytes value bytes
   * @param theNextId the value id
   */
  protected final void writeNext(final ByteOutput theBytes, long theNextId) {
    final ValueSstFileWriter aSstFileWriter = getSstFileWriter();
    aSstFileWriter.add(theNextId, theBytes.data, theBytes.length);
    mSize.increment();
    isPersisted.set(false);
  }

  /**
   * The bulk-load file is write-only: contains, read and iterator all throw.
   */
  @Override
  public boolean contains(long theOffset, final ByteOutput theBytes) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Value read(long theOffset) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public CloseableIterator<ObjectLongCursor<Value>> iterator() {
    throw new UnsupportedOperationException();
  }

  private ValueSstFileWriter getSstFileWriter() {
    // A thread's first call gets a new numbered path under the root directory, deletes any old
    // file there and registers the writer in mWritersList so persist will commit it.
    final ValueSstFileWriter aValueSstFileWriter = mWritersMap.computeIfAbsent(Thread.currentThread().getId(), (theS) -> {
      final Path aSstFilePath = mRootDir.resolve("sst_file" + mCounter.getAndIncrement() + ".sst");
      try {
        Files.deleteIfExists(aSstFilePath);
      } catch (IOException theE) {
        // The lambda cannot throw IOException, so the checked exception is passed out through this
        // helper.
        throw Exceptions.rethrowChecked(theE);
      }
      final ValueSstFileWriter aSstFileWriter = mBackingStore.newValueSstFileWriter(aSstFilePath.toAbsolutePath().toString(), M_BUFFER_SIZE, mRocksDBCompression);
      mWritersList.add(aSstFileWriter);
      return aSstFileWriter;
    });
    // The size check runs before the next value is added, so a file can pass the threshold by the
    // data added since the last check; e.g. a writer one byte over is committed here and the value
    // goes to a new file.
    if (aValueSstFileWriter.getBytesWritten() > mFileSizeThreshold){
      mWritersMap.remove(Thread.currentThread().getId(), aValueSstFileWriter);
      mWritersList.remove(aValueSstFileWriter);
      aValueSstFileWriter.finish();
      aValueSstFileWriter.commit(mBackingStore);
      // The thread's entry is gone, so this call builds a new writer through computeIfAbsent.
      return getSstFileWriter(); // return the function call to create a new instance for writer
    }
    return aValueSstFileWriter;
  }


}
