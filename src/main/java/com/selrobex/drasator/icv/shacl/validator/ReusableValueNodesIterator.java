package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Collections;
import java.util.Iterator;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Provides the value nodes of a single property path for the request focus nodes.
 * The {@link #getValueNodes(Constant)} method should be provided with focus nodes in order;
 * a smaller focus node resets the underlying iterator.
 * <p>
 * Backed by a {@link SkippingIterator} of solutions ordered by the focus variable.
 *
 */
final class ReusableValueNodesIterator extends AbstractValueNodesProvider {

    /**
     * Reusable solution to be used as a target of {@link SkippingIterator#skipTo}.
     * Only the focus variable is set.
     */
    private final Solution mSkipTarget;
    /**
     * The iterator on the set of solutions that expresses the lookup relation to find value nodes of a given focus nodes.
     */
    private final SkippingIterator<Solution> mSolutions;
    /**
     * Value node of the last solution read for {@link #mLastFocusNode}, or -1 if none is known.
     */
    private long mLastValueNode = -1;
    /**
     * {@code true} if the iteration stopped on the first solution of {@link #mLastFocusNode},
     * whose value node is kept in {@link #mLastValueNode}, so the next request can continue from there.
     */
    private boolean mRangeBegin = false;


    /**
     * Creates a new {@link ValueNodesProvider} for $this and $value in the given solutions.
     */
    ReusableValueNodesIterator(int theFocusVar, int theValueVar, MappingDictionary theMappings,
                               SkippingIterator<Solution> theSolutions, SolutionFactory<?> theSolutionFactory) {
        super(theFocusVar, theValueVar, theMappings);
        mSolutions = theSolutions;
        mSkipTarget = theSolutionFactory.variables(Collections.singleton(theFocusVar)).newSolution();
    }


    @Override
    public CloseableIterator<Constant> getValueNodes(Constant theFocusNode) {
        // The focus constant must carry its dictionary id, as no lookup by value is done here.
        long aFocusNode = theFocusNode.getIndex();
        // Continuing without reset needs the previous read to have stopped on the first row of a
        // not-smaller focus node; otherwise the iterator is rewound. Example: rows
        // (5,a),(5,b),(7,c); after reading 5 fully, a request for 7 returns c plus the rest, while
        // a request for 6 resets.
        if (mRangeBegin && aFocusNode >= mLastFocusNode) {
            // the value nodes are returned in order from the first asked focus node
            if (aFocusNode==mLastFocusNode) {
                // known value nodes plus next value nodes for this range
                return CloseableIterator.toCloseable(Iterators.concat(
                    Iterators.singletonIterator(Expressions.constant(mLastValueNode, mMappings)),
                    Iterators.transform(restrictToFocus(), s -> Expressions.constant(s.get(mValueVar), mMappings))));
            }
        } else {
            // reset to look for smaller values
            mSolutions.reset();
        }

        // look for the first candidate to iterate from
        mSkipTarget.set(mFocusVar, aFocusNode);

        mLastFocusNode = aFocusNode;
        // The first row found may belong to a larger focus node, handled below.
        Solution aFirst = mSolutions.skipTo(mSkipTarget) ? mSolutions.next() : null;

        // no rows with this focus node at all
        // return empty set: no value nodes
        if (aFirst == null) {
            // no more lookups on this iterator
            mLastFocusNode = Long.MAX_VALUE;
            // Long.MAX_VALUE makes every later request smaller, so it resets and searches again.
            mLastValueNode = -1L;
            return CloseableIterator.empty();
        } else if (aFirst.get(mFocusVar) > mLastFocusNode) {
            // no rows with this focus node
            // return empty set: no value nodes
            mLastFocusNode = aFirst.get(mFocusVar);
            // This row has already been consumed, so its value is kept for a later request on that
            // larger focus node.
            mLastValueNode = aFirst.get(mValueVar);
            return CloseableIterator.empty();
        } else {
            // save the first value node
            mLastValueNode = aFirst.get(mValueVar);
            // return first value nodes and all value nodes for the focus node following
            return CloseableIterator.toCloseable(Iterators.transform(Iterators.concat(
                Iterators.singletonIterator(aFirst),
                restrictToFocus()
            ), s -> Expressions.constant(s.get(mValueVar), mMappings)));
        }
    }

    /**
     * Return an iterator that returns all solutions for the last known focus node.
     */
    private Iterator<Solution> restrictToFocus() {
        return new AbstractIterator<Solution>() {

            @Override
            protected Solution computeNext() {
                if (mSolutions.hasNext()) {
                    Solution aNext = mSolutions.next();
                    // Any read clears the flag; it is set again only on reaching the next focus
                    // node, so a partly consumed iterator forces a reset on the next call.
                    mRangeBegin = false;
                    if (aNext.get(mFocusVar) == mLastFocusNode) {
                        return aNext;
                    } else {
                        // first value node for the new focus node
                        mLastFocusNode = aNext.get(mFocusVar);
                        mLastValueNode = aNext.get(mValueVar);
                        // subsequent queries in order
                        // may be appended to this range
                        mRangeBegin = true;
                    }
                }
                // Stops on the first row of another focus node, which is consumed here and kept in
                // mLastValueNode for the next request.
                return endOfData();
            }
        };
    }


    @Override
    public void close() {
        // Closing releases the shared solution iterator, so value-node iterators returned earlier
        // cannot be used afterwards.
        mSolutions.close();
    }
}
