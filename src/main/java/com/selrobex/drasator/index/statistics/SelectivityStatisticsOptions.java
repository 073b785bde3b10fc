/*
 * Declares two statistics options: a boolean defaulting to true under its own key, and an integer
 * cache capacity that takes its name and default from IndexOptions.CARDINALITY_CACHE_CAPACITY.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.IndexOptions;

/**
 * Exposed options for handling of selectivity statistics.
 */
public class SelectivityStatisticsOptions {

    public static final Option<Boolean> REBUILD_ON_LOADING_ERROR =
            Option.create("statitics.rebuild_on_error", true);

    public static final Option<Integer> CARDINALITY_CACHE_CAPACITY =
            Option.create(IndexOptions.CARDINALITY_CACHE_CAPACITY.getName(), IndexOptions.CARDINALITY_CACHE_CAPACITY.getDefaultValue());

}
