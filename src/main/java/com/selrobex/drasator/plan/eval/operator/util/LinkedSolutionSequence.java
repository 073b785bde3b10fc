/*
 * Keeps solutions in insertion order by linking each appended solution to its successor through
 * setNext, so the list lives inside the solutions themselves. The builder tracks head, tail and
 * count, and build() wraps the head and count in a sequence. That sequence can be iterated
 * repeatedly from the same head. Closing either object only sets a flag that makes later iterator
 * or build calls throw IllegalStateException.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

import java.util.Iterator;

/**
 * <p>A SolutionSequence that is backed by a linked-list of Solution objects</p>
 *
 */
public final class LinkedSolutionSequence implements MultiIterationSolutionSequence {

    private final Solution mHead;

    /**
     * Reported as given; iteration follows the links and does not consult it.
     */
    private final long mSize;

    /**
     * Checked only by iterator(); size and isEmpty still answer after close.
     */
    private boolean mClosed = false;

    private LinkedSolutionSequence(final Solution theHead, final long theCount) {
        mHead = theHead;
        mSize = theCount;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public void close() {
        mClosed = true;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        if (mClosed) {
            throw new IllegalStateException("Closed solution sequence builder");
        }

        // Each call starts a fresh walk from the head, which is what allows multiple iterations.
        return new LinkedSolutionIterator(mHead);
    }

    public static SolutionSequence of(final Iterable<Solution> theSoln) {
        try {
            Builder aBuilder = builder();

            SolutionSequences.addAll(aBuilder, theSoln);

            return aBuilder.build();
        } catch (OperatorException e) {
            // The builder's add never throws, so an OperatorException from addAll is treated as
            // impossible.
            throw new AssertionError();
        }
    }

    public static SolutionSequence of(final Solution theSoln) {
        // Wraps an existing chain as given. size() reports Long.MAX_VALUE and isEmpty() is false,
        // whatever the chain's actual length.
        return new LinkedSolutionSequence(theSoln, Long.MAX_VALUE);
    }

    public static LinkedSolutionListBuilder builder() {
        return new LinkedSolutionListBuilder();
    }

    public static MultiIterationSolutionSequence.BuilderFactory<LinkedSolutionListBuilder> factory() {
        // The hook argument is ignored; each call yields a new, empty builder.
        return theHook -> builder();
    }

    private static class LinkedSolutionListBuilder implements IterableSolutionSequenceBuilder, MultiIterationSolutionSequence.Builder {

        private Solution mHead;

        private Solution mTail;

        private long mSize = 0;

        private boolean mClosed = false;

        @Override
        public final boolean add(final Solution theEntry) {
            // Counts before linking, and every add is accepted, so size equals the number of add
            // calls.
            mSize++;

            // A null tail means nothing has been added yet, so the entry becomes both head and
            // tail.
            if (mTail == null) {
                //the first element
                mTail = theEntry;
                mHead = theEntry;
            }
            else {
                // append to tail node
                mTail.setNext(theEntry);
                // make entry as tail node now
                mTail = theEntry;
            }

            return true;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public LinkedSolutionSequence build() {
            if (mClosed) {
                throw new IllegalStateException("Closed solution sequence builder");
            }

            // The head and count are captured now, but the nodes are shared, so a later add links
            // onto the tail of the chain this sequence walks.
            return new LinkedSolutionSequence(mHead, mSize);
        }

        @Override
        public void close() throws OperatorException {
            mClosed = true;
        }

        @Override
        public Iterator<Solution> iterator() {
            if (mClosed) {
                throw new IllegalStateException("Closed solution sequence builder");
            }

            // Lets the builder's contents be walked before build(), starting at the current head.
            return new LinkedSolutionIterator(mHead);
        }
    }
}
