/*
 * Reads the JVM's Unsafe instance once by reflection when the class loads, leaving it null with
 * the flag false if that fails.
 */
package com.selrobex.common.unsafe;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe}, where the JVM allows it. Callers check {@link #UNSAFE_AVAILABLE} before using
 * {@link #UNSAFE}, which is {@code null} otherwise.
 */
public final class UnsafeUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnsafeUtil.class);

    public static final Unsafe UNSAFE;

    public static final boolean UNSAFE_AVAILABLE;

    static {
        Unsafe aUnsafe = null;
        try {
            final Field aField = Unsafe.class.getDeclaredField("theUnsafe");
            aField.setAccessible(true);
            // The field is static, so get takes null as the object.
            aUnsafe = (Unsafe) aField.get(null);
        }
        catch (Throwable e) {
            LOGGER.debug("sun.misc.Unsafe is not available", e);
        }
        UNSAFE = aUnsafe;
        UNSAFE_AVAILABLE = aUnsafe != null;
    }

    private UnsafeUtil() {
        throw new AssertionError();
    }
}
