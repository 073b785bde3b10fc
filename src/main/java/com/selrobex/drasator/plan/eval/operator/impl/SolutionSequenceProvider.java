/*
 * Supplies the factories behind the operators' in-memory structures: solution tables,
 * multi-iteration, ordered, sorted and aggregated sequences, distinct filters, path info maps and
 * long FIFO queues. Each factory gets its variables, solution factory and memory options from the
 * caller. The default methods only fill in missing estimates and forward to the abstract
 * overloads, so an implementation supplies just the abstract methods.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The factory of solution sequence related objects
 */
public interface SolutionSequenceProvider {
    /**
     * Forwards to the estimating overload with -1 as the estimated count.
     */
    default SolutionTable.SolutionTableBuilderFactory getTableFactory(
            final int[] theKeyVars,
            final Set<Integer> theAllVars,
            final SolutionFactory<?> theSolutionFactory,
            final MemoryOptions theOptions) {
        return getTableFactory(theKeyVars, theAllVars, theSolutionFactory, theOptions, -1);
    }

    /**
     * Key variables name the columns the table is keyed on; theAllVars is the full variable set
     * its solutions carry.
     */
    SolutionTable.SolutionTableBuilderFactory getTableFactory(
            final int[] theKeyVars,
            final Set<Integer> theAllVars,
            final SolutionFactory<?> theSolutionFactory,
            final MemoryOptions theOptions,
            final long estimatedCount);

    /**
     * Builds factories for sequences over theVars that, as the type's name says, are meant to be
     * read more than once.
     */
    MultiIterationSolutionSequence.BuilderFactory getSequenceFactory(
            final Set<Integer> theVars,
            final SolutionFactory<?> theSolutionFactory,
            final MemoryOptions theOptions);

    /**
     * Forwards to the overload with an estimated unique key count, passing -1L.
     */
    default AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(
            final int[] theKeyVars,
            final Map<Integer, Aggregate> theAggregates,
            final MappingDictionary theDictionary,
            final SolutionFactory<?> theSolutionFactory,
            final Set<Integer> theArgVars,
            final SortType theSortType,
            final boolean theReIterable,
            final MemoryOptions theOptions) {
        return getAggregatedSequenceFactory(theKeyVars, theAggregates,theDictionary, theSolutionFactory,theArgVars,
                theSortType, theReIterable, theOptions, -1L);
    }

    /**
     * Takes the grouping keys, the aggregate for each output variable, the dictionary, the
     * argument's variables and sort type, and whether the result must be re-iterable.
     */
    AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(
            final int[] theKeyVars,
            final Map<Integer, Aggregate> theAggregates,
            final MappingDictionary theDictionary,
            final SolutionFactory<?> theSolutionFactory,
            final Set<Integer> theArgVars,
            final SortType theSortType,
            final boolean theReIterable,
            final MemoryOptions theOptions,
            final long estimatedUniqueKeysCount);

    /**
     * Drops estimatedValuesCount and forwards only the unique key estimate, so an implementation
     * sees only that estimate unless it overrides this method.
     */
    default AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(
            final int[] theKeyVars,
            final Map<Integer, Aggregate> theAggregates,
            final MappingDictionary theDictionary,
            final SolutionFactory<?> theSolutionFactory,
            final Set<Integer> theArgVars,
            final SortType theSortType,
            final boolean theReIterable,
            final MemoryOptions theOptions,
            final long estimatedUniqueKeysCount,
            final long estimatedValuesCount) {
        return getAggregatedSequenceFactory(theKeyVars, theAggregates,theDictionary, theSolutionFactory,theArgVars,
                theSortType, theReIterable, theOptions, estimatedUniqueKeysCount);
    }

    /**
     * The OrderBy list and the dictionary are both handed over to the factory.
     */
    SolutionSequence.BuilderFactory getOrderBySequenceFactory(
            final List<OrderBy> theOrderBys,
            final SolutionFactory<?> theSolutionFactory,
            final Set<Integer> theVars,
            final MappingDictionary theDictionary,
            final MemoryOptions theOptions);

    /**
     * Takes a single variable as the sort key; the returned factory's builders are SortedBuilder
     * instances.
     */
    SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> getSortedSequenceFactory(
            final int theSortKey,
            final SolutionFactory<?> theSolutionFactory,
            final Set<Integer> theVars,
            final MemoryOptions theOptions);

    /**
     * Forwards to the estimating overload with -1 as the estimated count.
     */
    default DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(
            final Set<Integer> theVars,
            final Set<Integer> theAssuredVars,
            final SolutionFactory<?> theSolutionFactory,
            final MemoryOptions theStandardMemoryOptions) {
        return getDistinctSolutionsFilterFactory(theVars, theAssuredVars, theSolutionFactory, theStandardMemoryOptions, -1);
    }

    /**
     * theAssuredVars is passed as a separate subset of theVars.
     */
    DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(
            final Set<Integer> theVars,
            final Set<Integer> theAssuredVars,
            final SolutionFactory<?> theSolutionFactory,
            final MemoryOptions theMemoryOptions,
            final long estimatedCount);

    /**
     * Filters long values directly rather than whole solutions, with its own count estimate.
     */
    DistinctLongsFilterFactory getDistinctLongsFilterFactory(
            final MemoryOptions theOptions,
            final long estimatedCount);

    /**
     * Unlike most factories here, this one and the FIFO queue factory also take an
     * OperationTracker.
     */
    PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(
    		final Set<Integer> variables,
    		final SolutionFactory<?> solutionFactory,
            final MemoryOptions options,
            final OperationTracker operationTracker);

    /**
     * Returned as a Supplier, so queues are made by calling get on it.
     */
    Supplier<LongFIFOQueue> getLongFIFOQueueFactory(
            final MemoryOptions options,
            final OperationTracker operationTracker);
}
