/*
 * Quads are converted to longs by a SortedQuadToLongIteratorsFactory built from the
 * QuadTransformers transformer for the given index order, and those longs are block-encoded with
 * PFOR. Decompression reads through ByteWriterToLongIterator. That iterator starts a background
 * thread which decodes blocks into a fixed pool of sixteen buffers. The buffers travel between the
 * thread and the reader through two bounded queues. Slot 0 of each buffer holds the number of
 * longs it carries, and a buffer whose length is zero ends the stream.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>PFOR compressor for quads for a specific quad order.</p>
 */
public class ConcurrentTernaryPFORCompressor implements SortedDataCompressor<Quad> {
	private final SortedQuadToLongIteratorsFactory mFactory;
	/**
	 * One compressor is shared by every call and by each decompressing thread this instance
	 * starts.
	 */
	private final BlockBasedLongArrayCompressor mLongCompressor = new SimplePFORLongCompressor();

	public ConcurrentTernaryPFORCompressor(final IndexOrder theOrder) {
		mFactory = new SortedQuadToLongIteratorsFactory(QuadTransformers.getTransformer(theOrder));
	}

	/**
	 * Always 32 bytes.
	 */
	@Override
	public int uncompressedSize() throws UnsupportedOperationException {
		return 32;
	}

	/**
	 * Same as {@link #uncompressedSize()}
	 */
	@Override
	public int compressedMaxSize() throws UnsupportedOperationException {
		return uncompressedSize();
	}

	/**
	 * At least 3 bytes.
	 */
	@Override
	public int compressedMinSize() throws UnsupportedOperationException {
		return 3;
	}

	@Override
	public Quad[] decompress(final ByteReader theData) throws IOException {
		final LongIterator aUncompressedLongsIter = new ByteWriterToLongIterator(mLongCompressor, theData);
		// The eager path passes the largest int as block size, while decompressLazy passes the
		// compressor's minimum block size.
		final Iterator<Quad> aQuadIter = mFactory.getLongToElementIterator(aUncompressedLongsIter, Integer.MAX_VALUE);
		final List<Quad> aQuads = Lists.newArrayListWithExpectedSize(mLongCompressor.getMaxBlockSize());
		while(aQuadIter.hasNext()) {
			aQuads.add(aQuadIter.next());
		}
		// An empty array lets toArray allocate one of the right size.
		return aQuads.toArray(new Quad[0]);
	}

	@Override
	public PeekingIterator<Quad> decompressLazy(ByteReader theData) throws IOException {
		final LongIterator aUncompressedLongsIter = new ByteWriterToLongIterator(mLongCompressor, theData);
		return mFactory.getLongToElementIterator(aUncompressedLongsIter, mLongCompressor.getMinBlockSize());
	}

	@Override
	public void compress(final Quad[] theData, final ByteWriter theWriter) throws IOException {
		compress(ArrayUtil.iterator(theData), theWriter);
	}

	@Override
	public void compress(final Quad[] theData, final int theLength, final ByteWriter theWriter) throws IOException {
		compress(ArrayUtil.iterator(theData, 0, theLength), theWriter);
	}

	@Override
	public void compress(final PeekingIterator<Quad> theData, final ByteWriter theWriter) throws IOException {
		compressUntil(theData, Integer.MAX_VALUE, theWriter);
	}

