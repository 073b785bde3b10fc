package com.drasator.starrocks.metrics;

import com.selrobex.common.base.Memory;
import com.google.errorprone.annotations.Immutable;

import java.nio.ByteBuffer;

/**
 * Snapshot of OS memory usage.
 */
@Immutable
public class OSMemory {

    /**
     * The length of the memory structure in native memory.
     * This needs to match the native structure layout.
     *
     * 64 bits for vmTotal, 64 bits for vmAvailable, 64 bits for virtSize, 64 bits for resSize, 64 bits for resPeakSize, 64 bits for pageSize, 64 pinned, 32 bit regionCount, padded to 64 bytes
     */
    static final int NATIVE_SIZE = 8 * 8;

    /**
     * Total VM on the system
     */
    private final long vmTotal;

    /**
     * Available VM on the system
     */
    private final long vmAvailable;

    /**
     * Size of the virtual memory used by this process
     */
    private final long virtualSize;

    /**
     * Size of the RSS (Resident Set Size) of this process - this is the actual
     * memory size of the process as far as the OS is concerned.
     */
    private final long residentSize;

    /**
     * Peak resident size of this process
     */
    private final long residentSizePeak;

    /**
     * Size of the page on this system
     */
    private final long pageSize;

    /**
     * The number of memory regions on this system
     */
    private final int regionCount;

    /**
     * The amount of memory pinned (ie. locked) on this system
     */
    private final long pinnedSize;

    private OSMemory(final long theVmTotal,
                     final long theVmAvailable,
                     final long theVirtualSize,
                     final long theResidentSize,
                     final long theResidentSizePeak,
                     final long thePageSize,
                     final int theRegionCount,
                     final long thePinnedSize) {
        vmTotal = theVmTotal;
        vmAvailable = theVmAvailable;
        virtualSize = theVirtualSize;
        residentSize = theResidentSize;
        residentSizePeak = theResidentSizePeak;
        pageSize = thePageSize;
        regionCount = theRegionCount;
        pinnedSize = thePinnedSize;
    }

    public long getTotalSystemMemory() { return vmTotal; }

    public long getAvailableSystemMemory() { return vmAvailable; }

    public long getVirtualSize() {
        return virtualSize;
    }

    public long getResidentSize() {
        return residentSize;
    }

    public long getResidentSizePeak() {
        return residentSizePeak;
    }

    public long getPageSize() { return pageSize; }

    public int getRegionCount() {
        return regionCount;
    }

    public long getPinnedSize() { return pinnedSize; }

    @Override
    public String toString() {
        return "OSMemory{" +
                "vmTotal=" + vmTotal +
                ",vmAvailable=" + vmAvailable +
                ",virtualSize=" + virtualSize +
                ", residentSize=" + residentSize +
                ", residentSizePeak=" + residentSizePeak +
                ", pageSize=" + pageSize +
                ", regionCount=" + regionCount +
                ", pinnedSize=" + pinnedSize +
                '}';
    }

    /**
     * Formats the sizes with Memory.readable and prints the fields in a different order than
     * toString. Only regionCount is shown as a plain number.
     */
    public String toFriendlyString() {
        String s = "OSMemory{" +
                " virtualSize=" + Memory.readable(virtualSize) +
                ", residentSize=" + Memory.readable(residentSize) +
                ", residentSizePeak=" + Memory.readable(residentSizePeak);

        // A value of -1 is treated as no value and left out here. toString still prints it as -1.
        if (regionCount != -1) {
            s += ", regionCount=" + regionCount;
        }

        if (pinnedSize != -1) {
            s += ", pinnedSize=" + Memory.readable(pinnedSize);
        }
        // pageSize goes through Memory.readable like the other sizes.
        s+=", vmTotal=" + Memory.readable(vmTotal) + ", vmAvailable=" + Memory.readable(vmAvailable) + ", pageSize=" + Memory.readable(pageSize) + "}";

        return s;
    }

    /**
     * Seven longs and one int make 7 * 8 + 4 = 60 bytes. The last 4 of the 64-byte NATIVE_SIZE are
     * padding and are never read, so the position advances by 60. The buffer must be in native
     * byte order.
     */
    static OSMemory parseStruct(final ByteBuffer theNativeStruct) {
        // Enforced only with assertions enabled. Otherwise a short buffer throws
        // BufferUnderflowException partway through the reads.
        assert theNativeStruct.remaining() >= OSMemory.NATIVE_SIZE;

        // Note: the read order needs to match the native structure layout
        final long vmTotal = theNativeStruct.getLong();
        final long vmAvailable = theNativeStruct.getLong();
        final long virtSize = theNativeStruct.getLong();
        final long rss = theNativeStruct.getLong();
        final long rssPeak = theNativeStruct.getLong();
        final long pageSize = theNativeStruct.getLong();
        // pinnedSize comes before regionCount in the struct, which is the reverse of the
        // constructor's parameter order.
        final long pinnedSize = theNativeStruct.getLong();
        // The single 4-byte field is read last, so moving it would shift every later offset in the
        // struct.
        final int regionCount = theNativeStruct.getInt();

        // regionCount is passed before pinnedSize to match the constructor, not the read order.
        // The int/long types catch only some swaps.
        return new OSMemory(vmTotal,
                vmAvailable,
                virtSize,
                rss,
                rssPeak,
                pageSize,
                regionCount,
                pinnedSize);
    }
}
