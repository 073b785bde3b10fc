package com.drasator.stark.query.io.binary;

import java.nio.charset.StandardCharsets;

/**
 * Constants of the binary format of query results: each document starts with the magic number, then the
 * format version.
 */
public interface BinaryQueryResultConstants {

    /**
     * The first bytes of a binary query results document.
     */
    byte[] MAGIC_NUMBER = "BRTR".getBytes(StandardCharsets.US_ASCII);
}
