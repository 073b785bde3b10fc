package com.selrobex.drasator;

/**
 * Where listeners register for the events of the kernel.
 */
public interface KernelEventBus {

	/**
	 * Register a listener to receive every event from now on.
	 *
	 * @param theListener the listener
	 */
	void registerListener(KernelEventListener theListener);

	/**
	 * Stop sending events to a listener.
	 *
	 * @param theListener the listener
	 */
	void unregisterListener(KernelEventListener theListener);
}
