package com.selrobex.drasator.index.statistics;

import java.util.Map;

/**
 * An estimation cache whose entries can be read, e.g. to populate the cache of a query from them.
 */
public interface IterableEstimationCache<K extends EstimationKey> extends EstimationCache<K>, Iterable<Map.Entry<K, Cardinality>> {
}
