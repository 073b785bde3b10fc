package com.selrobex.memory.structure;

import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.util.function.Supplier;

/**
 * A data area that also hands out its block chain.
 */
public interface DataAreaAccessor extends DataArea, Supplier<MemoryBlockChain> {
}
