/*
 * Takes a snapshot of OS memory by having native code fill a temporary direct buffer, then copying
 * its fields into an OSMemory.
 */
package com.drasator.starrocks.metrics;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Collects OS metrics.
 */
public class NativeOSMetrics {

    public static OSMemory getMemorySnapshot() {
        // Native byte order lets getLong read values exactly as native code wrote them.
        ByteBuffer nativeBuffer = ByteBuffers.allocateDirect(OSMemory.NATIVE_SIZE,
                ByteOrder.nativeOrder());
        try {
            getMemorySnapshotInternal(nativeBuffer);

            return OSMemory.parseStruct(nativeBuffer);
        } finally {
            // Runs even if the native call or parsing throws; the returned OSMemory holds only
            // copied primitives, so freeing here is fine.
            ByteBuffers.freeDirectByteBuffer(nativeBuffer);
        }
    }

    private static native void getMemorySnapshotInternal(final ByteBuffer theNativeStruct) throws RuntimeException;
}
