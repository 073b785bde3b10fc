/*
 * Enumerates, for each start node, the start itself and then every node reachable from it, breadth
 * first, as a pull iterator driven by a small state machine. hasNext walks the states: it pulls
 * starts from the provider and opens neighbour iterators for frontier nodes until a new node is
 * ready. next returns that node and moves to the state saved for after it. A seen set drops
 * repeats; it is cleared between starts only when starts are distinguished, so otherwise each node
 * appears once in all.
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

/**
 * The nodes reachable from each start node by zero or more steps of a path ({@code p*}): the start node itself, then
 * the nodes reached breadth first, each node once per start node (or once for all start nodes when the start nodes
 * are not distinguished).
 *
 * @param <P> the type of the provider of the start nodes and of the steps
 */
public class PathZeroOrMoreIteratorImpl<P extends PathStartIteratorProvider> implements ReachableNodeIterator, ContextAware {

	/**
	 * Init and NextStart take the next start node, NextIterator opens the neighbours of the next
	 * frontier node, NextEnd reads them, Ready holds a node in mNext, and Done ends iteration.
	 */
	private enum State {
		Init,
		Ready,
		NextStart,
		NextEnd,
		NextIterator,
		Done
	}

	private final P mStartNodeIterator;

	private CloseableLongIterator mCurrentEndIterator = LongIterators.emptyIterator();

	private State mState;

	/**
	 * Long.MIN_VALUE before the first start and after the last, so skipTo with any larger target
	 * moves ahead.
	 */
	private long mCurrentStart = Long.MIN_VALUE;

	private long mNext;

	/**
	 * The state to go on with once the node that is ready was given.
	 */
	private State mAfterReady = State.NextIterator;

	/**
	 * The nodes reached whose neighbors were not visited yet.
	 */
	private final LongDeque mFrontier;

	private final LongSet mSeenNodes;

	private final boolean mDistinguishStartNodes;

	public PathZeroOrMoreIteratorImpl(final P theStartNodeIteration, final PropertyPathEvaluationInfo.PathStartNodes theDistinguishStarts) {
		mStartNodeIterator = theStartNodeIteration;
		mFrontier = new LongArrayDeque();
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
				case Init:
				case NextStart:
				default:
					nextStart();
			}
		}
	}

	private void nextEnd() {
		while (mCurrentEndIterator.hasNext()) {
			final long aNext = mCurrentEndIterator.next();
			// add returns false for a node already seen, so each node is given and expanded at
			// most once while the set lives, which also stops cycles.
			if (mSeenNodes.add(aNext)) {
				mNext = aNext;
				mFrontier.addLast(aNext);
				mState = State.Ready;
				mAfterReady = State.NextEnd;
				return;
			}
		}

		mCurrentEndIterator.close();
		mState = State.NextIterator;
	}

	private void nextEndIterator() {
		if (mFrontier.isEmpty()) {
			mState = State.NextStart;
			if (mDistinguishStartNodes) {
				// Cleared only once the frontier is used up, after the last node reached from this
				// start, so the next start sees a fresh set.
				mSeenNodes.clear();
			}
		}
		else {
			mCurrentEndIterator = mStartNodeIterator.getIteratorOverAdjacentNodes(mFrontier.removeFirst());
			mState = State.NextEnd;
		}
	}

	/**
	 * Takes the next start node, which is reached by a path of length zero.
	 */
	private void nextStart() {
		while (mStartNodeIterator.hasNext()) {
			mCurrentStart = mStartNodeIterator.next();
			if (startFrom(mCurrentStart)) {
				return;
			}
		}

		mCurrentStart = Long.MIN_VALUE;
		mState = State.Done;
	}

	/**
	 * Starts the paths from the given node; the node itself is given unless it was reached already (from another
	 * start node, when start nodes are not distinguished), but its neighbors are visited in any case.
	 *
	 * @return true
	 */
	private boolean startFrom(final long theStart) {
		mFrontier.clear();
		mFrontier.addLast(theStart);
		// With a shared seen set, starts 1 and 2 and an edge 1->2: node 2 is given while expanding
		// 1, so start 2 is not given again, though its neighbours are still walked and find
		// nothing new.
		if (mSeenNodes.add(theStart)) {
			mNext = theStart;
			mState = State.Ready;
			mAfterReady = State.NextIterator;
			return true;
		}

		mState = State.NextIterator;
		// Returning true here too keeps nextStart from taking another start before this one's
		// neighbours are walked.
		return true;
	}

	private long consumeNext() {
		final long aNext = mNext;
		mNext = Long.MIN_VALUE;
		// Moves on to mAfterReady, so the following hasNext resumes where finding this node left
		// off: more neighbours, or the next frontier node.
		mState = mAfterReady;
		return aNext;
	}

	@Override
	public long next() {
		if (hasNext()) {
			return consumeNext();
		}
		throw new NoSuchElementException();
	}

	@Override
	public boolean skipTo(final long theStartTarget) {
		// Already at or past the target start, so nothing is skipped and the current traversal
		// goes on.
		if (mCurrentStart >= theStartTarget) {
			return hasNext();
		}

		// The neighbour iterator of the abandoned start is closed and replaced by an empty one, so
		// none of its nodes are read later.
		mCurrentEndIterator.close();
		mCurrentEndIterator = LongIterators.emptyIterator();

		if (!mStartNodeIterator.skipTo(theStartTarget)) {
			mCurrentStart = Long.MIN_VALUE;
			mState = State.Done;
			return false;
		}

		if (mDistinguishStartNodes) {
			mSeenNodes.clear();
		}

		// The start reached by skipTo is taken with next, and startFrom rebuilds the frontier from
		// it.
		mCurrentStart = mStartNodeIterator.next();
		startFrom(mCurrentStart);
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
		mCurrentEndIterator.close();
		mCurrentEndIterator = LongIterators.emptyIterator();
	}

	@Override
	public long peek() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// In the Ready state mNext holds the pending node; peek leaves the state unchanged, so the
		// next call to next returns the same node.
		return mNext;
	}

	@Override
	public Operator getStartOperator() {
		return mStartNodeIterator.getOperator();
	}
}
