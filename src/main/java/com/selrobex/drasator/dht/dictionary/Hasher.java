/*
 * Defines the two ways dictionary keys are hashed, each carrying an id that is stored on disk, a
 * bit width, and flags that drive how the dictionary lays out keys and picks its value file.
 * MURMUR encodes a 64-bit hash as a variable-length long, so its keys vary in size and it is not
 * treated as collision free. SHA1 returns a fixed 20-byte digest, is treated as collision free,
 * and uses one MessageDigest per thread. forID relies on each constant's id matching its ordinal.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.hash.MurmurHash;
import com.selrobex.common.primitives.Serializers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import shadow.com.google.common.google.common.base.Preconditions;

public enum Hasher {

    MURMUR(0, 64, false, false) {
        @Override
        public byte[] hash(final byte[] bytes, int length) {
            // The var-long encoding is why MURMUR is marked not fixed-length: small hash values
            // serialize to fewer bytes.
            return Serializers.VAR_LONG.serialize(MurmurHash.hash64(bytes, length));
        }
    },
    SHA1(1, 160, true, true) {
        @Override
        public byte[] hash(final byte[] bytes, int length) {

            final MessageDigest aDigest = SHA1_DIGEST.get();

            // Reset clears any partial input left in this thread's digest before hashing only the
            // first length bytes.
            aDigest.reset();

            aDigest.update(bytes, 0, length);

            return aDigest.digest();
        }
    },
    ;

    /**
     * The SHA1 {@link MessageDigest} is stateful, so store a reference in a {@link ThreadLocal}
     */
    private static final ThreadLocal<MessageDigest> SHA1_DIGEST = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e) {
            throw new AssertionError("Every JVM should support SHA1 hash function");
        }
    });

    private final int id;
    private final int bits;
    private final boolean fixedLength;
    private final boolean collisionFree;

    Hasher(int theId, int theBits, boolean theFixedLength, boolean theCollisionFree) {
        id = theId;
        bits = theBits;
        fixedLength = theFixedLength;
        collisionFree = theCollisionFree;
    }

    public int id() {
        return id;
    }

    public int bits() {
        return bits;
    }

    public boolean isFixedLength() {
        return fixedLength;
    }

    public boolean isCollisionFree() {
        return collisionFree;
    }

    public abstract byte[] hash(final byte[] bytes, int length);

    /**
     * Maps a stored id back to a constant by ordinal and then checks that the constant's id
     * agrees: forID(1) returns SHA1, while forID(2) or forID(-1) throws IllegalArgumentException.
     */
    public static Hasher forID(final int id) {
        Preconditions.checkArgument(id >= 0 && id < Hasher.values().length, "Invalid hasher id: %s", id);
        final Hasher hasher = Hasher.values()[id];
        Preconditions.checkArgument(id == hasher.id, "Invalid hasher id: %s != %s", id, hasher.id);
        return hasher;
    }
}
