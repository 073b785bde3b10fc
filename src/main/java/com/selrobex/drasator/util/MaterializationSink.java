/*
 * Runs the exports that connections hand to this sink: an executor result is executed at once, an
 * empty Optional is skipped, and anything else is refused with UnsupportedOperationException.
 */
package com.selrobex.drasator.util;

import java.util.Optional;
import java.util.function.Supplier;

import com.selrobex.common.base.Options;

/**
 * A sink that materializes graphs by running the executors the connections hand it; the options tell the
 * executors where to write.
 */
public class MaterializationSink implements Sink {

	private final Options mOptions;

	public MaterializationSink(final Options theOptions) {
		mOptions = theOptions;
	}

	@Override
	public Options options() {
		return mOptions;
	}

	@Override
	public void accept(final Supplier<?> theExport) {
		// The supplier is invoked exactly once, so any export work it does happens here, on the
		// caller's thread.
		final Object aExport = theExport.get();
		if (aExport instanceof SinkExecutor) {
			((SinkExecutor) aExport).execute();
		}
		else if (aExport instanceof Optional && ((Optional<?>) aExport).isEmpty()) {
			// a connection that holds none of the graphs (every connection of a database is asked)
		}
		else {
			throw new UnsupportedOperationException("Only graphs that are materialized by an executor can be exported to a materialization sink");
		}
	}
}
