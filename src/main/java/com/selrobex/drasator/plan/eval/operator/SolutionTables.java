/*
 * Provides factories and fixed instances for SolutionTable: a shared empty table, a one-element
 * table, a builder factory that always yields the empty table, and a factory that wraps builders
 * so each added solution is copied. The static builder ignores whatever is added to it and returns
 * the table it was created with. The copying builder forwards every call and changes only the
 * argument passed to add.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;

import shadow.com.google.common.google.common.collect.Iterators;

public final class SolutionTables {

    /**
     * Throwing here keeps the utility class from being instantiated, even through reflection.
     */
    private SolutionTables() {
        throw new AssertionError();
    }

    /**
     * Rejects every add by returning false, and reset and close do nothing. build and
     * buildFlyweight both return theTable itself, and size reports the table's size, so it does
     * not change however many adds are attempted.
     */
    private static SolutionTable.SolutionTableBuilder staticBuilder(final SolutionTable theTable) {
        return new SolutionTable.SolutionTableBuilder() {
            @Override
            public void close() throws OperatorException {
            }

            @Override
            public SolutionTable build() throws OperatorException {
                return theTable;
            }

            @Override
            public boolean add(Solution theSolution) throws OperatorException {
                return false;
            }

            @Override
            public void reset() {
            }

            @Override
            public SolutionTable buildFlyweight() {
                return theTable;
            }

            @Override
            public long size() {
                return theTable.size();
            }

        };
    }

    /**
     * Ignores the tracker and hands out the same builder instance on every get call.
     */
    private static SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> staticBuilderFactory(final SolutionTable.SolutionTableBuilder theBuilder) {
        return theTracker -> theBuilder;
    }

    /**
     * EMPTY_TABLE is declared further down, but this runs only after class initialization, so the
     * builder always receives the initialized shared instance.
     */
    public static SolutionTable.SolutionTableBuilderFactory<?> emptyTableBuilderFactory() {
        return staticBuilderFactory(staticBuilder(EMPTY_TABLE));
    }

    /**
     * add passes theElm.copy(); all other calls, including buildFlyweight, go straight to the
     * wrapped builder.
     */
    private static SolutionTable.SolutionTableBuilder copyingBuilder(final SolutionTable.SolutionTableBuilder theBuilder) {
        return new SolutionTable.SolutionTableBuilder() {
            @Override
            public void close() throws OperatorException {
                theBuilder.close();
            }

            @Override
            public SolutionTable build() throws OperatorException {
                return theBuilder.build();
            }

            @Override
            public void reset() {
                theBuilder.reset();
            }

            @Override
            public SolutionTable buildFlyweight() {
                return theBuilder.buildFlyweight();
            }

            @Override
            public boolean add(Solution theElm) throws OperatorException {
                return theBuilder.add(theElm.copy());
            }

            @Override
            public long size() {
                return theBuilder.size();
            }
        };
    }

    /**
     * Each get call asks the wrapped factory for a fresh builder with the same tracker before
     * wrapping it.
     */
    public static SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> copyingFactory(final SolutionTable.SolutionTableBuilderFactory<?> theFactory) {
        return theTracker -> copyingBuilder(theFactory.get(theTracker));
    }

    /**
     * Overrides lookup as well as compatibleWith, so both return an empty iterator without calling
     * the other.
     */
    private static final class EmptySolutionTable implements SolutionTable {
        @Override
        public boolean contains(Solution theSoln) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public long size() {
            return 0;
        }

        @Override
        public void close() throws OperatorException {
        }

        @Override
        public CloseableIterator<Solution> compatibleWith(Solution theSoln) {
            return CloseableIterator.empty();
        }

        @Override
        public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
            return CloseableIterator.empty();
        }

        @Override
        public CloseableIterator<Solution> iterator() {
            return CloseableIterator.empty();
        }
    }

    private static final SolutionTable EMPTY_TABLE = new EmptySolutionTable();

    public static SolutionTable empty() {
        return EMPTY_TABLE;
    }

    /**
     * contains compares with equals, while compatibleWith uses Solution.compatibleWith, so a
     * solution can be compatible with the table without being contained in it.
     */
    public static SolutionTable singleton(final Solution theSingleton) {
        return new SolutionTable() {

            @Override
            public boolean contains(Solution theSolution) throws OperatorException {
                return theSingleton.equals(theSolution);
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public long size() {
                return 1;
            }

            @Override
            public void close() throws OperatorException {
            }

            @Override
            public CloseableIterator<Solution> iterator() {
                return CloseableIterator.singleton(theSingleton);
            }

            @Override
            public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
                // Unlike compatibleWith, lookup returns the single element for any argument
                // without checking it.
                return CloseableIterator.toCloseable(Iterators.singletonIterator(theSingleton));
            }

            @Override
            public CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
                // Calls the argument's compatibleWith with the stored solution. If that returns
                // true, a fresh one-element iterator is returned; otherwise the iterator is empty.
                return theSoln.compatibleWith(theSingleton) ? iterator() : CloseableIterator.empty();
            }
        };
    }
}
