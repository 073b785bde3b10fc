/*
 * Builds the two kinds of SolutionSequenceProvider that query operators use to get their tables,
 * sequences, aggregations, sorts, distinct filters, path maps and long queues. heap(...) returns
 * an anonymous provider backed by linked, array and set structures on the Java heap; when its flag
 * is set, table, sequence, order-by and sorted factories are wrapped in the
 * SolutionSequences/SolutionTables copying variants. managed(...) returns a provider backed by the
 * MM* managed-memory structures of one MemoryContext and heap/native strategy. Each managed method
 * reads the SPILLING_BUF option as an int, and most first narrow the SolutionFactory to the
 * variables involved. Shorter managed overloads forward to longer ones with -1 estimates.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntSet;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.MemoryDistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.mmcollections.AggregatedMMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMLongQueue;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMPathInfoMap;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSingleLongSolutionSet;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSolutionSet;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSolutionTable;
import com.selrobex.drasator.plan.eval.operator.mmcollections.OrderByMMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SortedMMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.AggregatedSolutionLookupTableBuilderFactory;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LongSetFilter;
import com.selrobex.drasator.plan.eval.operator.util.MemoryLongQueue;
import com.selrobex.drasator.plan.eval.operator.util.OrderedSolutionSequence;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Factory methods for different solution/table implementations.
 */
