package com.drasator.metrics;

import com.selrobex.common.base.Option;

import java.util.Optional;
import java.util.function.Function;

/**
 * Options related to the knowledge graph metrics.
 */
public final class KGMetricsOptions {

    /**
     * The schedule on which the knowledge graph metrics should be updated; 2am at night.
     */
    public static final Option<String> UPDATE_SCHEDULE = createOption("kga.update.schedule", "0 0 2 ? * * *", val -> val);

    /**
     * Whether or not reasoning should be enabled when computing the KG metrics.
     */
    public static final Option<Boolean> USE_REASONING = createOption("kga.reasoning.enabled", false, Boolean::valueOf);

    /**
     * Controls whether or not KGA metrics are computed when a database is created. Generating the metrics on creation is
     * useful if you keep data in a single database for long periods of time and care about how they're changing, so it's
     * good to get the initial metrics without waiting for the first interval. But if you frequently create and drop
     * databases and don't often use them for an extended time then it isn't worth it to compute KGA for each one. By default,
     * the KGA metrics will NOT be computed on a database creation. In order to enable KGA metrics on database creation,
     * set <code>kga.update.on_create</code> system property to <code>true</code>.
     */
    public static final Option<Boolean> UPDATE_ON_CREATE = createOption("kga.update.on_create", false, Boolean::valueOf);

    /**
     * Controls how long any KGA metric is allowed to run. Since the KGA metrics are run in the background any of the
     * queries which generate those can potentially run forever and that would mean their resources would never be freed
     * up. By default, any metric calculation is allowed to run at most 10m.
     */
    public static final Option<String> METRICS_TIMEOUT = createOption("kga.metric.timeout", "10m", val -> val);

    /**
     * A limit on the number of classes for which instance metrics will be recorded. The default limit is 1000.
     */
    public static final Option<Integer> CLASS_LIMIT = createOption("kga.metric.class.limit", 1_000, Integer::valueOf);

    /**
     * The system property is read once, when the class initialises, and the parsed value becomes
     * the option's default. Boolean.valueOf gives false for anything but "true" in any case. Bad
     * text for an integer throws and fails initialisation.
     */
    private static <T> Option<T> createOption(String name, T defaultValue, Function<String, T> parser) {
        final T value = Optional.ofNullable(System.getProperty(name)).map(parser).orElse(defaultValue);
        return Option.create(name, value);
    }

    /**
     * This class is never instantiated; it only holds constants.
     */
    private KGMetricsOptions() {
        throw new AssertionError();
    }
}
