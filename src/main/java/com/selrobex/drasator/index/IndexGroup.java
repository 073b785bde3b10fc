package com.selrobex.drasator.index;

import java.util.Set;

/**
 * A group of indexes of the same data, one per {@link IndexOrder}.
 */
public interface IndexGroup {

	/**
	 * @return the ternary index of the order, or {@code null} if the group has none
	 */
	TernaryIndex getTernaryIndex(IndexOrder theOrder);

	/**
	 * @return the binary index of the order, or {@code null} if the group has none
	 */
	BinaryIndex getBinaryIndex(IndexOrder theOrder);

	/**
	 * @return the unary index of the order, or {@code null} if the group has none
	 */
	UnaryIndex getUnaryIndex(IndexOrder theOrder);

	/**
	 * @return the context index
	 */
	ContextIndex getContextIndex();

	/**
	 * @return the orders of the indexes in the group
	 */
	Set<IndexOrder> getOrders();
}
