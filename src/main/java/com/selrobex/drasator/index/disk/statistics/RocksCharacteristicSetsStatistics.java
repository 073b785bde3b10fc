/*
 * Characteristic-set statistics for the native database that also record their transaction in the
 * database's statistic vacuuming manager. The constructor installs the supplied sets and the
 * property, size and triple-pattern statistics, then adds the transaction id to the manager's
 * active list. `dispose` removes that id and, when other ids are still listed, submits a vacuuming
 * worker on the daemon executor. The nested factory hands out loaders and builders that share one
 * storage kernel.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.Flushable;
import java.util.List;

import shadow.com.google.inject.google.inject.Inject;

/**
 * Characteristic set statistics for the RocksDB based index.
 */
public class RocksCharacteristicSetsStatistics<T extends CharacteristicSets<LeanCharacteristicSet>>
        extends AbstractCharacteristicSetStatistics<LeanCharacteristicSet, T> implements Flushable {

    private final long mTxId;
    private final NativeDatabase mNativeDatabase;

    private final StatisticVacuumingManager mStatisticVacuumingManager;


    RocksCharacteristicSetsStatistics(T theDiskCharSets,
                                      Metadata theOptions,
                                      PropertyStatistics thePropStats,
                                      IndexSizeStatistics theSizeStatistics,
                                      TriplePatternStatistics theTPStatistics,
                                      long theTxId,
                                      NativeDatabase theNativeDatabase) {
        super(theOptions);
        mTxId = theTxId;
        setCharacteristicSets(theDiskCharSets);
        setPropertyStatistics(thePropStats);
        setIndexSizeStatistics(theSizeStatistics);
        setTriplePatternStatistics(theTPStatistics);
        mNativeDatabase = theNativeDatabase;

        mStatisticVacuumingManager = theNativeDatabase.getStatisticVacuumingManager();
        // Registration made here is undone only in `dispose`, so each instance must be disposed to
        // leave the active list.
        mStatisticVacuumingManager.getActiveTransactions().add(theTxId);
    }

    @Override
    public RocksCharacteristicSetsStatistics<T> initialize() {
        AbstractCharacteristicSetStatistics<?, ?> initd = super.initialize();
        // Confirms, when assertions are enabled, that the base initialization returned this same
        // object, which makes the narrowed return type correct.
        assert initd == this;
        return this;
    }

    public static class Factory implements SelectivityStatistics.Factory {

        private final NativeStorageKernel mStorageKernel;

        @Inject
        public Factory(NativeStorageKernel theStorageKernel) {
            mStorageKernel = theStorageKernel;
        }

        @Override
        public RocksCharacteristicSetsStatisticsLoader loader() {
            return new RocksCharacteristicSetsStatisticsLoader(mStorageKernel);
        }

        @Override
        public RocksCharacteristicSetsStatisticsBuilder builder() {
            return new RocksCharacteristicSetsStatisticsBuilder(mStorageKernel);
        }
    }


    @Override
    public void flush() {

    }

    @Override
    public void dispose() {
        try {
            super.dispose();
        }
        finally {
            // Runs in `finally`, so the transaction is deregistered even if the base `dispose`
            // throws.
            handleStatisticsDispose();
        }
    }

    private void handleStatisticsDispose() {
        List<Long> aArray = mStatisticVacuumingManager.getActiveTransactions();

        // `mTxId` is boxed to a Long, so this calls `remove(Object)` and removes the first
        // matching id rather than removing by index.
        aArray.remove(mTxId);

        // Vacuuming is submitted only while other transaction ids remain in the active list.
        if (aArray.size() > 0) {
            mStatisticVacuumingManager.submitVacuuming(DaemonExecutor.get(),
                                                       new StatisticVacuumingWorker(mNativeDatabase));
        }
    }

    /**
     * These setters only delegate to the base class; the constructor uses them to install the
     * supplied statistics.
     */
    @Override
    protected void setTriplePatternStatistics(TriplePatternStatistics theTriplePatternStatistics) {
        super.setTriplePatternStatistics(theTriplePatternStatistics);
    }

    @Override
    protected void setIndexSizeStatistics(IndexSizeStatistics theSizeStatistics) {
        super.setIndexSizeStatistics(theSizeStatistics);
    }

    @Override
    public void setCharacteristicSets(T theSets) {
        super.setCharacteristicSets(theSets);
    }

    @Override
    protected void setPropertyStatistics(PropertyStatistics theStats) {
        super.setPropertyStatistics(theStats);
    }
}
