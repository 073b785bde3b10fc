package com.selrobex.drasator.index;

/**
 * Listens to the quads of a ternary index, in index order, and counts them for the binary, unary and context indexes.
 */
public interface IndexCounter extends IndexListener<Quad> {

	/**
	 * Count the quad with the given increment (1 for an addition, -1 for a removal)
	 */
	void count(Quad theQuad, int theIncrement);
}
