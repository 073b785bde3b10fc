/*
 * Holds the state shared by the RocksDB-backed value files: value encoding settings, a compression
 * code, a value count and a file-backed timestamp generator. The constructor builds ValueIO from
 * the options, opens the generator on "dictionary_sequence" under the root directory, and seeds
 * the count from the stored CF_SIZE option or else from the generator's last timestamp. Subclasses
 * supply persist and iterator; length and usedLength report -1.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.impl.oracle.FileBlockTimestampGenerator;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.rocks.RocksHashDictionary;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.LongAdder;

/**
 * Base class for each of the rocksdb-based implementations
 */
public abstract class BaseRocksValueFile implements ValueFile{

  ValueIO mValueIO;
  /**
   * Compression code from the options; BaseLoadValueFile passes it to each SST writer.
   */
  final byte mRocksDBCompression;
  protected final MappingDictionary mDictionary;
  /**
   * A LongAdder because subclasses may increment it from many writing threads at once.
   */
  protected final LongAdder mSize = new LongAdder();
  final NativeKVStore mBackingStore;
  private final Path mSequenceFile;
  final TimestampGenerator mTimestampGenerator;
  /**
   * Read once at class load; literal type compression is on unless the system property is set to
   * false.
   */
  private static final boolean COMPRESS_LITERAL_TYPES = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.dht.dictionary.compress.literal", true);
  /**
   * Block size passed to FileBlockTimestampGenerator: 1 << 16.
   */
  private static final int BLOCK_SIZE = 1 << 16;

  BaseRocksValueFile(final MappingDictionary theDictionary, final NativeKVStore theBackingStore,
                     final Metadata options, final Path theRootDir, final boolean isBulkLoad) throws IOException {
    mDictionary = theDictionary;
    mBackingStore = theBackingStore;

    final boolean aCompressURIs = options.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
    final int aCompressLiteralThreshold = options.get(DiskOptions.DICT_COMPRESS_LITERAL);

    mValueIO = new ValueIO(aCompressURIs, COMPRESS_LITERAL_TYPES, aCompressLiteralThreshold, options.get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler(), options.is(DatabaseOptions.EDGE_PROPERTIES));
    // Must be assigned before the next line, which reads mSequenceFile through
    // createTimestampGenerator.
    mSequenceFile = theRootDir.resolve("dictionary_sequence");
    // For bulk loads the sequence file is deleted first, so the sequence restarts; 256 is passed
    // as the generator's minimum value.
    mTimestampGenerator = createTimestampGenerator(isBulkLoad, 256);

    // A stored CF_SIZE wins; otherwise the last generated timestamp stands in as the count, e.g. a
    // last timestamp of 1000 gives an estimated size of 1000.
    if (options.contains(RocksHashDictionary.CF_SIZE)) {
      final long aCfSize = options.get(RocksHashDictionary.CF_SIZE);
      mSize.add(aCfSize);
    } else  {
      final long aCount = mTimestampGenerator.lastGeneratedTimestamp();
      mSize.add(aCount);
    }
    mRocksDBCompression = options.get(IndexOptions.COMPRESSION).value();
  }

  protected TimestampGenerator createTimestampGenerator(final boolean isDeleteFirst, long theMinValue) throws IOException {
    return createTimestampGenerator(isDeleteFirst, mSequenceFile, theMinValue);
  }

  /**
   * Returns a new timestamp generator that uses a file to ensure
   * that timestamps will be unique even in case of technical failures.
   */
  public static TimestampGenerator createTimestampGenerator(final boolean isDeleteFirst,
                                                            final Path theSequenceFile, long theMinValue) throws IOException {
    if (isDeleteFirst) {
      Files.deleteIfExists(theSequenceFile);
    }
    final TimestampGenerator aTimestampGenerator = new FileBlockTimestampGenerator(theSequenceFile, BLOCK_SIZE, theMinValue);
    // A negative last timestamp means none has been issued yet, so one is drawn at once.
    if (aTimestampGenerator.lastGeneratedTimestamp() < 0) {
      aTimestampGenerator.nextTimestamp();
    }
    return aTimestampGenerator;
  }

  @Override
  public ValueIO io() {
    return mValueIO;
  }

  @Override
  public long estimatedSize() {
    return mSize.longValue();
  }

  @Override
  public long length() {
    // No single flat file backs these stores, so no length is reported.
    return -1;
  }

  @Override
  public long usedLength() {
    return -1;
  }


  @Override
  public abstract void persist() throws IOException;

  /**
   * Subclasses holding open resources override this.
   */
  @Override
  public void close() throws IOException {
    // do nothing
  }

  @Override
  public abstract CloseableIterator<ObjectLongCursor<Value>> iterator();


}
