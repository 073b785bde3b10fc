/*
 * Maps between a quad's own layout and the first, second and third values of a ternary order, in
 * both directions.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.Quad;

/**
 * Reads and builds quads in the layout of a ternary order: X, Y and Z are the first, second and third values of the
 * order, while a quad holds subject, predicate and object.
 */
public interface QuadTransformer {

	/**
	 * The order's first value, taken from the quad; getY and getZ give the second and third values
	 * in the same way.
	 */
	long getX(Quad theQuad);

	long getY(Quad theQuad);

	long getZ(Quad theQuad);

	/**
	 * @return the quad of the values given in the layout of the order, without context
	 */
	Quad create(long theX, long theY, long theZ);

	/**
	 * @return the quad of the values given in the layout of the order
	 */
	Quad create(long theX, long theY, long theZ, long theContext);
}
