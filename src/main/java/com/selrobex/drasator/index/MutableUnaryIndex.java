/*
 * A changeable unary count index; copy is narrowed to return the mutable unary type.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A {@link UnaryIndex} that can be changed.
 */
public interface MutableUnaryIndex extends UnaryIndex, MutableCountIndex<UnaryCount>, Copyable<MutableUnaryIndex> {

	@Override
	MutableUnaryIndex copy();
}
