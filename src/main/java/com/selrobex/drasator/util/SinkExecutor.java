/*
 * A task that a sink runs so the export writes its own data.
 */
package com.selrobex.drasator.util;

/**
 * Writes exported data to its destination itself, when a {@link Sink} runs it.
 */
public interface SinkExecutor {

	void execute();
}
