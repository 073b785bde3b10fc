/*
 * Adapts a RelResult cursor to a SolutionIterator. Each call to computeNext checks for
 * cancellation, advances the result by one row and fills a single reused Solution with one value
 * per variable, made by that variable's ValueGenerator from the current row. The result is closed
 * once, either when rows run out or when any step throws, and a failure is rethrown as an
 * OperatorException.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.drasator.stark.Value;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Turns the rows of a source query result into solutions using the value generators bound to each variable.
 */
public class SourceQueryResultToSolutionIterator extends AbstractIterator<Solution>
        implements SolutionIterator<Solution> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceQueryResultToSolutionIterator.class);

    /**
     * Iterated once in the constructor and again for every row, so it must be an Iterable that can
     * be walked repeatedly.
     */
    private final Iterable<Pair<Integer, ValueGenerator>> mBindingsValueGenerators;

    private final RelResult mResultSet;
    /**
     * The same instance is returned for every row and overwritten by the next one, so a consumer
     * that keeps a solution must copy it before advancing.
     */
    private final Solution mSoln;
    private final MappingDictionary mDictionary;
    private final ValueInliner inliner = ValueInlinerFactory.create();
    private final CancelCheck mCancelCheck;

    private boolean closed = false;

    public SourceQueryResultToSolutionIterator(final ExecutionContext theExecutionContext,
                                               final RelResult theResultSet,
                                               Iterable<Pair<Integer, ValueGenerator>> theBindingsValueGenerators) {
        // The HashSet collapses repeated variable ids; if one id appears twice, the later
        // generator's value overwrites the earlier one in each row.
        final Set<Integer> aVariables = Sets.newHashSet(Iterables.transform(theBindingsValueGenerators, Pair::first));

        mSoln = theExecutionContext.getSolutionFactory().variables(aVariables).newSolution();
        mDictionary = theExecutionContext.getMappings();
        mResultSet = theResultSet;
        mBindingsValueGenerators = theBindingsValueGenerators;
        mCancelCheck = theExecutionContext.getMonitor();
    }

    @Override
    public void close() {

        if (!closed) {
            // Set before closing, so any later call, including the one made after an exception,
            // does nothing even if this close failed.
            closed = true;

            try {
                mResultSet.close();

            } catch (Exception theE) {
                LOGGER.warn("Failed to close result", theE);
            }
        }
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    @Override
    protected Solution computeNext() {
        try {
            // Runs before each row; whatever it throws goes through the catch below like any other
            // failure.
            mCancelCheck.check();
            if (mResultSet.next()) {
                for (Pair<Integer, ValueGenerator> bindingVg : mBindingsValueGenerators) {
                    final Value value = bindingVg.second.generateValue(mResultSet);

                    // roundtrip values to inline them if required
                    long inline = inliner.inline(value);
                    // A value the inliner can encode is decoded back from its inlined form before
                    // it is stored; a value it cannot inline passes through unchanged.
                    final Value canonical = ValueInliner.isInlined(inline) ? inliner.extract(inline) : value;

                    mSoln.setValue(bindingVg.first, canonical, mDictionary);
                }
                return mSoln;
            }
        } catch (Exception theE) {
            try {
                close();
            } catch (Exception ex) {
                LOGGER.warn("Error while closing after exception", ex);
            }
            throw new OperatorException(theE);
        }

        close();

        return endOfData();
    }

}
