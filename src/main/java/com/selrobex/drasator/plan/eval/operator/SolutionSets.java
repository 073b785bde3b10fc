/*
 * Adapts a SolutionTable into a SolutionSet, and wraps set builders so that each added solution is
 * a copy of the caller's instance.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;

public class SolutionSets {

    public static SolutionSet fromTable(SolutionTable table) {
        return new SolutionSet() {
            @Override
            public boolean contains(Solution theSolution) {
                // A solution counts as contained as soon as the table yields at least one
                // compatible solution, so this tests compatibility rather than equality. The try
                // block closes the lookup iterator. Closing the set closes the table.
                try (CloseableIterator<Solution> i = table.compatibleWith(theSolution)) {
                    return i.hasNext();
                }
            }

            @Override
            public void close() {
                table.close();
            }
        };
    }

    public static SolutionSet.SolutionSetBuilderFactory copyingFactory(SolutionSet.SolutionSetBuilderFactory factory) {
        return theTracker -> copyingBuilder(factory.get(theTracker));
    }

    /**
     * add and addIfAbsent pass theSolution.copy() to the wrapped builder; build, size, reset and
     * close are forwarded unchanged.
     */
    public static SolutionSet.SolutionSetBuilder copyingBuilder(SolutionSet.SolutionSetBuilder builder) {
        return new SolutionSet.SolutionSetBuilder() {
            @Override
            public void add(Solution theSolution) throws OperatorException {
                builder.add(theSolution.copy());
            }

            @Override
            public boolean addIfAbsent(Solution theSolution) throws OperatorException {
                return builder.addIfAbsent(theSolution.copy());
            }

            @Override
            public SolutionSet build() throws OperatorException {
                return builder.build();
            }

            @Override
            public long size() {
                return builder.size();
            }

            @Override
            public void reset() {
                builder.reset();
            }

            @Override
            public void close() {
                builder.close();
            }
        };
    }
}
