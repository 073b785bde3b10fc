/*
 * Carries the outcome of one commit to an index back to its caller; it only stores and returns the
 * four values it was built with.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.metadata.Metadata;

/**
 * The result of applying the changes of a transaction to an index: the data before and after, the changes to the
 * index metadata and the counts of added and removed triples.
 */
public final class IndexDataCommit {

	private final IndexData mBaseData;

	private final IndexData mNewData;

	private final Metadata mMetadataChanges;

	private final CommitResult mResult;

	/**
	 * Keeps all four values as given, without copying; the base data is the snapshot before the
	 * changes and the new data the one after.
	 */
	public IndexDataCommit(final IndexData theBaseData, final IndexData theNewData, final Metadata theMetadataChanges, final CommitResult theResult) {
		mBaseData = theBaseData;
		mNewData = theNewData;
		mMetadataChanges = theMetadataChanges;
		mResult = theResult;
	}

	public IndexData getBaseData() {
		return mBaseData;
	}

	public IndexData getNewData() {
		return mNewData;
	}

	public Metadata getMetadataChanges() {
		return mMetadataChanges;
	}

	public CommitResult getResult() {
		return mResult;
	}
}
