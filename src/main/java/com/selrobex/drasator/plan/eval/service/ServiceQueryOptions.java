package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.util.List;

/**
 * A set of options to configure access and behaviour providers of the {@link ServiceQuery} interface. This is intended
 * to act as a common ground to define effective evaluation strategies like batches (e.g. pushing `VALUES` to SPARQL
 * query services).
 */
public class ServiceQueryOptions extends Options {

    /**
     * Has no values set, unlike defaultOptions().
     */
    public static final ServiceQueryOptions EMPTY = new ServiceQueryOptions();

    public static final int DEFAULT_BATCH_SIZE = 100;

    public static final int MAX_BATCH_SIZE = 10000;

    private static final String PREFIX = "service.query.";

    // region static options

    /**
     * Whether the service body is a SPARQL query and should be treated as a black-box.
     * Otherwise there's only knowledge of external service's IRI.
     */
    public static Option<Boolean> SPARQL_BODY = Option.create(PREFIX + "sparql.body", false);

    /**
     * Whether the service body is executed on a remote service endpoint. This option can be used to avoid local batching
     * implementations as decomposing and remote query.
     */
    public static Option<Boolean> REMOTE_CALL = Option.create(PREFIX + "remote.call", false);

    /**
     * Whether the service body can be decomposed and is compatible with common SPARQL syntax to
     * join partial solutions via `VALUES` blocks.
     */
    public static Option<Boolean> SUPPORTS_JOINS = Option.create(PREFIX + "support.joins", false);

    /**
     * Whether the sub-query preserves the arguments row order in its solutions stream.
     */
    public static Option<Boolean> JOINED_ARG_ORDER = Option.create(PREFIX + "joined.arg.order", false);

    /**
     * Size of the batches to be used with `support.joins`
     */
    public static Option<Integer> BATCH_SIZE = Option.create(PREFIX + "batch.size", 0);

    /**
     * An estimate of the distinct values of the specified variable not bound by input.
     */
    public static Option<ServiceQuery.DistinctValuesEstimationFunction> DEFAULT_DISTINCT_VALUES_ESTIMATION = Option.create(PREFIX + "default.distinct.values.estimation", (ServiceQuery.DistinctValuesEstimationFunction) (sq, var) -> {
        // Uses the total row count as the distinct-value estimate, an upper bound for any single
        // variable. With assertions off, an unknown cardinality is returned as is.
        assert sq.getCardinality().isKnown();
        return sq.getCardinality();
    });

    //endregion

    private static final List<Option> ALL_OPTIONS = List.of(SPARQL_BODY, REMOTE_CALL, SUPPORTS_JOINS, JOINED_ARG_ORDER,
                                                            BATCH_SIZE, DEFAULT_DISTINCT_VALUES_ESTIMATION);

    @Override
    public <V> Options set(final Option<V> option, final V value) {
        // Options are static singletons, so identity comparison works. Values are clamped to [0,
        // MAX_BATCH_SIZE]; for example 20000 becomes 10000 and -5 becomes 0.
        if (option == BATCH_SIZE) {
            return super.set(BATCH_SIZE, Math.max(0, Math.min(((Integer) value).intValue(), MAX_BATCH_SIZE)));
        }
        else {
            return super.set(option, value);
        }
    }

    /**
     * Builds a new set of options used by default by Drasator engine in all services.
     */
    public static ServiceQueryOptions defaultOptions() {
        ServiceQueryOptions aOptions = new ServiceQueryOptions();
        for (Option option : ALL_OPTIONS) {
            // Every option in ALL_OPTIONS is set explicitly, and BATCH_SIZE goes through the
            // clamp. A new option must be added to ALL_OPTIONS to receive its default here.
            aOptions.set(option, option.getDefaultValue());
        }
        return aOptions;
    }

    /**
     * Helper method to quickly create a small set of options.
     */
    public static <V> ServiceQueryOptions of(Option<V> option, V value) {
        ServiceQueryOptions aOptions = new ServiceQueryOptions();
        // Goes through set, so BATCH_SIZE is clamped here too.
        aOptions.set(option, value);
        return aOptions;
    }
}
