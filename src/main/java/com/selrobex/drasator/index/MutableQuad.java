/*
 * Lets one quad object be refilled for each element; set overwrites all four values at once.
 */
package com.selrobex.drasator.index;

/**
 * A quad whose values can be changed, reused while streaming.
 */
public interface MutableQuad extends Quad, MutableSupportsContext {

	void setX(long theX);

	void setY(long theY);

	void setZ(long theZ);

	void set(long theX, long theY, long theZ, long theContext);
}
