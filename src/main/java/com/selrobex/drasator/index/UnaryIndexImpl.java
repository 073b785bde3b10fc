/*
 * A mutable unary count index whose updates go through IndexUpdateFunctions.unaryUpdate(); copy
 * rebuilds it over mData.copy() with the same order.
 */
package com.selrobex.drasator.index;

final class UnaryIndexImpl extends AbstractNaryCountIndex<UnaryCount> implements MutableUnaryIndex {

	public UnaryIndexImpl(IndexedCollection<UnaryCount> theData, IndexOrder theOrder) {
		super(theData, theOrder, IndexUpdateFunctions.unaryUpdate());
	}

	@Override
	public MutableUnaryIndex copy() {
		return new UnaryIndexImpl(mData.copy(), mOrder);
	}
}
