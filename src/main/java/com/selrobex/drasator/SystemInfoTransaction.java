/*
 * Wraps an MVCC transaction over the database catalog and options with typed reads and writes.
 * Changes are seen by this transaction before they are committed. flush pushes them into the
 * underlying Txn, where a write conflict can show up early. commit or abort then ends the
 * transaction.
 */
package com.selrobex.drasator;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * A transaction over the system information: the databases and their options. Changes are seen by the
 * transaction itself and become visible to others once it is committed.
 */
public interface SystemInfoTransaction {

	/**
	 * @return whether the transaction is still open
	 */
	boolean isOpen();

	/**
	 * @param theDb the name of the database
	 * @return the information of the database as this transaction sees it, or null if there is no such database
	 */
	IndexInfo getInfo(String theDb) throws DrasatorException;

	/**
	 * Add the information of a new database.
	 *
	 * @throws DrasatorException if a database with the same name exists
	 */
	void add(IndexInfo theInfo) throws DrasatorException;

	/**
	 * Add the information of a database, replacing the existing one if {@code allowOverwrite}.
	 */
	void add(IndexInfo theInfo, boolean allowOverwrite) throws DrasatorException;

	/**
	 * Delete the information of a database.
	 *
	 * @return whether there was information to delete
	 */
	boolean delete(String theInfoName) throws DrasatorException;

	/**
	 * Set an option of a database.
	 */
	<V> void set(String theName, MetaProperty<V> theProperty, V theValue) throws DrasatorException;

	/**
	 * Write the changes made so far to the underlying transaction without committing it.
	 *
	 * @throws WriteConflictException if a concurrent transaction wrote the same data
	 */
	void flush() throws DrasatorException, WriteConflictException;

	/**
	 * Makes the changes visible to other transactions. Calling flush first lets a caller meet a
	 * WriteConflictException on its own before committing.
	 */
	void commit() throws DrasatorException;

	/**
	 * Discards the transaction's changes, including those already flushed into the underlying Txn.
	 */
	void abort() throws DrasatorException;

	/**
	 * @return the underlying MVCC transaction
	 */
	Txn getTransaction();
}
