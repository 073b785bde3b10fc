/*
 * Works out the JVM's direct memory ceiling from its start arguments. It falls back to the maximum
 * heap when the option is not given or cannot be parsed.
 */
package com.selrobex.common.memory;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;

import com.selrobex.common.base.Memory;

/**
 * Facts about the JVM that depend on how it was started.
 */
public final class PlatformDependent {

    /**
     * Only static methods are offered; construction is refused even through reflection.
     */
    private PlatformDependent() {
        throw new AssertionError();
    }

    /**
     * Returns the maximum direct memory of the JVM: {@code -XX:MaxDirectMemorySize} if given, else the maximum heap
     * size, which is the JVM's default.
     */
    public static long maxDirectMemory() {
        final List<String> aArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        long aResult = -1;
        for (String aArgument : aArguments) {
            // The option is matched without regard to case. If it appears more than once, the last
            // parsable value wins.
            if (aArgument.toLowerCase(Locale.ROOT).startsWith("-xx:maxdirectmemorysize=")) {
                try {
                    aResult = Memory.fromReadable(aArgument.substring(aArgument.indexOf('=') + 1));
                }
                catch (IllegalArgumentException e) {
                    // ignored: the default applies
                }
            }
        }
        // A missing, unparsable or non-positive size falls back to Runtime.maxMemory.
        return aResult > 0 ? aResult : Runtime.getRuntime().maxMemory();
    }
}
