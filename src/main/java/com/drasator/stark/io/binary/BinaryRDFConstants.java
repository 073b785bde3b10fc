package com.drasator.stark.io.binary;

import java.nio.charset.StandardCharsets;

/**
 * Constants of the binary RDF format: each document starts with the magic number, then the format version
 * and the size of the value history.
 */
public interface BinaryRDFConstants {

    /**
     * The first bytes of a binary RDF document.
     */
    byte[] MAGIC_NUMBER = "BRDF".getBytes(StandardCharsets.US_ASCII);
}
