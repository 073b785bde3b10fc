/*
 * Hashes exactly the given number of bytes from the reader and advances the reader by that many.
 */
package com.selrobex.common.hash;

import java.io.IOException;

import com.selrobex.common.io.ByteReader;

/**
 * Bob Jenkins' one-at-a-time hash of bytes.
 */
public final class JenkinsHash {

    private JenkinsHash() {
        throw new AssertionError();
    }

    /**
     * Returns the hash of the next {@code theLength} bytes of the reader.
     */
    public static int hash(final ByteReader theReader, final int theLength) throws IOException {
        int h = 0;
        for (int i = 0; i < theLength; i++) {
            // The mask makes each byte unsigned before it is added.
            h += theReader.readByte() & 0xff;
            h += h << 10;
            h ^= h >>> 6;
        }
        // With a length of zero, h stays 0 through these steps, so the hash is 0.
        h += h << 3;
        h ^= h >>> 11;
        h += h << 15;
        return h;
    }
}
