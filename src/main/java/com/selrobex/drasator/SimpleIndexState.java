/*
 * Holds a mapping dictionary, the current selectivity statistics and a future for the next
 * statistics, returning each exactly as given to the constructor. All three fields are final and
 * set once.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;

import java.util.concurrent.Future;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

public class SimpleIndexState implements IndexState {

    private final MappingDictionary mDict;

    private final SelectivityStatistics mStats;

    private final Future<SelectivityStatistics> mNextStats;

    public SimpleIndexState(MappingDictionary theDict, SelectivityStatistics theStats, Future<SelectivityStatistics> theNextStats) {
        mDict = theDict;
        mStats = theStats;
        mNextStats = theNextStats;
    }

    @Override
    public MappingDictionary getMappings() {
        return mDict;
    }

    @Override
    public SelectivityStatistics getStatistics() {
        return mStats;
    }

    @VisibleForTesting
    @Override
    public Future<SelectivityStatistics> getFutureStatistics() {
        // The future is handed out without waiting on it; whether to block for the next statistics
        // is left to the caller.
        return mNextStats;
    }
}
