/*
 * Leaf node interface whose copy is narrowed so that copies keep the singleton type.
 */
package com.selrobex.drasator.plan;

/**
 * The single empty solution: the identity of joins.
 */
public interface SingletonNode extends LeafNode {

	@Override
	SingletonNode copy();
}
