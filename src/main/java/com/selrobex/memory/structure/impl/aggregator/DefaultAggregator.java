/*
 * Builds on BaseConventionalAggregator, which does the grouping itself; this class sizes the
 * partitions and keeps a secondary policy. Each public constructor funnels into the
 * package-private one. That constructor computes the partition count from the memory context, the
 * expected keys and an average key size, then calls the base constructor. getTapeIterator(boolean)
 * returns the same iterator whatever its flag.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.util.Utilities;

/**
 * The aggregator of byte elements: it groups them by the key its comparator reads, in memory up
 * to its budget and in a spill file beyond it, and gives them back key by key.
 */
public final class DefaultAggregator extends BaseConventionalAggregator {

    /**
     * Bytes a key takes on average, for sizing the partitions.
     */
    private static final int ESTIMATED_KEY_SIZE = 48;

    /**
     * Null until setSecondaryAggregationPolicy is called.
     */
    private AggregationPolicy mSecondaryAggregationPolicy;

    public DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator, OperationTracker theOperationTracker) {
        // Passes Utilities.DUMMY_INDEX as both estimates, leaving the sizing to how HashTableUtil
        // treats that value.
        this(theSpillingBufferSize, theMemoryContext, theDefaultComparator, Utilities.DUMMY_INDEX, Utilities.DUMMY_INDEX, theOperationTracker);
    }

    /**
     * @param theEstimatedKeysCount   the keys expected, for sizing the partitions; not positive for the default
     * @param theEstimatedValuesCount the elements expected
     */
    public DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator, int theEstimatedKeysCount,
                             int theEstimatedValuesCount, OperationTracker theOperationTracker) {
        // theEstimatedValuesCount is not passed on, so only the key estimate affects sizing, and
        // the collection factory is left null.
        this(theSpillingBufferSize, theMemoryContext, theDefaultComparator, null, theEstimatedKeysCount, theOperationTracker);
    }

    /**
     * Package-private so code in this package can supply a collection factory, which the public
     * constructors leave null.
     */
    DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator, CollectionFactory<Aggregator> theCollectionFactory,
                      int theEstimatedKeysCount, OperationTracker theOperationTracker) {
        // The partition count is fixed here, before the base class exists, from the memory
        // context, the key estimate and ESTIMATED_KEY_SIZE; the aggregator cannot resize its
        // partitions later through this class.
        super(theSpillingBufferSize, theMemoryContext, HashTableUtil.calculatePartitionCount(theMemoryContext, theEstimatedKeysCount, ESTIMATED_KEY_SIZE),
              theDefaultComparator, theCollectionFactory, theOperationTracker);
    }

    /**
     * Keeps the policy of a second aggregation over the groups; the groups are given as they are.
     */
    public void setSecondaryAggregationPolicy(AggregationPolicy thePolicy) {
        // Replaces any earlier policy; null is accepted and stored as is.
        mSecondaryAggregationPolicy = thePolicy;
    }

    public AggregationPolicy getSecondaryAggregationPolicy() {
        return mSecondaryAggregationPolicy;
    }

    /**
     * @param theReuse whether the elements are read again later; they are kept either way until
     *                 the aggregator is reset or disposed
     * @return the iterator over the elements, key by key, restarted
     */
    public ConventionalHashTableTapeIterator getTapeIterator(boolean theReuse) {
        // Delegates to getTapeIterator(), which restarts on each call, so reading the groups twice
        // needs no flag.
        return getTapeIterator();
    }
}
