package com.selrobex.drasator.index.statistics;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-property statistics with chain and join estimates built on them.
 */
public interface PropertyStatistics extends Iterable<Map.Entry<Long, SinglePropertyStatistics>>, AutoCloseable {

    /**
     * Get the statistics for a property.
     *
     * @param property id of a property
     * @return characteristic for the $property
     */
    SinglePropertyStatistics forProperty(long property);

    /**
     * @return average property in degree
     */
    double getAvgInDegree();

    /**
     * @return average property out degree
     */
    double getAvgOutDegree();


    /**
     * Estimates number of distinct subjects that pairs with $theProperty
     * @param theProperty property to estimate the incoming chains for
     * @return estimated number of distinct subjects for the give $theProperty
     */
    double getLeftChainsCount(final long theProperty);

    /**
     * Estimates number of distinct objects for triples with $theProperty
     * @param theProperty property to estimate the chains for
     * @return estimated number of distinct objects for the give $theProperty
     */
    double getRightChainsCount(final long theProperty);

    /**
     * Get the sum of all left-right join cardinalities
     */
    long getObjectJoinCardinalitySum();

    /**
     * Initialize the structures for holding the statistics
     *
     * @return this after initialization
     */
    PropertyStatistics initialize();

    /**
     * Enumerate over the statistics map
     *
     * @param theConsumer
     */
    void forEach(LongStatisticsConsumer<SinglePropertyStatistics> theConsumer);

    /**
     * @return the number of properties for which the statistics is stored
     */
    int size();

    /**
     * Estimates cardinality of join
     * <code>?x $leftProperty $argumentProperty. [?x $rightProperty $disjoinedObject]?</code>
     *
     * @param leftProperty
     * @param rightProperty
     * @param disjoinedObject
     * @return the estimated number of solutions for provided arguments
     */
    default double countCompositions(long leftProperty, long rightProperty, long disjoinedObject) {
        final SinglePropertyStatistics leftStatistics = forProperty(leftProperty);
        final SinglePropertyStatistics rightStatistics = forProperty(rightProperty);
        final ChainStatistics chainStatistics = leftStatistics.getChainStatistics();

        // Marker 2 means no chain statistics. The estimate is then left size times right average
        // out-degree, e.g. 100 * 2 = 200. With a bound object it is the larger of that scaled by
        // the object's share of the right property (200 * 5 / 50 = 20) and object count times left
        // average in-degree.
        if (chainStatistics.getMarker() == 2) {
            final double baseChains = leftStatistics.getSize() * rightStatistics.getAverageOutDegree();
            return disjoinedObject == 0? baseChains :
                    Math.max(baseChains * selectivityOf(disjoinedObject, rightProperty),
                             rightStatistics.getObjectCount(disjoinedObject) * leftStatistics.getAverageInDegree());
        }

        // Object 0 with fallback -1 asks for the unbound chain count.
        final long unboundEstimation = chainStatistics.countCompositions(rightProperty, 0, -1);
        if (disjoinedObject == 0) {
            return unboundEstimation;
        }

        // The larger of the in-degree based and the selectivity based guess.
        final double defaultEstimation = Math.max(leftStatistics.getAverageInDegree() * forProperty(rightProperty).getObjectCount(disjoinedObject),
                                                  unboundEstimation * selectivityOf(disjoinedObject, rightProperty));

        // Only resource-ranged right properties consult the chain end sketch, and only when
        // frequent. All other ranges use the default.
        if (rightStatistics.getRangeType() == RangeType.RESOURCE) {
            return isFrequent(chainStatistics, rightProperty) ?
                    chainStatistics.countCompositions(rightProperty, disjoinedObject, (long) defaultEstimation) :
                    defaultEstimation;
        } else {
            return defaultEstimation;
        }
    }

    /**
     * Provides the selectivity of the $disjoinedObject
     *
     * @param disjoinedObject representation of the concrete resource
     * @param property {@link PropertyStatistics} to extract the information about the object
     * @return normalized to the property statistics (see {@link SinglePropertyStatistics#getObjectCount(long)}) selectivity of object
     * in a range $\elem [0;1]$
     */
    default double selectivityOf(long disjoinedObject, long property) {
        // 0 stands for an unbound object, which has no selectivity.
        assert disjoinedObject != 0;

        final SinglePropertyStatistics stats = this.forProperty(property);
        // Guards the division below for properties with no statements.
        if (stats.getSize() == 0) {
            return 0.0;
        }

        // multiply by 1.0 to force a floating point division
        return 1.0 * stats.getObjectCount(disjoinedObject) / stats.getSize();
    }

    /**
     * A right property is considered frequent when its composition count exceeds 0.9 of the average
     * composition count over all composing properties of the chain.
     *
     * @param chainStatistics chains statistics to extract the information about the left chains' composition properties
     * @param right a composing property right predicate of the chain
     * @return true iff the right predicate is a frequent property
     */
    default boolean isFrequent(ChainStatistics chainStatistics, long right) {
        // E.g. 1000 chains over 4 composing properties average 250, so a count above 225 is
        // frequent. With no composing properties the threshold is infinite or NaN, so the result
        // is false.
        return chainStatistics.countCompositions(right, 0, -1) > 0.9 * chainStatistics.getChainsCardinality() / chainStatistics.getComposingProperties().length;
    }

    /**
     * Decide if the $predicate is frequent withing the signature of the $starSet
     *
     * @param starSet under consideration
     * @param predicate to check for
     * @return true iff a predicate is a frequent one
     */
    default boolean isFrequent(CharacteristicSet starSet, long predicate) {
        // Same 0.9 of average rule per signature property. An empty signature again yields false.
        return starSet.propertyCount(predicate) > 0.9 * starSet.statements() / starSet.signature().size();
    }

    /**
     * @return an empty instance, used to represent undefined statistics
     */
    static PropertyStatistics empty() {
        // Every method yields zero or nothing. forProperty returns a new instance on each call.
        return new PropertyStatistics() {
            @Override
            public SinglePropertyStatistics forProperty(final long theProperty) {
                return new SinglePropertyStatistics();
            }

            @Override
            public void forEach(final LongStatisticsConsumer<SinglePropertyStatistics> theConsumer) {
            }

            @Override
            public int size() {
                return 0;
            }

            @Override
            public Iterator<Map.Entry<Long, SinglePropertyStatistics>> iterator() {
                return Collections.emptyIterator();
            }

            @Override
            public double getAvgInDegree() {
                return 0;
            }

            @Override
            public double getAvgOutDegree() {
                return 0;
            }

            @Override
            public double getLeftChainsCount(final long theProperty) {
                return 0;
            }

            @Override
            public double getRightChainsCount(final long theProperty) {
                return 0;
            }

            @Override
            public long getObjectJoinCardinalitySum() {
                return 0;
            }

            @Override
            public PropertyStatistics initialize() {
                return this;
            }

            @Override
            public void close() {
            }

        };
    }

    enum RangeType {
        MIXED, RESOURCE, LITERAL, STRING, NUMBER, DATE;

        /**
         * Only MIXED and RESOURCE round-trip. STRING, NUMBER and DATE are written as 2 and read
         * back as LITERAL.
         */
        public static RangeType of(short value) {
            switch(value) {
                case 0: return MIXED;
                case 1: return RESOURCE;
                default: return LITERAL;
            }
        }

        public static short to(RangeType value) {
            switch (value) {
                case MIXED: return 0;
                case RESOURCE: return 1;
                default: return 2;
            }
        }
    }

}
