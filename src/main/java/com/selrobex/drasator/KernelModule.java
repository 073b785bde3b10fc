package com.selrobex.drasator;

/**
 * A part of the server that is installed into the kernel once the kernel is created, e.g. to register listeners
 * for its events. Bound through a Guice multibinder of {@code KernelModule}.
 */
public interface KernelModule {

	/**
	 * Install the module in the kernel.
	 *
	 * @param theKernel the kernel
	 * @throws DrasatorException if the module cannot be installed
	 */
	void install(Kernel theKernel) throws DrasatorException;
}
