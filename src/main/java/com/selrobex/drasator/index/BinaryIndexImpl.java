/*
 * A binary count index over an IndexedCollection in a given order, using the binary update
 * function. copy duplicates the data and keeps the order.
 */
package com.selrobex.drasator.index;

final class BinaryIndexImpl extends AbstractNaryCountIndex<BinaryCount> implements MutableBinaryIndex {

	BinaryIndexImpl(IndexedCollection<BinaryCount> theData, IndexOrder theOrder) {
		super(theData, theOrder, IndexUpdateFunctions.binaryUpdate());
	}

	@Override
	public MutableBinaryIndex copy() {
		return new BinaryIndexImpl(mData.copy(), mOrder);
	}
}
