/*
 * Gathers per-property domain and range statistics into a concurrent RestrictedStatisticsMap keyed
 * by property id, then hands that map out from build. setDomain and setRange each update one entry
 * through a callback, creating it from the supplied factory when needed, so the domain and range
 * figures for a property meet in the same SinglePropertyStatistics. build calls finish on the map
 * before returning it.
 */
package com.selrobex.drasator.index.statistics;

import java.util.Comparator;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Builds the basic statistics for properties.
 */
public class BasePropertyStatisticsBuilder {

    private final RestrictedStatisticsMap<SinglePropertyStatistics> mStatsMap;

    private BasePropertyStatisticsBuilder(Supplier<SinglePropertyStatistics> theGetStatistics) {
        // The map orders entries by getSize and receives 4 × MAX_PROPERTIES and MAX_PROPERTIES as
        // its size arguments.
        mStatsMap = RestrictedStatisticsMap.concurrent(
                theGetStatistics,
                Comparator.comparingLong(SinglePropertyStatistics::getSize),
                4 * MemPropertyStatistics.MAX_PROPERTIES,
                MemPropertyStatistics.MAX_PROPERTIES);
    }

    public static BasePropertyStatisticsBuilder getBasePropertyStatisticsBuilder(byte theChainMarker, byte theObjectMarker) {
        // Each new entry is a SinglePropertyStatistics carrying the two given marker bytes.
        return new BasePropertyStatisticsBuilder(() -> new SinglePropertyStatistics(theChainMarker, theObjectMarker));
    }

    public void setDomain(long theProperty, long theDomain, double theAvgOutDegree) {
        mStatsMap.update(theProperty, s -> {
            s.setDomainSize(theDomain);
            s.setAvgOutDegree(theAvgOutDegree);
        });
    }

    void setRange(long theProperty, long theRange, double theAvgInDegree, double theObjectObjectCardinality, PropertyStatistics.RangeType theRangeType) {
        // Without object counts, a dummy multiset is stored; its count returns the given default
        // when positive, and 0 otherwise.
        setRange(theProperty, theRange, theAvgInDegree, theObjectObjectCardinality, theRangeType, ApproximateLongMultiset.dummy());
    }

    public void setRange(long theProperty, long theRange, double theAvgInDegree, double theObjectObjectCardinality, PropertyStatistics.RangeType theRangeType, ApproximateLongMultiset theObjectCounts) {
        mStatsMap.update(theProperty, s -> {
            s.setRangeSize(theRange);
            s.setAvgInDegree(theAvgInDegree);
            s.setObjectObjectCardinality(theObjectObjectCardinality);
            s.setRangeType(theRangeType);
            s.setObjectCounts(theObjectCounts);
        });
    }

    @VisibleForTesting
    public IndexedStatisticsMap<SinglePropertyStatistics> build() {
        // build returns the same map it finished, not a copy.
        mStatsMap.finish();
        return mStatsMap;
    }

}
