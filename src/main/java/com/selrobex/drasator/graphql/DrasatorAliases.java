/*
 * Holds one fixed, immutable map from a GraphQL-safe alias name to the full name it stands for.
 */
package com.selrobex.drasator.graphql;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public class DrasatorAliases {

    public static final ImmutableMap<String, String> ALL;

    static {
        ALL = ImmutableMap.<String, String>builder()
                          .put("drasator_textMatch", "tag:drasator:api:property:textMatch")
                          .build();
    }

}
