/*
 * Gives every directory temporary file name parts that are unique within the JVM: a shared
 * counter, then the current nanosecond time in hex.
 */
package com.selrobex.common.io.impl;

import java.util.concurrent.atomic.AtomicLong;

import com.selrobex.common.io.Directory;

/**
 * Base of the {@link Directory directories}.
 */
public abstract class AbstractDirectory implements Directory {

    private static final AtomicLong TEMP_COUNTER = new AtomicLong();

    @Override
    public String getTempFilenamePart() {
        return "tmp" + TEMP_COUNTER.incrementAndGet() + "_" + Long.toHexString(System.nanoTime());
    }
}
