/*
 * Base data map over an MVCC index data snapshot that carries its transaction. Added and removed
 * counts grow either through an attached listener, counting one per quad, or through the two
 * setters, which add to the totals. applyChanges waits for pending updates, resets the map and
 * returns a commit from the snapshot's pre-write data to the given data with those counts.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.BaseIndexWriterDataMap;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.metadata.Metadata;

/**
 * <p>An abstract writer data map to be shared by both STATIC and DYNAMIC indexes
 * that allows client to set updated count rather than automatically tracking it.</p>
 *
 */
public abstract class MvccWriterDataMap extends BaseIndexWriterDataMap {
	protected MvccIndexData mIndexData;
	/**
	 * Taken from the index data at construction; volatile because commitWrites clears it with
	 * setTxn(null).
	 */
	protected volatile Txn txn;

	private long updatedCount;
	private long removedCount;

	public MvccWriterDataMap(ValueMapper theDictionary, MvccIndexData theData, boolean theUpdateCounts, CancelCheck theCheck) {
		super(theDictionary, theCheck);
		this.mIndexData = theData;
		this.txn = theData.getTxn();

		// Without counting, the totals change only through setUpdatedCount and setRemovedCount.
		if (theUpdateCounts){
			attachQuadCounter();
		}
	}

	private void attachQuadCounter(){
		//if the client wants to compute update counts lets attach a listener
		getListeners().add(new IndexListener<Quad>() {
			@Override
			public void added(Quad theElement) {
				++updatedCount;
			}

			@Override
			public void removed(Quad theElement) {
				++removedCount;
			}
		});
	}

	public void setTxn(Txn theTxn) {
		this.txn = theTxn;
	}

	@Override
	public IndexData getIndexData() {
		return mIndexData;
	}

	@Override
	protected Metadata getOptions() {
		return mIndexData.getOptions();
	}

	@Override
	public IndexDataCommit applyChanges(IndexData theData, Metadata theMetadata) throws IndexException {
		waitForUpdates();

		// Pending updates are waited for before the map is reset, so none are lost.
		reset();

		// The base is the snapshot's pre-write data and the new data is the argument.
		return new IndexDataCommit(mIndexData.preWriteIndexData(),theData, theMetadata, new CommitResult(updatedCount, removedCount));
	}

	CommitResult counts() {
		return new CommitResult(updatedCount, removedCount);
	}

	public void setUpdatedCount(long theUpdatedCount) {
		// Adds instead of replacing, so calls with 3 and then 4 leave a count of 7.
		this.updatedCount += theUpdatedCount;
	}

	public void setRemovedCount(long theRemovedCount) {
		this.removedCount += theRemovedCount;
	}
}