	@Override
	public int compressUntil(final Quad[] theData, final int theLength, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, 0, theLength), theMaxSize, theWriter);
	}

	@Override
	public int compressUntil(final Quad[] theData, final int theBegin, final int theEnd, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
	}

	@Override
	public int compressUntil(final PeekingIterator<Quad> theData, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		final SortedQuadToLongIterator aQuadToLongIter = mFactory.getElementToLongIterator(theData, mLongCompressor.getMinBlockSize());
		mLongCompressor.compress(aQuadToLongIter, theMaxSize, theWriter);
		// Reports how many quads were consumed, which callers use to resume after theMaxSize stops
		// compression.
		return aQuadToLongIter.getProcessedElementCount();
	}

	/**
	 * The reader takes a filled buffer from mUncompressedBuffers and hands its previous buffer
	 * back to mProcessedBuffers. Because only sixteen buffers exist, the decoding thread blocks
	 * once it is sixteen blocks ahead of the reader.
	 */
	private static class ByteWriterToLongIterator implements LongIterator {

		/**
		 * Number of block buffers shared between the decompressing thread and the reader.
		 */
		private static final int BLOCKS_TO_DECOMPRESS = 16;

		private final BlockBasedLongArrayCompressor mCompressor;
		private final ByteReader mCompressedData;
		private long[] mLongBuffer;
		private int mReadIndex, mContentLength;
		private boolean mFinished = false;
		/**
		 * Set by the decoding thread and read by the reader thread after it takes the end marker.
		 */
		private volatile IOException mFailure;
		private final ArrayBlockingQueue<long[]> mUncompressedBuffers = new ArrayBlockingQueue<long[]>(BLOCKS_TO_DECOMPRESS);
		private final ArrayBlockingQueue<long[]> mProcessedBuffers = new ArrayBlockingQueue<long[]>(BLOCKS_TO_DECOMPRESS);

		private class DecompressorThread implements Runnable {

			@Override
			public void run() {
				final DirectLongBufferWriter mInternalWriter = new DirectLongBufferWriter();
				try {
					int len;
					do {
						final long[] aBuf = mProcessedBuffers.take();
						mInternalWriter.setArray(aBuf);
						// Writing starts at position 1 so that slot 0 stays free for the content
						// length.
						mInternalWriter.setPosition(1);
						// A zero result means no further block, so the loop ends right after
						// queuing that zero-length buffer as the end marker.
						len = mCompressor.uncompressLazy(mCompressedData, mInternalWriter);
						aBuf[0] = len; // set the content length
						mUncompressedBuffers.put(aBuf);
					}
					while(len != 0);
				}
				catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				catch (IOException e) {
					// Queue an end marker so the reader stops waiting and reports the failure.
					mFailure = e;
					// aBuf is out of circulation here, so at most fifteen buffers can sit in the
					// sixteen-slot queue and add cannot overflow. A fresh long[1] reads as length
					// 0.
					mUncompressedBuffers.add(new long[1]);
					throw new RuntimeException(e);
				}
			}
		}

		ByteWriterToLongIterator(final BlockBasedLongArrayCompressor theCompressor, final ByteReader theCompressedData) {
			mCompressor = theCompressor;
			mCompressedData = theCompressedData;

			// Each buffer needs one extra slot for the length header ahead of up to a full block
			// of longs.
			final long[][] buffers = new long[BLOCKS_TO_DECOMPRESS][1 + theCompressor.getMaxBlockSize()];
			for(int i = 0; i < BLOCKS_TO_DECOMPRESS; ++i) {
				mProcessedBuffers.add(buffers[i]);
			}

			// Decoding starts at construction and runs concurrently, before any hasNext call.
			new Thread(new DecompressorThread()).start();
		}

		@Override
		public boolean hasNext() {
			if (mReadIndex < mContentLength) return true;
			if (mFinished) return false;
			try {
				// On the first call mLongBuffer is null; afterwards the spent buffer is recycled
				// before blocking for the next one.
				if (mLongBuffer != null) mProcessedBuffers.add(mLongBuffer);
				mLongBuffer = mUncompressedBuffers.take();
				mReadIndex = 0;
				// For example, a buffer starting [128, ...] yields 128 values, read from slots 1
				// to 128.
				mContentLength = (int)mLongBuffer[0]; // first element is length
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			// mFinished stops any later take, which would block forever because the decoding
			// thread has already exited its loop.
			if (mContentLength == 0) {
				// we cannot add mLongBuffer to the pool anymore
				mFinished = true;
				// A decoding failure is reported only here, wrapped, after all blocks decoded
				// before it have been read.
				if (mFailure != null) throw new RuntimeException(mFailure);
				return false;
			}

			return true;
		}

		@Override
		public long next() {
			if (!hasNext()) throw new NoSuchElementException();
			// The index is shifted by one to skip the length header.
			return mLongBuffer[1 + mReadIndex++];
		}
	}

	@Override
	public ObjectWriter<Quad> writer(ByteWriter theByteWriter) {
		// Streaming writers are not provided; only the bulk compress methods write data.
		throw new UnsupportedOperationException();
	}
}
