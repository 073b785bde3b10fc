/*
 * Declares four option keys with their defaults. The spilling buffer defaults to 64 * 1024 = 65536
 * bytes and the two flags to false. The block size has no default, so its 32768-byte fallback is
 * left to whoever reads the option.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

/**
 * Options of the memory-managed collections. The server reads the block size, the immediate
 * allocation of the pool and the failure on lack of memory from its configuration; the operators
 * read the spilling buffer size from {@link #standard()}.
 */
public final class MemoryOptions extends Options {

    /**
     * Size in bytes of the buffers of the spill files' readers and writers.
     */
    public static final Option<Integer> SPILLING_BUF = Option.create("memory.spilling.buffer", 64 * 1024);

    /**
     * Size of the memory blocks, a power of two given in readable form such as "32K"; unset means
     * 32768 bytes.
     */
    public static final Option<String> BLOCK_SIZE = Option.create("memory.block.size");

    /**
     * Whether the block pool allocates all its blocks when the server starts.
     */
    public static final Option<Boolean> ALLOCATE_IMMEDIATELY = Option.create("memory.allocate.immediately", false);

    /**
     * Whether a query fails when not a single block is available as it starts, instead of
     * spilling from its first element on.
     */
    public static final Option<Boolean> FAIL_OOM_DURING_INIT = Option.create("memory.fail.oom.during.init", false);

    /**
     * Private, so standard() is the only way to get an instance.
     */
    private MemoryOptions() {
    }

    /**
     * @return the options with their default values
     */
    public static MemoryOptions standard() {
        // Returns a new instance on each call, so callers never share one options object.
        return new MemoryOptions();
    }
}
