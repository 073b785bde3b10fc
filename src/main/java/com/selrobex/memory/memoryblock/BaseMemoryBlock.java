/*
 * Base for memory blocks that keeps a fixed block size, rejecting any size under 32 bytes with the
 * IllegalArgumentException thrown by Preconditions.checkArgument.
 */
package com.selrobex.memory.memoryblock;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class BaseMemoryBlock implements MemoryBlock {

    protected final int mBlockSize;

    protected BaseMemoryBlock(int theBlockSize) {
        Preconditions.checkArgument(theBlockSize >= 32, " Block's size shouldn't be less then 32 bytes ");
        mBlockSize = theBlockSize;
    }

    @Override
    public int getBlockSize() {
        return mBlockSize;
    }
}
