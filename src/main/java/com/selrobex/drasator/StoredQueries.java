package com.selrobex.drasator;

import java.util.Iterator;
import java.util.Optional;

/**
 * <p>Interface to describe a collection of persistent queries</p>
 */
public interface StoredQueries extends Iterable<StoredQuery> {

	/**
	 * Delete all available stored queries
	 */
	void clear() throws DrasatorException;

	/**
	 * Add a stored query, must not already exist
	 */
	void add(StoredQuery theQuery) throws DrasatorException;

	/**
	 * Updates an existing stored query
	 */
	void update(final StoredQuery theQuery) throws DrasatorException;

	/**
	 * Gets a stored query
	 */
	StoredQuery get(final String theName) throws DrasatorException;

	/**
	 * Iterate over stored queries
	 */
	@Override
	Iterator<StoredQuery> iterator();

	/**
	 * List stored queries relevant to optional database.
	 */
	Iterable<StoredQuery> list(Optional<String> theDatabase);

	/**
	 * Remove a stored query
	 */
	void remove(String theName) throws DrasatorException;

	/**
	 * Rename a stored query
	 */
	void rename(String theOldName, String theNewName) throws DrasatorException;
}
