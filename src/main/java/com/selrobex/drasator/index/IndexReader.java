/*
 * Extends the index group and accessor contracts with selectivity statistics, size checks, a plan
 * cache, single-context lookup and index metadata.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

public interface IndexReader extends IndexGroup, IndexAccessor {
	SelectivityStatistics getStatistics();

	boolean isEmpty();

	long estimatedSize();

	PlanCache getPlanCache();

	boolean hasSingleContext();
	long getSingleContext();

	Metadata getIndexMetadata();

}
