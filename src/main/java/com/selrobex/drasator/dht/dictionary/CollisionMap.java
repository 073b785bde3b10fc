/*
 * Holds the overflow lists of a hash dictionary. When several values share a hash, the table
 * stores the negated index of a list here instead of one id, and the list holds the ids of those
 * values.
 */
package com.selrobex.drasator.dht.dictionary;

import java.io.IOException;

import com.carrotsearch.hppc.LongArrayList;

/**
 * The ids of the values whose hashes collide, in lists found by their index (kept, negated, in the hash table in place
 * of an id).
 */
public interface CollisionMap extends Iterable<LongArrayList> {

	/**
	 * @return the id of the hasher the map was persisted with, 0 if none
	 */
	int hasherId();

	/**
	 * @return the version of the persisted map
	 */
	int version();

	/**
	 * Write the map to disk with the id of the hasher of the dictionary
	 */
	void persist(int theHasherId) throws IOException;

	/**
	 * @return the number of collision lists
	 */
	int size();

	/**
	 * @return the number of ids in all the lists
	 */
	int elementCount();

	/**
	 * Add a list; its index is the {@link #size()} before it was added
	 */
	void add(LongArrayList theCollisionList);

	/**
	 * theCollisionIndex is the position the list was added at, counted from 0, as recovered from
	 * the negated table entry.
	 */
	LongArrayList get(int theCollisionIndex);
}
