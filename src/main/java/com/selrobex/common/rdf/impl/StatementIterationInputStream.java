package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Throwables;

/**
 * Takes a {@link StatementIterator} and returns the results as TriG wrapped as an {@link java.io.InputStream}.
 *
 *
 */
public final class StatementIterationInputStream extends InputStream {

	/**
	 * The result, when reading from the {@link #read()}, data from here is used to fill the {@see theByteBuffer} which is read by those calls
	 */
	private StatementIterator mResult;

	/**
	 * The writer that is used to write the data to the {@see theByteBuffer}, which is then read by calls to {@link #read()}.
	 */
	private RDFWriter mWriter;

	/**
	 * Exposes the protected buf and count of ByteArrayOutputStream so written bytes can be read
	 * back in place.
	 */
	private static class ByteBuffer extends ByteArrayOutputStream {

		private int mReadIndex = 0;

		@Override
		public synchronized void reset() {
			super.reset();
			mReadIndex = 0;
		}
		/**
		 * Bytes remain unread while the read index is below count.
		 */
		public boolean canRead() {
			return mReadIndex < this.count;
		}

		public byte read() {
			// No bounds check is made, so canRead() must be true before calling this.
			return this.buf[mReadIndex++];
		}
	}

	/**
	 * The buffer where the written data is stored, before being read from the {@link #read()}
	 */
	private ByteBuffer mByteBuffer;

	/**
	 * Is {@link #read()} supposed to write the first data chunk (namespaces, etc.)
	 */
	private boolean needsStart = true;

	/**
	 * Is {@link #read()} supposed to write the last closing statement
	 */
	private boolean needsEnd = true;

	/**
	 * Helper to get from the {@link java.io.Writer}
	 */
	private OutputStreamWriter mOutWriter;

	/**
	 * Wrap the given result as an input stream that can read the output in TriG
 	 * @param theResult the result to read
	 */
	public StatementIterationInputStream(StatementIterator theResult) {
		this(theResult, RDFFormats.TRIG);
	}

	public StatementIterationInputStream(StatementIterator theResult, RDFFormat theFormat) {
		mResult = theResult;
		mByteBuffer = new ByteBuffer();
		mOutWriter = new OutputStreamWriter(mByteBuffer, Charsets.UTF_8);
		mWriter = RDFWriters.to(mByteBuffer, theFormat).get();
	}

	@Override
	public int read() throws IOException {
		try {
			// The header (start plus namespaces) is written exactly once, before any statement.
			// Its bytes are served before the loop refills the buffer.
			if (needsStart) {
				needsStart = false;
				mWriter.start();
				mResult.namespaces().forEach(ns -> mWriter.namespace(ns.prefix(), ns.iri()));
			}

			// The buffer is reset only after every byte in it has been read, so no output is lost.
			// The loop repeats when a statement produces no bytes yet.
			while(!mByteBuffer.canRead()) {
				if (mResult.hasNext()) {
					mByteBuffer.reset();
					mWriter.handle(mResult.next());
					mOutWriter.flush();
				}
				else if (needsEnd) {
					needsEnd = false;
					mByteBuffer.reset();
					mWriter.end();
					mOutWriter.flush();
					// If end() writes nothing, the stream is already at EOF.
					if (!mByteBuffer.canRead()) {
						return -1;
					}
				}
				else {
					// Once both the statements and the trailer are exhausted, every later call
					// returns -1.
					return -1;
				}
			}

			// InputStream.read() must return the byte as an unsigned value in 0-255
			return mByteBuffer.read() & 0xFF;
		}
		catch (Throwable e) {
			// Errors and IOExceptions are rethrown unchanged. Anything else is wrapped so read()
			// only throws IOException.
			Throwables.propagateIfInstanceOf(e, Error.class);
			Throwables.propagateIfInstanceOf(e, IOException.class);
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		super.close();

		// Closing a ByteArrayOutputStream has no effect. The buffered bytes stay readable.
		mByteBuffer.close();

		try {
			mResult.close();
		}
		catch (Throwable e) {
			Throwables.propagateIfInstanceOf(e, Error.class);
			Throwables.propagateIfInstanceOf(e, IOException.class);
			// An exception from close whose cause is an IOException surfaces as that cause.
			Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
			throw new IOException(e);
		}
	}
}
