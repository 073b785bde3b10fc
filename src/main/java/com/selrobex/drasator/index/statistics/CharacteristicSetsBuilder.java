package com.selrobex.drasator.index.statistics;

import java.util.Collection;

/**
 * Computes the characteristic sets of an index, from the index or while it is written.
 */
interface CharacteristicSetsBuilder<CS extends CharacteristicSet> extends StreamingStatisticsComputation<Collection<CS>> {
}
