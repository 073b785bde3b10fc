package com.selrobex.drasator.query.paths;

/**
 * An iterator over nodes that knows the graph (context) of the node it gave last.
 */
public interface ContextAware {

	/**
	 * @return the context of the current node, 0 if contexts are not tracked
	 */
	long getCurrentContext();
}
