/*
 * Pairs the quad-to-long iterator with its inverse for one order's transformer. The long-to-quad
 * iterator reads four longs per quad, rebuilds the quad through the transformer and keeps it until
 * next consumes it. peek decodes at most one quad ahead. The block size is ignored in both
 * directions.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import java.util.NoSuchElementException;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * Turns quads of a ternary order into longs and back (see {@link SortedQuadToLongIterator}).
 */
final class SortedQuadToLongIteratorsFactory implements ElementToLongIteratorFactory<Quad> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SortedQuadToLongIteratorsFactory.class);

	private final QuadTransformer mTransformer;

	SortedQuadToLongIteratorsFactory(final QuadTransformer theTransformer) {
		mTransformer = theTransformer;
	}

	@Override
	public SortedQuadToLongIterator getElementToLongIterator(final PeekingIterator<Quad> theElements, final int theBlockSize) {
		// theBlockSize is not used, because a quad is always four longs.
		return new SortedQuadToLongIterator(theElements, mTransformer);
	}

	@Override
	public LongToElementIterator<Quad> getLongToElementIterator(final LongIterator theLongs, final int theBlockSize) {
		return new LongToElementIterator<Quad>() {

			private Quad mPeeked;

			@Override
			public boolean hasNext() {
				// A quad is available when one is already decoded or more longs remain. peek
				// assumes the longs come in whole groups of four.
				return mPeeked != null || theLongs.hasNext();
			}

			@Override
			public Quad peek() {
				if (mPeeked == null) {
					if (!theLongs.hasNext()) {
						throw new NoSuchElementException();
					}
					final long aX = theLongs.next();
					final long aY = theLongs.next();
					final long aZ = theLongs.next();
					// Undoes the plus one added by SortedQuadToLongIterator, so a stored 0 becomes
					// context -1.
					final long aContext = theLongs.next() - 1;
					mPeeked = mTransformer.create(aX, aY, aZ, aContext);
				}
				return mPeeked;
			}

			@Override
			public Quad next() {
				final Quad aQuad = peek();
				// Clearing the cached quad makes the next peek decode the following four longs.
				mPeeked = null;
				return aQuad;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void printDebugInfo() {
				// Logs the transformer and the quad that is decoded but not yet returned, which is
				// null when there is none.
				LOGGER.info("Quads of {}, next {}", mTransformer, mPeeked);
			}
		};
	}
}
