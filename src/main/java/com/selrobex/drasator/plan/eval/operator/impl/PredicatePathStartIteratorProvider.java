/*
 * Serves two roles for a single-predicate path. As the iterator over start nodes, it passes
 * iteration, skipping, resetting and closing through to the wrapped StartNodeIterator. For a given
 * start node and context, it also scans the index for the nodes one step away. Both the index
 * order and the position of the start node in the pattern follow mForward, so the same code reads
 * the objects of a subject or the subjects of an object.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.query.paths.PathStartIteratorProvider;
import com.selrobex.drasator.query.paths.StartNodeIterator;

/**
 * The start nodes of a path whose step is a single predicate ({@code ?s :p ?o}), with the adjacent nodes read from
 * the index: the objects of the predicate for the subject when the path goes forward, the subjects for the object
 * when it goes backward.
 *
 * @param <S> the type of the iterator over the start nodes
 */
final class PredicatePathStartIteratorProvider<S extends StartNodeIterator> extends AbstractSkippingLongIterator
		implements PathStartIteratorProvider {

	/**
	 * Provides the reader and monitor used to build each index iterator, and is checked before
	 * every adjacency read.
	 */
	private final ExecutionContext mExecutionContext;

	private final long mPredicate;

	private final S mStartNodes;

	/**
	 * The graphs adjacency lookups read from when no single context is given; otherwise it is
	 * narrowed to that one context.
	 */
	private final QuadContexts mActiveGraph;

	/**
	 * Whether the path goes from subjects to objects.
	 */
	private final boolean mForward;

	/**
	 * @param theExecutionContext the context of the execution
	 * @param thePredicate        the id of the predicate of the path
	 * @param theStartNodes       the start nodes
	 * @param theActiveGraph      the graphs the path is in
	 * @param theForward          whether the path goes from subjects to objects
	 */
	PredicatePathStartIteratorProvider(final ExecutionContext theExecutionContext,
	                                   final long thePredicate,
	                                   final S theStartNodes,
	                                   final QuadContexts theActiveGraph,
	                                   final boolean theForward) {
		mExecutionContext = theExecutionContext;
		mPredicate = thePredicate;
		mStartNodes = theStartNodes;
		mActiveGraph = theActiveGraph;
		mForward = theForward;
	}

	@Override
	public Operator getOperator() {
		return mStartNodes.getOperator();
	}

	@Override
	public long getCurrentContext() {
		return mStartNodes.getCurrentContext();
	}

	/**
	 * Going forward from node 7, the scan uses PSOC with subject 7, the predicate, and object 0,
	 * and keeps each quad's object (getZ). Going backward, it uses POSC with the object fixed to 7
	 * and the subject 0, and keeps each quad's subject (getX).
	 */
	@Override
	public CloseableLongIterator getIteratorOverAdjacentNodes(final long theStart, final long theContext) {
		mExecutionContext.check();

		// A context of 0 or -3 reads across the whole active graph. Any other value narrows the
		// read to that one graph, which may leave no graphs and therefore no adjacent nodes.
		final QuadContexts aContexts = theContext == 0L || theContext == -3L
		                               ? mActiveGraph
		                               : mActiveGraph.singleton(theContext);
		if (aContexts.isEmpty()) {
			return LongIterators.emptyIterator();
		}

		// the builder takes subject, predicate, object; the node the step starts from is the subject going forward
		return LongIterators.fromIterator(IteratorBuilder.create(mExecutionContext.getReader(),
		                                                         mForward ? IndexOrder.PSOC : IndexOrder.POSC,
		                                                         IteratorBuilder.CountsRequired.No,
		                                                         ReadOptions.CACHE_REUSE,
		                                                         mExecutionContext.getMonitor())
		                                                 .first(mForward ? theStart : 0L)
		                                                 .second(mPredicate)
		                                                 .third(mForward ? 0L : theStart)
		                                                 .contexts(aContexts)
		                                                 .iterator(),
		                                  mForward ? Quad::getZ : Quad::getX);
	}

	/**
	 * Skips the start nodes to theTarget and returns the node reached; if skipTo finds none, the
	 * iteration ends.
	 */
	@Override
	public long computeSkipTo(final long theTarget) {
		return mStartNodes.skipTo(theTarget) ? mStartNodes.next() : endOfData();
	}

	@Override
	protected long computeNext() {
		return mStartNodes.hasNext() ? mStartNodes.next() : endOfData();
	}

	/**
	 * Only the start nodes are reset; adjacency iterators are created fresh on each call and keep
	 * no state here.
	 */
	@Override
	protected void performReset() {
		mStartNodes.reset();
	}

	/**
	 * Closes only the start nodes; each adjacency iterator handed out is for its caller to close.
	 */
	@Override
	public void close() {
		AutoCloser.close(mStartNodes);
	}
}
