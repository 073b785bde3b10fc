package com.selrobex.memory;

/**
 * Who manages the memory of query operators: the database's own block pool (spilling to disk when
 * it is exhausted), or the JVM alone.
 */
public enum MemoryManagement {
    NATIVE,
    JVM
}
