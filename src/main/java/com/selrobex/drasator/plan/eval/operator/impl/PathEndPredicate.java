/*
 * Tests whether a node id is acceptable as a path end. Factories build a single fixed node,
 * accept-all, reject-all, membership in a solution table, membership in a distinct-longs filter,
 * and a wrapper that ignores close. close releases whatever structure backs the test.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.function.LongPredicate;

interface PathEndPredicate extends LongPredicate, AutoCloseable {

    /**
     * Returns 0L unless a factory overrides it: equalTo returns its node and alwaysFalse its own
     * fixed value.
     */
    default long asConstant() {
        return 0L;
    }

    @Override
    default void close() { }

    static PathEndPredicate equalTo(final long theNode) {
        return new PathEndPredicate() {
            @Override
            public long asConstant() {
                return theNode;
            }

            @Override
            public boolean test(final long theValue) {
                return theValue == theNode;
            }
        };
    }

    static PathEndPredicate alwaysTrue() {
        return theValue -> true;
    }

    static PathEndPredicate alwaysFalse() {
        return new PathEndPredicate() {
            @Override
            public boolean test(final long value) {
                return false;
            }

            @Override
            public long asConstant() {
                return -3L;
            }
        };
    }

    /**
     * Only test is forwarded. close does nothing, so the wrapped predicate stays open for its
     * owner, and asConstant falls back to the default 0L.
     */
    static PathEndPredicate uncloseable(final PathEndPredicate thePredicate) {
        return new PathEndPredicate() {
            @Override
            public boolean test(final long value) {
                return thePredicate.test(value);
            }

            @Override
            public void close() {
                // No-op.
            }
        };
    }

    static PathEndPredicate fromTable(final SolutionTable theSolutionTable,
                                      final SolutionFactory<?> theFactory,
                                      final int theVarName) {
        // An empty table rejects every node without allocating a key. This lambda's close is the
        // default no-op, so the table is not closed by it.
        if (theSolutionTable.isEmpty()) {
            return theValue -> false;
        }

        return new PathEndPredicate() {
            // One key solution is reused and overwritten on every test, so a single instance
            // cannot serve overlapping test calls from several threads.
            private final Solution mKey = theFactory.newSolution();
            @Override
            public boolean test(final long theNode) {
                mKey.set(theVarName, theNode);
                // Only whether a compatible row exists matters. The iterator is closed after each
                // test.
                try (CloseableIterator<?> aCompatible = theSolutionTable.compatibleWith(mKey)) {
                    return aCompatible.hasNext();
                }
            }

            @Override
            public void close() {
                // The table-backed predicate owns the table and closes it when it is closed
                // itself.
                theSolutionTable.close();
            }
        };
    }

    static PathEndPredicate fromFilter(final DistinctLongsFilter theFilter) {
        return new PathEndPredicate() {
            @Override
            public boolean test(final long theNode) {
                return theFilter.test(theNode);
            }

            @Override
            public void close() {
                // Closing the predicate disposes the wrapped filter.
                theFilter.dispose();
            }
        };
    }
}
