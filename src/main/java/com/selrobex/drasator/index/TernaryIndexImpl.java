/*
 * A mutable quad index that hands copying, updating and multi-iterator requests to its
 * IndexedCollection, keeping its IndexOrder across copies.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;

import java.io.IOException;
import java.util.List;

final class TernaryIndexImpl extends AbstractNaryIndex<Quad> implements MutableTernaryIndex {

	TernaryIndexImpl(IndexedCollection<Quad> theData, IndexOrder theOrder) {
		super(theData, theOrder);
	}

	@Override
	public MutableTernaryIndex copy() {
		// Passes mOrder on so the copy reports the same ordering as this index.
		return new TernaryIndexImpl(mData.copy(), mOrder);
	}

	@Override
	public IndexUpdater<Quad> update(Options theOptions) throws IOException {
		return mData.update(theOptions);
	}

	@Override
	public List<SkippingIterator<Quad>> iterators(int theCount, ReadOptions theOpts, CancelCheck theCheck) {
		// Only theCount reaches the collection, which decides how the iterators divide the data.
		return mData.iterators(theCount);
	}
}