public final class SolutionSequenceProviders {
    /**
     * Solution sequences and solution tables based on (linked) Heap memory collections.
     * @param theCopySolutions provided solutions can be changed
     * @return Solution collection factory
     */
    public static SolutionSequenceProvider heap(boolean theCopySolutions) {
        // The flag is captured by every method below, so one provider either wraps its table,
        // sequence, order-by and sorted factories for copying or wraps none of them.
        return new SolutionSequenceProvider() {
            @Override
            public SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Set<Integer> theAllVars,
                                                               SolutionFactory<?> theSolutionFactory,
                                                               MemoryOptions theOptions, long theEstimatedKeysCount) {
                // The long key estimate is narrowed with a plain int cast before it reaches the
                // lookup table. Key variables, solution factory and options are not used by the
                // heap table.
                return theCopySolutions ? SolutionTables.copyingFactory(LinkedSolutionLookupTable.simpleFactory(theKeyVars, (int) theEstimatedKeysCount)) :
                       LinkedSolutionLookupTable.simpleFactory(theKeyVars, (int) theEstimatedKeysCount);
            }

            @Override
            public MultiIterationSolutionSequence.BuilderFactory getSequenceFactory(Set<Integer> theAllVars, SolutionFactory<?> theSolutionFactory,
                                                     MemoryOptions theOptions) {
                // Heap sequences ignore the variable set, solution factory and options; only the
                // copying flag chooses between the wrapped and the bare LinkedSolutionSequence
                // factory.
                return theCopySolutions ? SolutionSequences.copyingFactory(LinkedSolutionSequence.factory()) :
                       LinkedSolutionSequence.factory();
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theGroupByAttributes, Map<Integer, Aggregate> theAggregates,
                                                                  MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory,
                                                                  Set<Integer> theArgVars, SortType theSortType, boolean theReIterable,
                                                                  MemoryOptions theOptions, long theEstimatedUniqueKeysCount) {
                // One AggregatedSolutionLookupTableBuilderFactory is built per call and holds the
                // grouping, aggregates, dictionary, solution factory, sort type and estimate.
                // theArgVars, theReIterable and the options are not passed to it.
                AggregatedSolutionLookupTableBuilderFactory aFactory = new AggregatedSolutionLookupTableBuilderFactory(theGroupByAttributes, theAggregates,
                                                                                                                       theDictionary, theSolutionFactory,
                                                                                                                       theSortType, theEstimatedUniqueKeysCount);
                // Each builder request forwards its hook to the same shared factory. Unlike the
                // other heap factories, this result is not wrapped for copying.
                return theHook -> aFactory.get(theHook);
            }

            @Override
            public SolutionSequence.BuilderFactory getOrderBySequenceFactory(List<OrderBy> theOrdering, SolutionFactory<?> theSolutionFactory,
                                                            Set<Integer> theVariables, MappingDictionary theDictionary,
                                                            MemoryOptions theOptions) {
                // The hook is ignored; every request creates a fresh OrderedSolutionSequence
                // builder over the full ordering list, with no filtering of orderings by variables
                // as the managed provider does.
                SolutionSequence.BuilderFactory aFactory = theHook -> OrderedSolutionSequence.builder(theDictionary, theOrdering);
                return theCopySolutions ? SolutionSequences.copyingFactory(aFactory) : aFactory;
            }

            @Override
            public SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> getSortedSequenceFactory(int theSortVar, SolutionFactory<?> theFactory, Set<Integer> theVariables,
                                                         MemoryOptions theOptions) {
                // Each builder gets its own SolutionComparator on the single sort variable; the
                // hook, variable set and options are not consulted.
                SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> aFactory = theHook -> ArraySolutionSequence.builder(new SolutionComparator(theSortVar));
                // Sorted factories need copyingSortedFactory rather than copyingFactory so the
                // result keeps the SortedBuilder type.
                return theCopySolutions ? SolutionSequences.copyingSortedFactory(aFactory) : aFactory;
            }

            @Override
            public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(Set<Integer> theVars, Set<Integer> theAssuredVars,
                                                                                    SolutionFactory<?> theSolutionFactory,
                                                                                    MemoryOptions theStandardMemoryOptions,
                                                                                    long theEstimateDistinctCount) {
                // The copying flag goes straight into the distinct filter factory here instead of
                // through a wrapper. The estimate is int-cast like the table estimate.
                return new MemoryDistinctSolutionsFilterFactory(theCopySolutions, (int) theEstimateDistinctCount);
            }

            @Override
            public DistinctLongsFilterFactory getDistinctLongsFilterFactory(MemoryOptions theStandardMemoryOptions, long theDistinctLongsCount) {
                // The heap long-distinct filter ignores both the options and the expected count.
                return LongSetFilter.factory();
            }

            @Override
            public PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(Set<Integer> theVars, SolutionFactory<?> theSolutionFactory,
                                                            MemoryOptions theMemoryOptions, OperationTracker tracker) {
                // Variables, solution factory, options and tracker are all unused by the heap path
                // map.
                return MemoryPathInfoMap.factory();
            }

            @Override
            public Supplier<LongFIFOQueue> getLongFIFOQueueFactory(MemoryOptions theMemoryOptions, OperationTracker theTracker) {
                // The constructor reference makes each get() return a new, independent
                // MemoryLongQueue.
                return MemoryLongQueue::new;
            }
        };
    }

    /**
     * Factory of Managed Memory solution sequences and solution tables.
     * These solution collections are based on Managed Memory structures.
     * @param theContext Managed Memory Context
     * @return collection factory
     */
    public static SolutionSequenceProvider managed(MemoryContext theContext) {
        // Defaults the memory strategy to HEAP_NATIVE, so managed(ctx) and managed(ctx,
        // HEAP_NATIVE) build the same provider.
        return managed(theContext, MemoryTypeUsageStrategy.HEAP_NATIVE);
    }

    /**
     * Variant of the managed solution sequences which can define the usage of heap/native memory.
     * @param theContext Managed Memory Context
     * @param theMemoryTypeUsageStrategy heap/native memory usage policy
     * @return collection factory
     */
    public static SolutionSequenceProvider managed(MemoryContext theContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        // The context and strategy captured here are shared by every managed structure this
        // provider creates.
        return new SolutionSequenceProvider() {
            @Override
            public SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Set<Integer> theAllVars,
                                                               SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions) {
                // An estimate of -1 is passed down when the caller supplies none.
                return getTableFactory(theKeyVars, theAllVars, theSolutionFactory, theOptions, -1);
            }

            @Override
            public SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Set<Integer> theAllVars,
                                                               SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions, long theEstimatedKeysCount) {
                // The table's solutions are built from a factory derived for theAllVars, not the
                // caller's original factory.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theAllVars);
                // The spilling buffer size is read from the options when the factory is created
                // and handed over as an int, together with the key variables and the estimate.
                return MMSolutionTable.factory(theOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy,
                                               aFactory, theKeyVars, theEstimatedKeysCount);
            }

            @Override
            public MultiIterationSolutionSequence.BuilderFactory getSequenceFactory(Set<Integer> theAllVars, SolutionFactory<?> theSolutionFactory,
                                                     MemoryOptions theOptions) {
                // The sequence is narrowed to theAllVars in the same way as the table.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theAllVars);
                return MMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy, aFactory);
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theKeys, Map<Integer, Aggregate> theAggregates,
                                                                  MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory,
                                                                  Set<Integer> theArgVars, SortType theSortType,
                                                                  boolean theReIterable, MemoryOptions theOptions) {
                // Forwards to the overload that also takes a key estimate, passing -1.
                return getAggregatedSequenceFactory(theKeys, theAggregates, theDictionary, theSolutionFactory,
                                                    theArgVars, theSortType, theReIterable, theOptions, -1);
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theKeys, Map<Integer, Aggregate> theAggregates,
                                                                  MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory,
                                                                  Set<Integer> theArgVars, SortType theSortType,
                                                                  boolean theReIterable, MemoryOptions theOptions,
                                                                  long theEstimateKeysCount) {
                // Forwards to the most specific overload, which adds a values estimate.
                return getAggregatedSequenceFactory(theKeys, theAggregates, theDictionary, theSolutionFactory,
                                                    theArgVars, theSortType, theReIterable, theOptions, -1, -1);
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theKeys, Map<Integer, Aggregate> theAggregates,
                                                                  MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Set<Integer> theArgVars,
                                                                  SortType theSortType, boolean theReIterable, MemoryOptions theOptions,
                                                                  long theEstimatedUniqueKeysCount, long theEstimatedValuesCount) {
                // Aggregated solutions are built over theArgVars, so any group-by key must come
                // from that set.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theArgVars);
                // The caller's key array is reused unless a key outside theArgVars is found.
                int[] aGroupByAttributes = theKeys;
                // The array is scanned only to find the first key missing from theArgVars; the
                // filtered copy below is built at most once.
                for (int aAttr : theKeys) {
                    if (!theArgVars.contains(aAttr)) {
                        // The filtered copy keeps only keys present in theArgVars, in their
                        // original order. Example: keys [3, 5, 7] with theArgVars {3, 7} stops at
                        // 5 and yields [3, 7]. If no key is present, the grouping becomes an empty
                        // array.
                        aGroupByAttributes = IntStream.of(theKeys).filter(theArgVars::contains).toArray();
                        break;
                    }
                }
                // Unlike the other MM factories, this one takes the strategy before the context;
                // the filtered grouping replaces theKeys.
                return AggregatedMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theMemoryTypeUsageStrategy,
                                                            theContext, aFactory, aGroupByAttributes,
                                                            theAggregates, theDictionary, theSortType, theReIterable,
                                                            theEstimatedUniqueKeysCount, theEstimatedValuesCount);
            }

            @Override
            public SolutionSequence.BuilderFactory getOrderBySequenceFactory(List<OrderBy> theOrdering, SolutionFactory<?> theSolutionFactory, Set<Integer> theVariables,
                                                            MappingDictionary theDictionary, MemoryOptions theOptions) {
                // Sorted solutions carry only theVariables, so orderings that use other variables
                // are removed below.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theVariables);
                // The set is copied into a primitive IntHashSet presized to the variable count,
                // for the containment checks in the loop.
                IntSet varSet = new IntHashSet(theVariables.size());
                theVariables.forEach(varSet::add);
                List<OrderBy> aOrdering = new ArrayList<>();
                // Orderings keep their relative order; only ones that cannot be evaluated over
                // theVariables are removed.
                for (OrderBy order : theOrdering) {
                    // An ordering is kept only if every variable its expression mentions is in
                    // varSet. Example: with variables {x}, "ORDER BY ?x" stays and "ORDER BY ?x +
                    // ?y" is dropped. An expression with no variables is kept, because allMatch on
                    // an empty stream is true.
                    if (CollectVariables.vars(order.getExpression()).stream().allMatch(varSet::contains)) {
                        aOrdering.add(order);
                    }
                }
                // The reduced ordering list, not theOrdering, is passed on, so an ordering that
                // loses every entry reaches the sequence as an empty list.
                return OrderByMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy,
                                                         aFactory, aOrdering, theDictionary);
            }

            @Override
            public SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> getSortedSequenceFactory(int theSortVar, SolutionFactory<?> theSolutionFactory,
                                                                    Set<Integer> theVariables, MemoryOptions theOptions) {
                // The solution factory is narrowed to theVariables; the sort variable itself is
                // passed separately.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theVariables);
                return SortedMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy,
                                                        aFactory, theSortVar);
            }

            @Override
            public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(Set<Integer> theVars, Set<Integer> theAssuredVars,
                                                                                    SolutionFactory<?> theSolutionFactory,
                                                                                    MemoryOptions theMemoryOptions,
                                                                                    long theDistinctSolutionsCount) {
                // When both sets hold exactly one variable, a set of single long values keyed on
                // that variable is used instead of a full solution set.
                if (theVars.size() == 1 && theAssuredVars.size() == 1) {
                    // When assertions are enabled, this checks that the single distinct variable
                    // and the single assured variable are the same one.
                    assert theVars.equals(theAssuredVars);
                    // The one variable is taken from theAssuredVars. The long count estimate is
                    // narrowed with an int cast.
                    return MMSingleLongSolutionSet.solutionSetFactory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy,
                                                                       theAssuredVars.iterator().next(), (int) theDistinctSolutionsCount);
                }
                // In every other case, including more than one variable or no assured variables,
                // distinctness is checked on whole solutions over theVars.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theVars);
                // This path passes the estimate as a long, without the int cast used in the
                // single-variable case.
                return MMSolutionSet.filterFactory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy,
                                                   aFactory, theDistinctSolutionsCount);
            }

            @Override
            public DistinctLongsFilterFactory getDistinctLongsFilterFactory(MemoryOptions theMemoryOptions, long theDistinctLongsCount) {
                // Reuses MMSingleLongSolutionSet through its long-set factory, with the count
                // int-cast as above.
                return MMSingleLongSolutionSet.longSetFactory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext,
                                                              theMemoryTypeUsageStrategy, (int) theDistinctLongsCount);
            }

            @Override
            public PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(Set<Integer> theVars, SolutionFactory<?> theSolutionFactory,
                                                            MemoryOptions theMemoryOptions, OperationTracker theTracker) {
                // The path map's solution factory is narrowed to theVars, and the tracker is
                // passed on, whereas the heap provider ignores both.
                return MMPathInfoMap.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy,
                                             theSolutionFactory.variables(theVars), theTracker);
            }

            @Override
            public Supplier<LongFIFOQueue> getLongFIFOQueueFactory(MemoryOptions theMemoryOptions, OperationTracker theTracker) {
                // Each call returns a new supplier bound to the current spilling buffer size, the
                // context, the strategy and the tracker.
                return MMLongQueue.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF).intValue(), theContext, theMemoryTypeUsageStrategy, theTracker);
            }
        };
    }
}
