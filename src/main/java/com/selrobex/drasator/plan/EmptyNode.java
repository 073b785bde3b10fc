/*
 * Leaf node standing for an empty result; copy keeps the EmptyNode type.
 */
package com.selrobex.drasator.plan;

/**
 * No solution at all.
 */
public interface EmptyNode extends LeafNode {

	@Override
	EmptyNode copy();
}
