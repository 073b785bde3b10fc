/*
 * Produces a path search's end edges lazily. Nodes are drained one at a time from the inherited
 * queue inside an iterator, so edges are computed only as the caller asks for them. Each call to
 * computeNext first returns any edge left in its buffer from an earlier node. Otherwise it polls
 * queued nodes and passes each to processNode with a callback that buffers what it emits. It stops
 * when an edge appears, when the queue is empty, or when processNode returns false.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.LongFunction;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * A path search that operates on the fly and can be asked for results incrementally.
 */
abstract class AbstractLazyPathSearch extends AbstractPathSearch {

    AbstractLazyPathSearch(final long theStart, final int theStartVar, final int theEndVar, final int theMaxLength, final boolean theOnlyShortest, final LongFunction<CloseableIterator<Solution>> theGetNeighbors, final PathInfoMap thePathInfos, final LongFIFOQueue theQueue, final CancelCheck theCancelHook) {
        super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancelHook);
    }

    @Override
    public Iterator<Solution> getEndEdges() {
        // A maximum length of zero yields no edges at all, and the queue is never touched.
        if (mMaxLength == 0) {
            return Collections.emptyIterator();
        }

        return new AbstractIterator<Solution>() {

            // Holds the extra edges from a processNode call that emitted more than one, so none
            // are lost between calls.
            private final Queue<Solution> mEndEdges = Queues.newArrayDeque();

            @Override
            protected Solution computeNext() {

                if (!mEndEdges.isEmpty()) {
                    return mEndEdges.poll();
                }

                while (!mQueue.isEmpty()) {
                    final long source = mQueue.poll();

                    if (processNode(source, mEndEdges::add)) {

                        // A node can be processed without emitting any edge; the loop then moves
                        // on to the next queued node.
                        if (!mEndEdges.isEmpty()) {
                            return mEndEdges.poll();
                        }
                    } else {
                        // processNode signalled that the search should stop
                        break;
                    }
                }

                return endOfData();
            }
        };
    }
}
