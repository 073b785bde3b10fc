/*
 * A changeable quad index; copy is narrowed so that copies stay mutable and ternary.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A {@link TernaryIndex} that can be changed.
 */
public interface MutableTernaryIndex extends TernaryIndex, MutableNaryIndex<Quad>, Copyable<MutableTernaryIndex> {

	@Override
	MutableTernaryIndex copy();
}
