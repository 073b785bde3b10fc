/*
 * Lets object writers that buffer nothing skip flush, which is a no-op here.
 */
package com.selrobex.common.io.impl;

import java.io.IOException;

import com.selrobex.common.io.ObjectWriter;

/**
 * Base of the {@link ObjectWriter object writers}; flushing does nothing unless overridden.
 */
public abstract class AbstractObjectWriter<T> implements ObjectWriter<T> {

    @Override
    public void flush() throws IOException {
    }
}
