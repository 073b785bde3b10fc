/*
 * Declares the security settings. Server-level Option values cover the realms and named-graph
 * security; database-level ConfigProperty values carry category, label, description and access
 * flags for sensitive properties and masking. The private key strings are shared between
 * declarations: "security.named.graphs" backs both NAMED_GRAPH_SECURITY and
 * NAMED_GRAPH_SECURITY_ENABLED. SecurityModule registers this class with MetaProperties so these
 * properties become known to the metadata system.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.TextIO;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Collections;

import shadow.com.google.common.google.common.annotations.Beta;

/**
 * A collection of {@link Option options} related to drasator security.
 */
public final class SecurityOptions implements MetaPropertyProvider {

    /**
     * Property keys. Changing one renames the setting for every declaration that uses it.
     */
    private static final String PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = "security.named.graphs.empty.allows.access";
    private static final String PROP_NAMED_GRAPH_SECURITY = "security.named.graphs";
    /**
     * REALMS defaults to SecurityConstants.REALM, "drasator".
     */
    private static final String PROP_REALMS = "security.realms";
    private static final String PROP_SENSITIVE_PROPERTIES = "security.properties.sensitive";
    private static final String PROP_SENSITIVE_PROPERTY_GROUPS = "security.properties.sensitive.groups";
    private static final String PROP_MASKING_FUNCTION = "security.masking.function";

    /**
     * Throwing here stops instances being made even through reflection; only the static constants
     * are meant to be used.
     */
    private SecurityOptions() {
        throw new AssertionError();
    }


    /**
     * The provided security realms
     */
    public static final Option<String> REALMS = Option.create(PROP_REALMS, SecurityConstants.REALM);

    /**
     * Enable named graph security
     */
    public static final Option<Boolean> NAMED_GRAPH_SECURITY = Option.create(PROP_NAMED_GRAPH_SECURITY, false);


    /**
     * Defaults to false. It is an Option rather than a database-level ConfigProperty.
     */
    @Beta
    public static final Option<Boolean> NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = Option.create(PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS, false);

    /**
     * Enable named graph security
     */
    public static final ConfigProperty<Boolean> NAMED_GRAPH_SECURITY_ENABLED = MetaProperty.config(PROP_NAMED_GRAPH_SECURITY, false)
                                                                                           .database()
                                                                                           .readable()
                                                                                           .writable()
                                                                                           .writableWhileOnline()
                                                                                           .creatable()
                                                                                           .category("Security")
                                                                                           .label("Named Graph Security")
                                                                                           .description("If enabled, named graphs are an explicit resource type in Drasator’s security model.")
                                                                                           .build();

    /**
     * Defaults to an empty set of IRIs. It is database-scoped and can be set when the database is
     * created or changed while it is online. It must stay declared above
     * SENSITIVE_PROPERTY_GROUPS, because that declaration joins this constant into its description
     * string during static initialization. If it were moved below, the description would read
     * "null" instead.
     */
    public static final ConfigProperty<Collection<IRI>> SENSITIVE_PROPERTIES = MetaProperty.config(PROP_SENSITIVE_PROPERTIES, IRI.class, Collections.<IRI>emptySet())
                                                                                           .database()
                                                                                           .creatable()
                                                                                           .writableWhileOnline()
                                                                                           .readable()
                                                                                           .category("Database")
                                                                                           .label("Sensitive properties")
                                                                                           .description("Comma-separated set of property IRIs to which access is granted explicitly")
                                                                                           .build();

    /**
     * The sensitive property groups, as (group name, property IRI) pairs.
     */
    public static final ConfigProperty<Collection<SensitiveProperty>> SENSITIVE_PROPERTY_GROUPS = MetaProperty.config(PROP_SENSITIVE_PROPERTY_GROUPS, SensitiveProperty.class, Collections.<SensitiveProperty>emptySet())
                                                                                                              .database()
                                                                                                              .creatable()
                                                                                                              .writableWhileOnline()
                                                                                                              .readable()
                                                                                                              .category("Database")
                                                                                                              .label("Sensitive Property Groups")
                                                                                                              .description("Option to specify the sensitive property groups. The value is a " +
                                                                                                                           "collection of (group name, property IRI) pairs. A property that " +
                                                                                                                           "appears in at least one group is considered sensitive and requires " +
                                                                                                                           "explicit permission to be granted for read access. The  property IRIs " +
                                                                                                                           "in the default group should be defined with the option " +
                                                                                                                           SENSITIVE_PROPERTIES +
                                                                                                                           ".")
                                                                                                              .textIO(new TextIO.CollectionIO<>(SensitiveProperty.TEXT_IO, false, false))
                                                                                                              .graphIO(new GraphIO.CollectionIO<SensitiveProperty>(SensitiveProperty.GRAPH_IO, false))
                                                                                                              .byteIO(ByteIO.set(SensitiveProperty.BYTE_IO))
                                                                                                              .build();

    /**
     * The default is wrapped in escaped double quotes, which makes it a SPARQL string literal
     * rather than bare text.
     */
    public static final ConfigProperty<String> MASKING_FUNCTION = MetaProperty.config(PROP_MASKING_FUNCTION, "\"Insufficient privileges to view this value\"")
                                                                              .database()
                                                                              .creatable()
                                                                              .writableWhileOnline()
                                                                              .readable()
                                                                              .category("Database")
                                                                              .label("Masking function")
                                                                              .description("SPARQL function to mask values of sensitive properties. There should be just one variable in there which will be replaced by actual sensitive nodes at query runtime.")
                                                                              .build();
}
