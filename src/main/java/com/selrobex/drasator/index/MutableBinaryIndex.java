/*
 * A changeable binary count index whose copy returns the same changeable type.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A {@link BinaryIndex} that can be changed.
 */
public interface MutableBinaryIndex extends BinaryIndex, MutableCountIndex<BinaryCount>, Copyable<MutableBinaryIndex> {

	@Override
	MutableBinaryIndex copy();
}
