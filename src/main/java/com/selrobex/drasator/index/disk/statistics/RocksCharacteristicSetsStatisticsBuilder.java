/*
 * Computes selectivity statistics for an index inside a transaction and then writes them into the
 * database's native statistics stores. The public build starts a transaction when none is active
 * and seeds the statistics from an existing set, or from empty ones if copying fails. It then
 * hands the inherited build a callback set whose finalizer initializes the statistics, persists
 * them, closes the reader and commits. Failures close the reader and roll back, but only a
 * transaction this class began itself. Persistence runs in a fixed order: property statistics
 * first, then the object-store records, and the transaction marker last.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.mvcc.TransactionalIndexConnection;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.ConcurrentCharacteristicSetStatisticsBuilder;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SetStatisticsCallbacks;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.index.statistics.StatisticsBuildCallbacks;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.process.Liveness;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * The builder keeps no per-build state in fields, only the storage kernel, so each build call
 * resolves its own database and transaction id.
 */
public class RocksCharacteristicSetsStatisticsBuilder
extends ConcurrentCharacteristicSetStatisticsBuilder<RocksCharacteristicSets>
    implements SelectivityStatistics.Builder {

  /**
   * Key in the stat-tx store under which the id of the latest persisted build is stored; it shares
   * the value 0 with OBJ_KEY_ID, but the two are written to different stores.
   */
  static final long LAST_TX_KEY_ID = 0L;
  /**
   * Record ids that follow the transaction id in the 16-byte keys of the object statistics store:
   * 0 is the cardinality record, 1 metadata, 2 index size, 3 triple-pattern statistics.
   */
  static final long OBJ_KEY_ID = 0L;
  static final long META_KEY_ID = 1L;
  static final long INDEX_SIZE_KEY_ID = 2L;
  static final long PRECOMPUTED_CONTEXT_KEY_ID = 3L;
  /**
   * Capacity passed to newBatch for both the property and object stores: 1024 * 1024 = 1,048,576.
   */
  private static final int BATCH_SIZE = 1024 * 1024;
  private final NativeStorageKernel mStorageKernel;

  RocksCharacteristicSetsStatisticsBuilder(NativeStorageKernel theStorageKernel) {
    mStorageKernel = theStorageKernel;
  }

  @Override
  public SelectivityStatistics build(TransactionalIndexConnection theConnection, SelectivityStatistics theExisting, Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess, Consumer<Throwable> theOnError, Liveness theAlive, Metadata theOptions) throws IndexException {
    // Remembers whether the caller already had a transaction; only when it did not do this method
    // and its callbacks commit or roll back, so a caller's transaction is left for the caller to
    // end.
    boolean aInTx = theConnection.isInTransaction();
    if (!aInTx) {
      theConnection.begin(theAlive);
    }

    try {
      Txn aTx = theConnection.getTransaction();
      // The begin timestamp becomes the first 8 bytes of every key written by this build and the
      // value stored by writeStatsTx.
      long aTxId = aTx.beginTimestamp();
      String aDbName = theConnection.getIndex().getName();
      NativeDatabase aNativeDatabase = mStorageKernel.getDatabase(aDbName, aTx);
      RocksCharacteristicSets aCharacteristicSets = new RocksCharacteristicSets(aNativeDatabase, aTxId);
      // Seeding from theExisting lets the computation start from previously gathered property,
      // index-size and triple-pattern statistics.
      RocksCharacteristicSetsStatistics<RocksCharacteristicSets> aStats = copyStatistics(theExisting, aCharacteristicSets, aNativeDatabase, aTxId, theOptions);
      IndexReader aReader = theConnection.getReader();
      // Success path of the build: the persisted and reported object is the one returned by
      // initialize(), which need not be the aStats returned to the caller.
      Consumer<SelectivityStatistics> aFinalizer = (theResult) -> {
        LOGGER.debug("Persisting computed statistics");
        boolean aReaderClosed = false;

        try {
          RocksCharacteristicSetsStatistics<RocksCharacteristicSets> aInitialized = aStats.initialize();
          persist(aInitialized, aNativeDatabase, aTxId);
          aReader.close();
          // The flag ensures the catch block closes the reader only if the close above was not
          // reached, so it is closed at most once.
          aReaderClosed = true;
          if (!aInTx) {
            theConnection.commit();
          }

          theOnSuccess.accept(aInitialized);
        } catch (Throwable aFinalizeError) {
          // Close and rollback errors are attached as suppressed to the original failure, so
          // theOnError always receives the first error.
          if (!aReaderClosed) {
            try {
              aReader.close();
            } catch (Throwable aCloseError) {
              aFinalizeError.addSuppressed(aCloseError);
            }
          }
          if (!aInTx) {
            IndexUtils.rollback(theConnection, aFinalizeError::addSuppressed);
          }
          theOnError.accept(aFinalizeError);
        }
      };
      // Failure path reported by the inherited build; it mirrors the finalizer's cleanup without a
      // commit.
      Consumer<Throwable> aOnError = (theError) -> {
        try {
          aReader.close();
        } catch (Throwable aCloseError) {
          theError.addSuppressed(aCloseError);
        }
        if (!aInTx) {
          IndexUtils.rollback(theConnection, theError::addSuppressed);
        }

        theOnError.accept(theError);
      };
      // The inherited build reads through aReader and reports only through these callbacks, which
      // own closing the reader and ending the transaction from here on.
      this.build(aReader, theOptions, this.createCallbacks(aStats,() -> aCharacteristicSets, theOnUpdate, aFinalizer, aOnError), theAlive);
      return aStats;
    } catch (Throwable aError) {
      if (!aInTx) {
        IndexUtils.rollback(theConnection, aError::addSuppressed);
      }
      Throwables.throwIfInstanceOf(aError, IndexException.class);
      throw new IndexException(aError);
    }
  }

  private RocksCharacteristicSetsStatistics<RocksCharacteristicSets> copyStatistics(SelectivityStatistics statistics,
                                                                                    RocksCharacteristicSets characteristicSets,
                                                                                    NativeDatabase database,
                                                                                    long txID, Metadata options) {
    try {
      // Reuses the existing characteristic sets when the old statistics carry them; if they are
      // not RocksCharacteristicSets the cast throws and the catch below starts over from empty
      // statistics.
      RocksCharacteristicSets aInitial = statistics instanceof AbstractCharacteristicSetStatistics ? (RocksCharacteristicSets)(((AbstractCharacteristicSetStatistics)statistics).getCharacteristicSets()) : characteristicSets;
      return new RocksCharacteristicSetsStatistics<>(aInitial, options, statistics.getPropertyStatistics(), statistics.getIndexSizeStatistics(), statistics.getTriplePatternStatistics(), txID, database);
    } catch (Exception aError) {
      LOGGER.warn("Error while copying statistics, rebuilding from scratch", aError);
      return new RocksCharacteristicSetsStatistics<>(characteristicSets, options, PropertyStatistics.empty(), IndexSizeStatistics.empty(), TriplePatternStatistics.empty(), txID, database);
    }
  }

  /**
   * Future-returning form: seeds from SelectivityStatistics.empty(), ignores update events, and
   * completes the future with the initialized statistics or with the failure.
   */
  public Future<SelectivityStatistics> build(TransactionalIndexConnection theConnection, Liveness theCancel, Metadata theOptions) throws IndexException {
    CompletableFuture<SelectivityStatistics> aResult = new CompletableFuture<>();
    this.build(theConnection, SelectivityStatistics.empty(), (theEvent) -> {
    }, aResult::complete, aResult::completeExceptionally, theCancel, theOptions);
    return aResult;
  }

  private StatisticsBuildCallbacks<LeanCharacteristicSet, RocksCharacteristicSets> createCallbacks(RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStatistics, Supplier<RocksCharacteristicSets> theCharacteristicSetFactory, Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess, Consumer<Throwable> theOnError)  {
    return new SetStatisticsCallbacks<>(theStatistics, theCharacteristicSetFactory, theOnUpdate, theOnSuccess, theOnError);
  }

  private void persist(RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats, NativeDatabase theNativeDatabase, long theTxId)
          throws IOException {

    // The characteristic sets are finished before any record is written.
    theStats.getCharacteristicSets().finish();
    persistPropSet(theStats, theNativeDatabase, theTxId);
    persistObjSet(theStats, theNativeDatabase, theTxId);
    // Written last, so if persisting either store throws, no transaction marker is recorded for
    // this build.
    writeStatsTx(theNativeDatabase, theTxId);
  }

  private void persistObjSet(RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats, NativeDatabase theNativeDatabase, long theTxId)
          throws IOException {

    NativeKVStore aNativeKVStore = theNativeDatabase.getObjectStatisticsStore();
    ObjectStatistics aObjectStatistics = ObjectStatistics.empty();
    // One batch serves all four object-store records and is disposed in the finally block even
    // when a write throws.
    RocksBatchManager aRocksBatchManager = aNativeKVStore.newBatch(BATCH_SIZE, false, false);
    try {
      BatchElementWriter aWriter = aRocksBatchManager.getByteWriter();
      // An empty ObjectStatistics is passed in; the cardinality record written is two 0.0 doubles
      // either way.
      persistCardinality(theTxId, aRocksBatchManager, aObjectStatistics, aWriter);
      persistMetaData(theTxId, aRocksBatchManager, aWriter);
      persistBlob(theTxId, aRocksBatchManager, theStats.getIndexSizeStatistics().sizeInBytes(), theStats.getIndexSizeStatistics(), INDEX_SIZE_KEY_ID, aWriter);
      persistBlob(theTxId, aRocksBatchManager, theStats.getTriplePatternStatistics().sizeInBytes(), theStats.getTriplePatternStatistics(), PRECOMPUTED_CONTEXT_KEY_ID, aWriter);
    }finally {
      aRocksBatchManager.dispose();
    }
  }

  private void persistBlob(long theTxId, RocksBatchManager theRocksBatchManager,
                           int theValueSizeInBytes, Persistable thePersistable, long thePrefix,
                           BatchElementWriter theWriter) throws IOException {
    // Flushes whatever earlier records left in the batch before this one is written.
    theRocksBatchManager.write();
    // A zero-size value writes no record at all, so an empty index-size or triple-pattern
    // statistic leaves no key for its prefix.
    if (theValueSizeInBytes == 0){
      return;
    }
    int aKeySizeInBytes = Long.BYTES * 2;
    // True when the 16-byte key and the value fit into the batch buffer; the record is then
    // written in place and flushed immediately.
    if (theWriter.startBufferWriting(aKeySizeInBytes, theValueSizeInBytes)){
          BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
          aKeyWriter.writeLongB(theTxId);
          aKeyWriter.writeLongB(thePrefix);
          ByteWriter aValueWriter = theWriter.startValueWriting();
          thePersistable.write(aValueWriter);
          theWriter.stopBufferWriting();
          theRocksBatchManager.write();
    }else{
      // Fallback when the record does not fit: flush the batch, then build key and value in
      // separate arrays and add them as one entry.
      theRocksBatchManager.write();
      ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(aKeySizeInBytes);
      ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSizeInBytes);
      aKeyByteWriter.writeLongB(theTxId);
      aKeyByteWriter.writeLongB(thePrefix);
      thePersistable.write(aValueByteWriter);
      theRocksBatchManager.add(aKeyByteWriter.asArray(), aKeySizeInBytes, aValueByteWriter.asArray(), theValueSizeInBytes);
    }
  }

  private void persistCardinality(long theTxId, RocksBatchManager theRocksBatchManager,
                                  ObjectStatistics theObjectStatistics, BatchElementWriter theWriter) throws IOException {
    // Key is 16 bytes (tx id, OBJ_KEY_ID) and value is 16 bytes (two doubles); unlike the other
    // records, the in-buffer path does not flush here.
    if (theWriter.startBufferWriting(Long.BYTES * 2, Double.BYTES * 2)){
      BatchByteWriter aKeyWriter
              = theWriter.startKeyWriting();
      aKeyWriter.writeLongB(theTxId);
      aKeyWriter.writeLongB(OBJ_KEY_ID);
      //Serialize value
      BatchByteWriter aValueWriter
              = theWriter.startValueWriting();
      aValueWriter.writeDouble(0.0);
      aValueWriter.writeDouble(0.0);
      theWriter.stopBufferWriting();

    }else {
      // Before the array fallback, the batch is written and the default column family is flushed.
      theRocksBatchManager.write();
      theRocksBatchManager.defaultCF().flush();
     serializeCardinality(theTxId, theRocksBatchManager, theObjectStatistics);

    }
  }

  /**
   * Array form of the cardinality record, with the same key and the same two 0.0 values as the
   * in-buffer path.
   */
  private void serializeCardinality(long theTxId, RocksBatchManager theRocksBatchManager, ObjectStatistics theObjectStatistics) throws IOException {
    int aKeySizeInBytes = Long.BYTES * 2;
    int aValueSizeInBytes = Double.BYTES * 2;
    ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(aKeySizeInBytes);
    ByteArrayWriter aValueByteWriter = new ByteArrayWriter(aValueSizeInBytes);
    aKeyByteWriter.writeLongB(theTxId);
    aKeyByteWriter.writeLongB(OBJ_KEY_ID);
    aValueByteWriter.writeDouble(0.0);
    aValueByteWriter.writeDouble(0.0);
    theRocksBatchManager.add(aKeyByteWriter.asArray(), aKeySizeInBytes, aValueByteWriter.asArray(), aValueSizeInBytes);
  }

  private void persistMetaData(long theTxId, RocksBatchManager theRocksBatchManager, BatchElementWriter theWriter) throws IOException {
      // Pending entries from the cardinality record are flushed first, so the metadata starts with
      // an empty buffer.
      theRocksBatchManager.write();
      // The statistics format version written with every build is 7.
      Metadata aMeta = Metadata.of(
              StatisticsMetadata.VERSION, 7
      );
      int aKeySizeInBytes = Long.BYTES * 2;
      // The value size comes from MetadataIO, so the buffer reserved matches what writeBytes will
      // emit.
      int aValueSizeInBytes = MetadataIO.sizeInBytes(aMeta);

      if (theWriter.startBufferWriting(aKeySizeInBytes, aValueSizeInBytes)){
         writeBufferMetaData(theTxId,  theWriter, aMeta);
         theWriter.stopBufferWriting();
         theRocksBatchManager.write();
      }else {
          theRocksBatchManager.write();
          serializeBufferMetaData(theTxId, theRocksBatchManager, aMeta, aValueSizeInBytes);
      }
  }

  /**
   * Array form of the metadata record, keyed (tx id, META_KEY_ID).
   */
  private void serializeBufferMetaData(long theTxId, RocksBatchManager theRocksBatchManager, Metadata theMeta, int theValueSizeInBytes) throws IOException {
    int aKeySizeInBytes = Long.BYTES * 2;
    ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(aKeySizeInBytes);
    ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSizeInBytes);
    aKeyByteWriter.writeLongB(theTxId);
    aKeyByteWriter.writeLongB(META_KEY_ID);
    MetadataIO.writeBytes(theMeta, aValueByteWriter);
    theRocksBatchManager.add(aKeyByteWriter.asArray(), aKeySizeInBytes, aValueByteWriter.asArray(), theValueSizeInBytes);
  }

  /**
   * The caller must have reserved space with startBufferWriting and must call stopBufferWriting
   * afterwards.
   */
  private void writeBufferMetaData(long theTxId, BatchElementWriter theWriter, Metadata theMeta) throws IOException {
    BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
    aKeyWriter.writeLongB(theTxId);
    aKeyWriter.writeLongB(META_KEY_ID);
    ByteWriter aValueWriter = theWriter.startValueWriting();
    MetadataIO.writeBytes(theMeta, aValueWriter);
  }

  private void persistPropSet(RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats, NativeDatabase theNativeDatabase, long theTxId) {
    NativeKVStore aNativeKVStore = theNativeDatabase.getPropertyStatisticsStore();
    RocksBatchManager aRocksBatchManager = aNativeKVStore.newBatch(BATCH_SIZE, false, false);
    try {
      BatchElementWriter aWriter = aRocksBatchManager.getByteWriter();
      // The forEach lambda cannot throw the checked IOException, so it is passed to
      // Utilities.rethrow.
      theStats.getPropertyStatistics().forEach((theProperty, theStatistics) -> {
        try {
          persistSinglePropSet(theTxId, aRocksBatchManager, aWriter, theProperty, theStatistics);
        } catch (IOException e) {
          Utilities.rethrow(e);
        }
      });
      // Needed because persistSinglePropSet does not flush after its in-buffer path, so the last
      // records would otherwise stay in the buffer.
      aRocksBatchManager.write();
    }finally{
      aRocksBatchManager.dispose();
    }
  }

  /**
   * Each property gets one record keyed (tx id, property key); for example, tx 42 and property 7
   * give the key 42 followed by 7, with the statistics as the value.
   */
  private void persistSinglePropSet(long theTxId, RocksBatchManager theRocksBatchManager, BatchElementWriter theWriter, long thePropertyKey, SinglePropertyStatistics theStatistics)
          throws IOException {
    int aKeySizeInBytes = 2 * Long.BYTES;
    int aValueSizeInBytes = theStatistics.sizeInBytes();
    if (theWriter.startBufferWriting(aKeySizeInBytes, aValueSizeInBytes)){
      BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
      aKeyWriter.writeLongB(theTxId);
      aKeyWriter.writeLongB(thePropertyKey);
      ByteWriter aValueWriter = theWriter.startValueWriting();
      theStatistics.write(aValueWriter);
      theWriter.stopBufferWriting();
    }else {
      // Flushes the buffered records before adding the oversized one through arrays.
      theRocksBatchManager.write();
      appendRecord(theStatistics, theTxId, thePropertyKey, aValueSizeInBytes, theRocksBatchManager);
    }

  }

  /**
   * Array path for one property record; the value array is sized from sizeInBytes() computed by
   * the caller, so write must emit exactly that many bytes.
   */
  private void appendRecord(SinglePropertyStatistics theStatistics, long theTxId, long theKey, int theValueSize, RocksBatchManager theRocksBatchManager)
          throws IOException {
    int aKeySize = 2 * Long.BYTES;
    ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(aKeySize);
    ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSize);
    aKeyByteWriter.writeLongB(theTxId);
    aKeyByteWriter.writeLongB(theKey);
    theStatistics.write(aValueByteWriter);

    theRocksBatchManager.add(aKeyByteWriter.asArray(), aKeySize, aValueByteWriter.asArray(), theValueSize);
  }

  /**
   * Encodes a long into a fresh 8-byte array through ByteOrderUtil with its flag set to true;
   * writeStatsTx uses it for both keys and values.
   */
  private byte[] getLongAsArray(long theValue) {
    byte[] aKey = new byte[Long.BYTES];
    ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, theValue, true);
    return aKey;
  }

  /**
   * Writes two entries to the stat-tx store: LAST_TX_KEY_ID maps to this build's id, and the id
   * maps to itself. For tx 42 that is 0 to 42 and 42 to 42.
   */
  private void writeStatsTx(NativeDatabase theNativeDatabase, long mTxId) {
    byte[] aKey = getLongAsArray(LAST_TX_KEY_ID);
    byte[] aTxArray = getLongAsArray(mTxId);
    NativeKVStore aTxNativeStore = theNativeDatabase.getStatTxSet();
    // Put again on every build, so this fixed key holds the id of the most recent persisted build.
    aTxNativeStore.put(aKey, aKey.length, aTxArray, aTxArray.length);
    // One entry per build id.
    aTxNativeStore.put(aTxArray, aTxArray.length, aTxArray, aTxArray.length);
  }

}
