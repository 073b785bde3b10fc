/*
 * Lets comparators return their main and partition hashes as lambdas over a reader.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;

/**
 * Hashes an element given as a reader of its bytes.
 */
@FunctionalInterface
public interface Hasher {

    int hash(ByteReader theReader);
}
