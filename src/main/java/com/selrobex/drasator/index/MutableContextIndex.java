/*
 * A changeable context count index; its copy is narrowed to return a MutableContextIndex.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A {@link ContextIndex} that can be changed.
 */
public interface MutableContextIndex extends ContextIndex, MutableCountIndex<ContextCount>, Copyable<MutableContextIndex> {

	@Override
	MutableContextIndex copy();
}
