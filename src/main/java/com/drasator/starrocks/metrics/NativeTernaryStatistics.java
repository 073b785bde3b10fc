/*
 * Maps level numbers to each level's file count, live data size and entry count. The map is built
 * once through Builder into an immutable map, and lookups of absent levels return a shared
 * all-zero record.
 */
package com.drasator.starrocks.metrics;

import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public final class NativeTernaryStatistics {
    private final Map<Integer, LevelMetaData> mMetaData;

    public static final class LevelMetaData {
        public final int level;
        public final long fileCount;
        public final long liveDataSize;
        public final long numEntries;

        public LevelMetaData(int theLevel, long theFileCount, long theLiveDataSize, long theNumEntries) {
            level = theLevel;
            fileCount = theFileCount;
            liveDataSize = theLiveDataSize;
            numEntries = theNumEntries;
        }
    }
    private static final LevelMetaData EMPTY = new LevelMetaData(0, 0, 0 , 0);

    private NativeTernaryStatistics(ImmutableMap<Integer, LevelMetaData> metadata) {
        mMetaData = metadata;
    }

    public LevelMetaData level(int level) {
        // An absent level yields EMPTY, whose level field is 0 regardless of the level requested.
        return mMetaData.getOrDefault(level, EMPTY);
    }

    public static class Builder {
        private final ImmutableMap.Builder<Integer, LevelMetaData> mMetaData = new ImmutableMap.Builder<>();

        /**
         * Duplicate levels are not rejected here; Guava's ImmutableMap.Builder fails in build()
         * instead.
         */
        public Builder put(Integer level, LevelMetaData data) {
            mMetaData.put(level, data);
            return this;
        }
        public NativeTernaryStatistics build() {
            return new NativeTernaryStatistics(mMetaData.build());
        }
    }
}
