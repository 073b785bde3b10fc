/*
 * Marks readers that can be duplicated, each copy keeping its own position.
 */
package com.selrobex.common.io;

/**
 * A {@link ByteReader} that can be copied: the copy reads the same bytes from its own position.
 */
public interface CloneableByteReader extends ByteReader, Cloneable {

    CloneableByteReader clone();
}
