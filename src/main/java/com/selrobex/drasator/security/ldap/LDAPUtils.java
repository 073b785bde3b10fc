/*
 * Resolves LDAP group membership into usernames and checks single memberships over a JNDI
 * LdapContext. getGroupMembers reads the member attributes of a group entry and recurses into
 * members that match the group class filter, sharing one visited set across the recursion. Every
 * other member DN becomes one or more usernames, taken from a name attribute (through a search or
 * a lookup) or, when that yields nothing, from the DN templates. isMemberOf instead asks the
 * directory whether the group entry matches a filter built from the user's name, escaped by
 * encodeFilterValue. Enumerations are wrapped so try-with-resources closes them.
 */
package com.selrobex.drasator.security.ldap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

final class LDAPUtils {

    /**
     * Shared by all static methods for trace output of member DNs and usernames and for warnings
     * about missing groups and ambiguous templates.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LDAPUtils.class);

    /**
     * Static-only holder; throwing here blocks instantiation even through reflection.
     */
    private LDAPUtils() {
        throw new AssertionError();
    }

    public static Map<String, String> getGroupMembers(LdapContext theLdapContext,
                                                      String theGroupDn,
                                                      LinkedHashMap<String, String> theUserDnTemplates,
                                                      String theUserClassFilter,
                                                      String theGroupClassFilter,
                                                      String theUserNameAttribute,
                                                      @Nonnull List<String> theMemberAttributes,
                                                      boolean ignoreNested) throws NamingException {
        // Seeds the recursion with a fresh visited set, so each top-level call detects cycles on
        // its own.
        return getGroupMembers(theLdapContext, theGroupDn, theUserDnTemplates, theUserClassFilter, theGroupClassFilter, theUserNameAttribute, theMemberAttributes, ignoreNested, Sets.newHashSet());
    }

    /**
     * Returns a map from username to the member DN it came from; if two member DNs yield the same
     * username, the one read later replaces the earlier entry.
     */
    private static Map<String, String> getGroupMembers(LdapContext theLdapContext,
                                                       String theGroupDn,
                                                       LinkedHashMap<String, String> theUserDnTemplates,
                                                       String theUserClassFilter,
                                                       String theGroupClassFilter,
                                                       String theUserNameAttribute,
                                                       @Nonnull List<String> theMemberAttributes,
                                                       boolean ignoreNested,
                                                       Set<String> theVisitedGroups) throws NamingException {
        Map<String, String> result = Maps.newHashMap();
        // Marking the group before reading it means a member that points back to this group,
        // directly or through a chain, is skipped instead of recursing forever.
        theVisitedGroups.add(theGroupDn);

        // Asks only for the configured member attributes, so each returned attribute holds member
        // DNs; a group entry may carry several such attributes and all of them are walked.
        try (AutoCloseableNamingEnumeration<? extends Attribute> aAttributes = wrap(theLdapContext.getAttributes(theGroupDn, theMemberAttributes.toArray(new String[0]))
                .getAll())) {
            while (aAttributes.hasMoreElements()) {
                Attribute aAttribute = aAttributes.next();
                try (AutoCloseableNamingEnumeration<?> aMembers = wrap(aAttribute.getAll())) {
                    while (aMembers.hasMoreElements()) {
                        String aUserDn = aMembers.next().toString();
                        LOGGER.trace("Validating {}", aUserDn);
                        // With ignoreNested set, the group check is skipped and every member value
                        // goes down the user path, including DNs of nested groups.
                        if (!ignoreNested && isGroup(theLdapContext, aUserDn, theGroupClassFilter)) {
                            // Set.add returns false for a group already seen, so a group reachable
                            // by two paths is expanded only once and its members are merged once.
                            if (theVisitedGroups.add(aUserDn)) {
                                result.putAll(getGroupMembers(theLdapContext, aUserDn, theUserDnTemplates, theUserClassFilter, theGroupClassFilter, theUserNameAttribute, theMemberAttributes, ignoreNested, theVisitedGroups));
                            }
                        }
                        else {
                            // A member whose entry fails the user class filter or does not exist
                            // yields an empty set and so adds nothing to the result.
                            Set<String> aUsernames = userNamesFromDn(theLdapContext, theUserClassFilter, theUserNameAttribute, aUserDn, theUserDnTemplates);
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("extracted usernames: {}", aUsernames);
                            }

                            aUsernames.forEach(name -> result.put(name, aUserDn));
                        }
                    }
                }
            }
        }
        catch (NameNotFoundException e) {
            LOGGER.warn("LDAP error while looking up members of group " + theGroupDn, e);
        }

