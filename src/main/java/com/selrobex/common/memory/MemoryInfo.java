package com.selrobex.common.memory;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Class for getting information about memory usage
 */
public final class MemoryInfo{
    /**
     * Cast to the com.sun.management type so total physical memory can be read. If the platform
     * bean is not that type, class initialization fails.
     */
    private static final OperatingSystemMXBean OS = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    /**
     * Iterables.find throws NoSuchElementException when no pool has this name. Because this runs
     * in static initialization, that failure makes the whole class unusable.
     */
    private static final BufferPoolMXBean DIRECT_MEM = Iterables.find(
            ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class),
            pool -> pool.getName().equals("direct"));
    private static final BufferPoolMXBean MAPPED_MEM = Iterables.find(
            ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class),
            pool -> pool.getName().equals("mapped"));


    /**
     * get the amount of initial memory the JVM claims at startup
     * @return allocated memory in bytes
     */
    public static long getHeapMemInit() {
        // Per MemoryUsage, this is -1 when the JVM does not define an initial size.
        return MEMORY_BEAN.getHeapMemoryUsage().getInit();
    }

    /**
     * get the amount of memory the JVM has allocated for heap. Memory is allocated on demand and is therefore dynamic
     * up to the maximum heap size
     * @return current heap object allocated memory in bytes
     */
    public static long getHeapMemAllocated() {
        return MEMORY_BEAN.getHeapMemoryUsage().getCommitted();
    }

    /**
     * The current heap memory usage in bytes
     * @return in-use heap memory in bytes
     */
    public static long getHeapMemUsed() {
        return MEMORY_BEAN.getHeapMemoryUsage().getUsed();
    }

    /**
     * The maximum amount of memory the JVM has been tuned to use for heap
     * @return max amount of memory permitted for heap
     */
    public static long getHeapMemMax() {
        // Per MemoryUsage, this is -1 when no maximum is defined.
        return MEMORY_BEAN.getHeapMemoryUsage().getMax();
    }

    /**
     * Shows the memory mapped by the off-heap by using the {@link java.nio.ByteBuffer}
     * @return the RAM occupied by the off-heap
     */
    public static long getDirectMemUsed() {
        return DIRECT_MEM.getMemoryUsed();
    }

    /**
     * returns the maximum amount of direct memory the JVM has been allocated
     *
     * @return number of bytes of direct memory the VM can use
     */
    public static long getDirectMemMax() {
        // Unlike the used figures, this limit does not come from the buffer pool beans.
        return PlatformDependent.maxDirectMemory();
    }

    /**
     * Bytes held by memory-mapped buffers, taken from the "mapped" buffer pool.
     */
    public static long getMappedMemUsed() {
        return MAPPED_MEM.getMemoryUsed();
    }

    /**
     * Total system memory in bytes
     * @return in bytes
     */
    public static long getSystemMax() {
        return OS.getTotalPhysicalMemorySize();
    }
}
