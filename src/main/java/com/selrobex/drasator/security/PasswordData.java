/*
 * Holds a password's bcrypt hash, its SHA-1 hex digest and the time it was set. It is either
 * computed from a plain char[] password or rebuilt from stored values. The char[] constructor
 * hashes the same password twice, bcrypt with a fresh salt and SHA-1 without one, and stamps the
 * current time in milliseconds.
 */
package com.selrobex.drasator.security;

import org.mindrot.jbcrypt.BCrypt;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.hash.HashCode;
import shadow.com.google.common.google.common.hash.HashFunction;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * Contains a bcrypt hash for a password, plus a SHA1 digest of it
 */
public class PasswordData {

    /**
     * This is the bcrypt log2 cost, so 10 means 2^10 rounds. The field is public and not final, so
     * changing it affects only hashes made afterwards.
     */
    public static int PASSWORD_HASH_ITERATIONS = 10;

    protected final String mBcryptHash;
    protected final String sha1Hash;
    protected final Long pwTimeChange;

    /**
     * A null or empty password makes computeHashPassword throw IllegalArgumentException before the
     * SHA-1 step runs.
     */
    public PasswordData(char[] thePassword) {
        mBcryptHash = computeHashPassword(thePassword);
        sha1Hash = computeSha1PasswordHash(thePassword);
        pwTimeChange = System.currentTimeMillis();
    }

    /**
     * No checks are made here; call validate to require both hashes.
     */
    public PasswordData(String theBcryptHash, String theSha1Hash, Long thePwTimeSet) {
        mBcryptHash = theBcryptHash;
        sha1Hash = theSha1Hash;
        pwTimeChange = thePwTimeSet;
    }

    /**
     * Either null hash throws NullPointerException. The change time is not checked and may be
     * null.
     */
    public void validate() {
        Preconditions.checkNotNull(mBcryptHash);
        Preconditions.checkNotNull(sha1Hash);
    }

    public String getBcryptHash() {
        return mBcryptHash;
    }

    public String getSha1Hash() {
        return sha1Hash;
    }

    public Long getPwTimeChange() {
        return pwTimeChange;
    }

    public static String computeHashPassword(char[] theNewPassword) throws IllegalArgumentException {
        if (theNewPassword == null || theNewPassword.length == 0) {
            throw new IllegalArgumentException();
        }
        // The returned string embeds the salt and the cost, so it can be checked later without
        // storing them separately.
        return BCrypt.hashpw(new String(theNewPassword), BCrypt.gensalt(PASSWORD_HASH_ITERATIONS));
    }

    public static String computeSha1PasswordHash(char[] theNewPassword) {
        HashFunction hasher = Hashing.sha1();
        // The password is encoded as UTF-8 and hashed without salt. HashCode.toString gives
        // lowercase hex, 40 characters for SHA-1. Empty input is not rejected here.
        HashCode firstHash = hasher.hashBytes(new String(theNewPassword).getBytes(Charsets.UTF_8));
        return firstHash.toString();
    }
}
