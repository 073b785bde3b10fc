/*
 * Has only dispose in common; each kind of collection declares its own creation, filling and
 * reading methods.
 */
package com.selrobex.memory.structure;

/**
 * A memory-managed collection: its elements live in memory blocks and spill to disk when the
 * blocks run out. It must be disposed to give its blocks back and delete its spill files.
 */
public interface Collection {

    void dispose();
}
