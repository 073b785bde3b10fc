/*
 * Names the operations passed to a tracker's onStart, onNext and onDone.
 */
package com.selrobex.memory.structure;

/**
 * The long-running operations a memory-managed collection reports to its {@link OperationTracker}.
 */
public enum OperationType {
    SPILLING,
    SORTING
}