        return result;
    }

    /**
     * Decides group versus user by testing the member entry itself against the group class filter.
     */
    private static boolean isGroup(LdapContext theLdapContext, String theGroupDn, String theGroupClassFilter) throws NamingException {
        // With no DN or no group filter there is nothing to test, so the member is treated as a
        // user.
        if (theGroupDn == null || theGroupDn.isEmpty() ||
            theGroupClassFilter == null || theGroupClassFilter.isEmpty()) {
            return false;
        }

        final SearchControls aSearchControls = new SearchControls();
        // Object scope limits the search to the named entry, so a result exists only when that
        // entry matches the filter.
        aSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        // The LDAP conventions "+" and "*" request operational and user attributes; only the
        // presence of a result is used here.
        aSearchControls.setReturningAttributes(new String[] { "+", "*" });

        try (AutoCloseableNamingEnumeration<SearchResult> aGroup = wrap(theLdapContext.search(theGroupDn, theGroupClassFilter, aSearchControls))) {
            return aGroup.hasMoreElements();
        }
        catch (NameNotFoundException ignore) {
            return false;
        }
    }

    /**
     * Collects the string form of each value of one attribute; a null attribute, as returned when
     * the entry lacks it, gives an empty set.
     */
    private static Set<String> getAttributeValues(Attribute theAttribute) throws NamingException {
        Set<String> aValues = Sets.newHashSet();
        if (theAttribute != null) {
            try (AutoCloseableNamingEnumeration<?> aMembers = wrap(theAttribute.getAll())) {
                while (aMembers.hasMoreElements()) {
                    aValues.add(aMembers.next().toString());
                }
            }
        }
        return aValues;
    }

    /**
     * Merges the values of all attributes left in the enumeration into one set, so duplicate
     * values across attributes collapse.
     */
    private static Set<String> getAttributeValues(AutoCloseableNamingEnumeration<? extends Attribute> theAttributes) throws NamingException {
        Set<String> aValues = Sets.newHashSet();
        while (theAttributes.hasMoreElements()) {
            Attribute aAttribute = theAttributes.next();
            aValues.addAll(getAttributeValues(aAttribute));
        }
        return aValues;
    }

    /**
     * Reads one named attribute from a search result; an absent attribute gives an empty set
     * through the null check below.
     */
    private static Set<String> getAttributeValues(SearchResult theResult, String theName) throws NamingException {
        final Attribute attribute = theResult.getAttributes().get(theName);
        return getAttributeValues(attribute);
    }

    /**
     * Used when a user class filter is set: the member counts as a user only if its own entry
     * matches that filter.
     */
    private static Set<String> userNamesFromSearch(LdapContext theLdapContext,
                                                   String theUserClassFilter,
                                                   String theNameAttribute,
                                                   String theUserDn,
                                                   LinkedHashMap<String, String> theUserDnTemplates) throws NamingException {
        final SearchControls aSearchControls = new SearchControls();
        aSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        aSearchControls.setReturningAttributes(new String[] { "+", "*" });

        try (AutoCloseableNamingEnumeration<SearchResult> aUser = wrap(theLdapContext.search(theUserDn, theUserClassFilter, aSearchControls))) {
            // An entry that exists but fails the user class filter is not a user, so the template
            // fallback is not tried either.
            if (!aUser.hasMoreElements()) {
                return Collections.emptySet();
            }

            Set<String> names = Sets.newHashSet();
            // Without a name attribute the loop is skipped and the name comes only from the DN
            // templates.
            if (theNameAttribute != null && !theNameAttribute.isEmpty()) {
                while (aUser.hasMoreElements()) {
                    SearchResult element = aUser.nextElement();
                    names.addAll(getAttributeValues(element, theNameAttribute));
                }
            }
            // Falls back to the templates when the attribute is absent or empty on the entry.
            if (names.isEmpty()) {
                String username = getUsername(theUserDn, theUserDnTemplates);
                if (username != null) {
                    names.add(username);
                }
            }
            return names;
        }
        catch (NameNotFoundException ignore) {
            return Collections.emptySet();
        }
    }

    /**
     * Used when no user class filter is set: reads the entry directly, without checking its object
     * class.
     */
    private static Set<String> userNamesFromLookup(LdapContext theLdapContext,
                                                   String theNameAttribute,
                                                   String theUserDn,
                                                   LinkedHashMap<String, String> theUserDnTemplates) throws NamingException {

        // An empty id array asks JNDI for no attributes, so the entry is only checked to exist
        // when no name attribute is configured.
        final String[] attributeIds = theNameAttribute != null && !theNameAttribute.isEmpty() ? new String[] { theNameAttribute } : new String[0];

        Set<String> usernames = Sets.newHashSet();

        try (AutoCloseableNamingEnumeration<? extends Attribute> attributes = wrap(theLdapContext.getAttributes(theUserDn, attributeIds).getAll())) {
            if (theNameAttribute != null && !theNameAttribute.isEmpty()) {
                usernames.addAll(getAttributeValues(attributes));
            }

            // As in the search path, DN templates supply the name only when the attribute gave
            // none; a DN matching no template leaves the set empty.
            if (usernames.isEmpty()) {
                String username = getUsername(theUserDn, theUserDnTemplates);
                if (username != null) {
                    usernames.add(username);
                }
            }
        }
        catch (NameNotFoundException ignore) {
            return Collections.emptySet();
        }

        return usernames;
    }

    /**
     * Chooses between a filtered search and a plain lookup depending on whether a user class
     * filter is configured.
     */
    private static Set<String> userNamesFromDn(LdapContext theLdapContext,
                                               String theUserClassFilter,
                                               String theNameAttribute,
                                               String theUserDn,
                                               LinkedHashMap<String, String> theUserDnTemplates) throws NamingException {
        if (theUserClassFilter == null || theUserClassFilter.isEmpty()) {
            // if we do not have a user class filter, rely on values from the entry itself
            return userNamesFromLookup(theLdapContext, theNameAttribute, theUserDn, theUserDnTemplates);
        }
        else {
            return userNamesFromSearch(theLdapContext, theUserClassFilter, theNameAttribute, theUserDn, theUserDnTemplates);
        }
    }

    /**
     * Tries the templates in their insertion order and returns the first username extracted, so
     * the order of the LinkedHashMap sets precedence when several templates match.
     */
    private static String getUsername(String theDnString, LinkedHashMap<String, String> theUserDnTemplates) throws InvalidNameException {
        // A member value that is not a valid DN throws InvalidNameException, which propagates out
        // of getGroupMembers.
        final LdapName aLdapName = new LdapName(theDnString);

        for (Map.Entry<String, String> entry : theUserDnTemplates.entrySet()) {
            String aTemplate = entry.getKey();
            String aUsernameAttribute = entry.getValue();
            String aUsername = getUsername(aLdapName, new LdapName(aTemplate), aUsernameAttribute);
            if (aUsername != null) {
                return aUsername;
            }
        }
        return null;
    }

    /**
     * Matches a DN against one template RDN by RDN; both must have the same number of RDNs.
     */
    private static String getUsername(LdapName theUserDn, LdapName theTemplate, String theUsernameAttribute) throws InvalidNameException {
        final List<Rdn> aUserRdns = theUserDn.getRdns();
        final List<Rdn> aTemplateRdns = theTemplate.getRdns();

        // Example: template "uid={0},ou=people" with attribute "uid" and DN "uid=u1,ou=people"
        // match in size 2; "ou=people" is equal, and "uid=u1" differs but has type uid against
        // "{0}", so "u1" is returned.
        final int n = aTemplateRdns.size();
        if (aUserRdns.size() != n) {
            return null;
        }

        String aUsername = null;

        for (int i = 0; i < n; i++) {
            final Rdn aTemplateRdn = aTemplateRdns.get(i);
            final Rdn aUserRdn = aUserRdns.get(i);

            // Identical RDNs need no further check; differing ones must be either the single
            // username placeholder or a "*" wildcard.
            if (!aTemplateRdn.equals(aUserRdn)) {
                // The type comparison ignores case, so "UID=u1" still matches the attribute "uid".
                if (aUserRdn.getType().equalsIgnoreCase(theUsernameAttribute)
                    && aTemplateRdn.getValue().equals("{0}")) {

                    // A template with "{0}" in two matching positions is ambiguous and yields no
                    // name.
                    if (aUsername != null) {
                        LOGGER.warn("Multiple replacements found in ldap user template: " + theTemplate);
                        return null;
                    }

                    aUsername = (String) aUserRdn.getValue();
                }
                else if (!aTemplateRdn.getValue().equals("*")) {
                    return null;
                }
            }
        }
        // Null if the DN matched the template but no "{0}" position was found.
        return aUsername;
    }

    /**
     * Checks membership by searching the group entry with object scope, so the result is true only
     * when the group itself holds the user's name in one of the member attributes.
     */
    public static boolean isMemberOf(LdapContext theLdapContext, String theUserLdapName, String theGroupDn, List<String> memberAttributes) throws NamingException {
        final SearchControls aSearchControls = new SearchControls();
        aSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        aSearchControls.setReturningAttributes(new String[] { "+", "*" });
        // The user name is escaped first so characters such as "*" or parentheses match literally
        // instead of changing the filter.
        String aEncodedName = encodeFilterValue(theUserLdapName);
        UnaryOperator<String> toFilterArg = attr -> "(" + attr + "=" + aEncodedName + ")";
        // One attribute gives "(member=x)"; several give an OR such as
        // "(|(member=x)(uniqueMember=x))".
        String filter = memberAttributes.size() == 1
                        ? toFilterArg.apply(memberAttributes.get(0))
                        : "(|" + memberAttributes.stream().map(toFilterArg).collect(Collectors.joining()) + ")";
        // Unlike the other lookups, a NameNotFoundException for a missing group is not caught and
        // reaches the caller.
        try (AutoCloseableNamingEnumeration aUser = wrap(theLdapContext.search(theGroupDn, filter, aSearchControls))) {
            return aUser.hasMoreElements();
        }
    }

    /**
     * Wraps an enumeration so it can be declared in try-with-resources, as every search and
     * attribute read here does.
     */
    private static <T> AutoCloseableNamingEnumeration<T> wrap(NamingEnumeration<T> theNamingEnumeration) {
        return new AutoCloseableNamingEnumeration<>(theNamingEnumeration);
    }

    /**
     * Package-level counterpart for contexts, letting callers open an LdapContext in
     * try-with-resources.
     */
    static AutoCloseableLdapContext wrap(LdapContext theLdapContext) {
        return new AutoCloseableLdapContext(theLdapContext);
    }

    /**
     * Encode a filter value so it can be used on an ldap search.
     *
     * @param value the filter value.
     * @return the encoded value.
     */
    public static String encodeFilterValue(String value) {
        // Escapes filter metacharacters while keeping an existing backslash escape of two hex
        // digits; a backslash not followed by two hex digits is itself escaped as "\5C".
        final StringBuilder sb = new StringBuilder(value.length());
        // escaped means a backslash is pending; hexPair means one hex digit has followed it and is
        // held in hex.
        boolean escaped = false;
        boolean hexPair = false;
        char hex = 0;

        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);

            switch (ch) {
                // Example: "a*b" becomes "a\2Ab"; a pending backslash and any held digit are
                // flushed first as "\5C" plus the digit.
                case '*':
                    if (escaped) {
                        sb.append("\\5C");
                        if (hexPair) {
                            sb.append(hex);
                            hexPair = false;
                        }
                        escaped = false;
                    }
                    sb.append("\\2A");
                    break;
                case '\\':
                    // Two backslashes in a row become one literal "\5C" and clear the pending
                    // state.
                    if (escaped) {
                        sb.append("\\5C");
                        escaped = false;
                    }
                    else {
                        escaped = true;
                        hexPair = false;
                    }
                    break;
                case '(':
                    if (escaped) {
                        sb.append("\\5C");
                        if (hexPair) {
                            sb.append(hex);
                            hexPair = false;
                        }
                        escaped = false;
                    }
                    sb.append("\\28");
                    break;
                case 0:
                    if (escaped) {
                        sb.append("\\5C");
                        if (hexPair) {
                            sb.append(hex);
                            hexPair = false;
                        }
                        escaped = false;
                    }
                    sb.append("\\00");
                    break;
                case ')':
                    if (escaped) {
                        sb.append("\\5C");
                        if (hexPair) {
                            sb.append(hex);
                            hexPair = false;
                        }
                        escaped = false;
                    }
                    sb.append("\\29");
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    // After a backslash two hex digits are copied unchanged, so "\2A" stays "\2A";
                    // outside an escape a hex digit is an ordinary character.
                    if (escaped) {
                        if (hexPair) {
                            sb.append('\\').append(hex).append(ch);
                            escaped = false;
                            hexPair = false;
                        }
                        else {
                            hexPair = true;
                            hex = ch;
                        }
                    }
                    else {
                        sb.append(ch);
                    }
                    break;
                default:
                    // A pending escape followed by a non-hex character was not a valid escape:
                    // "x\y" becomes "x\5Cy", and "\4g" becomes "\5C4g".
                    if (escaped) {
                        sb.append("\\5C");
                        if (hexPair) {
                            sb.append(hex);
                            hexPair = false;
                        }
                        escaped = false;
                    }
                    sb.append(ch);
                    break;
            }
        }

        // A backslash at the end, alone or with one hex digit, is flushed the same way, so "ab\"
        // becomes "ab\5C".
        if (escaped) {
            sb.append("\\5C");
            if (hexPair) {
                sb.append(hex);
            }
        }

        return sb.toString();
    }

}
