package com.selrobex.drasator.plan.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.errorprone.annotations.MustBeClosed;

/**
 * Exposes a B+ tree of solutions as a BGP index, paired with the signature, length and sort given
 * at construction. Size and iteration are delegated to the tree, and close disposes of it.
 */
final class BGPIndexImpl implements BGPIndex {

	private final BPlusTree<Solution> mTree;

	private final Signature mSignature;

	private final int mLength;

	private final int mSort;

	public BGPIndexImpl(BPlusTree<Solution> theTree, Signature theSig, int theLength, int theSort) {
		mTree = theTree;
		mSignature = theSig;
		mLength = theLength;
		mSort = theSort;
	}

	@Override
	public Signature getSignature() {
		return mSignature;
	}

	@Override
	public int getSort() {
		return mSort;
	}

	@Override
	public int getLength() {
		return mLength;
	}

	@Override
	public long size() {
		return mTree.size();
	}

	@Override
	public void close() {
		mTree.dispose();
	}

	@Override
	@MustBeClosed
	public CloseableIterator<Solution> iterator() {
		// Callers must close the returned iterator, as the MustBeClosed annotation marks.
		return mTree.iterator();
	}
}
