/*
 * Callback taking a single memory block; having one method, it can be a lambda.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlock;

/**
 * Told about the first block an area acquires.
 */
@FunctionalInterface
public interface BlockListener {

    void call(MemoryBlock theMemoryBlock);
}
