package com.selrobex.drasator.virtual;

import com.drasator.stark.IRI;

/**
 * Callbacks for data source lifecycle changes, each identified by the data source IRI.
 */
public interface VirtualGraphEventHandler {

	/**
	 * Called when a data source is added
	 *
	 * @param theDataSourceIri iri of the added data source
	 */
	void dataSourceAdded(final IRI theDataSourceIri);

	/**
	 * Called when a data source is changed
	 *
	 * @param theDataSourceIri iri of the changed data source
	 */
	void dataSourceUpdated(final IRI theDataSourceIri);

	/**
	 * Called when a data source is removed
	 *
	 * @param theDataSourceIri iri of the deleted data source
	 */
	void dataSourceDeleted(final IRI theDataSourceIri);
}
