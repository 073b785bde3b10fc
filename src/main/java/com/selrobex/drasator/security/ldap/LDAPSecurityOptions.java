/*
 * Defines the LDAP option keys and defaults, plus the server config properties built from them.
 * getOptions is the entry point: it reads each option through getWithBlankAsDefault, which turns a
 * missing or blank value into the option's default. It also calls helpers that fold the legacy
 * single-template, CN and group-lookup options into the current template list, role-mapping and
 * superuser-group options. Those helpers throw DrasatorException when a legacy option and its
 * replacement are both set. Role mappings and DN templates are stored as JSON text without their
 * outer braces or brackets and are parsed with Jackson.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.TextIO;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Multimap;

/**
 * Holds the LDAP option keys, their defaults and the server config properties. It also resolves
 * the effective LDAP settings from a DrasatorConfiguration, folding the legacy single-template and
 * CN-based options into the current ones.
 */
public final class LDAPSecurityOptions implements MetaPropertyProvider {

    /**
     * Security manager name; the LDAP factory returns it from getName.
     */
    public static final String LDAP = "ldap";
    /**
     * These two keys are the standard JNDI environment property names, unlike the ldap.* keys
     * below.
     */
    private static final String OPTION_INITIAL_CONTEXT_FACTORY = "java.naming.factory.initial";
    private static final String OPTION_SECURITY_AUTHENTICATION = "java.naming.security.authentication";

    /**
     * Throws even if reached through reflection, so the class is used only through its static
     * members.
     */
    private LDAPSecurityOptions() {
        throw new AssertionError();
    }

