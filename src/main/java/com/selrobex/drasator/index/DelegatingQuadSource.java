/*
 * Takes isReusable from the wrapped source unless it is overridden, so wrapping alone never makes
 * a source reusable.
 */
package com.selrobex.drasator.index;

/**
 * A {@link QuadSource} built over another one; it is reusable when the source it is built over is.
 */
public interface DelegatingQuadSource<T extends QuadSource> extends QuadSource {

	/**
	 * @return the source this one is built over
	 */
	T getQuadSource();

	@Override
	default boolean isReusable() {
		return getQuadSource().isReusable();
	}
}
