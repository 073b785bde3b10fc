/*
 * A unary count index that reads through a transaction from a native count index; its element
 * ordering follows the native unary order it was built with, not the index order.
 */
package com.selrobex.drasator.index.mvcc;

import java.util.Comparator;

import com.drasator.starrocks.index.UnaryOrder;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.mvcc.api.Txn;

/**
 * Unary count index over a native store. Element ordering comes from the native unary order given at construction.
 */
public class NativeUnaryIndex extends NativeCountIndex<UnaryCount> implements UnaryIndex {

	/**
	 * Kept only to supply the comparator; the superclass receives the index order.
	 */
	private final UnaryOrder mNativeOrder;

	NativeUnaryIndex(final Txn theReadingTxn, final com.drasator.starrocks.index.NativeCountIndex<UnaryCount> theIdx, final IndexOrder theIndexOrder, final UnaryOrder theNativeOrder) {
		super(theReadingTxn, theIdx, theIndexOrder);
		mNativeOrder = theNativeOrder;
	}

	/**
	 * Must match the order the native index keeps its keys in, because readers return elements in that order.
	 */
	@Override
	public Comparator<UnaryCount> comparator() {
		return mNativeOrder.comparator();
	}
}
