package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryPlanReuse;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.literals.LiteralIndexOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.security.SecurityOptions;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Query/plan related options and their defaults.
 *
 */
public final class Plans {

    /**
     * Holder of constants only. The constructor throws, so the class cannot be created even
     * through reflection.
     */
    private Plans() {
        throw new AssertionError();
    }

    /**
     * Option: whether queries run over all graphs
     */
    public static final Option<Boolean> QUERY_ALL_GRAPHS =
        Option.create("query.all.graphs", false);

    /**
     * Option: state whether the query involves any virtual graphs and therefore whether virtual graph transparency
     * needs to be applied
     */
    public static final Option<Boolean> VIRTUAL_TRANSPARENCY =
            Option.create(DatabaseOptions.VIRTUAL_TRANSPARENCY.getName(), false);

    /**
     * Option: parameters to be made available to queries that can be referenced using :param notation in the query
     */
    public static final Option<Map<String, Value>> PARAMETERS =
        Option.create("query.parameters", ImmutableMap.of());

    /**
     * Option: hints to be made available to queries
     */
    public static final Option<Map<String, String>> HINTS =
        Option.create("query.hints", ImmutableMap.of());

    /**
     * Dataset for the top-level query
     */
    public static final Option<Dataset> DATASET =
        Option.create("query.dataset", Datasets.NO_DATASET);
    
    /**
     * Option: sets the strategy for reusing cached query plans.
     */
    public static final Option<QueryPlanReuse> REUSE_CACHED_PLANS =
        Option.create("query.plan.reuse", QueryPlanReuse.ALWAYS);
    
    /**
     * Option: container for passing limit through planning to evaluation
     */
    public static final Option<Long> LIMIT = Option.create("query.limit", -1L);
    
    /**
     * Option: container for passing offset through planning to evaluation
     */
    public static final Option<Long> OFFSET = Option.create("query.offset", -1L);
    
    /**
     * Option: The default strategy for evaluating DESCRIBE query
     */
    public static final Option<String> DESCRIBE =
        Option.create(DatabaseOptions.QUERY_DESCRIBE_STRATEGY.getName(), DatabaseOptions.QUERY_DESCRIBE_STRATEGY.getDefaultValue());

    /**
     * Option: The function registry associated with the query
     */
    public static final Option<FunctionRegistry> FUNCTION_REGISTRY =
        Option.create("query.functions", FunctionRegistry.Instance);

    /**
     * Option: The graph filter to use when planning
     */
    public static final Option<GraphFilter> GRAPH_FILTER = Option.create("graph.filter", GraphFilters.allowAll());

    /**
     * Option: enable the use of graph diff pushdown capabilities
     */
    public static final Option<Boolean> QUERY_UPDATE_GRAPH_DIFF =
        Option.create(DatabaseOptions.QUERY_UPDATE_GRAPH_DIFF.getName(), DatabaseOptions.QUERY_UPDATE_GRAPH_DIFF.getDefaultValue());

    /**
     * Reuses the database option's name, but the default here is fixed at false rather than taken
     * from the database option.
     */
    public static final Option<Boolean> EDGE_PROPERTIES =
        Option.create(DatabaseOptions.EDGE_PROPERTIES.getName(), false);

    /**
     * Option: the datatype properties configured for indexing, see
     * {@link com.selrobex.drasator.db.index.literals.LiteralIndexOptions#INDEXED_DATA_PROPERTIES}
     */
    public static final Option<Set<String>> INDEXED_DATA_PROPERTIES =
            Option.create(LiteralIndexOptions.INDEXED_DATA_PROPERTIES.getName(), Collections.emptySet());


    /**
     * Option: a set of properties to mark as sensitive
     */
    public static final Option<ImmutableSet<IRI>> SENSITIVE_PROPERTIES =
            Option.create(SecurityOptions.SENSITIVE_PROPERTIES.getName(), ImmutableSet.of());


    /**
     * Option: masking function name to apply to sensitive property values
     */
    public static final Option<String> MASKING_FUNCTION =
            Option.create(SecurityOptions.MASKING_FUNCTION.getName(), SecurityOptions.MASKING_FUNCTION.getDefaultValue());
    /**
     * Option: whether the query should be planned instead of executed
     */
    public static final Option<Boolean> PLAN_QUERY =
        Option.create("query.type.plan", false);

    /**
     * Option: if true enables the use of the active graph statistics during read queries
     */
    public static final Option<Boolean> ENABLE_ACTIVE_GRAPH =
            Option.create(IndexOptions.STATS_ENABLE_ACTIVE_GRAPH.getName(),
                          IndexOptions.STATS_ENABLE_ACTIVE_GRAPH.getDefaultValue());

    /**
     * Returns one shared, unmodifiable, empty Options instance. Callers that need changes must
     * build their own.
     */
    public static Options defaults() {
        return DEFAULT_OPTIONS;
    }

    /**
     * This field is initialised when the class loads, before defaults() can be called. Its
     * position after the method does not matter.
     */
    private static final Options DEFAULT_OPTIONS =
        Options.unmodifiable(Options.create());

    /**
     * Defaults to true, so blocks are validated unless turned off.
     */
    public static final Option<Boolean> VALIDATE_BLOCKS =
            Option.create("blocks.validate", true);

    /**
     * The name and default both come from the database option, so this follows any change to that
     * option.
     */
    public static final Option<Boolean> EQUALITY_IDENTITY =
            Option.create(DatabaseOptions.QUERY_EQUALITY_IDENTITY.getName(), DatabaseOptions.QUERY_EQUALITY_IDENTITY.getDefaultValue());
}
