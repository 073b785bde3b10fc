package com.selrobex.drasator.util;

import java.util.function.Supplier;

import com.selrobex.common.base.Options;

/**
 * Where a connection exports the data of graphs to. A connection hands the sink a supplier of what it exports: a
 * source of its statements, or a {@link SinkExecutor} that writes the data itself, e.g. through external compute.
 */
public interface Sink {

	/**
	 * @return the options of the export
	 */
	Options options();

	/**
	 * Take what a connection exports; the supplier is called by the sink.
	 *
	 * @param theExport supplies an {@code Optional<StatementSource>} or a {@link SinkExecutor}
	 */
	void accept(Supplier<?> theExport);
}
