/*
 * Creates builders for grouped aggregate tables. Each builder buckets solutions by the group-by
 * variables and accumulates the configured aggregates per bucket. The constructor wraps each
 * aggregate with distinct handling for the sort type, initializes it and stores it against its
 * output variable. The factory keeps that one map and gives it to every builder it creates. On
 * build, a builder returns a lazy table that finalizes aggregates as rows are read and closes
 * every aggregate in the map when the table is closed.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.MemoryDistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Map;

public class AggregatedSolutionLookupTableBuilderFactory extends LinkedSolutionLookupTable.AbstractLinkedSolutionBuilderFactory<AggregateSolutionTable.AggregateSolutionTableBuilder> {

    /**
     * Keys are the wrapped aggregate instances and values are the variable ids their results bind
     * to, which reverses the constructor's variable-to-aggregate map.
     */
    private final ObjectIntMap<Aggregate> mAggregates;
    private final MappingDictionary mDictionary;
    private final SolutionFactory<?> mSolutionFactory;

    public AggregatedSolutionLookupTableBuilderFactory(final int[] theGroupByAttributes,
                                                       final Map<Integer, Aggregate> theAggregates,
                                                       final MappingDictionary theDictionary,
                                                       final SolutionFactory<?> theSolutionFactory,
                                                       final SortType theSortType,
                                                       final long theEstimatedUniqueKeysCount) {
        // The estimated unique-key count is narrowed to int before it is handed to the parent
        // factory together with the group-by attributes.
        super(theGroupByAttributes, (int) theEstimatedUniqueKeysCount);
        mAggregates = initAggregates(theAggregates, theSortType);
        mDictionary = theDictionary;
        mSolutionFactory = theSolutionFactory;
    }

    private ObjectIntMap<Aggregate> initAggregates(final Map<Integer, Aggregate> theAggregates, final SortType theSortType) {
        final ObjectIntMap<Aggregate> aAggregates = new ObjectIntScatterMap<>(theAggregates.size());
        theAggregates.forEach((theVar, theAgg) -> {
            // The aggregate returned by Aggregates.withDistinct is the one that is initialized and
            // stored; the caller's original instance is not kept.
            Aggregate aAgg = Aggregates.withDistinct(theAgg, theSortType, LongSetFilter.factory(), new MemoryDistinctSolutionsFilterFactory());
            aAgg.initialize();
            aAggregates.put(aAgg, theVar);
        });
        return aAggregates;
    }

    @Override
    public AggregatedBuilder get(final OperationTracker theTracker) {
        // The tracker is not used. Every builder gets the parent's mKey attributes and this same
        // aggregate map, so builders from one factory share aggregate instances.
        return new AggregatedBuilder(mKey, mAggregates);
    }

    /**
     * An empty group-by list uses SolutionIndexers.noKeys() instead of an indexer over zero
     * attributes.
     */
    private static SolutionIndexer getIndexer(final int[] theGroupByVars) {
        if (theGroupByVars.length == 0) {
            return SolutionIndexers.noKeys();
        }
        return SolutionIndexers.of(theGroupByVars);
    }

    public class AggregatedBuilder extends LinkedSolutionLookupTable.LinkedSolutionTableBuilder<Solution>
            implements AggregateSolutionTable.AggregateSolutionTableBuilder, AggregatedSolutionSequence.AggregatedBuilder {

        AggregatedBuilder(final int[] theGroupByAttributes, final ObjectIntMap<Aggregate> theAggregates) {
            // The inserter takes the outer factory's dictionary and solution factory, so all
            // builders insert with the same mapping and solution creation.
            super(getIndexer(theGroupByAttributes), SolutionInserters.aggregate(theGroupByAttributes, theAggregates, mDictionary, mSolutionFactory));
        }

        @Override
        public AggregateSolutionTable build() throws OperatorException {
            // The close hook closes every aggregate key in the factory-owned map. Those are the
            // same instances for every builder obtained from this factory.
            return AggregateSolutionTable.lazy(super.build(), mDictionary, () -> mAggregates.keys().forEach((ObjectProcedure<Aggregate>) Aggregate::close));
        }
    }

}
