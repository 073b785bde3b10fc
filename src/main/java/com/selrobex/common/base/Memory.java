/*
 * Reports JVM memory figures and converts byte counts to and from a short text form in powers of
 * 1024. readable divides by 1024 until the value drops below 1024 or the largest unit is reached,
 * sharing its decimal formatting with Numbers; fromReadable reverses it and also accepts a
 * trailing B. heapUsage and detailedUsage build report text from Runtime and the platform MXBeans.
 */
package com.selrobex.common.base;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Locale;

/**
 * Sizes of memory: the JVM's heap figures, and amounts of bytes written and read in a short readable form such as
 * {@code 512B}, {@code 10K}, {@code 1.5M}, {@code 2G} (units of 1024).
 */
public final class Memory {

    /**
     * The index of a letter plus one is its power of 1024: K is 1024^1, E is 1024^6.
     */
    private static final String UNITS = "KMGTPE";

    private Memory() {
        throw new AssertionError();
    }

    /**
     * Returns the maximum heap size, in bytes.
     */
    public static long max() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Returns the heap currently in use, in bytes.
     */
    public static long used() {
        final Runtime aRuntime = Runtime.getRuntime();
        // Heap in use is the committed heap minus its free part, so it leaves out heap the JVM has
        // not yet committed.
        return aRuntime.totalMemory() - aRuntime.freeMemory();
    }

    public static String readable(final int theBytes) {
        return readable((long) theBytes);
    }

    /**
     * Writes an amount of bytes with at most one decimal and a unit (K, M, G, T, P, E), or with B below 1K.
     */
    public static String readable(final long theBytes) {
        // Values below 1024 are printed exactly, e.g. 512B; the unit loop below would otherwise
        // leave aUnit at -1.
        if (Math.abs(theBytes) < 1024) {
            return theBytes + "B";
        }
        double aValue = theBytes;
        int aUnit = -1;
        // 1536 becomes 1.5 with aUnit 0, printed 1.5K; 3 × 1024^3 ends at 3.0 with aUnit 2,
        // printed 3G. The bound on aUnit keeps charAt within UNITS.
        while (Math.abs(aValue) >= 1024 && aUnit < UNITS.length() - 1) {
            aValue /= 1024;
            aUnit++;
        }
        return Numbers.formatDecimal(aValue) + UNITS.charAt(aUnit);
    }

    /**
     * Reads an amount of bytes such as {@code 100m}, {@code 10g}, {@code 1.5G}, {@code 512K}, {@code 42B} or
     * {@code 42}; units are case insensitive, may be followed by {@code B} ({@code 10GB}) and are powers of 1024.
     *
     * @throws IllegalArgumentException if the text is not such an amount
     */
    public static long fromReadable(final String theText) {
        String aText = theText.trim().toUpperCase(Locale.ROOT);
        // A trailing B is stripped first so that 10GB and 42B reduce to 10G and 42; B alone leaves
        // nothing and is rejected.
        if (aText.endsWith("B")) {
            aText = aText.substring(0, aText.length() - 1).trim();
        }
        if (aText.isEmpty()) {
            throw new IllegalArgumentException("Invalid memory size: " + theText);
        }
        // Without a unit letter the text must be a whole number of bytes; 1.5 alone fails in
        // parseLong and is reported as invalid.
        final int aUnit = UNITS.indexOf(aText.charAt(aText.length() - 1));
        try {
            if (aUnit < 0) {
                return Long.parseLong(aText);
            }
            final double aValue = Double.parseDouble(aText.substring(0, aText.length() - 1).trim());
            final double aBytes = aValue * Math.pow(1024, aUnit + 1);
            // The product is a double, so 1.5G gives 1.5 × 1024^3 = 1610612736; fractions of a
            // byte are cut off, and amounts beyond the long range are clamped to Long.MAX_VALUE.
            return aBytes >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) aBytes;
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid memory size: " + theText, e);
        }
    }

    /**
     * Returns a line with the heap in use, committed and maximum.
     */
    public static String heapUsage() {
        final Runtime aRuntime = Runtime.getRuntime();
        return String.format("Heap: used %s, committed %s, max %s", readable(used()), readable(aRuntime.totalMemory()),
                             readable(max()));
    }

    /**
     * Returns the usage of each memory pool and buffer pool of the JVM, one per line.
     */
    public static String detailedUsage() {
        final StringBuilder aBuilder = new StringBuilder(heapUsage()).append('\n');
        for (MemoryPoolMXBean aPool : ManagementFactory.getMemoryPoolMXBeans()) {
            final MemoryUsage aUsage = aPool.getUsage();
            // getUsage returns null for a pool that is no longer valid, and getMax is -1 when the
            // pool has no defined maximum, shown as a dash.
            if (aUsage != null) {
                aBuilder.append(String.format("%s (%s): used %s, committed %s, max %s%n", aPool.getName(), aPool.getType(),
                                              readable(aUsage.getUsed()), readable(aUsage.getCommitted()),
                                              aUsage.getMax() < 0 ? "-" : readable(aUsage.getMax())));
            }
        }
        for (BufferPoolMXBean aPool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            aBuilder.append(String.format("Buffers %s: %d, used %s, capacity %s%n", aPool.getName(), aPool.getCount(),
                                          readable(aPool.getMemoryUsed()), readable(aPool.getTotalCapacity())));
        }
        return aBuilder.toString();
    }
}
