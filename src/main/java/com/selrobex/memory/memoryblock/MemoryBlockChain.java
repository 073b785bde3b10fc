/*
 * Declares the contract the structures use to manage their blocks. It covers block access by
 * index, a cursor that moves forward over the blocks, and counters for elements held in memory,
 * total elements, spilled elements and spilled bytes. It also holds the spill file those spilled
 * counts refer to.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.base.Disposable;

import java.io.File;

/**
 * A growable sequence of memory blocks with a cursor (current block index and offset in it) and the
 * element and spill counters of the structure that owns it. Blocks come from the context's pool.
 */
public interface MemoryBlockChain extends Disposable {
    boolean acquireNext();

    boolean checkNext();

    MemoryBlock remove(int theIndex);

    MemoryBlock pop();

    void chop();

    boolean obtainNext();

    MemoryBlock current();

    int currentIndex();

    boolean isEmpty();

    int currentBlockOffset();

    long getTotalElementsCount();

    /**
     * The cursor is a block index (currentIndex, setCurrentBlock, incrementCurrentBlockIndex) plus
     * a byte offset inside that block (currentBlockOffset, setCurrentBlockOffset).
     */
    void setCurrentBlockOffset( int theOffset );

    void setActualBlocksCount(int theActualBlocksCount);

    void setMemoryElementsCount(long theMemoryElementsCount);

    long getMemoryElementsCount();

    long getTotalSpilledBytes();

    void incrementTotalSpilledBytes(long theSpilledBytes);

    void incrementActualBlocksCount();

    void incrementMemoryElementsCount();

    void incrementTotalElementsCount();

    void incrementCurrentBlockIndex();

    void setTotalElementsCount(long theTotalElementsCount);

    void setTotalSpilledElementsCount(long theTotalSpilledElementsCount);

    long getTotalSpilledElementsCount();

    void setTotalSpilledBytes(long theSpilledBytes);

    void setPayLoad(long thePayLoad);

    long getPayLoad();

    void releaseUnusedBlocks();

    int getActualBlocksCount();

    void setCurrentBlock(int idx);

    /**
     * Blocks are addressed by their index in the chain; get, remove, setMemoryBlock and
     * setCurrentBlock all take such an index.
     */
    MemoryBlock get(int blockIndex);

    void add(MemoryBlock element);

    File getSpilledFile();

    void setSpilledFile(File theSpilledFile);

    boolean gotoNext();

    void clear();

    void reset();

    int size();

    void dispose();

    void migrate(MemoryBlockChain theSourceMemoryBlockChain);

    void trimFront(int theBlockCount);

    void resetMemoryAfterSpill(boolean trimBlocks);

    void setMemoryBlock(int theDstIndex, MemoryBlock theMemoryBlock);

}
