/*
 * Loads the persisted selectivity statistics of one index inside a transaction on the given
 * connection. The current statistics tx id is read from the database's statistics tx set, and
 * older statistics are vacuumed relative to that id. The stored format version is then checked in
 * the object statistics store. When the version matches, doLoad reads property, index-size and
 * triple-pattern statistics stored for that tx id and wraps them, with the characteristic sets, in
 * RocksCharacteristicSetsStatistics. When the version does not match, or reading fails, the
 * statistics are rebuilt only if the REBUILD_ON_LOADING_ERROR option is set. Any uncaught failure
 * rolls the transaction back and yields empty statistics.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.common.base.Options;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.mvcc.MvccIndex;
import com.selrobex.drasator.index.mvcc.MvccIndexConnection;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.ContextStatistics;
import com.selrobex.drasator.index.statistics.IndexBasedContextStatistics;
import com.selrobex.drasator.index.statistics.IndexBasedTriplePatternStatistics;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.MemPropertyStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedContextStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedIndexSizeStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedTriplePatternStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.process.Liveness;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.readers.PropertyStatsBufferedReader;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Characteristic sets loader that reads data stored in {@link RocksCharacteristicSetsStatistics}.
 */
public final class RocksCharacteristicSetsStatisticsLoader implements SelectivityStatistics.Loader {
    private static final Logger LOGGER = LoggerFactory.getLogger(RocksCharacteristicSetsStatisticsLoader.class);

    /**
     * Used to look up the native database by index name and transaction, and handed to the
     * statistics factory when rebuilding.
     */
    private final NativeStorageKernel mStorageKernel;

    RocksCharacteristicSetsStatisticsLoader(NativeStorageKernel theStorageKernel) {
        mStorageKernel = theStorageKernel;
    }

    /**
     * The loader holds no resources of its own, so there is nothing to release here, and the
     * shared storage kernel is left open.
     */
    @Override
    public void close() {

    }

    /**
     * Only a stored version of exactly 7 counts as compatible. Missing metadata bytes parse as
     * empty metadata, which has no version, so they count as incompatible. A parse IOException is
     * logged and also treated as incompatible rather than thrown.
     */
    private boolean incompatibleFormat(NativeDatabase theNativeDatabase) {
        final byte[] aValue = getMetaData(theNativeDatabase);
        try {
            final Metadata aMeta = aValue == null ? Metadata.empty() : MetadataIO.readBytes(new ByteArrayReader(aValue));
            return !aMeta.contains(StatisticsMetadata.VERSION) || aMeta.get(StatisticsMetadata.VERSION) != 7;
        } catch (IOException theE) {
            LOGGER.error("Exception reading statistics metadata", theE);
            return true;
        }
    }

    /**
     * Returns the metadata or null if the meta isn't available.
     */
    private byte[] getMetaData(NativeDatabase theNativeDatabase) {
        // getTxId yields 0 when the tx set has no entry, so that case still looks up metadata
        // under tx id 0.
        final long aTxId = getTxId(theNativeDatabase);
        if (aTxId < 0) return null;

        return getValue(theNativeDatabase.getObjectStatisticsStore(), aTxId, 1);
    }

