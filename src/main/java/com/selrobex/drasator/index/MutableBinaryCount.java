/*
 * A binary count whose pair, count and context can be set for reuse.
 */
package com.selrobex.drasator.index;

public interface MutableBinaryCount extends BinaryCount, MutableSupportsContext {

	void setX(long theX);

	void setY(long theY);

	void setCount(long theCount);
}
