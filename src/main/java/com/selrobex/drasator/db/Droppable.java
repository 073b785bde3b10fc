/*
 * Deletes the connectable's own data; any failure propagates to the caller.
 */
package com.selrobex.drasator.db;

/**
 * A connectable keeping data of its own, which must be deleted when its database is dropped.
 */
public interface Droppable {

	void drop() throws Exception;
}
