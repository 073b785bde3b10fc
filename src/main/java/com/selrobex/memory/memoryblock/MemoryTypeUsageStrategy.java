package com.selrobex.memory.memoryblock;

/**
 * Which memory a memory-managed collection may use.
 */
public enum MemoryTypeUsageStrategy {
    /**
     * The blocks of the context's pool, heap or native, whichever the pool provides.
     */
    HEAP_NATIVE
}
