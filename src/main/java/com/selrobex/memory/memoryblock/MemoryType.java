/*
 * MemoryPoolMonitor.create picks one, and the pool builds NativeMemoryBlock or HeapMemoryBlock
 * from it.
 */
package com.selrobex.memory.memoryblock;

/**
 * Where the blocks of a memory pool live: on the Java heap or in native memory.
 */
public enum MemoryType {
    HEAP,
    NATIVE
}
