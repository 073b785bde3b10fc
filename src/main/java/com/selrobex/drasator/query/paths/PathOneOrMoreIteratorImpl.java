/*
 * Enumerates, for each start node from the provider, the nodes reachable in one or more steps,
 * walking adjacency breadth-first. hasNext() drives a state machine: a start is queued on the
 * frontier, frontier nodes are popped and their adjacent-node iterators drained, and each node not
 * yet seen is returned and queued for expansion. The seen set is cleared between starts only when
 * start nodes are distinguished; otherwise a node reached from one start is not returned again for
 * a later start. next() goes through hasNext() so that the pending value in mNext is set.
 */
package com.selrobex.drasator.query.paths;

import com.carrotsearch.hppc.LongArrayDeque;
import com.carrotsearch.hppc.LongDeque;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.eval.operator.Operator;

import java.util.NoSuchElementException;

public class PathOneOrMoreIteratorImpl<P extends PathStartIteratorProvider>
   implements ReachableNodeIterator, ContextAware {

   /**
    * Init and NextStart take the next start, NextIterator opens the next frontier node's
    * neighbours, NextEnd drains them, Ready holds a value in mNext, and Done ends iteration.
    */
   protected enum State {
      Init,
      Ready,
      NextStart,
      NextEnd,
      NextIterator,
      Done
   }

   final P mStartNodeIterator;

   private CloseableLongIterator mCurrentEndIterator = LongIterators.emptyIterator();

   protected State mState;

   /**
    * Long.MIN_VALUE marks that no start is current, which also makes skipTo always delegate to the
    * provider.
    */
   long mCurrentStart = Long.MIN_VALUE;

   protected long mNext;

   private final LongDeque mFrontier;

   private final LongSet mSeenNodes;

   private final boolean mDistinguishStartNodes;

   public PathOneOrMoreIteratorImpl(P theStartNodeIteration, PropertyPathEvaluationInfo.PathStartNodes theDistinguishStarts) {
      mStartNodeIterator = theStartNodeIteration;
      // nodes still to be expanded, in breadth-first order
      mFrontier = new LongArrayDeque();
      // this deduplicates path evaluation
      mSeenNodes = new LongHashSet();
      mDistinguishStartNodes = theDistinguishStarts == PropertyPathEvaluationInfo.PathStartNodes.DISTINGUISHED;
      mState = State.Init;
   }

   @Override
   public long getCurrentContext() {
      return mStartNodeIterator.getCurrentContext();
   }

   @Override
   public long getCurrentStart() {
      return mCurrentStart;
   }

   @Override
   public boolean hasNext() {
      while (true) {
         switch (mState) {
            case Init:
               nextStart();
               continue;

            case Ready:
               return true;
            case Done:
               return false;

            case NextIterator:
               nextEndIterator();
               continue;
            case NextEnd:
               nextEnd();
               continue;
            case NextStart:
               nextStart();
               continue;
         }
      }
   }

   private void nextEnd() {
      while (mCurrentEndIterator.hasNext()) {
         long aNext = mCurrentEndIterator.next();
         // The start node is not put in the seen set when taken, so it is returned only if some
         // path leads back to it; e.g. edges 1->2, 2->3, 3->1 from start 1 yield 2, 3, then 1.
         if (mSeenNodes.add(aNext)) {
            mNext = aNext;
            mState = State.Ready;
            // The start was already expanded as the first frontier node, so queuing it again would
            // repeat that work.
            if (mNext != mCurrentStart) {
               mFrontier.addLast(mNext);
            }
            return;
         }
      }
      // Try a different iterator and drop the old one, this iterator is exhausted
      mCurrentEndIterator.close();
      mState = State.NextIterator;
   }

   private long consumeNext() {
      long aTmp = mNext;
      mNext = Long.MIN_VALUE;
      // Returning to NextEnd makes the following hasNext() resume the same adjacency iterator.
      mState = State.NextEnd;
      return aTmp;
   }

   private void nextEndIterator() {
      if (mFrontier.isEmpty()) {
         mState = State.NextStart;
         if (mDistinguishStartNodes) {
            // since this seems to be a new start, we clear the set of seen nodes.
            mSeenNodes.clear();
         }
      }
      else {
         long aNextSeen = mFrontier.removeFirst();
         mCurrentEndIterator = getIteratorOverAdjacentNodes(aNextSeen);
         mState = State.NextEnd;
      }
   }

   protected CloseableLongIterator getIteratorOverAdjacentNodes(long theNode) {
      return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);
   }

   private void nextStart() {
      if (mStartNodeIterator.hasNext()) {
         mCurrentStart = mStartNodeIterator.next();
         mFrontier.addLast(mCurrentStart);
         mState = State.NextIterator;
      }
      else {
         mCurrentStart = Long.MIN_VALUE;
         mState = State.Done;
      }
   }

   @Override
   public long next() {
      if (hasNext()) {
         return consumeNext();
      }
      else {
         throw new NoSuchElementException();
      }
   }

   @Override
   public boolean skipTo(long theStartTarget) {
      // if the current value is already larger than the target value
      if (mCurrentStart >= theStartTarget) {
         return hasNext();
      }
      // otherwise, we take a new start node and continue from there
      mCurrentEndIterator.close();
      // If we cannot skip to the target, fail
      if (!mStartNodeIterator.skipTo(theStartTarget)) {
         mCurrentStart = Long.MIN_VALUE;
         return false;
      }
      mCurrentStart = mStartNodeIterator.next();
      // Old frontier entries belong to the abandoned start and would otherwise be expanded under
      // the new one.
      mFrontier.clear();
      mFrontier.addLast(mCurrentStart);
      mState = State.NextIterator;
      if (mDistinguishStartNodes) {
         mSeenNodes.clear();
      }
      return hasNext();
   }

   @Override
   public void close() {
      AutoCloser.close(mStartNodeIterator, mCurrentEndIterator);
   }

   @Override
   public void reset() {
      mStartNodeIterator.reset();
      mState = State.Init;
      mFrontier.clear();
      mSeenNodes.clear();
      mNext = Long.MIN_VALUE;
      mCurrentStart = Long.MIN_VALUE;
      // The closed iterator is not read again: Init goes through NextIterator, which replaces it.
      mCurrentEndIterator.close();
   }

   @Override
   public long peek() {
      // This reports the provider's next start node, not the pending reachable node.
      return mStartNodeIterator.peek();
   }

   @Override
   public Operator getStartOperator() {
      return mStartNodeIterator.getOperator();
   }

}
