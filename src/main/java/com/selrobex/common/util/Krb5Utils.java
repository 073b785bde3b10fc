/*
 * Reads the principal names out of a keytab file. forEach checks the two-byte header, then walks
 * the length-prefixed entries and hands each live entry's bytes to principal, which decodes the
 * realm and name components with string. Names go into an insertion-ordered set, so a principal
 * stored under several keys is reported once. The consumer runs only after the file is closed.
 */
package com.selrobex.common.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reads Kerberos keytab files (the MIT format, versions 1 and 2).
 */
public final class Krb5Utils {

    private Krb5Utils() {
        throw new AssertionError();
    }

    /**
     * Passes each principal of the keytab ({@code primary/instance@REALM}) to the consumer, once, in the order of the
     * file.
     *
     * @throws IOException if the file cannot be read or is not a keytab
     */
    public static void forEach(final File theKeytab, final Consumer<String> theConsumer) throws IOException {
        final Set<String> aPrincipals = new LinkedHashSet<>();
        try (InputStream aStream = Files.newInputStream(theKeytab.toPath());
             DataInputStream aIn = new DataInputStream(aStream)) {
            // A leading byte other than 5, or a version other than 1 or 2, is rejected before any
            // entry is read.
            final int aMarker = aIn.readUnsignedByte();
            final int aVersion = aIn.readUnsignedByte();
            if (aMarker != 5 || (aVersion != 1 && aVersion != 2)) {
                throw new IOException("Not a keytab file: " + theKeytab);
            }
            while (true) {
                final int aSize;
                try {
                    // End of stream between entries is a normal end. An end of stream inside an
                    // entry still fails, from readFully.
                    aSize = aIn.readInt();
                }
                catch (EOFException e) {
                    break;
                }
                if (aSize == 0) {
                    break;
                }
                // A negative length marks a deleted entry. Its bytes are still read, so the next
                // length lines up, but it adds no principal.
                final byte[] aEntry = new byte[Math.abs(aSize)];
                aIn.readFully(aEntry);
                if (aSize > 0) {
                    aPrincipals.add(principal(aEntry, aVersion));
                }
            }
        }
        aPrincipals.forEach(theConsumer);
    }

    private static String principal(final byte[] theEntry, final int theVersion) throws IOException {
        final DataInputStream aIn = new DataInputStream(new java.io.ByteArrayInputStream(theEntry));
        // Only the leading name fields are decoded; the rest of the entry is ignored.
        int aComponents = aIn.readUnsignedShort();
        if (theVersion == 1) {
            // version 1 counts the realm among the components
            aComponents--;
        }
        final String aRealm = string(aIn);
        final List<String> aNames = new ArrayList<>();
        for (int i = 0; i < aComponents; i++) {
            aNames.add(string(aIn));
        }
        // Components a and b with realm R give a/b@R.
        return String.join("/", aNames) + "@" + aRealm;
    }

    private static String string(final DataInputStream theIn) throws IOException {
        // Each string is a two-byte unsigned length, 0 to 65535, followed by that many UTF-8
        // bytes.
        final byte[] aBytes = new byte[theIn.readUnsignedShort()];
        theIn.readFully(aBytes);
        return new String(aBytes, StandardCharsets.UTF_8);
    }
}
