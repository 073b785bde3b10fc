package com.selrobex.drasator.api;

import com.drasator.stark.Namespace;

/**
 * The namespaces of a database. Changes are written to the database's options.
 */
public interface NamespacesInfo extends Iterable<Namespace> {

	/**
	 * Add a namespace, replacing the namespace of the same prefix
	 *
	 * @return whether the namespaces changed
	 */
	boolean add(Namespace theNamespace);

	/**
	 * Remove the namespace of the prefix
	 *
	 * @return whether there was one
	 */
	boolean remove(String thePrefix);
}
