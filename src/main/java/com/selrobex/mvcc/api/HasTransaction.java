package com.selrobex.mvcc.api;

/**
 * Something that works within a {@link Txn}.
 */
public interface HasTransaction {

	/**
	 * @return the current transaction, or {@code null} if there is none
	 */
	Txn getTransaction();
}
