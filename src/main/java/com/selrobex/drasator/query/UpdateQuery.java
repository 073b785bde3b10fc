/*
 * Narrows dataset and timeout so they return UpdateQuery when chained; the result type is Void.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.query.Dataset;

/**
 * A SPARQL Update request.
 */
public interface UpdateQuery extends Query<Void> {

	@Override
	UpdateQuery dataset(Dataset theDataset);

	@Override
	UpdateQuery timeout(long theTimeout);
}
