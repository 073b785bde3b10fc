package com.selrobex.memory.structure;

/**
 * A memory-managed stack of longs: poll and peek give the value added last.
 */
public interface LongDeque extends LongQueue {
}