    /**
     * Defaults to the JDK's built-in LDAP context factory and to simple authentication.
     */
    static final Option<String> INITIAL_CONTEXT_FACTORY = Option.create(OPTION_INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    static final Option<String> SECURITY_AUTHENTICATION = Option.create(OPTION_SECURITY_AUTHENTICATION, "simple");
    private static final String OPTION_SECURITY_PRINCIPAL = "ldap.security.principal";
    private static final String OPTION_SECURITY_CREDENTIALS = "ldap.security.credentials";
    private static final String OPTION_PROVIDER_URL = "ldap.provider.url";
    private static final String OPTION_USER_DN_TEMPLATES = "ldap.user.dn.templates";
    private static final String OPTION_USER_NAME_ATTRIBUTE = "ldap.user.name.attribute";
    private static final String OPTION_ROLE_MAPPINGS = "ldap.role.mappings";
    private static final String OPTION_MEMBER_ATTRIBUTES = "ldap.member.attributes";
    private static final String OPTION_USER_CLASS_FILTER = "ldap.user.class.filter";
    // This one is to allow setting superuser group explicitly
    private static final String OPTION_SUPERUSERS_GROUP = "ldap.superusers.group";

    // cron expression for the LDAP consistency scheduler
    private static final String OPTION_CRON_EXPRESSION = "ldap.consistency.scheduler.expression";
    // period we should invalidate user credentials cache that are authenticated via LDAP
    private static final String OPTION_CACHE_INVALIDATE_TIME = "ldap.cache.invalidate.time";

    // These are used for legacy LDAP mode
    private static final String OPTION_USER_DN_TEMPLATE = "ldap.user.dn.template";
    /**
     * Base DN that getGroupDn appends to the users and superusers CNs; it is required whenever
     * either CN option is set.
     */
    private static final String OPTION_GROUP_LOOKUP_STRING = "ldap.group.lookup.string";
    private static final String OPTION_USERS_CN = "ldap.users.cn";
    private static final String OPTION_SUPERUSERS_CN = "ldap.superusers.cn";

    private static final String OPTION_GROUPS_IGNORE_NESTED = "ldap.groups.ignore.nested";
    // This is used to limit group search to a specific class of group.
    private static final String OPTION_GROUP_CLASS_FILTER = "ldap.group.class.filter";

    /**
     * Created without a default value, unlike the options below that pass one.
     */
    public static final Option<String> SECURITY_PRINCIPAL = Option.create(OPTION_SECURITY_PRINCIPAL);
    public static final Option<String> SECURITY_CREDENTIALS = Option.create(OPTION_SECURITY_CREDENTIALS);
    public static final Option<String> PROVIDER_URL = Option.create(OPTION_PROVIDER_URL);
    public static final Option<String> USER_CLASS_FILTER = Option.create(OPTION_USER_CLASS_FILTER);
    public static final Option<String> CONSISTENCY_SCHEDULER_EXPRESSION = Option.create(OPTION_CRON_EXPRESSION);
    /**
     * When the value is unset, the default of five minutes applies.
     */
    public static final Option<Duration> CACHE_INVALIDATE_TIME =
            DrasatorConfiguration.createOption(OPTION_CACHE_INVALIDATE_TIME, new Duration(5, TimeUnit.MINUTES));
    public static final Option<Boolean> GROUPS_IGNORE_NESTED =
            DrasatorConfiguration.createOption(OPTION_GROUPS_IGNORE_NESTED, true);
    /**
     * The default filter matches entries whose objectClass is group, groupOfNames or
     * groupOfUniqueNames.
     */
    public static final Option<String> GROUP_CLASS_FILTER =
             Option.create(OPTION_GROUP_CLASS_FILTER, "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))");

    // These are used to make DNs containing username, e.g. "username=myname,ou=Group,dc=XXX"
    public static final Option<String> USER_DN_TEMPLATES = Option.create(OPTION_USER_DN_TEMPLATES);
    // Direct attribute to get the username from
    public static final Option<String> USER_NAME_ATTRIBUTE = Option.create(OPTION_USER_NAME_ATTRIBUTE);
    // This is used to map an LDAP group to Drasator roles (e.g. { "reader": "cn=group1, dc=XXX, dc=local", ...})
    public static final Option<String> ROLE_MAPPINGS = Option.create(OPTION_ROLE_MAPPINGS);
    // The group identifying Drasator super users
    public static final Option<String> SUPERUSERS_GROUP = Option.create(OPTION_SUPERUSERS_GROUP);
    // Attributes to query for group membership
    public static final Option<String> MEMBER_ATTRIBUTES = Option.create(OPTION_MEMBER_ATTRIBUTES, "member,uniquemember");

    /**
     * Its default is an empty string because the option has none. Values read through its TextIO
     * are first checked by parsing them as role mappings.
     */
    public static final ConfigProperty<String> ROLE_MAPPINGS_PROPERTY =
            MetaProperty.config(ROLE_MAPPINGS.getName(), Optional.ofNullable(ROLE_MAPPINGS.getDefaultValue()).orElse(""))
                    .readable()
                    .writableWhileOnline()
                    .category("LDAP")
                    .description("A mapping from Drasator roles to LDAP groups")
                    .server()
                    .textIO(new TextIO<String>() {
                        @Override
                        protected String _read(final String theValue) {
                            // Parses the value only to check it: malformed JSON raises
                            // RuntimeException and stops the read. The parsed multimap is
                            // discarded and the text is returned unchanged.
                            getRoleMappings(new DrasatorConfiguration(Options.of(ROLE_MAPPINGS, theValue)));
                            return theValue;
                        }
                    })
                    .build();

    /**
     * Built like the role mappings property but with no TextIO, so the value is not parsed on
     * read.
     */
    public static final ConfigProperty<String> SUPERUSERS_GROUP_PROPERTY =
            MetaProperty.config(SUPERUSERS_GROUP.getName(), Optional.ofNullable(SUPERUSERS_GROUP.getDefaultValue()).orElse(""))
                    .readable()
                    .writableWhileOnline()
                    .category("LDAP")
                    .description("The name of the group identifying Drasator super users")
                    .server()
                    .build();

    public static final ConfigProperty<String> USER_DN_TEMPLATES_PROPERTY =
            MetaProperty.config(USER_DN_TEMPLATES.getName(), Optional.ofNullable(USER_DN_TEMPLATES.getDefaultValue()).orElse(""))
                    .readable()
                    .writableWhileOnline()
                    .category("LDAP")
                    .description("A list of templates to form LDAP names from Drasator usernames")
                    .server()
                    .build();

    public static final ConfigProperty<String> USER_NAME_ATTRIBUTE_PROPERTY =
            MetaProperty.config(USER_NAME_ATTRIBUTE.getName(), Optional.ofNullable(USER_NAME_ATTRIBUTE.getDefaultValue()).orElse(""))
                    .readable()
                    .writableWhileOnline()
                    .category("LDAP")
                    .description("A property of user DN to extract user name from (if specified, takes priority over DN template)")
                    .server()
                    .build();

    public static final ConfigProperty<String> USER_CLASS_FILTER_PROPERTY =
            MetaProperty.config(USER_CLASS_FILTER.getName(), Optional.ofNullable(USER_CLASS_FILTER.getDefaultValue()).orElse(""))
                    .readable()
                    .writableWhileOnline()
                    .category("LDAP")
                    .description("An LDAP user class filter")
                    .server()
                    .build();

    /**
     * Legacy options that getUserDnTemplatesString, getRoleMappingsString and getSuperuserGroup
     * translate, rejecting them when they are combined with their replacements.
     */
    public static final Option<String> USER_DN_TEMPLATE = Option.create(OPTION_USER_DN_TEMPLATE);
    public static final Option<String> GROUP_LOOKUP_STRING = Option.create(OPTION_GROUP_LOOKUP_STRING);
    public static final Option<String> USERS_CN = Option.create(OPTION_USERS_CN);
    public static final Option<String> SUPERUSERS_CN = Option.create(OPTION_SUPERUSERS_CN);

    /**
     * Returns an empty Options when the provider URL is unset or blank, which means LDAP counts as
     * unconfigured. Otherwise every value is the resolved one with the legacy options already
     * merged in, and conflicting legacy and current settings throw DrasatorException here.
     */
    public static Options getOptions(DrasatorConfiguration config) {
        // if PROVIDER_URL is defined, then we're (at least partially) configured
        String aProviderURL = getWithBlankAsDefault(config, PROVIDER_URL);
        Options options = Options.create();
        // A blank provider URL counts as unset because it goes through getWithBlankAsDefault, and
        // in that case the Options stay empty.
        if (aProviderURL != null) {
            options.set(PROVIDER_URL, aProviderURL);
            options.set(SECURITY_PRINCIPAL, getWithBlankAsDefault(config, SECURITY_PRINCIPAL));
            options.set(SECURITY_CREDENTIALS, getWithBlankAsDefault(config, SECURITY_CREDENTIALS));
            // These helpers run the legacy conflict checks, so a conflicting configuration throws
            // from getOptions itself.
            options.set(USER_DN_TEMPLATES, getUserDnTemplatesString(config));
            options.set(USER_NAME_ATTRIBUTE, getWithBlankAsDefault(config, USER_NAME_ATTRIBUTE));
            options.set(ROLE_MAPPINGS, getRoleMappingsString(config));
            options.set(MEMBER_ATTRIBUTES, getWithBlankAsDefault(config, MEMBER_ATTRIBUTES));
            options.set(USER_CLASS_FILTER, getUserClassFilter(config));
            options.set(SUPERUSERS_GROUP, getSuperuserGroup(config));
            options.set(CONSISTENCY_SCHEDULER_EXPRESSION, getWithBlankAsDefault(config, CONSISTENCY_SCHEDULER_EXPRESSION));
            options.set(CACHE_INVALIDATE_TIME, getCacheInvalidateTime(config));
            options.set(GROUPS_IGNORE_NESTED, getGroupsIgnoreNested(config));
            options.set(GROUP_CLASS_FILTER, getGroupClassFilter(config));
        }
        return options;
    }

    /**
     * For a given configuration get all the mappings between drasator roles and their corresponding LDAP groups.
     *
     * @param config
     * @return a list of mappings from drasator roles to LDAP DNs.  Ex: reader -> [cn=group1, dc=XXX, dc=local]
     */
    static Multimap<String, String> getRoleMappings(DrasatorConfiguration config) {
        // The stored value is an object body without braces, so braces are added before parsing.
        // For example, "reader":"cn=g1","writer":["cn=g2","cn=g3"] yields reader→cn=g1,
        // writer→cn=g2 and writer→cn=g3.
        ObjectMapper mapper = new ObjectMapper();
        // HashMultimap keeps one copy of a repeated role and group pair and does not keep
        // insertion order.
        final Multimap<String, String> mappings = HashMultimap.create();
        String mappingsString = getRoleMappingsString(config);
        // When neither current nor legacy mappings are configured, the result is an empty
        // multimap.
        if (mappingsString != null) {
            try {
                JsonNode jsonNode = mapper.readTree("{" + mappingsString + "}");
                if (!jsonNode.isObject()) {
                    throw new DrasatorException(ROLE_MAPPINGS.getName() + " property is not list of pairs of format: " +
                            "\"role1\":\"cn=group1,dc=xxx\",\"role2\":\"cn=group2,dc=xxx\"");
                }
                // The method reference adapts the fields() iterator so the for-each loop can walk
                // the object's entries.
                for (final Map.Entry<String, JsonNode> entry : (Iterable<Map.Entry<String, JsonNode>>) jsonNode::fields) {
                    JsonNode value = entry.getValue();
                    // An array value maps the role to each element; any other value maps it to
                    // that node's text.
                    if (value.isArray()) {
                        ArrayNode array = (ArrayNode) value;
                        for (final JsonNode node : array) {
                            mappings.put(entry.getKey(), node.textValue());
                        }
                    } else {
                        mappings.put(entry.getKey(), value.textValue());
                    }
                }
            } catch (IOException e) {
                // Jackson parse errors are IOExceptions and come out wrapped in an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return mappings;
    }

    /**
     * The legacy CN-based superuser group and the current group option cannot both be set;
     * whichever is set is returned, and null when neither is.
     */
    static String getSuperuserGroup(final DrasatorConfiguration config) {
        // getGroupDn throws when SUPERUSERS_CN is set without GROUP_LOOKUP_STRING, before the
        // conflict check below runs.
        String oldSuperuserGroup = getGroupDn(config, SUPERUSERS_CN);
        String newSuperuserGroup = getWithBlankAsDefault(config, SUPERUSERS_GROUP);
        if (oldSuperuserGroup != null && newSuperuserGroup != null) {
            throw new DrasatorException(String.format("Cannot configure %s when %s is configured.", SUPERUSERS_CN, SUPERUSERS_GROUP));
        }
        if (oldSuperuserGroup != null) {
            return oldSuperuserGroup;
        } else {
            return newSuperuserGroup;
        }
    }

    /**
     * From a given configuration with a list of user dn templates get a mapping with the format of template -> username attribute.
     * <pre>
     * "uid={0},ou=SSODomain,ou=SSOTenant,DC=mydomain,DC=local","cn={0},ou=x,dc=XXX,dc=local" translates to
     * {
     *     "uid={0},ou=SSODomain,ou=SSOTenant,DC=mydomain,DC=local" : "uid"
     *     "cn={0},ou=x,dc=XXX,dc=local" : "cn",
     * }
     * </pre>
     *
     * @param config
     * @return a mapping between a user dn template and the attribute in the template where the username should be inserted.
     */
    static LinkedHashMap<String, String> getUserDnTemplatesMap(final DrasatorConfiguration config) {
        // Iteration order follows the configured template order; a repeated template keeps its
        // first position.
        LinkedHashMap<String, String> userDnTemplates = new LinkedHashMap<>();
        for (String userDn : getUserDnTemplatesList(config)) {
            // Each template must contain the {0} placeholder, otherwise IllegalArgumentException
            // aborts building the whole map.
            if (!userDn.contains("{0}")) {
                throw new IllegalArgumentException("User DN template missing replacement token '{0}' for resolving the username.");
            }
            // Look for the string in the form:
            //     user[domain]={0} in:
            //     user[domain]={0}(,ou=X,...)
            // The logic is:
            //     - find first occurrence of '{0}'
            //     - find the previous occurrence of '='
            //     - find the previous ','. If not found, then set it to 0 (i.e. start of string)
            //     - take the substring
            int aIndex = userDn.indexOf("{0}");
            // Trace for "uid={0},ou=x": aIndex is 4, aEqIndex is 3, no comma precedes it so aStart
            // is -1, and substring(0, 3) gives "uid".
            int aEqIndex = userDn.lastIndexOf("=", aIndex);
            int aStart = userDn.lastIndexOf(",", aEqIndex);
            String aUserAttribute = userDn.substring(aStart == -1 ? 0 : aStart, aEqIndex);
            userDnTemplates.put(userDn, aUserAttribute);
        }
        return userDnTemplates;
    }

    static String getUserNameAttribute(final DrasatorConfiguration config) {
        // A single attribute name; it may be null when unset or blank.
        return getWithBlankAsDefault(config, USER_NAME_ATTRIBUTE);
    }

    static List<String> getMemberAttributes(final DrasatorConfiguration config) {
        // Read directly rather than through getWithBlankAsDefault. The string is split on commas
        // without trimming, so "member, uniquemember" gives "member" and " uniquemember", in a
        // fixed-size list.
        String attributes = config.get(MEMBER_ATTRIBUTES);
        return Arrays.asList(attributes.split(","));
    }

    static String getUserClassFilter(final DrasatorConfiguration config) {
        return getWithBlankAsDefault(config, USER_CLASS_FILTER);
    }

    static String getGroupClassFilter(final DrasatorConfiguration config) {
        return getWithBlankAsDefault(config, GROUP_CLASS_FILTER);
    }

    static boolean getGroupsIgnoreNested(final DrasatorConfiguration config) {
        // Auto-unboxes the configured Boolean.
        return config.get(GROUPS_IGNORE_NESTED);
    }

    static Duration getCacheInvalidateTime(final DrasatorConfiguration config) {
        // Only a null value falls back to the five-minute default, since the blank check applies
        // to strings alone.
        return getWithBlankAsDefault(config, CACHE_INVALIDATE_TIME);
    }

    /**
     * Parses the template string as the body of a JSON array. For example,
     * "uid={0},dc=x","cn={0},dc=y" becomes two templates, and no configured templates yields an
     * empty list.
     */
    private static List<String> getUserDnTemplatesList(final DrasatorConfiguration config) {
        final ObjectMapper mapper = new ObjectMapper();
        final List<String> templates = new ArrayList<>();
        try {
            String templatesString = getUserDnTemplatesString(config);
            if (templatesString != null) {
                JsonNode arrayNode = mapper.readTree("[" + templatesString + "]");
                if (!arrayNode.isArray()) {
                    throw new DrasatorException(USER_DN_TEMPLATES.getName() + " property is not a list of format: " +
                            "\"template1\",\"template2\"");
                }
                for (final JsonNode node : arrayNode) {
                    // Jackson's textValue gives null for a non-string element such as a number.
                    templates.add(node.textValue());
                }
            }

            return templates;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the array body that getUserDnTemplatesList parses, or null when neither option is
     * set.
     */
    private static String getUserDnTemplatesString(DrasatorConfiguration theConfig) {
        // Backwards compatibility: a single template may be configured instead of the list
        String userDnTemplate = getWithBlankAsDefault(theConfig, USER_DN_TEMPLATE);
        String userDnTemplates = getWithBlankAsDefault(theConfig, USER_DN_TEMPLATES);
        if (userDnTemplate == null) {
            return userDnTemplates;
        } else if (userDnTemplates == null) {
            // The legacy single template is wrapped in quotes so it parses as a one-element array;
            // uid={0},dc=x becomes "uid={0},dc=x".
            return "\"" + userDnTemplate + "\"";
        } else {
            throw new DrasatorException(String.format("Cannot configure both %s and %s properties.", USER_DN_TEMPLATE.getName(), USER_DN_TEMPLATES.getName()));
        }
    }

    // Process the two additional properties
    private static String getRoleMappingsString(DrasatorConfiguration theConfig) {
        // Builds the role-mappings body, translating the legacy CN options into fixed role keys
        // when either is set.
        String roleMappings = getWithBlankAsDefault(theConfig, ROLE_MAPPINGS);
        String superusersDn = getGroupDn(theConfig, SUPERUSERS_CN);
        String usersDn = getGroupDn(theConfig, USERS_CN);
        if (superusersDn == null && usersDn == null) {
            return roleMappings;
        }
        // Legacy CNs and the current role mappings cannot both be set.
        if (roleMappings != null) {
            throw new DrasatorException(
                    String.format("Cannot configure %s when any of %s, %s or %s are configured.",
                            ROLE_MAPPINGS, GROUP_LOOKUP_STRING, USERS_CN, SUPERUSERS_CN));
        }

        // Example: SUPERUSERS_CN admins with GROUP_LOOKUP_STRING ou=g,dc=x maps the fixed
        // superusers role key to cn=admins,ou=g,dc=x.
        final String superusersMapping = (superusersDn == null) ? null : "\"stardogsuperusers\":\"" + superusersDn + "\"";
        final String usersMapping = (usersDn == null || usersDn.isEmpty()) ? null : "\"stardogusers\":\"" + usersDn + "\"";

        // Joins whichever pairs exist with a comma, so getRoleMappings can wrap the result in
        // braces as one JSON object.
        if (usersMapping == null) {
            return superusersMapping;
        } else if (superusersMapping == null) {
            return usersMapping;
        } else {
            return superusersMapping + "," + usersMapping;
        }
    }

    /**
     * Returns null when the CN option is unset; otherwise the CN must be paired with a group
     * lookup base.
     */
    private static String getGroupDn(DrasatorConfiguration theConfig, Option<String> theCnOption) {
        String groupBaseDn = getWithBlankAsDefault(theConfig, GROUP_LOOKUP_STRING);
        String groupCn = getWithBlankAsDefault(theConfig, theCnOption);
        if (groupCn == null) {
            return null;
        }
        if (groupBaseDn == null) {
            throw new DrasatorException(
                    String.format("Must configure %s when %s is configured.", GROUP_LOOKUP_STRING, theCnOption.getName()));
        }
        // For example, CN readers and base ou=groups,dc=x give cn=readers,ou=groups,dc=x.
        return "cn=" + groupCn + "," + groupBaseDn;
    }

    /**
     * Returns the configured value, or the option's default value when it is missing or a blank string.
     */
    private static <T> T getWithBlankAsDefault(DrasatorConfiguration theConfig, Option<T> theOption) {
        T value = theConfig.get(theOption);
        // Whitespace-only strings also count as blank, so "  " returns the default.
        return (value == null || (value instanceof String && ((String) value).trim().isEmpty()))
               ? theOption.getDefaultValue()
               : value;
    }

}
