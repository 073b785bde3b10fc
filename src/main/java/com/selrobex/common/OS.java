/*
 * Reports which operating system family the JVM runs on by matching the start of the os.name
 * property.
 */
package com.selrobex.common;

import java.util.Locale;

/**
 * The operating system the JVM runs on.
 */
public final class OS {

    /**
     * The name is lowercased with Locale.ROOT; if the property is missing, all three checks return
     * false.
     */
    private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OS() {
        throw new AssertionError();
    }

    public static boolean isWindows() {
        return NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return NAME.startsWith("linux");
    }
}
