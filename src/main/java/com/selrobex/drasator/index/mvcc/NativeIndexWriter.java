/*
 * Writes to the native MVCC index: each writer data map it creates is configured from the index's
 * write-conflict strategy and carries the listener given at construction, so changes made through
 * that map reach the listener. Clearing reads all quads through the connection's current reader
 * and streams them into a removal updater, so a clear goes through the same write path as any
 * other removal.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.index.mvcc.rocks.NativeWriterDataMap;
import com.drasator.starrocks.index.NativeWriterOptions;

public class NativeIndexWriter extends MvccIndexWriter {

	/**
	 * Added to the listeners of every writer data map this writer creates.
	 */
	private final IndexListener<Quad> mIndexListener;

	NativeIndexWriter(final NativeIndexConnection theNativeIndexConnection,
                      final IndexState theIdxState,
                      final TripleCountLimit theLimit,
                      final CancelCheck theCheck,
                      final IndexListener<Quad> theIndexListener) {

		super(theNativeIndexConnection, theIdxState, theLimit, theCheck);

		mIndexListener = theIndexListener;
	}

	@Override
	protected MvccWriterDataMap newWriterDataMap() {
		NativeWriterOptions writerOpts = new NativeWriterOptions();

		// Only LAST_COMMIT_WINS turns internal update-count tracking off; every other strategy
		// falls to the default branch and keeps it on.
		switch (mData.getOptions().get(IndexOptions.WRITE_CONFLICT_STRATEGY)) {
			case  LAST_COMMIT_WINS:
				writerOpts.setTrackUpdateCountInternally(false);
				break;
			default:
				writerOpts.setTrackUpdateCountInternally(true);
				break;
		}

		MvccWriterDataMap writerDataMap = new NativeWriterDataMap(getMappings(), (NativeIndexData) mData, writerOpts, mCancelCheck);
		writerDataMap.getListeners().add(mIndexListener);

		return writerDataMap;
	}

	@Override
	public void clear() throws IndexException {
		final IndexReader ir = mIndexConn.getReader();

		// The SPO order is iterated, and try-with-resources closes the iterator even when the
		// update throws.
		try (final CloseableIterator<Quad> q = ir.getTernaryIndex(IndexOrder.SPO).iterator(mCancelCheck)) {
			final IndexUpdater<Quad> remover = remove(ir.estimatedSize());

			IndexUpdaters.update(remover, q);
		}
	}
}
