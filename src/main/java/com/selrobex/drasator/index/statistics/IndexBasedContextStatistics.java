/*
 * Answers statistics about contexts by asking the index and keeps only a single stored long size.
 * Per-context sizes are counted from the reader's context index on each call, not stored. The size
 * is the only state that write and read carry, as eight bytes.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.IndexReader;

import java.io.IOException;

/**
 * Index-based implementation of {@link ContextStatistics statistics on contexts}.
 * 
 */
public final class IndexBasedContextStatistics implements ContextStatistics {
	private long mSize;

	public IndexBasedContextStatistics() {
	}

	IndexBasedContextStatistics(final long theSize) {
		mSize = theSize;
	}

	@Override
	public long getContextSize(IndexReader theReader, long theContext, CancelCheck theCheck) {
		// The count runs against the index on every call and is passed the cancel check.
		return theReader.getContextIndex().count(ContextCounts.create(0L, theContext), theCheck);
	}

	@Override
	public long size() {
		return mSize;
	}

	@Override
	public int sizeInBytes() {
		// Matches write, which outputs one long.
		return 8;
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
		theWriter.writeLong(mSize);
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
		mSize = theReader.readLong();
	}

	@Override
	public long getSingleContext() {
		return -2L;
	}
}
