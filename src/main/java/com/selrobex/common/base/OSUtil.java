/*
 * Reads this process's resident and virtual memory sizes from the Linux proc status file.
 * getNativeMemory scans it for the VmRSS and VmSize lines and kilobytes converts the number on
 * each to bytes; where the file is absent or unreadable, the figures stay 0.
 */
package com.selrobex.common.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Facts about the operating system process.
 */
public final class OSUtil {

    private static final Path STATUS = Paths.get("/proc/self/status");

    private OSUtil() {
        throw new AssertionError();
    }

    /**
     * Memory figures of this process, in bytes; 0 where the system does not tell them.
     */
    public static final class NativeMemory {
        /** the resident set size */
        public final long mResidentMem;

        /** the virtual memory size */
        public final long mVirtualMem;

        NativeMemory(final long theResidentMem, final long theVirtualMem) {
            mResidentMem = theResidentMem;
            mVirtualMem = theVirtualMem;
        }
    }

    /**
     * Returns the memory used by this process, read from {@code /proc/self/status} where it exists.
     */
    public static NativeMemory getNativeMemory() {
        long aResident = 0;
        long aVirtual = 0;
        if (Files.isReadable(STATUS)) {
            try {
                // A failure part way, such as an unparsable number, ends the scan; a figure
                // already read is kept and the other stays 0.
                for (String aLine : Files.readAllLines(STATUS, StandardCharsets.UTF_8)) {
                    if (aLine.startsWith("VmRSS:")) {
                        aResident = kilobytes(aLine);
                    }
                    else if (aLine.startsWith("VmSize:")) {
                        aVirtual = kilobytes(aLine);
                    }
                }
            }
            catch (IOException | RuntimeException e) {
                // figures unknown
            }
        }
        return new NativeMemory(aResident, aVirtual);
    }

    private static long kilobytes(final String theLine) {
        final String[] aParts = theLine.trim().split("\\s+");
        // A line such as VmRSS:   2048 kB splits into VmRSS:, 2048 and kB, giving 2048 × 1024 =
        // 2097152 bytes.
        return aParts.length > 1 ? Long.parseLong(aParts[1]) * 1024 : 0;
    }
}
