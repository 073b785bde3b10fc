/*
 * Read and cancel side of process management: list all processes under some options, stream those
 * that match a predicate into a consumer, look one up by id, or cancel one by id. The SHOW_ALL
 * option is off by default and widens the listing to the processes of the storage layer.
 */
package com.selrobex.drasator.process;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;

/**
 * Lists and cancels the processes running in the server.
 */
public interface ProcessManager {

	/**
	 * Whether to list the processes of the storage layer too
	 */
	Option<Boolean> SHOW_ALL = Option.create("process.show.all", false);

	/**
	 * @param theOptions options of the listing, e.g. {@link #SHOW_ALL}
	 * @return the running processes
	 */
	@Nonnull
	Collection<ProcessInfo> getAllProcesses(Options theOptions) throws DrasatorException;

	/**
	 * @return the running processes
	 */
	@Nonnull
	default Collection<ProcessInfo> getAllProcesses() throws DrasatorException {
		// Empty options leave SHOW_ALL at its default of false, so storage-layer processes are not
		// listed.
		return getAllProcesses(Options.empty());
	}

	/**
	 * Give the running processes that pass the filter to the sink.
	 */
	void filterProcesses(Predicate<ProcessInfo> theFilter, Consumer<ProcessInfo> theSink);

	/**
	 * @param theID the id of the process
	 * @return the process
	 * @throws DrasatorException if there is no process with that id
	 */
	@Nonnull
	ProcessInfo getProcess(String theID) throws DrasatorException;

	/**
	 * Cancel a process.
	 *
	 * @param theID the id of the process
	 */
	void cancelProcess(String theID) throws DrasatorException;
}
