package com.selrobex.drasator.index.disk.rocks;

/**
 * Encodes the elements of an index order for the native storage. No order has an encoder on the Java side yet: the
 * factories ({@code UnaryCompressors.encoder} ...) refuse to give one.
 */
public interface Encoder<T> {
}
