/*
 * Derives IRIs for security resources by appending a hash of a name to a namespace chosen by the
 * resource's kind. The main scheme hashes the resource's name, or its toString when it is not a
 * NamedResource, with 128-bit murmur3 and joins the result with ":". The nested Version3 class is
 * a separate scheme that joins with "-" and encodes MD5 in base 36. For permissions and role
 * assignments, it hashes the IRIs of their parts instead of a name.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.Resource;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.hash.Hashing;

public final class ResourceId {
    /**
     * Each namespace ends in ":" so the hash follows directly after it.
     */
    private static final String NS_PERMISSION = SecurityConstantsVocabulary.PERMISSION.toString() + ":";
    private static final String NS_ROLE = SecurityConstantsVocabulary.ROLE.toString() + ":";
    private static final String NS_USER = SecurityConstantsVocabulary.USER.toString() + ":";
    private static final String NS_ROLE_ASSIGN = SecurityConstantsVocabulary.ROLE_ASSIGNMENT.toString() + ":";
    private static final String NS_RESOURCE = SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE.toString() + ":";

    public static IRI id(final Resource theResource) {
        // The first matching instanceof wins, so a resource implementing several of these
        // interfaces gets the earliest namespace in this order.
        if (theResource instanceof User) {
            return id(NS_USER, theResource);
        }
        else if (theResource instanceof Role) {
            return id(NS_ROLE, theResource);
        }
        else if (theResource instanceof RoleAssignment) {
            return id(NS_ROLE_ASSIGN, theResource);
        }
        else if (theResource instanceof PermissionResource) {
            return id(NS_PERMISSION, theResource);
        }
        else {
            return id(NS_RESOURCE, theResource);
        }
    }

    /**
     * For a core type, this gives the same IRI as id(Resource) for a NamedResource of that kind
     * whose name() equals theName, because both hash that name under the same namespace.
     */
    public static IRI id(final SecurityResourceType theType, final String theName) {
        if (theType instanceof CoreResourceType) {
            switch ((CoreResourceType) theType) {
                case USER:
                    return id(NS_USER, theName);
                case ROLE:
                    return id(NS_ROLE, theName);
                case ROLE_ASSIGNMENT:
                    return id(NS_ROLE_ASSIGN, theName);
                case PERMISSION:
                    return id(NS_PERMISSION, theName);
            }
        }
        // NS_RESOURCE already ends in ":", so non-core types get "::", then the type's toString,
        // then ":" and the hash. This differs from id(Resource), which omits the type.
        return id(NS_RESOURCE + ":" + theType + ":", theName);
    }

    public static IRI id(final String theNamespace, final Resource theResource) {
        return Values.iri(theNamespace + hash(name(theResource)));
    }

    public static IRI id(final String theNamespace, final String theName) {
        return Values.iri(theNamespace + hash(theName));
    }

    private static String name(Resource theResource) {
        return theResource instanceof NamedResource ? ((NamedResource)theResource).name() : theResource.toString();
    }

    private static String hash(final String theName) {
        // murmur3_128 produces 16 bytes, rendered as 32 lower-case hex characters.
        return Hashing.murmur3_128().hashString(theName, Charsets.UTF_8).toString();
    }

    public static final class Version3 {

        /**
         * One shared MessageDigest instance is reused by every call. Because MessageDigest is not
         * thread-safe, generateName locks on it.
         */
        private static final MessageDigest MD5;
        private static final int ENCODING_RADIX = 36;

        static {
            try {
                MD5 = MessageDigest.getInstance("MD5");
            }
            catch (final NoSuchAlgorithmException e) {
                throw new RuntimeException("MD5 digest algorithm is not available.");
            }
        }

        private Version3() {
            // Throwing here keeps the holder from being instantiated, even by reflection.
            throw new AssertionError();
        }

        public static IRI uri(Resource theResource) {
            if (theResource instanceof User) {
                return uri((User) theResource);
            }
            else if (theResource instanceof Role) {
                return uri((Role) theResource);
            }
            else if (theResource instanceof RoleAssignment) {
                return uri((RoleAssignment) theResource);
            }
            else if (theResource instanceof PermissionResource) {
                return uri((PermissionResource) theResource);
            }
            else {
                // Any other resource uses the generic IRI, then "-", the type, "-" and the MD5
                // name of its name or toString.
                return Values.iri(SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE.toString() + "-"
                                  + theResource.type() + "-"
                                  + generateName(theResource instanceof NamedResource ? ((NamedResource) theResource).name() : theResource.toString()));
            }
        }

        public static IRI uri(final PermissionResource thePerm) {
            // The digest covers the subject's IRI, the action and the object's IRI. Two
            // permissions with the same three therefore get the same IRI.
            return Values.iri(
                    SecurityConstantsVocabulary.PERMISSION.toString() + "-" +
                            generateName(uri(thePerm.subject()) + "-" + thePerm.action() + "-" + uri(thePerm.object())));
        }

        public static IRI uri(final RoleAssignment theRoleAssignment) {
            // Like permissions, an assignment's IRI depends only on the IRIs of its user and role.
            return Values.iri(
                    SecurityConstantsVocabulary.ROLE_ASSIGNMENT.toString() + "-" +
                            generateName(uri(theRoleAssignment.user()) + "-" + uri(theRoleAssignment.role())));
        }

        public static IRI uri(final User theUser) {
            return Values.iri(SecurityConstantsVocabulary.USER + "-" + generateName(theUser.name()));
        }

        public static IRI uri(final Role theUser) {
            return Values.iri(SecurityConstantsVocabulary.ROLE + "-" + generateName(theUser.name()));
        }

        public static String generateName(final String theName) {
            final byte[] uriBytes = theName.getBytes(Charsets.UTF_8);
            final byte[] hashBytes;
            // digest resets the shared instance after each call, so holding the lock for this one
            // call is enough.
            synchronized (MD5) {
                hashBytes = MD5.digest(uriBytes);
            }
            // Signum 1 reads the hash as non-negative. Base 36 drops leading zeros, so the name's
            // length varies and is at most 25 characters.
            final BigInteger bi = new BigInteger(1, hashBytes);
            return bi.toString(ENCODING_RADIX);
        }
    }
}
