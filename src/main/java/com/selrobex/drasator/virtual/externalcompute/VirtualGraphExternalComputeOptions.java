/*
 * Declares the option keys shared by the external-compute optimizer and sink executor. The
 * compute, partition and cache-target keys reuse hint names, so values set from hints are read
 * back under the same keys.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.db.DatabaseOptions;

import java.util.Properties;

public class VirtualGraphExternalComputeOptions {
    public static final Option<String> COMPUTE_NAME = Option.create(VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_NAME.name());

    public static final Option<String> COMPUTE_PROPS = Option.create(VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_PROPS.name());

    public static final Option<String> PARTITION_COLUMN_NAME = Option.create(VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_PARTITION_COLUMN.name(), "");

    /**
     * Holds JSON cache target details; its empty default makes the sink executor skip the cache
     * overrides.
     */
    public static final Option<String> CACHE_TARGET_DETAILS = Option.create(VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_CACHE_TARGET_DETAILS.name(), "");

    /**
     * Set by the optimizer to each copy or add node's destination graph; "default" when unset.
     */
    public static final Option<String> TARGET_GRAPH_NAME = Option.create("destination.named.graph", "default");

    public static final Option<String> TARGET_DATABASE_NAME = Option.create(DatabaseOptions.NAME.getName());

    public static final Option<String> SOURCE_GRAPH_NAME = Option.create("source.named.graph", "default");

    public static final Option<String> SOURCE_GRAPH_SMS_MAPPING = Option.create("source.graph.sms2.mapping");

    public static final Option<String> SOURCE_DATASOURCE = Option.create("source.datasource");

    public static final Option<Properties> SOURCE_DATASOURCE_PROPERTIES = Option.create("source.datasource.properties");


}