    /**
     * Begins the transaction before the database is looked up, and commits only after loading or
     * rebuilding has finished. If vacuuming fails, the failure is logged and loading goes on. When
     * the format is incompatible and the rebuild option is off, the result stays empty.
     */
    @Override
    public SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions, Options theLoadOptions, Liveness theAlive) {
        final String aName = ((MvccIndex)theConnection.getIndex()).getName();
        SelectivityStatistics aResult = SelectivityStatistics.empty();
        try {
            theConnection.begin(theAlive);
            final NativeDatabase aDatabase = mStorageKernel.getDatabase(aName, theConnection.getTransaction());
            assert aDatabase != null : "Database " + aName + " not found when loading statistics (tx id = " + theConnection.getTransaction() +")";

            try {
                vacuumStatistics(aDatabase);
            } catch (Exception e) {
                LOGGER.warn("Error vacuuming statistics for {}", aName, e);
            }

            final boolean aRebuildOnErr = theLoadOptions.is(SelectivityStatisticsOptions.REBUILD_ON_LOADING_ERROR);
            if (incompatibleFormat(aDatabase)) {
                if (aRebuildOnErr) {
                    aResult = rebuild(theConnection, theIndexOptions, theAlive);
                } else {
                    LOGGER.warn("Failed to load statistics for {} due to missing metadata and the rebuild-on-error option is disabled", aName);
                }
            } else {
                // The reader is closed by try-with-resources before commit. If doLoad throws, the
                // loader falls back to a rebuild only when the option is set; otherwise the empty
                // result is kept.
                try (IndexReader aReader = theConnection.getReader()) {
                    aResult = doLoad(aDatabase, aReader, getTxId(aDatabase), theIndexOptions);
                } catch (Exception e) {
                    LOGGER.warn("Error loading statistics for {}, rebuild enabled: {}", aName, aRebuildOnErr, e);
                    if (aRebuildOnErr)
                        aResult = rebuild(theConnection, theIndexOptions, theAlive);
                }
            }

            theConnection.commit();
            return aResult;
        } catch (Throwable t) {
            // Errors raised by the rollback are attached as suppressed to the original throwable,
            // so the logged error carries both.
            IndexUtils.rollback(theConnection, t::addSuppressed);
            LOGGER.error("Error loading and re-building statistics for {}", aName, t);
            return SelectivityStatistics.empty();
        }
    }

    /**
     * Builds fresh statistics through the factory, using the same connection, liveness and index
     * options. Runs within the transaction that load has already begun.
     */
    private SelectivityStatistics rebuild(MvccIndexConnection<?> theConnection, Metadata theOptions, Liveness theAlive) throws Exception {
        return new RocksCharacteristicSetsStatistics.Factory(mStorageKernel)
                .builder()
                .build(theConnection, theAlive, theOptions)
                .get();
    }

    /**
     * The tx set keys its entry under an 8-byte encoding of 0, and the value holds the last
     * statistics tx id. If the entry is absent, the method returns 0.
     */
    private long getTxId(NativeDatabase theNativeDatabase) {
        final byte[] aKey = new byte[Long.BYTES];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, 0, true);

        final byte[] aLastTxId = theNativeDatabase.getStatTxSet().get(aKey);
        if (aLastTxId == null) {
            return 0;
        }

        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
    }

    /**
     * Uses the same 0 key as getTxId. Vacuuming runs only when a statistics tx id is recorded, and
     * it is passed that id.
     */
    private void vacuumStatistics(NativeDatabase theNativeDatabase) {
        final byte[] aKey = new byte[Long.BYTES];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, 0, true);

        final NativeKVStore aStatsTxStore = theNativeDatabase.getStatTxSet();
        assert aStatsTxStore != null : "Missing tx store for statistics";

        final byte[] aLastTxId = aStatsTxStore.get(aKey);
        if (aLastTxId != null) {
            final long aTxId = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
            theNativeDatabase.getStatisticVacuumingManager().vacuum(aTxId);
        }
    }


    /**
     * Builds a 16-byte key from the tx id followed by a prefix that selects the record kind. For
     * example, tx 5 with prefix 2 is the encoding of 5 followed by that of 2. The prefixes used
     * here are 0, 1 (metadata), 2 (index sizes) and 3 (triple patterns).
     */
    private static byte[] getValue(NativeKVStore theNativeKVStore, long theTxId, long thePrefix) {
        final byte[] aKey = new byte[2 * Long.BYTES];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, theTxId, true);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, Long.BYTES, thePrefix, true);
        return theNativeKVStore.get(aKey);
    }

    /**
     * Every record is read under the same tx id, so the parts come from one statistics snapshot.
     */
    private SelectivityStatistics doLoad(NativeDatabase theNativeDatabase, IndexReader theReader, long theTxId, Metadata theOptions) throws IOException {
        final RocksCharacteristicSets aDiskCharSets = new RocksCharacteristicSets(theNativeDatabase, theTxId);
        final NativeKVStore aNativeKVStore = theNativeDatabase.getObjectStatisticsStore();

        final byte[] aValue = getValue(aNativeKVStore, theTxId, 0);
        ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);

        final PropertyStatistics aPropStats = createPropertyStatistics(theNativeDatabase, theTxId);
        final IndexSizeStatistics aSizeStatistics = new PrecomputedIndexSizeStatistics();
        // Context statistics are index-based when the reader offers the C order, and precomputed
        // otherwise.
        final ContextStatistics aContextStats = theReader.getOrders().contains(IndexOrder.C) ? new IndexBasedContextStatistics() : new PrecomputedContextStatistics();

        // Triple pattern statistics are index-based when some non-ternary, non-context order
        // exists; otherwise precomputed ones are used, and these depend on the context statistics
        // chosen above.
        final TriplePatternStatistics aTPStatistics =  countIndexesAvailable(theReader)
                                                       ? new IndexBasedTriplePatternStatistics()
                                                       : new PrecomputedTriplePatternStatistics(aContextStats);

        final byte[] aIndexSizeSet = getValue(aNativeKVStore, theTxId, 2);
        final byte[] aTriplePatternSet = getValue(aNativeKVStore, theTxId, 3);

        // A missing record leaves the freshly constructed size or triple-pattern statistics unread
        // instead of failing the load.
        if (aIndexSizeSet != null) {
            aSizeStatistics.read(new ByteArrayReader(aIndexSizeSet));
        }

        if (aTriplePatternSet != null) {
            aTPStatistics.read(new ByteArrayReader(aTriplePatternSet));
        }

        final AbstractCharacteristicSetStatistics<?, ?> aStatistics =
                new com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics<>(
                        aDiskCharSets.start(),
                        theOptions,
                        aPropStats,
                        aSizeStatistics,
                        aTPStatistics,
                        theTxId,
                        theNativeDatabase);
        // The tx id and database are passed so the statistics can resolve further data for the
        // same snapshot; the initialized instance is what load returns.
        return aStatistics.initialize();
    }

    /**
     * True if any order is neither ternary nor a context order; the loader treats this as a sign
     * that count indexes are present.
     */
    private boolean countIndexesAvailable(IndexReader theIndexReader) {
        return theIndexReader.getOrders().stream().anyMatch(o -> !o.isTernary() && !o.isContext());
    }

    /**
     * The buffered reader is disposed in finally, even when reading a property fails.
     */
    private PropertyStatistics createPropertyStatistics(NativeDatabase theNativeDatabase, long theTxId) {
        final NativeKVStore aNativeKVStore = theNativeDatabase.getPropertyStatisticsStore();

        final PropertyStatsBufferedReader aReader =
                new PropertyStatsBufferedReader(theTxId, theNativeDatabase, aNativeKVStore);
        try {
            return createPropertyStatistics(aReader);
        } finally {
            aReader.dispose();
        }
    }

    /**
     * Walks the reader until next() returns false and builds one SinglePropertyStatistics per
     * entry, keyed by property id. A repeated id overwrites the earlier entry. An IOException is
     * rethrown via Utilities.rethrow, which aborts the whole load; load then catches it.
     */
    private PropertyStatistics createPropertyStatistics(PropertyStatsBufferedReader theReader) {
        final LongObjectMap<SinglePropertyStatistics> theStatisticsMap = new LongObjectHashMap<>();

        while (theReader.next()) {
            final SinglePropertyStatistics aPropertyStatistics = new SinglePropertyStatistics();
            try {
                aPropertyStatistics.read(theReader.value());
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            theStatisticsMap.put(theReader.propertyId(), aPropertyStatistics);
        }

        return new MemPropertyStatistics(theStatisticsMap);
    }
}
