/*
 * Presents a stream of quads as four longs each, without consuming a quad until it is committed.
 * When the previous quad is done, next peeks at the head quad and fills a four-long buffer.
 * commitElement then advances the source and makes the next call load the following quad. If the
 * compressor stops before committing, the peeked quad stays at the head of the source.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import java.util.NoSuchElementException;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * The longs of quads sorted in a ternary order: the three values in the layout of the order and the context plus
 * one (so no context is 0).
 */
final class SortedQuadToLongIterator implements ElementToLongIterator {

	static final int QUAD_SIZE = 4;

	private final PeekingIterator<Quad> mQuads;

	private final QuadTransformer mTransformer;

	private final long[] mCurrent = new long[QUAD_SIZE];

	/**
	 * The position of the next long of the current quad; QUAD_SIZE when no quad is loaded
	 */
	private int mIndex = QUAD_SIZE;

	/**
	 * Counts commits only, not quads that were read but did not fit.
	 */
	private int mProcessed = 0;

	SortedQuadToLongIterator(final PeekingIterator<Quad> theQuads, final QuadTransformer theTransformer) {
		mQuads = theQuads;
		mTransformer = theTransformer;
	}

	@Override
	public int getElementSize() {
		return QUAD_SIZE;
	}

	@Override
	public boolean hasNext() {
		// After an uncommitted element the head quad is still in the source, so reading on starts
		// that same quad again.
		return mIndex < QUAD_SIZE || mQuads.hasNext();
	}

	@Override
	public long next() {
		if (mIndex == QUAD_SIZE) {
			if (!mQuads.hasNext()) {
				throw new NoSuchElementException();
			}
			final Quad aQuad = mQuads.peek();
			mCurrent[0] = mTransformer.getX(aQuad);
			mCurrent[1] = mTransformer.getY(aQuad);
			mCurrent[2] = mTransformer.getZ(aQuad);
			// A context of -1 is stored as 0.
			mCurrent[3] = aQuad.getContext() + 1;
			mIndex = 0;
		}
		return mCurrent[mIndex++];
	}

	@Override
	public void commitElement() {
		// Drops the head quad whether or not its four longs were read, so call it only after
		// reading them.
		mQuads.next();
		mIndex = QUAD_SIZE;
		mProcessed++;
	}

	@Override
	public int getProcessedElementCount() {
		return mProcessed;
	}
}
