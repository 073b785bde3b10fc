/*
 * Typed Option objects for each entity resolution setting, each keyed by a string from
 * EntityResolutionConstants, so the same key names a client option and a JSON payload field.
 * Options created with one argument have no default; the others carry the default shown.
 */
package com.selrobex.drasator.entityresolution;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;

public class EntityResolutionOptions {

    public static final Option<String> NAME = Option.create(EntityResolutionConstants.NAME, "DrasatorEntityResolution");

    public static final Option<String> ER_DATABASE_NAME = Option.create(EntityResolutionConstants.OPTION_ER_DATABASE);

    public static final Option<String> ER_QUERY = Option.create(EntityResolutionConstants.OPTION_ER_QUERY);

    public static final Option<String> ER_IRI_FIELD_NAME = Option.create(EntityResolutionConstants.OPTION_ER_IRI_FIELD_NAME);

    public static final Option<String> ER_TARGET_NAMED_GRAPH = Option.create(EntityResolutionConstants.ER_TARGET_NAMED_GRAPH);

    /**
     * Default is the UNSUPERVISED constant's toString form, so the value is held as a String, not
     * as the enum.
     */
    public static final Option<String> ER_PROVIDER_TYPE = Option.create(EntityResolutionConstants.OPTION_ER_TYPE, EntityResolutionType.UNSUPERVISED.toString());

    public static final Option<String> ER_COMPUTE_NAME = Option.create(EntityResolutionConstants.OPTION_ER_COMPUTE);

    public static final Option<String> ER_COMPUTE_CONNECTION_PROPERTIES = Option.create(EntityResolutionConstants.OPTION_ER_COMPUTE_CONNECTION_PROPERTIES);

    /**
     * Defaults to ER_DRASATOR_HAS_ENTITY_MATCH, the lowercase "entityMatch" IRI, not the
     * EntityMatch class IRI.
     */
    public static final Option<String> ER_EDGE_LABEL = Option.create(EntityResolutionConstants.OPTION_ER_EDGE, EntityResolutionConstants.ER_DRASATOR_HAS_ENTITY_MATCH);

    public static final Option<Boolean> ER_INCLUDE_SCORE = Option.create(EntityResolutionConstants.OPTION_ER_INCLUDE_SCORE, false);

    /**
     * Similarity threshold, 0.7 by default.
     */
    public static final Option<Double> ER_THRESHOLD = Option.create(EntityResolutionConstants.OPTION_ER_THRESHOLD, .7d);

    public static final Option<String> ER_CONFIG = Option.create(EntityResolutionConstants.OPTION_ER_CONFIG);

    /**
     * In-memory triple limit, 100000 by default.
     */
    public static final Option<Integer> ER_IN_MEMORY_TRIPLES_LIMIT = Option.create(EntityResolutionConstants.OPTION_ER_IN_MEMORY_TRIPLES_LIMIT, 100000);

    /**
     * Results batch size, 1000 by default.
     */
    public static final Option<Integer> ER_RESULTS_BATCH_SIZE = Option.create(EntityResolutionConstants.OPTION_ER_RESULTS_BATCH_SIZE, 1000);

    /**
     * Reasoning is off unless set; ER_REASONING_SCHEMA below has no default.
     */
    public static final Option<Boolean> ER_REASONING = Option.create(EntityResolutionConstants.OPTION_ER_DRASATOR_REASONING, false);

    public static final Option<String> ER_REASONING_SCHEMA = Option.create(EntityResolutionConstants.OPTION_ER_DRASATOR_REASONING_SCHEMA);

}
