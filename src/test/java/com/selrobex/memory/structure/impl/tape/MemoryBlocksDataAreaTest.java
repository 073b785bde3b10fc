/*
 * Tests a data area built from 64-byte blocks, with a pool of exactly four blocks. Values are
 * written at positions chosen to cross the boundary between blocks and read back, a reader's bytes
 * are appended behind their length, and overlapping copies within the same area are checked in
 * both directions. The area then runs out of blocks, and after dispose the pool must be empty.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.NativeOrderReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.OperationTracker;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Values and byte ranges in a data area that straddle its 64-byte blocks, copies within one area
 * in both directions, and the end of memory.
 */
class MemoryBlocksDataAreaTest {

    @TempDir
    File mDir;

    @Test
    void straddlingValuesCopiesAndExhaustion() throws IOException {
        final MemoryContext aContext = new MemoryContext(MemoryPoolMonitor.create(4 * MemoryBlock.computeTotalBlockSize(64), 0), 64, false, mDir, 0, 0, 1, false);
        final MemoryBlocksDataArea aArea = new MemoryBlocksDataArea(new MemoryBlockChainFactory(aContext, OperationTracker.DEFAULT));

        // 7 longs then an int leave 4 bytes in the first block; the next long straddles it
        for (long i = 0; i < 7; i++) {
            aArea.appendLong(i);
        }
        aArea.writeInt(0x01020304);
        aArea.appendLong(0x1122334455667788L);
        // 7 longs take 56 bytes and the int takes 4 more, reaching 60; the long at 60 covers bytes
        // 60 to 67 and crosses the block boundary at 64.
        assertEquals(68, aArea.getPosition());
        assertEquals(0x01020304, aArea.readInt(56L));
        assertEquals(0x1122334455667788L, aArea.readLong(60L));
        aArea.writeLong(60L, -5L);
        assertEquals(-5L, aArea.readLong(60L));

        // a reader's bytes go behind their length, across blocks
        final byte[] aBytes = new byte[100];
        for (int i = 0; i < aBytes.length; i++) {
            aBytes[i] = (byte) i;
        }
        aArea.appendBytes(new NativeOrderReader(aBytes));
        // appendBytes first writes the length as a long at 68, then the 100 bytes at 76 to 175.
        assertEquals(100L, aArea.readLong(68L));
        for (int i = 0; i < aBytes.length; i++) {
            assertEquals((byte) i, aArea.readByte(76L + i));
        }

        // overlapping copies within the area, to the right and to the left
        aArea.copyMemory(76L, 86L, 100L, aArea);
        for (int i = 0; i < 100; i++) {
            assertEquals((byte) i, aArea.readByte(86L + i));
        }
        // This copy goes left, from 86 to 70, over a range that again overlaps its source.
        aArea.copyMemory(86L, 70L, 100L, aArea);
        for (int i = 0; i < 100; i++) {
            assertEquals((byte) i, aArea.readByte(70L + i));
        }

        // 4 blocks are 256 bytes: the append that needs a fifth block fails
        assertEquals(176, aArea.getPosition());
        // Writing 100 more bytes would reach 276, past the 256 bytes in four blocks, so the area
        // asks for a fifth block and the write fails.
        assertThrows(OutOfMemoryException.class, () -> aArea.write(new byte[100]));
        aArea.dispose();
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
    }
}
