/*
 * Runs a RelQuery, explains it, and estimates how many rows it returns; execute hands back an
 * ExecutingQuery whose result is read with getResult and which can be cancelled with a message.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.cancellation.Cancellable;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.virtual.RelResult;

import org.apache.calcite.rel.metadata.RelMetadataQuery;

public interface RelExecutor {

	ExecutingQuery execute(final RelQuery query);

	String explain(RelQuery theQuery);

	/**
	 * Returns an estimate of the number of results the query will produce.
	 */
	default Cardinality estimateCardinality(RelBuilderContext relBldCtx, RelQuery relQuery) {
		// Uses Calcite's row-count metadata for the plan, which is an estimate and is marked as
		// possibly off.
		return Cardinality.of(relBldCtx.metadataQuery(mq -> mq.getRowCount(relQuery.getRelNode())),
				Accuracy.POSSIBLY_OFF);
	}

	interface ExecutingQuery extends Cancellable {

		RelResult getResult();

		@Override
		void cancel(String s);
	}
}
